/*
 * Sends each file request to a remote import service through the inherited URLInvoker and url. OK
 * or INITIAL files found in the transaction's check-in folder are uploaded as a multipart form
 * field. FAILED files trigger an unlock request instead. The file URI, user and group are passed
 * as query parameters, plus the simulation flag for uploads. The HTTP status of an upload decides
 * whether the request stays OK or becomes FAILED, and every outcome is recorded on the
 * FileRequest.
 */
package com.caltarix.cascade.workflow;

import com.caltarix.cascade.util.UtilException;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;

/**
 * Posts each checked-in file to the import service at the url set on TLRInvokerBaseTask.
 * Files that have failed are unlocked instead.
 *
 */
public class TLRImportTask extends TLRInvokerBaseTask {

  /**
   * Check-in files are resolved as workingDirectory/transactionID/checkinDirectory/fileUri.
   */
  private String workingDirectory = null;
  private String checkinDirectory = "checkin";

  public void execute() throws BuildException {

    // Requests with any status other than OK, INITIAL or FAILED are left untouched.
    Iterator iter = workflowRequest.getFileRequestList().listIterator();
    while (iter.hasNext()) {
      FileRequest fileRequest = (FileRequest)iter.next();
      String currentStatus = fileRequest.getCurrentStatus();
      String fileUri = fileRequest.getFileUri();

      // If either OK or INITIAL status
      if (currentStatus.equals("OK") || currentStatus.equals("INITIAL")) {
        try {

          // All files to be checked in must be in the check-in folder.
          File inputFile =
            new File(workingDirectory + fileSeparator + workflowRequest.getTransactionID()
                     + fileSeparator + checkinDirectory + fileSeparator + fileUri);

          if (inputFile.exists()) {

            // Only the URI is URL-encoded before it goes into the query string; the file itself is
            // sent in the multipart field named formFile.
            invoker.executeMultipartPostForURL(url + "?uri=" + URLEncoder.encode(fileUri, "UTF-8") + "&userID="
                                               + workflowRequest.getUserID() + "&group="
                                               + workflowRequest.getGroup() + "&simulation="
                                               + workflowRequest.getParameterValue("simulation"),
                                               "formFile",
                                               inputFile);

            // Only exactly 200 counts as success. Any other code, such as 201 or 500, marks the
            // file FAILED and records the service's response body as the message.
            if (invoker.getStatusCode() == 200) {
              fileRequest.setCurrentStatus("OK");
              fileRequest.addProcessingUpdate("PROCESSED", "", this.getClass().getName());
            } else {
              fileRequest.setCurrentStatus("FAILED");
              fileRequest.addProcessingUpdateWithoutCDATA("FAILED",
                                                          invoker.getResponseBodyAsString(),
                                                          this.getClass().getName());
            }

          } else {
            fileRequest.setCurrentStatus("FAILED");
            fileRequest.addProcessingUpdate("FAILED", "File does not exists.", this.getClass().getName());
          }

        } catch (Exception e) {
          // An exception affects only this file, and the loop carries on with the next request.
          fileRequest.setCurrentStatus("FAILED");
          fileRequest.addProcessingUpdate("FAILED", "The following Exception occured during file check in (by " +
                                          e.getClass().getName() + ")" + " : " + e.getMessage(),
                                          this.getClass().getName());
          logWarning("The following Exception occured during file check in (by " +
                     e.getClass().getName() + ")" + " : " + e.getMessage(), e);
        }

      // If FAILED
      } else if (currentStatus.equals("FAILED")) {

        try {
          // Unlocks the file instead of importing it.
          invoker.executeGetForURL(url + "?uri=" + URLEncoder.encode(fileUri, StandardCharsets.UTF_8) + "&userID=" + workflowRequest.getUserID()
                                   + "&group=" + workflowRequest.getGroup() + "&unlock=true");
          fileRequest.addProcessingUpdate("SKIPPED", "", this.getClass().getName());

        } catch (UtilException e) {
          // Only UtilException is caught here; the status is already FAILED, so only an update and
          // a warning are added.
          fileRequest.addProcessingUpdate("FAILED", "The following Exception occured during file check in (by " +
                                          e.getClass().getName() + ")" + " : " + e.getMessage(),
                                          this.getClass().getName());
          logWarning("The following Exception occured during file check in (by " +
                     e.getClass().getName() + ")" + " : " + e.getMessage(), e);
        }

      }
    }

  }

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public void setCheckinDirectory(String checkinDirectory) {
    this.checkinDirectory = checkinDirectory;
  }

}
