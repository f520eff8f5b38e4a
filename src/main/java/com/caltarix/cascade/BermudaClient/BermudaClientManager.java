/*
 * Uploads local files that match a pattern to an FTP directory for each configuration and builds
 * one status per uploaded file. It then submits those statuses through a shared connection object
 * and polls until every one has returned. Last, it downloads the result and error files and
 * removes the remote directory. processFiles fixes the order of calls: generateRequests (through
 * buildRequest) must fill requestConfigs and bermudaClientRequests in matching order before
 * submitRequests and finishRequests use them. Command-line location, pattern and environment, when
 * given, override each config's own values. An FTP IOException, a timeout, an interrupted sleep or
 * a required but missing file ends the process with exit code 10.
 */
package com.caltarix.cascade.BermudaClient;

import com.thomson.west.smapi.SMAPIManager;
import com.caltarix.cascade.LoadClient.LoadClientPublisher;
import com.caltarix.cascade.drivers.TLRDriverBase;
import com.caltarix.cascade.exception.LoadException;
import com.caltarix.cascade.io.LoadFileProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Description: Consumes the list of BermudaClientConfig Objects built from the configuration file, file patterns, and file locations.
 */

public class BermudaClientManager extends TLRDriverBase implements BermudaClientInterface
{
    private BermudaClientConfigReader bermudaClientConfigReader;
    /**
     * Set from the command line when given; otherwise buildRequest overwrites fileLocation and
     * filePattern from each config in turn, so they hold the last config's values.
     */
    private String  fileLocation,filePattern,commandEnvironment;    
    private BermudaClientConnect bermudaClientConnect = null;
    private boolean  useCommandLineFileLocation = false;
    private boolean  useCommandLineFilePattern = false;
    private boolean  useCommandEnvironment = false;
    /**
     * Scratch reference shared by submitRequest and retrieveFiles, pointing at the status array of
     * the group being handled.
     */
    private BermudaClientStatus[] bermudaClientStatuses;
    private StringBuffer fileListLog = new StringBuffer();
    /**
     * Gets one line per finished file from logFileStatus and is logged once, after all results are
     * retrieved.
     */
    private StringBuffer fileStatus = new StringBuffer();
    /**
     * Reset at the start of processFiles and raised in buildRequest only after a file is stored,
     * so failed uploads are not counted.
     */
    private int totalFileCount = 0;
    private BermudaClientRequests[] bermudaClientRequests;
    /**
     * Kept parallel to bermudaClientRequests: entry i is the config that produced request group i.
     */
    private List requestConfigs = new ArrayList();
    /**
     * Set true at the start of each pass and cleared by any submitRequest that still has a file in
     * flight; the polling loop ends on the first pass that leaves it true.
     */
    private boolean allRequestsDone = false;
    private String  ftpServer,ftpUser,ftpPassword;
    private SMAPIManager smapi = null;
    
    /**
     * Reads the keys "fl", "fp" and "en"; a null or blank value leaves the matching flag false, so
     * the per-config value is used instead.
     */
    public BermudaClientManager(BermudaClientConfigReader inBermudaClientConfigReader,HashMap commandConfig)
    {
        bermudaClientConfigReader = inBermudaClientConfigReader;
        fileLocation = (String)commandConfig.get("fl");  //command line location of files
        if ((fileLocation != null) && (!fileLocation.trim().equalsIgnoreCase("")))
        {
            useCommandLineFileLocation = true;
            // The file location always ends in the file separator, e.g. "/in" becomes "/in/", and an
            // existing trailing separator is not doubled.
            if (!fileLocation.endsWith(File.separator))
            {
                fileLocation = new StringBuffer().append(fileLocation).append(File.separator).toString();
            }
        }
      
        filePattern = (String)commandConfig.get("fp");  //command line file pattern
        if ((filePattern != null) && (!filePattern.trim().equalsIgnoreCase("")))
        {
            useCommandLineFilePattern = true;
        }
        
        commandEnvironment = (String)commandConfig.get("en");  //command line environment
        if ((commandEnvironment != null) && (!commandEnvironment.trim().equalsIgnoreCase("")))
        {
            useCommandEnvironment = true;
        }
      
        
    }
    
