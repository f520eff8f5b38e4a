package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: one stage of a collection and the result of its load.
 */
public class CollectionHistoryRecord {
	int stageId;
	String status;
	String startTime;
	String endTime;
	String addDocs;
	String deleteDocs;
	String totalDocs;

	CollectionHistoryRecord(int stageId, String status, String startTime, String endTime, String addDocs, String deleteDocs, String totalDocs) {
		this.stageId = stageId;
		this.status = status;
		this.startTime = startTime;
		this.endTime = endTime;
		this.addDocs = addDocs;
		this.deleteDocs = deleteDocs;
		this.totalDocs = totalDocs;
	}

	public int getStageId() {
		return stageId;
	}

	public String getStatus() {
		return status;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getAddDocs() {
		return addDocs;
	}

	public String getDeleteDocs() {
		return deleteDocs;
	}

	public String getTotalDocs() {
		return totalDocs;
	}
}
