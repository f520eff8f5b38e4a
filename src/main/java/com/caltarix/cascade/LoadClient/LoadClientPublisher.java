/*
 * Uploads the files matched for each load configuration to an FTP server, then drives their loads
 * through LoadClientNovus until each finishes, fails or runs out of time. publishFiles runs the
 * steps in order: generateLoadClientRequests calls buildRequest once per configuration, and
 * buildRequest lists the matching files, uploads each under a timestamped name and wraps the
 * uploads in a LoadClientRequest. After that the flagged collections are unlocked and
 * submitAllLoads polls the requests. The steps share state through fields: the request array, the
 * running dataset count, two log buffers, and the allRequestsDone flag that each polling pass sets
 * and submitLoadClientRequest clears while work remains. Several failure paths end the process
 * with System.exit(10) instead of throwing.
 */
package com.caltarix.cascade.LoadClient;

import com.caltarix.cascade.drivers.TLRDriverBase;
import com.caltarix.cascade.exception.LoadException;
import com.caltarix.cascade.io.LoadFileProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Publishes the files matched for each load config to the landing skid over FTP and
 * submits them as loads through the appropriate Novus calls.
 * 
 */  
public class LoadClientPublisher extends TLRDriverBase implements LoadClientInterface {
    
    private LoadClientConfigReader loadClientConfigReader;
    /**
     * Command-line options keyed by flag name without the dash; the constructor reads "fl" and
     * "fp", and the whole map is passed to LoadClientNovus.
     */
    private HashMap commandConfig;
    /**
     * Directory and regex used by the current buildRequest call; unless they come from the command
     * line, each configuration overwrites them in turn.
     */
    private String fileLocation;
    private String filePattern;
    /**
     * Created in publishFiles only after all uploads, so unlockCollection and the submit methods
     * can only run after that point.
     */
    private LoadClientNovus loadClientNovus;
    private boolean useCommandLineFileLocation = false;		// if command line parameter -fl was specified, then this is set to true
    private boolean useCommandLineFilePattern = false;		// if command line parameter -fp was specified, then this is set to true
    /**
     * Working reference to the status array of the request being polled; entries written through
     * it land in that request's own array.
     */
    private LoadClientNovusStatus loadClientNovusStatuses[];
    /**
     * Lists uploaded datasets and is logged once at info level before any load is submitted.
     */
    private StringBuffer fileListLog;
    /**
     * Collects per-file final statuses and the no-wait notice, logged after submitAllLoads
     * returns.
     */
    private StringBuffer fileStatus;
    /**
     * Files uploaded across all configurations; buildRequest adds one per successful store.
     */
    private int totalDatasetCount = 0;
    private LoadClientRequest loadClientRequests[];
    /**
     * Set true at the start of each polling pass and cleared by submitLoadClientRequest whenever a
     * file still needs another pass.
     */
    private boolean allRequestsDone = false;
    /**
     * Taken once per generateLoadClientRequests call, so every remote name from one run carries
     * the same stamp.
     */
    private String timeStamp;
    /**
     * Year, month, day and 24-hour time down to seconds, then milliseconds; the single S prints
     * milliseconds without padding, so 7 ms gives one digit and 250 ms gives three.
     */
    private static String DATE_FORMAT = "yyyyMMddHHmmssS";
    
    /**
     * Constructor
     * 
     * @param inLoadClientConfigReader
     * @param inCommandConfig
     */
    public LoadClientPublisher(LoadClientConfigReader inLoadClientConfigReader, HashMap inCommandConfig) {        
        fileListLog = new StringBuffer();
        fileStatus = new StringBuffer();
        loadClientConfigReader = inLoadClientConfigReader;
        commandConfig = inCommandConfig;
        // A non-blank fl value fixes the source directory for every configuration; a blank or
        // absent value leaves the choice to each configuration.
        fileLocation = (String)commandConfig.get("fl");
        if (fileLocation != null && !fileLocation.trim().equalsIgnoreCase("")) {
            useCommandLineFileLocation = true;
        }
        // The same rule applies to fp, the file-name regex.
        filePattern = (String)commandConfig.get("fp");
        if (filePattern != null && !filePattern.trim().equalsIgnoreCase("")) {
            useCommandLineFilePattern = true;
        }                
    }
    
