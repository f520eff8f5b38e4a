package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: one load file for a collection.
 */
public class AddLoadRequestRecord {
	String collectionName;
	boolean holdFlag;
	int priority;
	String sourceFile;
	String fileType;

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public void setHoldFlag(boolean holdFlag) {
		this.holdFlag = holdFlag;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