    public void processFiles() throws com.caltarix.cascade.exception.LoadException
    {
        List configList = bermudaClientConfigReader.getBermudaConfigList();       
        if(configList.size() > 0){
            totalFileCount = 0;
            bermudaClientConnect = new BermudaClientConnect();    
            generateRequests(configList);
            // Requests are submitted and results fetched only when at least one file was uploaded.
            if(totalFileCount > 0){
                fileListLog.append("Total ").append(totalFileCount).append(" dataset requests");
                logInfo(fileListLog.toString());
                submitRequests();
                // Runs only after submitRequests returns, when no group has a file still waiting.
                finishRequests(configList);
                logInfo(fileStatus.toString());
            }
            else{
                fileListLog.append("No files were found by BermudaClient");
                logInfo(fileListLog.toString());
            }
        }
        else{
            logSevere("No load.config data was found.");
        }
    }
    
    /**
     * Builds a list for BermudaClientRequests from the information found in list of BermudaClientConfig objects.
     */
    public void generateRequests(List configList) throws LoadException
    {
        List <BermudaClientRequests> bermudaClientGroups = new ArrayList<BermudaClientRequests>();
        requestConfigs = new ArrayList();
        for(int i=0; i < configList.size();i++){
            BermudaClientRequests bermudaClientRequests = buildRequest((BermudaClientConfig)configList.get(i));
            // A config that stored no file yields null and is left out of both lists, which keeps
            // their indexes aligned.
            if(bermudaClientRequests != null){
                bermudaClientGroups.add(bermudaClientRequests);
                requestConfigs.add(configList.get(i));
            }
        }
        this.bermudaClientRequests = (BermudaClientRequests[])bermudaClientGroups.toArray(new BermudaClientRequests[bermudaClientGroups.size()]);
    }
    
    
    /**
     * Packages file names and status information into status objects. Stores the status objects in a group called requests.
     */
    public BermudaClientRequests buildRequest(BermudaClientConfig inBermudaClientConfig) throws LoadException
    {
         // Without a command-line value, each config supplies its own pattern and input directory.
         if (false == useCommandLineFilePattern)
        { 
            filePattern = inBermudaClientConfig.getInputFilePattern();
        }
        
        if (false == useCommandLineFileLocation)
        { 
            fileLocation = inBermudaClientConfig.getInputPathDefault();
        }
        
        File currentFile = new File(fileLocation);
        Pattern pattern = Pattern.compile(filePattern);
        List matchedFiles = (List) LoadFileProcessor.getFileListMatchingPatterns(currentFile, currentFile.list(), pattern, false);
       
         // Test for failed on no file found.
        if( ((inBermudaClientConfig.getFailOnNoFile()) == true) 
            && (matchedFiles.size() == 0))
        {
            StringBuffer errorText = new StringBuffer();
            errorText.append("No files were found. Configuration filed defined error because fail.on.no.file was set to true. ")
              .append(NEW_LINE);
            logSevere(errorText.toString());
            System.exit(10);
        }
        
        List statusObjects = new ArrayList();
        ftpServer = inBermudaClientConfig.getBermudaServer();
        ftpUser = inBermudaClientConfig.getBermudaUser();
        ftpPassword = inBermudaClientConfig.getBermudaPassword();

        FTPClient ftp = new FTPClient();
        int reply;
        try 
        {
            LoadClientPublisher.connect(ftp, ftpServer);
            ftp.login(ftpUser,ftpPassword);
            reply = ftp.getReplyCode();
            // A non-positive login reply only disconnects, without an exception; statusObjects
            // then stays empty and the method returns null.
            if(!FTPReply.isPositiveCompletion(reply)) 
            {                                    
                ftp.disconnect();                
            }
            else 
            {
            
                String bermudaPath = inBermudaClientConfig.getBermudaDirectory();
                // The result of makeDirectory is ignored, so a directory that already exists does
                // not stop the upload.
                ftp.makeDirectory(bermudaPath);
                ftp.changeWorkingDirectory(bermudaPath);
                String fileName = null;
                for(int fn = 0; fn < matchedFiles.size(); fn++){
                    fileName = (((File)matchedFiles.get(fn)).getName());
                    if (fileName != null){
                        FileInputStream fis = new FileInputStream((File)matchedFiles.get(fn));
                        boolean stored = ftp.storeFile(fileName,fis);     
                        fis.close();
                        // A failed store is logged and skipped, so that file gets no status and is
                        // never submitted.
                        if (!stored)
                        {
                            logSevere(new StringBuffer().append("Upload failed, file not submitted: ").append(fileName).toString());
                            continue;
                        }
                        totalFileCount++;
                        BermudaClientStatus bermudaClientStatus = new BermudaClientStatus();
                        // Each status starts as "new"; submitRequest sends it on a later pass.
                        bermudaClientStatus.setSubmitStatus("new");
                        bermudaClientStatus.transferConfigItems(inBermudaClientConfig);
                        // The remote path joins the directory and name with no separator added,
                        // e.g. "/drop/" and "a.txt" give "/drop/a.txt"; retrieveFiles later
                        // deletes the file by this path.
                        bermudaClientStatus.setSrcFile(new StringBuffer().append(bermudaPath).append(fileName).toString());
                        bermudaClientStatus.setOutputFileNames();
                        bermudaClientStatus.buildRequestXML();              
                        statusObjects.add(bermudaClientStatus);
                    }
                }      
                ftp.logout();
                ftp.disconnect();
            }
        } 
        catch (IOException e) 
        {
           StringBuffer errorText = new StringBuffer();
           errorText.append("FTP connection failed. ")
              .append(NEW_LINE);
           logSevere(errorText.toString());
           System.exit(10); 
        }
        
        if(statusObjects.size() > 0){
            // Only a config with at least one stored file gets a request group, with its own SMAPI
            // connection.
            BermudaClientRequests bermudaClientRequests = new BermudaClientRequests(statusObjects.size());
            bermudaClientRequests.setBermudaClientStatus((BermudaClientStatus[])statusObjects.toArray(new BermudaClientStatus[statusObjects.size()]));
            bermudaClientRequests.setClientID(inBermudaClientConfig.getClientID());
            if (false == useCommandEnvironment)
            { 
                bermudaClientRequests.setEnvironment(inBermudaClientConfig.getEnvironment());
            }
            else{
                bermudaClientRequests.setEnvironment(commandEnvironment);
            }
            smapi = bermudaClientConnect.connectToSMAPI(bermudaClientRequests);
            bermudaClientRequests.setSmapiManager(smapi);
            return bermudaClientRequests;
        }
        return null;
    }
    
