package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: one stage of a collection to promote.
 */
public class PromoteRecord {
	String name;
	int stageId;
	String promoteType;

	public void setName(String name) {
		this.name = name;
	}

	public void setStageId(int stageId) {
		this.stageId = stageId;
	}

	public void setPromoteType(String promoteType) {
		this.promoteType = promoteType;
	}
}
