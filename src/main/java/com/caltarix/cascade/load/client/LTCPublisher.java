package com.caltarix.cascade.load.client;

import com.caltarix.cascade.drivers.TLRDriverBase;
import com.caltarix.cascade.exception.LoadException;
import com.caltarix.cascade.io.LoadFileProcessor;
import com.caltarix.cascade.load.CascadePublisherInterface;
import com.caltarix.cascade.load.LoadConfig;
import com.caltarix.cascade.load.LoadConfigReader;
import com.caltarix.cascade.util.CascadeUUIDGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * <b>Title:</b> LTCPublisher.
 * </p>
 * <p>
 * <b>Description:</b> Moves the files of every configured load path into the LTC pick-up directory and sends the
 * matching load requests through the LTC client. The following options can be sent on the command line: -rs Resource
 * -fp file pattern -re replace file.
 * </p>
 */
public class LTCPublisher extends TLRDriverBase implements CascadePublisherInterface {

    /**
     * Configuration File
     */
    private LoadConfigReader loadConfiguration;

    /** resource for given subset */
    private String resource;

    /**
     * Regular expression for file names. It comes from the "fp" option, or else from each config
     * item, or else DEFAULT_FILE_PATTERN.
     */
    private String filePattern;

    /** Whether resource is sent on an command line argument */
    private boolean useCommandLineResource = false;

    /**
     * When true, the "fp" pattern is used for every config item and the item's own pattern is
     * ignored.
     */
    private boolean useCommandLineFilePattern = false;

    /** Whether file should be replaced if destination file exists */
    private boolean replaceFile = true;

    /**
     * Matches every file name, so a config item without a pattern picks up the whole source
     * directory.
     */
    private static final String DEFAULT_FILE_PATTERN = ".*";

    /**
     * Static, so every instance shares it. It holds the load type of the config item processed
     * most recently.
     */
    private static String loadType = "";

    /**
     * Static like loadType and overwritten for each config item. It must be positive: zero makes
     * the batch-count division throw, and a negative value makes the array allocation throw.
     */
    private static int maxFiles;

    /**
     * Handles actual networking call made to LTC
     */
    private LtcLoadClient publishClient;

    /**
     * Generates the random part of the collaboration keys
     */
    private CascadeUUIDGenerator uuid = new CascadeUUIDGenerator();

    /**
     * Constructor which takes command line arguments and the loadConfig Object as arguments
     *
     * @param   loadConfigReader  LoadConfigReader Object reads the load driver configuration xml
     * @param   commandConfig       A Hash map of command line options entered
     * @throws  LoadException     In case of errors reading the configuration
     */
    public LTCPublisher(LoadConfigReader loadConfigReader, HashMap commandConfig) throws LoadException {
        loadConfiguration = loadConfigReader;
        resource = (String) commandConfig.get("rs");
        // An "rs" value that is blank or only whitespace does not count, so each config item's
        // default resource is used instead.
        if ((resource != null) && !resource.trim().equalsIgnoreCase("")) {
            useCommandLineResource = true;
        }
        filePattern = (String) commandConfig.get("fp");
        if ((filePattern != null) && !filePattern.trim().equalsIgnoreCase("")) {
            useCommandLineFilePattern = true;
        }
        // Only the exact value "yes" turns replacing on. Any other value turns it off, including
        // "Yes". Leaving the option out turns it on.
        if (commandConfig.get("re") != null) {
            replaceFile = commandConfig.get("re").equals("yes");
        } else {
            replaceFile = true;
        }
        // The client is built from the same command options. setLtcPublishingClient can replace it
        // later.
        publishClient = new LtcLoadClient(commandConfig);
    }

