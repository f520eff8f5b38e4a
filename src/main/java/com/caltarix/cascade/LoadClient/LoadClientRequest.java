package com.caltarix.cascade.LoadClient;

import java.util.Calendar;

/**
 * This class is used for collecting all of the load information for an AddLoad call
 * to Novus.  Deals only with the actual native data needed for the Novus call.
 * 
 */
public class LoadClientRequest {

    /**
     * One entry per uploaded file. The length is the file count, and slots stay null until set.
     */
    private LoadClientNovusStatus[] loadClientNovusStatus;
    private String collectionPath;
    private String collectionName;
    private String collectionOwner;
    private String collectionPassword;
    private String fileType;
    private int priority;    
    private int timeOutMinutes;
    private Calendar startTime;
    private boolean unlockCollection;
    private int retryLimit;
    private boolean rollback;
    private boolean unlockAfterRollback;
    private boolean autoPromote;
    private boolean waitForNovusLoad;

    /**
     * Default capacity used by the no-argument constructor and clear(). All five slots are null
     * until replaced.
     */
    private static final int NUMBER_FILES = 5; 
        
    /**
     * Defaults: priority 1, no timeout minutes, no retries and all flags off. startTime stays
     * null, so it must be set before the request is polled, because polling clones it.
     */
    public LoadClientRequest() {
        this.loadClientNovusStatus = new LoadClientNovusStatus[NUMBER_FILES];
        this.collectionPath = "";
        this.collectionName = "";
        this.collectionOwner = "";
        this.collectionPassword = "";
        this.fileType = "";
        this.priority = 1;
        this.timeOutMinutes = 0;
        this.startTime = null;
        this.unlockCollection = false;
        this.retryLimit = 0;
        this.rollback = false;
        this.unlockAfterRollback = false;
        this.waitForNovusLoad = false;
        this.autoPromote = false;
    }
    
    /**
     * Slots are null until setLoadClientNovusStatus supplies the real array.
     */
    public LoadClientRequest(int fileSize) {
        this.loadClientNovusStatus = new LoadClientNovusStatus[fileSize];
        this.collectionPath = "";
        this.collectionName = "";
        this.collectionOwner = "";
        this.collectionPassword = "";
        this.fileType = "";
        this.priority = 1;
        this.timeOutMinutes = 0;
        this.startTime = null;
        this.unlockCollection = false;
        this.retryLimit = 0;
        this.rollback = false;
        this.unlockAfterRollback = false;
        this.waitForNovusLoad = false;
        this.autoPromote = false;
    }
    
	/**
	 * Constructor
	 */ 
	public LoadClientRequest(LoadClientNovusStatus[] loadClientNovusStatus, String collectionPath,
								String collectionOwner, String collectionPassword, String collectionName, 
                                String fileType, int priority, int timeOutMinutes, Calendar startTime,
                                boolean unlockCollection, int retryLimit, boolean rollback, 
                                boolean unlockAfterRollback, boolean autoPromote, boolean waitForNovusLoad) {
        // The array is stored as given, so later changes to its entries show up here. The
        // parameters take owner and password before name, unlike the field order.
        this.loadClientNovusStatus = loadClientNovusStatus;
        this.collectionPath = collectionPath;		
        this.collectionName = collectionName;
        this.collectionOwner = collectionOwner;
        this.collectionPassword = collectionPassword;
        this.fileType = fileType;
        this.priority = priority;
        this.timeOutMinutes = timeOutMinutes;
        this.startTime = startTime;
        this.unlockCollection = unlockCollection;
        this.retryLimit = retryLimit;
        this.rollback = rollback;
        this.unlockAfterRollback = unlockAfterRollback;
        this.waitForNovusLoad = waitForNovusLoad;
        this.autoPromote = autoPromote;
	}

    /**
     * Clears all members of this object.
     */
    public void clear() {
        // Restores the same defaults as the no-argument constructor, with a fresh five-slot array.
        this.loadClientNovusStatus = new LoadClientNovusStatus[NUMBER_FILES];
        this.collectionPath = "";
        this.collectionName = "";
        this.collectionOwner = "";
        this.collectionPassword = "";
        this.fileType = "";
        this.priority = 1;
        this.timeOutMinutes = 0;
        this.startTime = null;
        this.unlockCollection = false;
        this.retryLimit = 0;
        this.rollback = false;
        this.unlockAfterRollback = false;
        this.waitForNovusLoad = false;
        this.autoPromote = false;
    }
    
    /**
     * 
     * @return loadClientNovusStatus
     */
    public LoadClientNovusStatus[] getStatus() {
        // Returns the stored array itself, and the publisher writes status updates straight into
        // it.
        return loadClientNovusStatus;
    }
    
