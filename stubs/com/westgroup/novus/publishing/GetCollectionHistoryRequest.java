package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: asks for the stages whose load started between two times (yyyy-MM-dd-HH:mm).
 */
public class GetCollectionHistoryRequest {
	String collectionName;
	String startTime;
	String endTime;
	boolean includeCleanup;
	int maxRecords;

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setIncludeCleanup(boolean includeCleanup) {
		this.includeCleanup = includeCleanup;
	}

	public void setMaxRecords(int maxRecords) {
		this.maxRecords = maxRecords;
	}
}