    /**
     * Get a new collaboration key combined with current time string and random generated unique key. This collaboration
     * key will be used for any loads groupings in request.
     *
     * @return   Common collaboration key to be used for all load requests
     */
    public String getCommonCollaborationId() {
        // The key starts empty, so appending it after the timestamp adds nothing.
        String collaborationKey = "";
        collaborationKey = (new StringBuffer()).append((Calendar.getInstance()).getTime().toLocaleString().replaceAll("[:,\\s]", "")).append(collaborationKey).toString();
        String id = uuid.generateId();
        // The key is padded to 30 characters with the start of the generated id. For example, a
        // 15-character stamp takes the first 15 id characters. If the stamp is 30 characters or
        // longer, the whole id is appended. The id must be at least charToAppend long, or
        // substring throws StringIndexOutOfBoundsException.
        int charToAppend = 30 - collaborationKey.length();
        if (charToAppend > 0) {
            id = id.substring(0, charToAppend);
        }
        return (new StringBuffer()).append(collaborationKey).append(id).toString();
    }

    /**
     * Set the java class which sends request to LTC.
     *
     * @param  loadClient  A java remoting client which sends request.
     */
    public void setLtcPublishingClient(LtcLoadClient loadClient) {
        // This replaces the client created in the constructor for every later send.
        this.publishClient = loadClient;
    }

    /**
     * Main module which implements the logic for publish files
     *
     * @exception LoadException In case of errors
     */
    public void publishFiles() throws LoadException {
        // Asynchronous items are handled first, and each one is sent on its own. Synchronous items
        // are then sent together in one call. An empty list skips its phase.
        List loadList = loadConfiguration.getLoadConfigList();

        /** if async load request contain at least one subset */
        if (loadList.size() > 0) {
            processAsynchronousLoads(loadList);
        }

        loadList = loadConfiguration.getSyncLoadConfigList();

        /** if sync load request contain at least one subset */
        if (loadList.size() > 0) {
            processSynchronousLoads(loadList);
        }
    }