    /**
     * 
     * @return the number of entries in loadClientNovusStatus
     */
    public int getStatusCount() {
        // Counts slots, filled or not.
        return loadClientNovusStatus.length;
    }

    /**
     * @param loadClientNovusStatus The loadClientNovusStatus to set.
     */
    public void setLoadClientNovusStatus(LoadClientNovusStatus[] loadClientNovusStatus) {
        this.loadClientNovusStatus = loadClientNovusStatus;
    }
    
    /**
     * @return Returns the collectionPath.
     */
    public String getCollectionPath() {
        return collectionPath;
    }
    /**
     * @param collectionPath The collectionPath to set.
     */
    public void setCollectionPath(String collectionPath) {
        this.collectionPath = collectionPath;
    }
    /**
     * @return Returns the collectionName.
     */
    public String getCollectionName() {
        return collectionName;
    }
    /**
     * @param collectionName The collectionName to set.
     */
    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }
    /**
     * @return Returns the collectionOwner.
     */
    public String getCollectionOwner() {
        return collectionOwner;
    }
    /**
     * @param collectionOwner The collectionOwner to set.
     */
    public void setCollectionOwner(String collectionOwner) {
        this.collectionOwner = collectionOwner;
    }
    /**
     * @return Returns the collectionPassword.
     */
    public String getCollectionPassword() {
        return collectionPassword;
    }
    /**
     * @param collectionPassword The collectionPassword to set.
     */
    public void setCollectionPassword(String collectionPassword) {
        this.collectionPassword = collectionPassword;
    }
    /**
     * @return Returns the fileType.
     */
    public String getFileType() {
        return fileType;
    }
    /**
     * @param fileType The fileType to set.
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    /**
     * @return Returns the priority.
     */
    public int getPriority() {
        return priority;
    }
    /**
     * @param priority The priority to set.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
    /**
     * @return Returns the timeOutMinutes.
     */
    public int getTimeOutMinutes() {
        return timeOutMinutes;
    }
    /**
     * @param timeOutMinutes The timeOutMinutes to set.
     */
    public void setTimeOutMinutes(int timeOutMinutes) {
        // Minutes allowed after startTime before polling gives up.
        this.timeOutMinutes = timeOutMinutes;
    }
    /**
     * @return Returns the startTime.
     */
    public Calendar getStartTime() {
        return startTime;
    }
    /**
     * @param startTime The startTime to set.
     */
    public void setStartTime(Calendar startTime) {
        // Kept as given; the publisher adds the timeout to a clone, so this value never moves.
        this.startTime = startTime;
    }
    /**
     * @return Returns the unlockCollection.
     */
    public boolean getUnlockCollection() {
        return unlockCollection;
    }
    /**
     * @param unlockCollection The unlockCollection to set.
     */
    public void setUnlockCollection(boolean unlockCollection) {
        this.unlockCollection = unlockCollection;
    }
    /**
     * @return Returns the retryLimit.
     */
    public int getRetryLimit() {
        return retryLimit;
    }
    /**
     * @param retryLimit The retryLimit to set.
     */
    public void setRetryLimit(int retryLimit) {
        // The number of resubmissions allowed after a failed load, not the total number of
        // attempts.
        this.retryLimit = retryLimit;
    }
    /**
     * @return Returns the rollback.
     */
    public boolean getRollback() {
        return rollback;
    }
    /**
     * @param rollback The rollback to set.
     */
    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }
    /**
     * @return Returns the unlockAfterRollback.
     */
    public boolean getUnlockAfterRollback() {
        return unlockAfterRollback;
    }
    /**
     * @param unlockAfterRollback The unlockAfterRollback to set.
     */
    public void setUnlockAfterRollback(boolean unlockAfterRollback) {
        this.unlockAfterRollback = unlockAfterRollback;
    }
    /**
     * @return Returns the waitForNovusLoad.
     */
    public boolean getWaitForNovusLoad() {
        return waitForNovusLoad;
    }
    /**
     * @param waitForNovusLoad The waitForNovusLoad to set.
     */
    public void setWaitForNovusLoad(boolean waitForNovusLoad) {
        // When false, the publisher stops polling after the pass that sees this request.
        this.waitForNovusLoad = waitForNovusLoad;
    }
    /**
     * @return Returns the autoPromote.
     */
    public boolean getAutoPromote() {
        return autoPromote;
    }
    /**
     * @param autoPromote The autoPromote to set.
     */
    public void setAutoPromote(boolean autoPromote) {
        this.autoPromote = autoPromote;
    }
}
