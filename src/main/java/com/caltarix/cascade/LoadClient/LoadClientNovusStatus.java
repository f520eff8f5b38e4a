/*
 * Carries the state of one file's load through its submit, status check, rollback and promote
 * calls against Novus. addLoad in LoadClientNovus reads fileName to build the source path and
 * records the start time, previous stage id and submit status. checkLoadStatus fills in the new
 * stage id, results and document counts. rollback and autoPromote read the stage ids and set the
 * final status.
 */
package com.caltarix.cascade.LoadClient;

public class LoadClientNovusStatus {

	private String fileName;
	private String loadClientSubmitStatus;
	private String novusLoadResult;
	private String loadClientFinalStatus;
	/**
	 * R stage id taken before the load is submitted; checkLoadStatus accepts only history records
	 * with a larger stage id, and rollback returns the collection to this stage.
	 */
	private int prevStageId;
	/**
	 * Stage id of the first history record above prevStageId; autoPromote promotes this stage.
	 */
	private int newStageId;
	/**
	 * Holds the submit time as yyyy-MM-dd-HH:mm at first, then is overwritten by the matched
	 * history record's start time.
	 */
	private String startTime;
	private String endTime;
	/**
	 * Document counts are copied from the matched history record as strings.
	 */
	private String addDocs;
	private String deleteDocs;
	private String totalDocs;
	private int retryAttempts;
	
	/**
	 * Starts every field as an empty string or zero, so getters never return null on a fresh
	 * object.
	 */
	public LoadClientNovusStatus() {
		fileName = "";
		loadClientSubmitStatus = "";
		novusLoadResult = "";
		loadClientFinalStatus = "";
		prevStageId = 0;
		newStageId = 0;
		startTime = "";
		endTime = "";
		addDocs = "";
		deleteDocs = "";
		totalDocs = "";
		retryAttempts = 0;
	}
	
	/**
	 * Stores each argument as given, including nulls.
	 */
	public LoadClientNovusStatus(String fileName, String loadClientSubmitStatus, String novusLoadResult, String loadClientFinalStatus, 
								 int prevStageId, int newStageId, String startTime, String endTime, String addDocs, String deleteDocs,
								 String totalDocs, int retryAttempts) {
		this.fileName = fileName;
		this.loadClientSubmitStatus = loadClientSubmitStatus;
		this.novusLoadResult = novusLoadResult;
		this.loadClientFinalStatus = loadClientFinalStatus;
		this.prevStageId = prevStageId;
		this.newStageId = newStageId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.addDocs = addDocs;
		this.deleteDocs = deleteDocs;
		this.totalDocs = totalDocs;
		this.retryAttempts = retryAttempts;
	}

	/**
	 * Gives the same values as the no-arg constructor, including retryAttempts, so one object can
	 * be reused for another file.
	 */
	public void clear() {
		fileName = "";
		loadClientSubmitStatus = "";
		novusLoadResult = "";
		loadClientFinalStatus = "";
		prevStageId = 0;
		newStageId = 0;
		startTime = "";
		endTime = "";
		addDocs = "";
		deleteDocs = "";
		totalDocs = "";
		retryAttempts = 0;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getLoadClientSubmitStatus() {
		return loadClientSubmitStatus;
	}
	
	public void setLoadClientSubmitStatus(String loadClientSubmitStatus) {
		this.loadClientSubmitStatus = loadClientSubmitStatus;
	}
	
	public String getLoadClientFinalStatus() {
		return loadClientFinalStatus;
	}
	
	public void setLoadClientFinalStatus(String loadClientFinalStatus) {
		this.loadClientFinalStatus = loadClientFinalStatus;
	}
	
	public String getNovusLoadResult() {
		return novusLoadResult;
	}
	
	public void setNovusLoadResult(String novusLoadResult) {
		this.novusLoadResult = novusLoadResult;
	}
	
	public int getPrevStageId() {
		return prevStageId;
	}
	
	public void setPrevStageId(int prevStageId) {
		this.prevStageId = prevStageId;
	}
	
	public int getNewStageId() {
		return newStageId;
	}
	
	public void setNewStageId(int newStageId) {
		this.newStageId = newStageId;
	}

	public String getStartTime() {
		return startTime;
	}
	
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public String getEndTime() {
		return endTime;
	}
	
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	public String getAddDocs() {
		return addDocs;
	}
	
	public void setAddDocs(String addDocs) {
		this.addDocs = addDocs;
	}

	public String getDeleteDocs() {
		return deleteDocs;
	}
	
	public void setDeleteDocs(String deleteDocs) {
		this.deleteDocs = deleteDocs;
	}
	
	public String getTotalDocs() {
		return totalDocs;
	}
	
	public void setTotalDocs(String totalDocs) {
		this.totalDocs = totalDocs;
	}
	
	public int getRetryAttempts() {
		return retryAttempts;
	}
	
	public void setRetryAttempts(int retryAttempts) {
		this.retryAttempts = retryAttempts;

	}
	
	public void incrementRetryAttempts() {
		this.retryAttempts+=1;
	}
	
}