    /**
     * Processes all  asynchronous loads and sends their requests to LTC with
     * LtcLoadClient.sendRequest
     *
     * @param   loadConfigList     list of the load items in xml configuration to be processed in asynchronous mode
     * @throws  LoadException      In the case of exceptions
     */
    public void processAsynchronousLoads(List loadConfigList) throws LoadException {

        String[] fileNames;
        String[] fileLocations;

        try {
            /** Manipulation of configuration item and then sending it to LTC Client */
            for (int i = 0; i < loadConfigList.size(); i++) {
                // The log and the dataset count are created for each config item, because each
                // item sends its own request.
                StringBuffer fileListLog = new StringBuffer();
                /** indicate how many files are included in request */
                int datasetCount = 0;
                // index restarts for each config item because every item builds and sends its own
                // request array.
                int index = 0;
                LoadConfig loadConfig = (LoadConfig) loadConfigList.get(i);
                loadType = loadConfig.getLoadType();
                maxFiles = loadConfig.getMaxFilesPerRequest();

                // An "fp" option given on the command line takes precedence over the pattern of
                // every config item.
                if (!useCommandLineFilePattern) {
                    filePattern = (loadConfig.getFilePattern() == null) ? DEFAULT_FILE_PATTERN : loadConfig.getFilePattern();
                }

                if (!useCommandLineResource) {
                    resource = loadConfig.getDefaultFileResource();
                }

                String defaultFilePath = loadConfig.getDefaultFilePath();
                String ltcInputDir = loadConfig.getLtcInputDir();
                /** This path will have to be relative to the server mounted on */
                String defaultPathRelativeToServer = getPathRelativeToServer(ltcInputDir, resource);
                File currentDir = new File(defaultFilePath);
                Pattern p;
                List matchedFiles;
                /** file name match pattern either default e.g. .* or custom */
                p = Pattern.compile(filePattern);
                matchedFiles = LoadFileProcessor.getFileListMatchingPatterns(currentDir, currentDir.list(), p, false);

                // This is checked only when the item asks for it. Otherwise an empty directory
                // leaves the item's request array unfilled.
                if (loadConfig.getFailOnNoFile()) {
                    if (matchedFiles.size() == 0) {
                        throw new LoadException("No file was found where fail on no file was selected.");
                    }
                }

                /** split the files by number of max files */
                /** corresponding LoadRequest objects to be used */
                int numLoadRequest = (matchedFiles.size() / maxFiles) + 1;
                LoadRequest[] loadRequests = new LoadRequest[numLoadRequest];
                // Fresh arrays of size maxFiles are created for each batch. Slots a partial last
                // batch does not fill stay null. With 9 files and maxFiles 4, the last request
                // carries one name and three nulls.
                fileNames = new String[maxFiles];
                fileLocations = new String[maxFiles];
                int fileIndex = 0;
                int lastFile = lastFileToMove(matchedFiles, ltcInputDir);

                for (int j = 0; j < matchedFiles.size(); j++) {

                    String currentFileName = ((File) matchedFiles.get(j)).getName();
                    // The source path is rebuilt from the configured directory and the bare name,
                    // so the file is moved from defaultFilePath.
                    File currentFile = new File(defaultFilePath + PATH_SEPARATOR + currentFileName);
                    File moveFile = new File(ltcInputDir + PATH_SEPARATOR + currentFileName);

                    /** If the move file exists then action is taken depending on the replace file flag */
                    if (moveFile.exists()) {

                        // An existing target is deleted first because File.renameTo does not
                        // overwrite an existing file on every platform.
                        if (replaceFile) {
                            moveFile.delete();
                            fileListLog.append(" Overwritten ");
                        } else {
                            fileListLog.append("Dataset - :" + currentFile.getAbsolutePath() + " already exists in LTC pick-up directory:" + ltcInputDir + ",  this will be excluded in request.").append(NEW_LINE);
                        }
                    }

                    // With replacing off, a file whose name already exists in the pick-up
                    // directory stays where it is and is not counted.
                    if (!moveFile.exists() || replaceFile) {
                        /** file is moved to pick-up dir of LTC Server */
                        if (!currentFile.renameTo(moveFile)) {
                            throw new LoadException(" LTC pickup directory is not configured in same physical volume, File " + currentFile.getAbsolutePath() + " was not moved to LTC pickup directory");
                        }

                        /** File names in LoadRequest is set to current file */
                        fileNames[fileIndex] = currentFileName;
                        fileListLog.append("Dataset -").append(fileNames[fileIndex]);
                        /** LoadRequest Locations are set to configured LTC pick-up dir */
                        fileLocations[fileIndex] = defaultPathRelativeToServer;
                        fileListLog.append(" Path -").append(ltcInputDir).append(NEW_LINE);
                        datasetCount++;
                        /** If number of file reached configured maxFiles or end of files on LOCAL start to packaging of new LoadRequest */
                        if ((fileIndex != (maxFiles - 1)) && (j != lastFile)) {
                            fileIndex++;
                        } else {
                            // Each request gets its own key. The suffix depends on loadType, which
                            // is compared without regard to case.
                            String commonId = getCommonCollaborationId();
                            /** add this loadrequest to list of loadrequest */
                            loadRequests[index] = new LoadRequest();

                            if (loadType.equalsIgnoreCase("novus")) {
                                loadRequests[index].setCollaborationKey((new StringBuffer().append(commonId).append("novus")).toString());
                                loadRequests[index].setFileLocations(fileLocations);
                            } else {
                                loadRequests[index].setCollaborationKey((new StringBuffer().append(commonId).append("mainframe")).toString());
                                /** For non-novus loads the path needs to be empty */
                                loadRequests[index].setFileLocations(new String[0]);
                            }

                            loadRequests[index].setCollectionName(loadConfig.getLoadDestination());
                            loadRequests[index].setFileNames(fileNames);
                            loadRequests[index].setNameOfFTPAccessObject(resource);
                            loadRequests[index].setVariant(loadConfig.getDescription());

                            // The request keeps references to these arrays and does not copy them,
                            // so new arrays must be created before filling the next batch. After
                            // the last file the filled arrays are left in place.
                            if (j != lastFile) {
                                fileNames = new String[maxFiles];
                                fileLocations = new String[maxFiles];
                                fileIndex = 0;
                                index++;
                            }
                        }
                    }
                }

                /** sending the request to LTC */
                try {
                    fileListLog.append("Total ").append(datasetCount).append(" dataset requests ");
                    if (datasetCount > 0) {
                        /** Only the request slots that were filled are sent */
                        LoadRequest[] filledRequests = new LoadRequest[index + 1];
                        System.arraycopy(loadRequests, 0, filledRequests, 0, index + 1);
                        loadRequests = filledRequests;
                        /** New collaboration key generated for every subset */
                        String commonId = getCommonCollaborationId();

                        // Notification settings are passed only when type and address are both
                        // non-empty and the event list has entries. Otherwise all three are sent
                        // as null.
                        if (!loadConfig.getNotificationType().equalsIgnoreCase("") && !loadConfig.getNotificationAddress().equalsIgnoreCase("") && (loadConfig.getStatusEventList().size() != 0)) {
                            publishClient.sendRequest(loadRequests, commonId, loadConfig.getNotificationType(), loadConfig.getNotificationAddress(), loadConfig.getStatusEventList());
                        } else {
                            publishClient.sendRequest(loadRequests, commonId, null, null, null);
                        }

                        fileListLog.append(" have been successfully sent").append(NEW_LINE);
                    } else {
                        fileListLog.append(".No Request was sent ").append(NEW_LINE);
                    }

                    /** log the outcome of the request */
                    logInfo(fileListLog.toString());
                } catch (Exception e) {
                    String errorText = (new StringBuffer().append(" send request failed for listed files in non-sync loads").append(NEW_LINE)).toString();
                    errorText = (new StringBuffer().append(errorText).append(NEW_LINE).append(e.getMessage())).toString();
                    logSevere(fileListLog.append(errorText).toString());
                }
            }
        } catch (Exception e) {
            // Any other failure, including the no-file and move errors, is wrapped and stops all
            // remaining items.
            throw new LoadException(e);
        }
    }

