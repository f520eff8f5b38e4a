/*
 * Holds the settings for loading one document collection: collection identity and credentials,
 * source file location and pattern, FTP connection details, and the flags and limits that steer
 * the load. LoadClientConfigReader creates one empty instance per load.config element with the
 * no-argument constructor and fills it through the setters as each child element closes. The
 * all-arguments constructor fills every field the same way in one call. No member here checks a
 * value, so every range or allowed-value rule lives with the caller.
 */
package com.caltarix.cascade.LoadClient;

/**
 * The LoadClientConfig class holds all data for a specific
 * document collection to be loaded
 */
public class LoadClientConfig implements LoadClientInterface {
    /*
    * Variables used per load configurations
    */
    private String collectionType = "";
    /**
     * Text fields start as empty strings rather than null. The reader's required-element checks
     * test for null or "", so they treat an element that never appeared as missing.
     */
    private String collectionName = "";
    private String collectionPath = "";
    private String collectionOwner = "";
    private String collectionPassword = "";
    private String fileType = "";
    /**
     * Numeric and boolean fields start at the LoadClientInterface defaults. The reader has no
     * required check for them, so a configuration that omits one keeps its default, e.g. 120 for
     * the time-out in minutes.
     */
    private int loadPriority = DEFAULT_LOAD_PRIORITY;
    private String defaultFilePath = "";
    /**
     * This default is already the regular expression that filePatternValidator makes of "*.*".
     */
    private String filePattern = DEFAULT_FILE_PATTERN;
    private String ftpServer = "";
    private String ftpUser = "";
    private String ftpPassword = "";
    private boolean failOnNoFile = DEFAULT_FAIL_ON_NO_FILE;
    private int retryAttempts = DEFAULT_RETRY_ATTEMPTS;
    private int timeOutMinutes = DEFAULT_TIME_OUT_MINUTES;
    private boolean autoPromote = DEFAULT_AUTO_PROMOTE;
    private boolean unlockPriorToLoad = DEFAULT_UNLOCK_PRIOR_TO_LOAD;
    private boolean rollbackOnFailure = DEFAULT_ROLLBACK_ON_FAILURE;
    private boolean unlockAfterRollback = DEFAULT_UNLOCK_AFTER_ROLLBACK;
    private boolean waitForNovusLoad = DEFAULT_WAIT_FOR_NOVUS_LOAD;

    /*
    * Constructor
    */
    public LoadClientConfig() {
    }

    /*
     * Constructor with All Parameters
     */
    public LoadClientConfig(String inCollectionType,
                            String inCollectionName,
                            String inCollectionPath,
                            String inCollectionOwner,
                            String inCollectionPassword,
                            String inFileType,
                            int inLoadPriority,
                            String inDefaultFilePath,
                            String inFilePattern,
                            String inFtpServer,
                            String inFtpUser,
                            String inFtpPassword,
                            boolean inFailOnNoFile,
                            int inRetryAttempts,
                            int inTimeOutMinutes,
                            boolean inAutoPromote,
			                boolean inUnlockPriorToLoad,
			                boolean inRollbackOnFailure,
			                boolean inUnlockAfterRollback,
			                boolean inWaitForNovusLoad)
            throws Exception {
        // Each argument goes through its setter, which stores it unchanged, so this path skips the
        // reader's validation. A priority of 0, a retry count of 5 or a collection type of "XYZ"
        // is kept as given, and null arguments leave null fields.
        this.setCollectionType(inCollectionType);
        this.setCollectionName(inCollectionName);
        this.setCollectionPath(inCollectionPath);
        this.setCollectionOwner(inCollectionOwner);
        this.setCollectionPassword(inCollectionPassword);
        this.setFileType(inFileType);
        this.setLoadPriority(inLoadPriority);
        this.setDefaultFilePath(inDefaultFilePath);
        this.setFilePattern(inFilePattern);
        this.setFtpServer(inFtpServer);
        this.setFtpUser(inFtpUser);
        this.setFtpPassword(inFtpPassword);
        this.setFailOnNoFile(inFailOnNoFile);
        this.setRetryAttempts(inRetryAttempts);
        this.setTimeOutMinutes(inTimeOutMinutes);
        this.setAutoPromote(inAutoPromote);
        this.setUnlockPriorToLoad(inUnlockPriorToLoad);
        this.setRollbackOnFailure(inRollbackOnFailure);
        this.setUnlockAfterRollback(inUnlockAfterRollback);
        this.setWaitForNovusLoad(inWaitForNovusLoad);
    }

