package com.caltarix.cascade.load;

import java.util.ArrayList;
import java.util.List;

/**
 * The LoadConfig class holds the data of one configured load: where its files are found, the
 * LTC pick-up directory they are moved to and the load request sent for them.
 */
public class LoadConfig {
    /*
    * Variables used per load configurations
    */
    /**
     * String fields start as "" rather than null. LoadConfigReader treats an empty value as a
     * missing required element.
     */
    private String loadType = "";
    /**
     * Null when the XML has no file.pattern, so LTCPublisher falls back to its own default.
     */
    private String filePattern = null;
    private String defaultFileResource = "";
    private String defaultFilePath = "";
    private String ltcInputDir = "";
    private String loadDestination = "";
    private String description = "";
    private String notificationType = "";
    private String notificationAddress = "";
    /**
     * As many files as a LoadRequest holds by default.
     */
    private int maxFilesPerRequest = 4;
    private boolean failOnNoFile = false;
    private List statusEventList = new ArrayList();

    /**
     * Getter
     */
    public String getLoadType() {
        return loadType;
    }

    public String getFilePattern() {
        return filePattern;
    }

    public String getDefaultFileResource() {
        return defaultFileResource;
    }

    public String getDefaultFilePath() {
        return defaultFilePath;
    }

    public String getLtcInputDir() {
        return ltcInputDir;
    }

    public String getLoadDestination() {
        return loadDestination;
    }

    public String getDescription() {
        return description;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getNotificationAddress() {
        return notificationAddress;
    }

    public int getMaxFilesPerRequest() {
        return maxFilesPerRequest;
    }

    public boolean getFailOnNoFile() {
        return failOnNoFile;
    }

    /**
     * Returns the live list of com.caltarix.cascade.load.client.Event objects.
     */
    public List getStatusEventList() {
        return statusEventList;
    }

    /**
     * Setter
     */
    public void setLoadType(String inLoadType) {
        loadType = inLoadType;
    }

    public void setFilePattern(String inFilePattern) {
        filePattern = inFilePattern;
    }

    public void setDefaultFileResource(String inDefaultFileResource) {
        defaultFileResource = inDefaultFileResource;
    }

    public void setDefaultFilePath(String inDefaultFilePath) {
        defaultFilePath = inDefaultFilePath;
    }

    public void setLtcInputDir(String inLtcInputDir) {
        ltcInputDir = inLtcInputDir;
    }

    public void setLoadDestination(String inLoadDestination) {
        loadDestination = inLoadDestination;
    }

    public void setDescription(String inDescription) {
        description = inDescription;
    }

    public void setNotificationType(String inNotificationType) {
        notificationType = inNotificationType;
    }

    public void setNotificationAddress(String inNotificationAddress) {
        notificationAddress = inNotificationAddress;
    }

    public void setMaxFilesPerRequest(int inMaxFilesPerRequest) {
        maxFilesPerRequest = inMaxFilesPerRequest;
    }

    public void setFailOnNoFile(boolean inFailOnNoFile) {
        failOnNoFile = inFailOnNoFile;
    }
}