    /**
     * Processes all  synchronous loads and sends their requests to LTC with
     * LtcLoadClient.sendRequest
     *
     * @param   syncLoadConfigList list of the synchronous type configuration items to be processed in synchronous mode.
     * @throws  LoadException      In the case of exceptions
     */
    public void processSynchronousLoads(List syncLoadConfigList) throws LoadException {

        String[] fileNames;
        String[] fileLocations;
        StringBuffer fileListLog = new StringBuffer();
        /** indicate how many files are included in request */
        int datasetCount = 0;

        // These defaults mean no notification is sent unless a closing batch sets them.
        String notificationType = "";
        String notificationAddress = "";
        List statusEventList = new ArrayList();

        try {
            // Requests from every synchronous config item go into this one list and are sent in a
            // single call.
            List loadRequests = new ArrayList();

            /** Manipulation of configuration item and then sending it to LTC Client */
            for (int i = 0; i < syncLoadConfigList.size(); i++) {
                LoadConfig loadConfig = (LoadConfig) syncLoadConfigList.get(i);
                loadType = loadConfig.getLoadType();
                maxFiles = loadConfig.getMaxFilesPerRequest();

                if (!useCommandLineFilePattern) {
                    filePattern = (loadConfig.getFilePattern() == null) ? DEFAULT_FILE_PATTERN : loadConfig.getFilePattern();
                }

                if (!useCommandLineResource) {
                    resource = loadConfig.getDefaultFileResource();
                }

                String defaultFilePath = loadConfig.getDefaultFilePath();
                String ltcInputDir = loadConfig.getLtcInputDir();
                /** This path will have to be relative to the server mounted on */
                String defaultPathRelativeToServer = getPathRelativeToServer(ltcInputDir, resource);
                File currentDir = new File(defaultFilePath);
                Pattern p;
                List matchedFiles;

                /** file name match pattern either default e.g. .* or custom */
                p = Pattern.compile(filePattern);
                matchedFiles = LoadFileProcessor.getFileListMatchingPatterns(currentDir, currentDir.list(), p, false);

                if (loadConfig.getFailOnNoFile()) {
                    if (matchedFiles.size() == 0) {
                        throw new LoadException("No file was found where fail on no file was selected.");
                    }
                }

                // New arrays are created for each config item, so one item's files never share a
                // request with another item's files.
                fileNames = new String[maxFiles];
                fileLocations = new String[maxFiles];
                int fileIndex = 0;
                int lastFile = lastFileToMove(matchedFiles, ltcInputDir);

                for (int j = 0; j < matchedFiles.size(); j++) {
                    String currentFileName = ((File) matchedFiles.get(j)).getName();
                    File currentFile = new File(defaultFilePath + PATH_SEPARATOR + currentFileName);
                    File moveFile = new File(ltcInputDir + PATH_SEPARATOR + currentFileName);

                    /** If the move file exists then action is taken depending on the replace file flag */
                    if (moveFile.exists()) {

                        if (replaceFile) {
                            moveFile.delete();
                            fileListLog.append(" Overwritten ");
                        } else {
                            fileListLog.append("Dataset - :" + currentFile.getAbsolutePath() + " already exists in LTC pick-up directory:" + ltcInputDir + ",  this will be excluded in request.").append(NEW_LINE);
                        }
                    }

                    if (!moveFile.exists() || replaceFile) {
                        /** file is moved to pick-up dir of LTC Server */
                        if (!currentFile.renameTo(moveFile)) {
                            throw new LoadException(" LTC pickup directory is not configured in same physical volume, File " + currentFile.getAbsolutePath() + " was not moved to LTC pickup directory");
                        }

                        /** File names in LoadRequest is set to current file */
                        fileNames[fileIndex] = currentFileName;
                        fileListLog.append("Dataset -").append(fileNames[fileIndex]);
                        /** LoadRequest Locations are set to configured LTC pick-up dir */
                        fileLocations[fileIndex] = defaultPathRelativeToServer;
                        fileListLog.append(" Path -").append(ltcInputDir).append(NEW_LINE);
                        datasetCount++;
                        /** If number of file reached configured maxFiles or end of files on LOCAL start to packaging of new LoadRequest */
                        if ((fileIndex != (maxFiles - 1)) && (j != lastFile)) {
                            fileIndex++;
                        } else {
                            String commonId = getCommonCollaborationId();
                            /** add this loadrequest to list of loadrequest */
                            LoadRequest loadreq = new LoadRequest();

                            if (loadType.equalsIgnoreCase("novus")) {
                                loadreq.setCollaborationKey((new StringBuffer().append(commonId).append("novus")).toString());
                                loadreq.setFileLocations(fileLocations);
                            } else {
                                loadreq.setCollaborationKey((new StringBuffer().append(commonId).append("mainframe")).toString());
                                /** For non-novus loads the path needs to be empty */
                                loadreq.setFileLocations(new String[0]);
                            }

                            loadreq.setCollectionName(loadConfig.getLoadDestination());
                            loadreq.setFileNames(fileNames);

                            /** FTP Name falls back to the default resource of the configuration */
                            if (resource == null) {
                                loadreq.setNameOfFTPAccessObject(loadConfig.getDefaultFileResource());
                            } else {
                                loadreq.setNameOfFTPAccessObject(resource);
                            }

                            loadreq.setVariant(loadConfig.getDescription());
                            loadRequests.add(loadreq);

                            // The arrays are replaced rather than cleared because loadreq keeps
                            // references to them. Notification settings come from whichever config
                            // item closed a batch last.
                            if (j != lastFile) {
                                fileNames = new String[maxFiles];
                                fileLocations = new String[maxFiles];
                                fileIndex = 0;
                            } else {
                                /** Notification details of last item from configuration */
                                notificationType = loadConfig.getNotificationType();
                                notificationAddress = loadConfig.getNotificationAddress();
                                statusEventList = loadConfig.getStatusEventList();
                            }
                        }
                    }
                }
            }

            // The array is typed so the client receives LoadRequest[] and not Object[].
            LoadRequest[] loadRequestsArray = new LoadRequest[loadRequests.size()];
            loadRequestsArray = (LoadRequest[]) loadRequests.toArray(loadRequestsArray);

            /** sending the request to LTC */
            fileListLog.append("Total ").append(datasetCount).append(" dataset requests ");

            try {
                // When no file was moved, nothing is sent, but the total is still logged.
                if (datasetCount > 0) {
                    /** New collaboration id for all subsets in synchronous loads */
                    String commonId = getCommonCollaborationId();

                    if (!notificationType.equalsIgnoreCase("") && !notificationAddress.equalsIgnoreCase("") && (statusEventList.size() != 0)) {
                        publishClient.sendRequest(loadRequestsArray, commonId, notificationType, notificationAddress, statusEventList);
                    } else {
                        publishClient.sendRequest(loadRequestsArray, commonId, null, null, null);
                    }

                    fileListLog.append(" have been successfully sent").append(NEW_LINE);
                }

                /** loads processed successfully */
                logInfo(fileListLog.toString());
            } catch (Exception e) {

                // The error lists the source path of every synchronous config item, whether or not
                // it had files, because all of them were sent in one request.
                String errorText = (new StringBuffer().append(" Synchronous load have failed for following dataset paths ").append(NEW_LINE)).toString();

                for (int k = 0; k < syncLoadConfigList.size(); k++) {
                    LoadConfig lc = (LoadConfig) syncLoadConfigList.get(k);
                    errorText = (new StringBuffer().append(errorText).append(lc.getDefaultFilePath()).append(NEW_LINE)).toString();
                }

                errorText = (new StringBuffer().append(errorText).append(NEW_LINE).append(e.getMessage())).toString();
                fileListLog.append(" failed request. ").append(errorText);
                logSevere(fileListLog.toString());
            }
        } catch (Exception e) {
            // Any failure outside the send, such as a missing file or a failed move, is wrapped
            // and stops the run.
            throw new LoadException(e);
        }
    }

