/*
 * Sends one HTML email per workflow request to the requester's address. The subject is built from
 * the file statuses and the body comes from transforming the request XML with an XSLT stylesheet.
 * If any file is still INITIAL, the mail is an initial acknowledgement; otherwise it is a final
 * notice that says whether any file FAILED. The stylesheet setting is tried first as a URL and, if
 * it does not parse as one, as a file path.
 */
package com.caltarix.cascade.workflow;

import com.caltarix.cascade.util.Notifier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Extracts email address from workflow request object and makes calls to the Notifier class to
 * send an email notification to the address.
 *
 */
public class TLRNotifyTask extends TLRBaseTask {

  private String sender = "";
  private String stylesheet = "";

  private Notifier notifier = null;

  public void execute() throws BuildException {

    notifier = new Notifier("text/html");

    notifier.setSender(sender);
    notifier.addRecipient(workflowRequest.getEmail());

    StringBuffer subjectLine = new StringBuffer();

    // The prefix is added only when the simulation parameter is present and equals "true" exactly.
    if (workflowRequest.getParameterHashMap().containsKey("simulation")) {
      if (workflowRequest.getParameterValue("simulation").equals("true")) {
        subjectLine.append("SIMULATION: ");
      }
    }

    // One pass over the requests sets both flags: any INITIAL file makes this an initial notice,
    // and any FAILED file clears allProcessedFlag.
    boolean initialNotification = false;
    boolean allProcessedFlag = true;

    Iterator iter = workflowRequest.getFileRequestList().listIterator();
    while (iter.hasNext()) {
      FileRequest fileRequest = (FileRequest)iter.next();
      if (fileRequest.getCurrentStatus().equals("INITIAL")) {
        initialNotification = true;
      } else if (fileRequest.getCurrentStatus().equals("FAILED")) {
        allProcessedFlag = false;
      }
    }

    // ERROR can also prefix an initial notice, whose ending still says "request received". For
    // example, one INITIAL and one FAILED file with action "publish" give "ERROR: Initial Batch
    // Notification - publish : request received".
    if (!allProcessedFlag) {
      subjectLine.append("ERROR: ");
    }

    if (initialNotification) {
      subjectLine.append("Initial ");
    } else {
      subjectLine.append("Final ");
    }
    subjectLine.append("Batch Notification ");

    subjectLine.append("- ");
    subjectLine.append(workflowRequest.getRequestAction() + " : ");
    if (initialNotification) {
      subjectLine.append("request received");
    } else {
      if (allProcessedFlag) {
        subjectLine.append("all files processed successfully");
      } else {
        subjectLine.append("one or more files encountered errors");
      }
    }

    notifier.setSubject(subjectLine.toString());

    String requestXML = workflowRequest.getWorkflowRequestXML();

    if (!initialNotification) {
      try {

        BufferedWriter bufferedWriter
          = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("D:\\work\\"
            + workflowRequest.getTransactionID() + "-notify.xml"), "UTF-8"));
        bufferedWriter.write(requestXML, 0, requestXML.length());
        bufferedWriter.flush();
        bufferedWriter.close();

      } catch (IOException e) { e.printStackTrace(); }

    }


    CharArrayWriter resultWriter = null;

    try {

      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      InputStreamReader inputStreamReader = null;
      // Base location of the stylesheet, so relative includes still resolve.
      String stylesheetSystemId = null;

      // A MalformedURLException from new URL selects the file branch. A string with no known
      // protocol, such as "styles/notify.xsl", is read as a file resolved against the JVM's
      // working directory.
      try {
        URL url = new URL(stylesheet);
        stylesheetSystemId = url.toExternalForm();
        try {
          inputStreamReader = new InputStreamReader(url.openStream(), "UTF-8");
        } catch (IOException e) {
          // An unreadable URL or file aborts the task before any mail is sent.
          log(e.getMessage(), Project.MSG_ERR);
          throw new BuildException(e);
        }
      } catch (MalformedURLException e) {

        File file = new File(stylesheet).getAbsoluteFile();
        stylesheetSystemId = file.toURI().toString();
        try {
          inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
          log(e1.getMessage(), Project.MSG_ERR);
          throw new BuildException(e1);
        } catch (FileNotFoundException e1) {
          log(e1.getMessage(), Project.MSG_ERR);
          throw new BuildException(e1);
        }
      }

      Transformer transformer =
          transformerFactory.newTransformer(new StreamSource(inputStreamReader, stylesheetSystemId));

      resultWriter = new CharArrayWriter();

      // The result is collected in memory and becomes the mail body. Any transformer error aborts
      // with a BuildException, so no message is sent.
      transformer.transform(new StreamSource(new BufferedReader(new StringReader(requestXML))),
          new StreamResult(resultWriter));

    } catch (TransformerFactoryConfigurationError e) {
      log(e.getMessage(), Project.MSG_ERR);
      throw new BuildException(e);
    } catch (TransformerException e) {
      log(e.getMessage(), Project.MSG_ERR);
      throw new BuildException(e);
    }

    notifier.setBody(resultWriter.toString());
    notifier.sendMessage();

  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public void setStylesheet(String stylesheet) {
    this.stylesheet = stylesheet;
  }

}