    /**
     * Getter
     */
    public String getCollectionType() {
        return collectionType;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getCollectionPath() {
        return collectionPath;
    }

    public String getCollectionOwner() {
        return collectionOwner;
    }

    public String getCollectionPassword() {
        return collectionPassword;
    }

    public String getFileType() {
        return fileType;
    }

    public int getLoadPriority() {
        return loadPriority;
    }

    public String getDefaultFilePath() {
        return defaultFilePath;
    }

    public String getFilePattern() {
        return filePattern;
    }

    public String getFtpServer() {
        return ftpServer;
    }

    public String getFtpUser() {
        return ftpUser;
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    /**
     * Boolean getters use the get prefix, so callers find the flags under get names, not is names.
     */
    public boolean getFailOnNoFile() {
        return failOnNoFile;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public int getTimeOutMinutes() {
        return timeOutMinutes;
    }

    public boolean getAutoPromote() {
        return autoPromote;
    }

    public boolean getUnlockPriorToLoad() {
   	return unlockPriorToLoad;
    }

    public boolean getRollbackOnFailure() {
        return rollbackOnFailure;
    }

    /**
     * Pairs with setUnlockAfterRollback and returns the flag that setter stores; callers reach it
     * only through this exact name.
     */
    public boolean getUnlockAfaterRollback() {
        return unlockAfterRollback;
    }

    public boolean getWaitForNovusLoad() {
        return waitForNovusLoad;
    }
    /**
     * Setter
     * @param inCollectionType
     */
    public void setCollectionType(String inCollectionType) {
        // Setters do no checks or trimming, so whitespace the reader passes along with element
        // text becomes part of the stored value, e.g. " abc " stays " abc ".
        collectionType = inCollectionType;
    }

    public void setCollectionName(String inCollectionName) {
        collectionName = inCollectionName;
    }

    public void setCollectionPath(String inCollectionPath) {
        collectionPath = inCollectionPath;
    }

    public void setCollectionOwner(String inCollectionOwner) {
        collectionOwner = inCollectionOwner;
    }

    public void setCollectionPassword(String inCollectionPassword) {
        collectionPassword = inCollectionPassword;
    }

    public void setFileType(String inFileType) {
        fileType = inFileType;
    }

    public void setLoadPriority(int inLoadPriority) {
        // Nothing limits the range here; the reader only lets through 1 to 99.
        loadPriority = inLoadPriority;
    }

    public void setDefaultFilePath(String inDefaultFilePath) {
        defaultFilePath = inDefaultFilePath;
    }

    public void setFilePattern(String inFilePattern) {
        // The reader passes the regular-expression form produced by
        // LoadClientConfigReader.filePatternValidator. A wildcard such as "*.xml" given directly
        // to this setter is stored unconverted.
        filePattern = inFilePattern;
    }

    public void setFtpServer(String inFtpServer) {
        ftpServer = inFtpServer;
    }

    public void setFtpUser(String inFtpUser) {
        ftpUser = inFtpUser;
    }

    public void setFtpPassword(String inFtpPassword) {
        ftpPassword = inFtpPassword;
    }

    public void setFailOnNoFile(boolean inFailOnNoFile) {
        failOnNoFile = inFailOnNoFile;
    }

    public void setRetryAttempts(int inRetryAttempts) {
        // Nothing limits the range here; the reader only lets through 0, 1 or 2.
        retryAttempts = inRetryAttempts;
    }

    public void setTimeOutMinutes(int inTimeOutMinutes) {
        timeOutMinutes = inTimeOutMinutes;
    }

    public void setAutoPromote(boolean inAutoPromote) {
        autoPromote = inAutoPromote;
    }

    public void setUnlockPriorToLoad(boolean inUnlockPriorToLoad) {
   	unlockPriorToLoad = inUnlockPriorToLoad;
    }

    public void setRollbackOnFailure(boolean inRollbackOnFailure) {
    	rollbackOnFailure = inRollbackOnFailure;
    }

    public void setUnlockAfterRollback(boolean inUnlockAfterRollback) {
    	unlockAfterRollback = inUnlockAfterRollback;
    }

    public void setWaitForNovusLoad(boolean inWaitForNovusLoad) {
	waitForNovusLoad =  inWaitForNovusLoad;
    }
}