    /**
     * Returns the index of the last matched file that will be moved. The batch still open is
     * closed at that file, so a file skipped after it does not leave the batch unrequested.
     *
     * @param   matchedFiles  files matched in the source directory
     * @param   ltcInputDir   LTC pick-up directory
     * @return  index of the last file to move, -1 if none
     */
    private int lastFileToMove(List matchedFiles, String ltcInputDir) {
        int lastFile = matchedFiles.size() - 1;

        while (!replaceFile && (lastFile >= 0) && new File(ltcInputDir + PATH_SEPARATOR + ((File) matchedFiles.get(lastFile)).getName()).exists()) {
            lastFile--;
        }

        return lastFile;
    }

    /**
     * Returns the path of file relative to the server on which it is mounted based on file path in OS and the mounted
     * server
     *
     * @param   filePath       Path sent in the xml configuration
     * @param   netWorkServer  network volume path on which it was mounted
     * @return  file path relative to the network volume e.g. input/ltcpick
     */
    public String getPathRelativeToServer(String filePath, String netWorkServer) {

        /**
         * It looks for the occurrence of the network server in the file path and returns the part of the file path
         * that follows it.
         */
        Pattern p = Pattern.compile((netWorkServer == null) ? "" : Pattern.quote(netWorkServer));
        Matcher m = p.matcher(filePath);

        if (m.find()) {
            filePath = filePath.substring(m.end());
        }

        return filePath;
    }
}