    /**
     * Processes each request. Adjusts status using SMAPI. Checks the status for load retry.
    */
    public void submitRequests() throws LoadException{
 
        // The first pass runs at once and each later pass waits 30 seconds. Every pass calls
        // submitRequest on each group.
        allRequestsDone = false;
        boolean firstTime = true;
        while (allRequestsDone != true){
            allRequestsDone = true;
            if(firstTime != true){
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    StringBuffer errorText = new StringBuffer();
                    errorText.append("Class:BermudaClientManager. Thread.sleep exception. ")
                      .append(NEW_LINE);
                    logSevere(errorText.toString());
                    System.exit(10);
                }
            }
            else{
                firstTime = false;
            }
            for(int loop=0; loop<bermudaClientRequests.length; loop++){
                submitRequest(bermudaClientRequests[loop]);
            }   
        }
    }
    
    /**
     * Walks the statuses in order and stops at the first one that needs waiting, so each group has
     * at most one file sent or awaited per pass. A "new" file is sent, a "submit" file is polled,
     * and a "returned" file is skipped.
     */
    public void submitRequest(BermudaClientRequests bermudaClientRequests) throws LoadException{
        
        boolean waitingToSubmit = false;
        int statusCount = bermudaClientRequests.getStatusCount();
        bermudaClientStatuses= new BermudaClientStatus[statusCount];  
        bermudaClientStatuses = bermudaClientRequests.getStatus();
        smapi = bermudaClientRequests.getSmapiManger();

        for(int fi=0; fi<bermudaClientStatuses.length && waitingToSubmit != true; fi++){
            if("returned" != bermudaClientStatuses[fi].getSubmitStatus()){
                if("submit" != bermudaClientStatuses[fi].getSubmitStatus()){
                    if("new" == bermudaClientStatuses[fi].getSubmitStatus()){
                        bermudaClientConnect.send(smapi,bermudaClientStatuses[fi]);
                        waitingToSubmit = true;
                        allRequestsDone = false;
                    }
                }
                else{  // status submit
                    // The timeout is checked before polling, so an overdue file ends the process
                    // even if its answer has just arrived.
                    boolean outOfTime = checkTimeout(bermudaClientStatuses[fi]);
                    if(outOfTime == true){
                        StringBuffer errorText = new StringBuffer();
                        errorText.append("Configuration file defined time limit reached while waiting for Response from Bermuda. file name = ").append(bermudaClientStatuses[fi].getSrcFile()).append(NEW_LINE);
                        logSevere(errorText.toString());
                        System.exit(10);
                    }
                    bermudaClientConnect.checkStatus(smapi, bermudaClientStatuses[fi]);
                    // checkStatus updates the status in place, so it is read again here.
                    if ("submit" == bermudaClientStatuses[fi].getSubmitStatus()){
                        waitingToSubmit = true;
                        allRequestsDone = false;
                    }
                    else if ("returned" == bermudaClientStatuses[fi].getSubmitStatus()){
                        // A failure with retries left is resent; any other returned file is logged
                        // here once, because later passes skip "returned" statuses.
                        if("fail" == bermudaClientStatuses[fi].getFinalStatus()){
                            // The attempt count is raised after each resend, e.g. with a limit of
                            // 2 and 0 attempts, a failing file is resent twice and then logged.
                            if(bermudaClientStatuses[fi].getRetryAttempts() < bermudaClientStatuses[fi].getRetryLimit()){
                                // The request XML is rebuilt before each resend.
                                bermudaClientStatuses[fi].buildRequestXML();
                                bermudaClientConnect.send(smapi,bermudaClientStatuses[fi]);
                                bermudaClientStatuses[fi].incrementRetryAttempts();
                                waitingToSubmit = true;
                                allRequestsDone = false;
                            }
                            else
                            {
                                logFileStatus(bermudaClientStatuses[fi]);
                            }
                        }
                        else
                        {
                            logFileStatus(bermudaClientStatuses[fi]);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The deadline is a clone of the start time plus the configured minutes, so the stored start
     * time is not changed. For example, start 10:00 with 15 minutes gives 10:15, and the result is
     * true only when the current time is strictly after that.
     */
    public boolean checkTimeout(BermudaClientStatus bermudaClientStatus){
        Calendar outTime = (Calendar)bermudaClientStatus.getStartTime().clone();
        outTime.add(Calendar.MINUTE,  bermudaClientStatus.getTimeOutMinutes());
        Calendar currentTime = Calendar.getInstance(); 
        boolean outOfTime = currentTime.after(outTime);   
        return outOfTime;
    }
    
    /**
     * Retrieves the result files for each request.
     */        
    public void finishRequests(List configList) throws LoadException{
        //requestConfigs holds the config that produced each entry of bermudaClientRequests, in the same order.
        for(int i=0;i<requestConfigs.size();i++){   
            // Index i of bermudaClientRequests matches index i of requestConfigs, because
            // generateRequests adds to both lists together.
            retrieveFiles((BermudaClientConfig)requestConfigs.get(i), bermudaClientRequests[i]);
        }
    }
    
    /**
     * Retrieves coverted and error files from the FTP location. Removes the FTP directory. 
     */    
    public void retrieveFiles(BermudaClientConfig bermudaClientConfig, BermudaClientRequests bermudaClientRequests) throws LoadException
    {
        int statusCount = bermudaClientRequests.getStatusCount();
        bermudaClientStatuses= new BermudaClientStatus[statusCount];
        bermudaClientStatuses = bermudaClientRequests.getStatus(); 
        ftpServer = bermudaClientConfig.getBermudaServer();
        ftpUser = bermudaClientConfig.getBermudaUser();
        ftpPassword = bermudaClientConfig.getBermudaPassword();

        FTPClient ftp = new FTPClient();
        int reply;
        try 
        {
            LoadClientPublisher.connect(ftp, ftpServer);
            ftp.login(ftpUser,ftpPassword);
            reply = ftp.getReplyCode();
            if(!FTPReply.isPositiveCompletion(reply)) 
            {                                    
                ftp.disconnect();                
            }
            else 
            {
                // Passive mode is set only for this download session; the upload in buildRequest
                // does not set it.
                ftp.enterLocalPassiveMode();
                for(int fi = 0; fi < bermudaClientStatuses.length; fi++)
                {
                    if(bermudaClientStatuses[fi].getBermudaRenderedFilePath() != null)
                    {
                        String toPath = bermudaClientConfig.getOutPathDefault();
                        String fromPath = bermudaClientStatuses[fi].getBermudaRenderedFilePath();
                        String fileName = bermudaClientStatuses[fi].getBermudaRenderedFileName();
                        // Rejects a returned name that holds a slash or backslash or equals "..",
                        // so the local file is created directly in toPath. The IOException reaches
                        // the catch below and exits.
                        checkLocalFileName(fileName);
                        // The local path is toPath and the name, e.g. "/out/" and "r.xml" give
                        // "/out/r.xml".
                        File newFile = new File(toPath, fileName);
                        FileOutputStream fos = new FileOutputStream(newFile);
                        ftp.changeWorkingDirectory(fromPath);
                        // The file is fetched by its bare name after changing into fromPath. A
                        // failed download deletes the partial local file and keeps the remote one;
                        // a success deletes the remote copy.
                        boolean retrieved = ftp.retrieveFile(fileName, fos);
                        fos.close();
                        if (!retrieved)
                        {
                            newFile.delete();
                            logSevere(new StringBuffer().append("Download failed, remote file kept: ").append(fromPath).append("/").append(fileName).toString());
                        }
                        else
                        {
                            ftp.deleteFile(new StringBuffer().append(fromPath).append("/").append(fileName).toString());
                        }
                    }
                    if(bermudaClientStatuses[fi].getBermudaErrorFilePath() != null)
                    {
                        String toPath = bermudaClientConfig.getErrorPathDefault();
                        String fromPath = bermudaClientStatuses[fi].getBermudaErrorFilePath();
                        String fileName = bermudaClientStatuses[fi].getBermudaErrorFileName();
                        // The error file follows the same check, download and delete steps as the
                        // rendered file, but lands in the error path.
                        checkLocalFileName(fileName);
                        File newFile = new File(toPath, fileName);
                        FileOutputStream fos = new FileOutputStream(newFile);
                        ftp.changeWorkingDirectory(fromPath);
                        boolean retrieved = ftp.retrieveFile(fileName, fos);
                        fos.close();
                        if (!retrieved)
                        {
                            newFile.delete();
                            logSevere(new StringBuffer().append("Download failed, remote file kept: ").append(fromPath).append("/").append(fileName).toString());
                        }
                        else
                        {
                            ftp.deleteFile(new StringBuffer().append(fromPath).append("/").append(fileName).toString());
                        }
                    }
                    if(bermudaClientStatuses[fi].getSrcFile() != null)
                    {
                        // Deletes the uploaded source by the full remote path built in
                        // buildRequest.
                        String toSrcFile = bermudaClientStatuses[fi].getSrcFile();
                        ftp.deleteFile(toSrcFile);
                    }   
                }
                // The config's remote directory is removed after all its statuses are handled; the
                // result of the call is ignored.
                ftp.removeDirectory(bermudaClientConfig.getBermudaDirectory());
                ftp.logout();
                ftp.disconnect();
            }
        } 
        catch (IOException e) 
        {
           StringBuffer errorText = new StringBuffer();
           errorText.append("FTP connection failed in retreiveFiles method. ")
              .append(NEW_LINE);
           logSevere(errorText.toString());
           System.exit(10); 
        }
    }
    
    /**
     * A null name passes the check unchanged.
     */
    private static void checkLocalFileName(String fileName) throws IOException
    {
        if (fileName != null
            && (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.equals("..")))
        {
            throw new IOException("Returned file name is not a plain file name: " + fileName);
        }
    }
    
    /**
     * Appends one line per file, e.g. "Status = fail, Bermuda status code = 5, File =
     * /drop/a.txt".
     */
    public void logFileStatus(BermudaClientStatus bcs){
        fileStatus.append("Status = ").append(bcs.getFinalStatus());
        fileStatus.append(", Bermuda status code = ").append(bcs.getBermudaStatus());
        fileStatus.append(", File = ").append(bcs.getSrcFile());
        fileStatus.append(NEW_LINE);
    }
}