    /** 
     * Takes the list of load.config data and builds file entries for the collection.
     */
    public void publishFiles() throws LoadException {
        List loadList = loadClientConfigReader.getLoadConfigList();
        if (loadList.size() > 0) {
            // Reset here because buildRequest adds to the count; a zero total after generation
            // means no configuration uploaded a file, and the run fails with LoadException.
            totalDatasetCount = 0;
            generateLoadClientRequests(loadList);            
            if (totalDatasetCount <= 0) {
                fileListLog.append("No files were found by LoadClient");
                throw new LoadException("No files where found by LoadClient");
            }
            fileListLog.append("Total ").append(totalDatasetCount).append(" dataset requests");
            logInfo(fileListLog.toString());                        
            // Built only once the uploads succeed; the unlock step runs before polling, so flagged
            // collections are free before the first addLoad.
            loadClientNovus = new LoadClientNovus(commandConfig);
            unlockCollection();
            submitAllLoads();
            logInfo(fileStatus.toString());            
        }
        else {
            // An empty configuration list is logged but not thrown, so the caller sees a normal
            // return.
            logSevere("No load.config data was found.");
        }
    }
    
    /**
     * This method takes in a list of LoadClientConfig objects from the Config Reader and turns each into
     * a LoadClientRequest Object.  Each LoadClientRequest object is the actual Novus information necessary
     * to an addLoad call. 
     * 
     * @param loadConfigList
     */
    public void generateLoadClientRequests(List loadConfigList) throws LoadException {
        List loadClientRequestList = new ArrayList();
        LoadClientRequest loadClientReq = null;
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // The US LONG date-time instance serves only as a SimpleDateFormat; applyPattern replaces
        // its pattern with DATE_FORMAT.
        SimpleDateFormat formatter = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US);
        formatter.applyPattern(DATE_FORMAT);
        timeStamp =  formatter.format(date);
        for (int l = 0; l < loadConfigList.size(); l++) {
            loadClientReq = buildRequest((LoadClientConfig)loadConfigList.get(l));
            // A configuration whose upload produced nothing returns null and is dropped, so the
            // array can be shorter than the input list, or empty.
            if (loadClientReq != null) {
                loadClientRequestList.add(loadClientReq);
            }
        }
        loadClientRequests = (LoadClientRequest[])loadClientRequestList.toArray(new LoadClientRequest[loadClientRequestList.size()]);
    }

    /**
     * This method takes in the LoadClientConfig properties for a load config and creates the actual
     * LoadClientRequest object with all of it's Novus information.  The matched files are uploaded
     * to the FTP server here.
     * 
     * @param inLoadClientConfig
     * @return the request, or null if no file was uploaded
     */
    public LoadClientRequest buildRequest(LoadClientConfig inLoadClientConfig) throws LoadException {
        List loadClientNovusStatusList = null;
        // Without command-line overrides the pattern and directory come from this configuration;
        // with them, the same values apply to every configuration.
        if (!useCommandLineFilePattern) {
            filePattern = inLoadClientConfig.getFilePattern();
        }
        if (!useCommandLineFileLocation) {
            fileLocation = inLoadClientConfig.getDefaultFilePath();
        }
        File fileLocFile = new File(fileLocation);        
        Pattern pattern = Pattern.compile(filePattern);
        // Names from the directory listing are matched against the regex; an invalid regex in the
        // configuration makes Pattern.compile above throw PatternSyntaxException.
        List matchedFiles = LoadFileProcessor.getFileListMatchingPatterns(fileLocFile, fileLocFile.list(), pattern, false);
        // fail.on.no.file ends the whole process with exit code 10 rather than throwing, so no
        // later configuration is processed.
        if (inLoadClientConfig.getFailOnNoFile() && matchedFiles.size() == 0){ 
            StringBuffer errorText = new StringBuffer().append("No files were found. ");
            errorText.append("Configuration filed defined error because fail.on.no.file was set to true. ");
            errorText.append(NEW_LINE);
            logSevere(errorText.toString());                    
            System.exit(10);
        }
        loadClientNovusStatusList = new ArrayList();
        FTPClient ftp = null;
        try {      
            ftp = new FTPClient();
            connect(ftp, inLoadClientConfig.getFtpServer());
            ftp.login(inLoadClientConfig.getFtpUser(), inLoadClientConfig.getFtpPassword());
            // This reply code comes from the login exchange; a non-positive completion disconnects
            // and logs, leaves the status list empty, and so makes this method return null.
            int reply = ftp.getReplyCode();
            if(!FTPReply.isPositiveCompletion(reply)){
                ftp.disconnect();
                StringBuffer errorText = new StringBuffer().append("FTP server refused connection ");
                errorText.append(inLoadClientConfig.getFtpServer()).append(NEW_LINE);
                logSevere(errorText.toString());                    
            } else {
                // In passive mode the client opens the data connection to a port that the server
                // names.
                ftp.enterLocalPassiveMode();
                String fileName = null;
                String tempFileName = null;
                String inFileType = null;
                for (int fn = 0; fn < matchedFiles.size(); fn++) {
                    tempFileName = (((File)matchedFiles.get(fn))).getName();
                    inFileType = inLoadClientConfig.getFileType();
                        // The extension match and the suffix branches below ignore case. Example:
                        // type "xml" uploads "data.xml" as "data.xml.<timeStamp>.lcx" in ASCII mode. zip, gzip and jar use binary
                        // mode with .lcz, .lcg and .lcj.
                        if (inFileType.equalsIgnoreCase(LoadFileProcessor.getFileExt(tempFileName))){
                           if (inFileType.equalsIgnoreCase("xml")) {
                                fileName = new StringBuffer().append(tempFileName).append(".").append(timeStamp).append(".lcx").toString(); 
                                // ASCII mode lets the FTP transfer convert line endings for text;
                                // the archive types below use binary mode so their bytes arrive
                                // unchanged.
                                ftp.setFileType(FTP.ASCII_FILE_TYPE);
                            }
                            else if (inFileType.equalsIgnoreCase("zip")) {
                                fileName = new StringBuffer().append(tempFileName).append(".").append(timeStamp).append(".lcz").toString(); 
                                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                            }
                            else if (inFileType.equalsIgnoreCase("gzip")) {
                                fileName = new StringBuffer().append(tempFileName).append(".").append(timeStamp).append(".lcg").toString(); 
                                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                            }
                            else if (inFileType.equalsIgnoreCase("jar")) {
                                fileName = new StringBuffer().append(tempFileName).append(".").append(timeStamp).append(".lcj").toString();
                                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                            }
                        // Only a file given a remote name by the branches above is uploaded.
                        if (fileName != null) {
                            FileInputStream fileIn = new FileInputStream(((File)matchedFiles.get(fn)));
                            boolean isOk;
                            // The local stream is closed in finally even when storeFile throws.
                            try {
                                isOk = ftp.storeFile(fileName, fileIn);
                            } finally {
                                fileIn.close();
                            }
                			// A refused store ends this configuration and the run: the session is
                			// closed, and the statuses gathered so far are lost with the thrown
                			// LoadException.
                			if (!isOk) {
                				ftp.logout();
                				ftp.disconnect(); 
                				logSevere(new StringBuffer().append("Error in moving dataset (").append(fileName).append(") to the landing skid").toString());
                                throw new LoadException(new StringBuffer().append("Error in moving dataset (").append(fileName).append(") to the landing skid").toString());
                			}
                            LoadClientNovusStatus loadClientNovusStatus = new LoadClientNovusStatus();
                            loadClientNovusStatus.setFileName(fileName);
                            // Each uploaded file starts as new; submitLoadClientRequest calls
                            // addLoad for it on its first pass.
                            loadClientNovusStatus.setLoadClientSubmitStatus("new");
                            loadClientNovusStatusList.add(loadClientNovusStatus);
                            fileListLog.append("Dataset = ").append(fileName);
                            fileListLog.append(", Path = ").append(((File) (matchedFiles.get(fn))).getParent()).append(NEW_LINE);
                            // Counted only after a successful store; publishFiles fails the run
                            // when this total stays zero.
                            totalDatasetCount++;
                        }
                     }
                 }

					// Normal close once every matched file of this configuration has been handled.
					ftp.logout();
					ftp.disconnect();
            }

            } catch(FTPConnectionClosedException e) {
				// FTP errors, a dropped connection included, are wrapped as LoadException.
				throw new LoadException(e);
			} catch(IOException e) {
				throw new LoadException(e);
			} finally {
				// Runs on every path and disconnects only a session that is still open, such as
				// after an exception thrown mid-transfer.
				if (ftp != null && ftp.isConnected()) {
					try {
						ftp.disconnect();
					} catch(IOException e) {
						// the original failure, if any, is already being reported
					}
				}
			}

        if (loadClientNovusStatusList.size() > 0) {
            // Sized to the number of uploaded files, with one status per remote file name.
            LoadClientRequest loadClientRequest = new LoadClientRequest(loadClientNovusStatusList.size());
            loadClientRequest.setLoadClientNovusStatus((LoadClientNovusStatus[])loadClientNovusStatusList.toArray(new LoadClientNovusStatus[loadClientNovusStatusList.size()]));            
            loadClientRequest.setCollectionPath(inLoadClientConfig.getCollectionPath());
            loadClientRequest.setCollectionName(inLoadClientConfig.getCollectionName());
            loadClientRequest.setCollectionOwner(inLoadClientConfig.getCollectionOwner());
            loadClientRequest.setCollectionPassword(inLoadClientConfig.getCollectionPassword());
            loadClientRequest.setFileType(inLoadClientConfig.getFileType());
            loadClientRequest.setPriority(inLoadClientConfig.getLoadPriority());
            loadClientRequest.setTimeOutMinutes(inLoadClientConfig.getTimeOutMinutes());
            // The timeout in submitLoadClientRequest counts from this moment, after this
            // configuration's uploads finish, not from the start of the run.
            Calendar startCurrent = Calendar.getInstance();
            loadClientRequest.setStartTime(startCurrent);
            loadClientRequest.setUnlockCollection(inLoadClientConfig.getUnlockPriorToLoad());
            loadClientRequest.setRetryLimit(inLoadClientConfig.getRetryAttempts());
            loadClientRequest.setRollback(inLoadClientConfig.getRollbackOnFailure());
            loadClientRequest.setUnlockAfterRollback(inLoadClientConfig.getUnlockAfaterRollback());
            loadClientRequest.setAutoPromote(inLoadClientConfig.getAutoPromote());
            loadClientRequest.setWaitForNovusLoad(inLoadClientConfig.getWaitForNovusLoad());
            return loadClientRequest;
        }
        return null;
    }    

    /**
     * Submits and polls all load requests every 30 seconds until they are done.
     * 
     * @throws LoadException
     */
    public void submitAllLoads() throws LoadException  {
        // Reset so that a repeated call polls again instead of returning at once.
        allRequestsDone = false; 
        boolean firstTime = true;
        boolean waitForNovusLoad = false;
        // Polling continues while any request asks to wait; for example, three requests with wait
        // flags false, true, false give true.
        for (int lcr = 0; lcr < loadClientRequests.length; lcr++) {
            waitForNovusLoad |= loadClientRequests[lcr].getWaitForNovusLoad();
        }
        while (allRequestsDone == false) {
            allRequestsDone = true;
            // The first pass submits at once; each later pass first sleeps 30,000 ms, which is 30
            // seconds.
            if (firstTime == false) {
                try {
                    Thread.sleep(30000);
                }
                catch (InterruptedException e) {
                    // An interrupt during the wait ends polling with a LoadException.
                    throw new LoadException("Class:LoadClientPublisher. Thread.sleep exception. ");
                }
            }
            else {
                firstTime = false;
            }
            // Every request is visited on each pass, finished ones included; their returned
            // entries are skipped inside submitLoadClientRequest.
            for (int lcr = 0; lcr < loadClientRequests.length; lcr++) {
                submitLoadClientRequest(loadClientRequests[lcr]);
                // waitForNovusLoad is false only when no request waits; then the loop ends after
                // this pass.
                if (waitForNovusLoad == false) {
                    allRequestsDone = true;
                    fileStatus.append("Status = All files have been submitted to Novus.");
                    fileStatus.append(" One or more config files had parameter wait.for.novus.load = false");
                }
            }
        }
    }
    
    /**
     * Advances the Novus load state of each file in the request.
     * 
     * @param loadClientRequest
     * @throws LoadException
     */
    public void submitLoadClientRequest(LoadClientRequest loadClientRequest) throws LoadException  {
        // copy so the request's start time is not moved on every poll
        Calendar outTime = (Calendar) loadClientRequest.getStartTime().clone();
        // Example: a start at 10:00 with 45 minutes gives a limit of 10:45, and the first poll
        // after that exits with code 10.
        outTime.add(Calendar.MINUTE, loadClientRequest.getTimeOutMinutes());
        Calendar currentTime = Calendar.getInstance();
        boolean outOfTime = currentTime.after(outTime);
        if (outOfTime == true) {
            StringBuffer errorText = new StringBuffer();
            errorText.append("Configuration file defined time limit reached while waiting ");
            errorText.append("for Novus to process load files. ");
            errorText.append("Collection name = ").append(loadClientRequest.getCollectionName());
            errorText.append(NEW_LINE);
            logSevere(errorText.toString());                    
            System.exit(10);            
        }
        boolean waitingToSubmit = false;
        int statusCount = loadClientRequest.getStatusCount();
        loadClientNovusStatuses = new LoadClientNovusStatus[statusCount];
        // getStatus returns the request's own array, so each assignment into
        // loadClientNovusStatuses below updates the request in place and carries over to the next
        // pass.
        loadClientNovusStatuses = loadClientRequest.getStatus();  
        // Files in a request advance in order: once one is still pending or has just been retried,
        // waitingToSubmit skips the rest of the array until a later pass.
        for (int lcns = 0; lcns < loadClientNovusStatuses.length; lcns++) {
            if (waitingToSubmit == false) {
                if ("returned" == loadClientNovusStatuses[lcns].getLoadClientSubmitStatus()) {
                    // Nothing to do, this file is done and has been logged.
                }
                else if ("submit" == loadClientNovusStatuses[lcns].getLoadClientSubmitStatus()) {
                    // Asks LoadClientNovus for progress on a submitted file and stores the
                    // returned status in place.
                    loadClientNovusStatuses[lcns] = loadClientNovus.checkLoadStatus(loadClientRequest, loadClientNovusStatuses[lcns]);
                    // A file still being processed stops this pass at this file and is polled
                    // again on the next one.
                    if ("submit" == loadClientNovusStatuses[lcns].getLoadClientSubmitStatus()) {
                        waitingToSubmit = true;
                        allRequestsDone = false;
                    }
                    else if ("returned" == loadClientNovusStatuses[lcns].getLoadClientSubmitStatus()) {
                        if ("failed" == loadClientNovusStatuses[lcns].getLoadClientFinalStatus()) {
                            // Retry budget example: with retryLimit 2, retries happen at attempt
                            // counts 0 and 1; at 2 the file falls through to rollback or exit.
                            if (loadClientNovusStatuses[lcns].getRetryAttempts() < loadClientRequest.getRetryLimit()) {   
                                // The collection is unlocked before the failed file is added
                                // again.
                                loadClientNovus.unlockCollection(loadClientRequest);
                                loadClientNovusStatuses[lcns] = loadClientNovus.addLoad(loadClientRequest, loadClientNovusStatuses[lcns]);
                                loadClientNovusStatuses[lcns].incrementRetryAttempts();
                                waitingToSubmit = true;
                                allRequestsDone = false;
                                StringBuffer infoText = new StringBuffer();
                                infoText.append("Load failed, attempting to retry load.  Attempt: ");
                                infoText.append(loadClientNovusStatuses[lcns].getRetryAttempts());
                                infoText.append("Attempts left: ");
                                infoText.append(loadClientRequest.getRetryLimit() - loadClientNovusStatuses[lcns].getRetryAttempts());
                                infoText.append("Collection name = ").append(loadClientRequest.getCollectionName());
                                infoText.append(NEW_LINE);
                                logInfo(infoText.toString());                    
                                logFileStatus(loadClientRequest, loadClientNovusStatuses[lcns]);
                            }
                            else if (loadClientRequest.getRollback() == true) {
                                loadClientNovusStatuses[lcns] = loadClientNovus.rollback(loadClientRequest, loadClientNovusStatuses[lcns]);
                                if (loadClientRequest.getUnlockAfterRollback() == true) {
                                    loadClientNovus.unlockCollection(loadClientRequest);
                                }
                                StringBuffer errorText = new StringBuffer();
                                errorText.append("Load failed, rollback and unlock have been initiated.  ");                                
                                errorText.append("Collection name = ").append(loadClientRequest.getCollectionName());
                                errorText.append(NEW_LINE);
                                logSevere(errorText.toString());                    
                                logFileStatus(loadClientRequest, loadClientNovusStatuses[lcns]);
                                System.exit(10);   
                            }
                            else {
                                logFileStatus(loadClientRequest, loadClientNovusStatuses[lcns]);
                                StringBuffer errorText = new StringBuffer();
                                errorText.append("Load failed, collection is currently locked.  ");    
                                errorText.append("Collection name = ").append(loadClientRequest.getCollectionName());
                                errorText.append(NEW_LINE);
                                logSevere(errorText.toString());                    
                                logFileStatus(loadClientRequest, loadClientNovusStatuses[lcns]);
                                System.exit(10);   
                            }
                        }
                        else {
                            // A returned file that did not fail is promoted if configured, then
                            // its status is logged; later passes skip it as returned.
                            if (loadClientRequest.getAutoPromote() == true) {
                                loadClientNovusStatuses[lcns] = loadClientNovus.autoPromote(loadClientRequest, loadClientNovusStatuses[lcns]);
                            }
                            logFileStatus(loadClientRequest, loadClientNovusStatuses[lcns]);                                   
                        }
                    }                    
                }
                else if ("new" == loadClientNovusStatuses[lcns].getLoadClientSubmitStatus()) {
                    // A new file is added at once, and waitingToSubmit stays false, so every new
                    // file in the request is added in the same pass.
                    loadClientNovusStatuses[lcns] = loadClientNovus.addLoad(loadClientRequest, loadClientNovusStatuses[lcns]);
                    allRequestsDone = false;
                }
            }            
        }
    }

    /**
     * Unlocks the collections of all requests that ask for an unlock prior to load.
     */
    public void unlockCollection() throws LoadException {
        // Only requests whose configuration asks for an unlock before loading are unlocked, with
        // one LoadClientNovus call each.
        for (int lcr = 0; lcr < loadClientRequests.length; lcr++) {
            if (loadClientRequests[lcr].getUnlockCollection() == true) {
                loadClientNovus.unlockCollection(loadClientRequests[lcr]);
            }
        }
    }

    /**
     * Appends the final status of a file to the status log.
     * 
     * @param lcr
     * @param lcns
     */
    public void logFileStatus(LoadClientRequest lcr, LoadClientNovusStatus lcns) {
        // Writes one line per file: final status, collection, file name, stage id and document
        // count.
        fileStatus.append("Status = ").append(lcns.getLoadClientFinalStatus());
        fileStatus.append(", Collection = ").append(lcr.getCollectionName());
        fileStatus.append(", File = ").append(lcns.getFileName());
        fileStatus.append(", StageId = ").append(lcns.getNewStageId());
        fileStatus.append(", Total docs = ").append(lcns.getTotalDocs());
        fileStatus.append(NEW_LINE);
    }

    /**
     * Connects to the FTP server, named as host or host:port; a plain host uses the FTP port 21.
     */
    public static void connect(FTPClient ftp, String server) throws IOException {
        // lastIndexOf splits at the final colon; for example, "host:2121" connects to host on port
        // 2121, while a colon at index 0 or no colon uses the plain connect, and a non-numeric
        // port throws NumberFormatException.
        int portIndex = server.lastIndexOf(':');
        if (portIndex > 0) {
            ftp.connect(server.substring(0, portIndex), Integer.parseInt(server.substring(portIndex + 1)));
        } else {
            ftp.connect(server);
        }
    }
}
