package com.caltarix.cascade.workflow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;

/**
 * The TLRExportTask is used to check out the nominated files to a disk directory and update their 
 * import status.
 *
 */

public class TLRExportTask extends TLRInvokerBaseTask
{
    /** The local directory to which the nominated files will be exported */
    private String workingDirectory = null;
    
    /** The subdirectory of the working directory to which the nominated files will be exported */
    private String checkoutDirectory = "checkout";

    /**
     * Sent as the readOnly query parameter. If it is never set, the text "null" is sent.
     */
    private String readOnly = null;
    
   /**
     *  Creates an instance of a TLRExportTask
     */
    public TLRExportTask()
    {
        super();
    }
    
    /**
     * Executes this Ant Task. Checks out the nominated files to a local directory.
     *
     * @throws BuildException If any exceptions occur which intentionally halt execution of the workflow process
     */
    public void execute() throws BuildException
    {
        /* 
            Iterate through files, recording the export status of the file within the file request list.
        */
        Iterator iter = workflowRequest.getFileRequestList().listIterator();
        while(iter.hasNext())
        {
            FileRequest fileRequest= (FileRequest)iter.next();
            // Retrieve request parameters for this file
            String currentStatus = fileRequest.getCurrentStatus();
            // Files already PROCESSED, SKIPPED or COMPLETED are left untouched, and FAILED files
            // only get a SKIPPED entry.
            String fileUri = fileRequest.getFileUri();
            
            // Check out only those files currently OK
            if (currentStatus.equals(FileRequest.OK) || currentStatus.equals(FileRequest.INITIAL))
            {
            	try
                {
                    // The layout is workingDirectory/transactionID/checkoutDirectory/fileUri, for
                    // example work/42/checkout/docs/a.xml.
                    File baseDirectory = new File(new StringBuffer().append(workingDirectory).append(fileSeparator).append(workflowRequest.getTransactionID()).append(fileSeparator).append(checkoutDirectory).toString());
                    File outputFile = new File(new StringBuffer().append(workingDirectory).append(fileSeparator).append(workflowRequest.getTransactionID()).append(fileSeparator).append(checkoutDirectory).append(fileSeparator).append(fileUri).toString());
                    // fileUri comes from the request file, so a value such as "../x" could point
                    // outside the checkout directory. Rejecting it marks only this file FAILED.
                    if (!isInsideDirectory(baseDirectory, outputFile))
                    {
                        throw new IOException(new StringBuffer().append("The file URI (").append(fileUri).append(") resolves outside the checkout directory.").toString());
                    }
                    // The output file is created below only once the request succeeds, so a failed
                    // request leaves no file behind for a rerun of the same transaction.
                    if (!outputFile.exists()) // Make sure the output file does not already exist;
                                              // a file can not be checked out twice,
                                              // only the first checkout will be considered a success
                    {
                        // Create the output file and any missing parent directories
                        File parentFile = outputFile.getParentFile();
                        if (!parentFile.exists())
                        {
                            // The return value is ignored. If the directories cannot be made,
                            // createNewFile throws and the file is marked FAILED.
                            parentFile.mkdirs();
                        }

                        // Get file from Cascade using URLInvoker
                        invoker.executeGetForURL(new StringBuffer().append(url).append("?uri=").append(URLEncoder.encode(fileUri, "UTF-8")).append("&userID=").append(workflowRequest.getUserID()).append("&group=").append(workflowRequest.getGroup()).append("&readOnly=").append(readOnly).toString());
                        // Only 200 counts as success; any other status, including other 2xx codes,
                        // marks the file FAILED.
                        if (invoker.getStatusCode() == 200)
                        {
                            outputFile.createNewFile();
                            //  Exit condition: Write response body into outputFile
                            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                            try
                            {
                                // Writes the response text encoded as UTF-8.
                                fileOutputStream.write(invoker.getResponseBody());
                            }
                            finally
                            {
                                fileOutputStream.close();
                            }

                            // Update current status to OK and update process history
                              fileRequest.setCurrentStatus(FileRequest.OK);
                              fileRequest.addProcessingUpdate(FileRequest.PROCESSED,"",this.getClass().getName());
                        }
                        else
                        {
                            //  Error condition: Calls to Cascade failed
                            // Update current status to FAILED and update process history
                            fileRequest.setCurrentStatus(FileRequest.FAILED);
                            // The server's response body is stored as raw markup in the status
                            // history.
                            fileRequest.addProcessingUpdateWithoutCDATA(FileRequest.FAILED,invoker.getResponseBodyAsString(),this.getClass().getName());
                        }
                    }
                    else
                    {
                        //  Error condition: Two checkouts may not be done on the same file
                        // Update current status to FAILED and update process history
                        fileRequest.setCurrentStatus(FileRequest.FAILED);
                        fileRequest.addProcessingUpdate(FileRequest.FAILED,"A working directory for this request already exists.",this.getClass().getName());
                    }
                }
                catch (Exception e)
                {
                    // Update current status to FAILED and update process history
                    fileRequest.setCurrentStatus(FileRequest.FAILED);
                    // Any exception, including a UtilException from the request, fails only this
                    // file, and the loop continues with the next one.
                    fileRequest.addProcessingUpdate(FileRequest.FAILED, new StringBuffer().append("The following Exception occured during file check out (by ").append(e.getClass().getName()).append(")").append(" : ").append(e.getMessage()).toString(), this.getClass().getName());
                    // Log error
                    logWarning(new StringBuffer().append("The following Exception occured during file check out (by ").append(e.getClass().getName()).append(")").append(" : ").append(e.getMessage()).toString(), e);
                }
            }
            else if (currentStatus.equals(FileRequest.FAILED))
            {
              // Record that this file was skipped in the process history
              fileRequest.addProcessingUpdate(FileRequest.SKIPPED,"",this.getClass().getName());
            }
        }
    }
    
    /**
     * Determines whether the given file lies within the given directory
     *
     * @param baseDirectory The directory the file must stay within
     * @param file The file to check
     * @return true if the file resolves to a location inside the directory
     * @throws IOException If a canonical path cannot be determined
     */
    private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException
    {
        // Canonical paths resolve ".." segments and symbolic links before the comparison.
        String basePath = baseDirectory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as checkout2 from matching checkout. The
        // directory itself does not count as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Set by Ant at runtime to indicate where files should be exported
     *
     * @param workingDirectory The local directory to which the files will be exported
     */
    public void setWorkingDirectory(String workingDirectory)
    {
      this.workingDirectory = workingDirectory;
    }

    /**
     * Set by Ant at runtime, this defines the type of checkout
     * we will perform, whether it is a temporary read-only
     * checkout or the full checkout
     * @param readOnly String indicating true/false on readonly status
   */
    public void setReadOnly(String readOnly)
    {
      this.readOnly = readOnly;
    }

   /**
     * Set by Ant at runtime to indicate the directory to be used
     * as an export target
     *
     * @param checkoutDirectory String with the path of the export directory
     */
    public void setCheckoutDirectory(String checkoutDirectory)
    {
      this.checkoutDirectory = checkoutDirectory;
    }
}
