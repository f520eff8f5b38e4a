/*
 * Runs one configurable SAX filter over every file request whose status is OK or INITIAL. Each
 * file is read from the transaction's checkout folder and the result is written to the same
 * relative path under the check-in folder. For each file, the class named by setFilterClass is
 * loaded, given the workflow parameters it recognizes, and chained between a namespace-aware SAX
 * reader and an EnhancedXMLWriterFilter that drives the parse and writes UTF-8 output. Filter log
 * records go to one XML log file in the check-in folder, through a handler added on the first
 * eligible file and removed in the finally block. Each file's outcome is recorded on its
 * FileRequest.
 */
package com.caltarix.cascade.workflow;

import com.caltarix.cascade.filters.EnhancedXMLWriterFilter;
import com.caltarix.cascade.filters.TLRFilterBase;
import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.CascadeLogRecord;
import com.caltarix.cascade.util.CascadeLogXMLFormatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.BuildException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Allows SAX filters to be executed in Ant.  The filter class must extend TLRFilterBase.
 *
 */
public class TLRFilterTask extends TLRBaseTask {

  /**
   * Root under which each transaction gets its own folder named by its transaction ID. If it is
   * never set, string concatenation makes every path start with "null".
   */
  private String workingDirectory = null;
  protected String checkInDirectory = "checkin";
  private String checkoutDirectory = "checkout";
  private String filterClass = null;
  private String logFileName = "cascade-log.xml";
  /**
   * Shared logger for the filters package. execute attaches its file handler here and turns off
   * parent handlers, so filter records stop going to parent handlers while the task runs.
   */
  private Logger filterLogger = Logger.getLogger("com.caltarix.cascade.filters");

  public void execute() throws BuildException {

    // The check-in folder is created up front, even if no file qualifies, because both the log
    // file and the outputs are placed in it.
    File outputDir =
        new File(workingDirectory + fileSeparator + workflowRequest.getTransactionID()
                 + fileSeparator + checkInDirectory);
    outputDir.mkdirs();

    // Stays null until the first OK or INITIAL file, so a request with no eligible files opens no
    // log file.
    Handler logFileHandler = null;

    try {
    Iterator iter = workflowRequest.getFileRequestList().listIterator();
    while (iter.hasNext()) {
      FileRequest fileRequest = (FileRequest)iter.next();
      String currentStatus = fileRequest.getCurrentStatus();

      // If either OK or INITIAL status
      if (currentStatus.equals("OK") || currentStatus.equals("INITIAL")) {

        // The path is the same for every file, so all files in a transaction share one log, e.g.
        // work/T42/checkin/cascade-log.xml with the default names.
        String logFile =
            workingDirectory + fileSeparator + workflowRequest.getTransactionID()
            + fileSeparator + checkInDirectory + fileSeparator + logFileName;

        if (logFileHandler == null) {
          try {
            // The false argument makes the log overwrite rather than append. A failure here is
            // only logged, so filtering still goes ahead without a file log.
            logFileHandler = new FileHandler(logFile, false);
            logFileHandler.setFormatter(new CascadeLogXMLFormatter());
            filterLogger.addHandler(logFileHandler);
            filterLogger.setUseParentHandlers(false);
          } catch (IOException e) {
            logSevere(e.getMessage(), e);
          } catch (SecurityException e) {
            logSevere(e.getMessage(), e);
          }
        }

        TLRFilterBase filter = null;
        if (filterClass != null) {
          try {
            // A new filter instance is made for each file, so properties and context do not carry
            // from one file to the next. Failing to load or construct the class aborts the whole
            // task with a BuildException, unlike the per-file errors handled below.
            Class clazz = Class.forName(filterClass);
            filter = (TLRFilterBase)clazz.newInstance();
          } catch (ClassNotFoundException e) {
            logSevere(e.getMessage());
            throw new BuildException(e.getMessage());
          } catch (InstantiationException e) {
            logSevere(e.getMessage());
            throw new BuildException(e.getMessage());
          } catch (IllegalAccessException e) {
            logSevere(e.getMessage());
            throw new BuildException(e.getMessage());
          }

          // Only parameter keys the filter recognizes are passed on. The recognition test uses the
          // bare key, but the property name set is the filter's domain followed by the key: for
          // domain "urn:x:" and key "mode" the property becomes "urn:x:mode".
          Object[] arrayOfKeys = workflowRequest.getParameterHashMap().keySet().toArray();
          for (int i = 0; i  < arrayOfKeys.length; i++) {
            String key = (String)arrayOfKeys[i];
            if (key != null) {
              if (filter.isRecognizedProperty(key)) {
                try {
                  filter.setProperty(filter.getDomain() + key,
                                     workflowRequest.getParameterHashMap().get(key));
                } catch (SAXNotRecognizedException e) {
                  logSevere(e.getMessage());
                  throw new BuildException(e.getMessage());
                } catch (SAXNotSupportedException e) {
                  logSevere(e.getMessage());
                  throw new BuildException(e.getMessage());
                }
              }
            }
          }

          try {

            // Input and output share the request's relative file URI, so checkout/a/b.xml is
            // written to checkin/a/b.xml.
            File inputFile = new File(workingDirectory + fileSeparator + workflowRequest.getTransactionID()
                                      + fileSeparator + checkoutDirectory + fileSeparator + fileRequest.getFileUri());

            if (inputFile.exists()) {

              File outputFile = new File(workingDirectory + fileSeparator + workflowRequest.getTransactionID()
                                         + fileSeparator + checkInDirectory + fileSeparator + fileRequest.getFileUri());

              // Nested URIs need their subfolders created under check-in before the output stream
              // can be opened.
              File parent = outputFile.getParentFile();
              if (!parent.exists()) {
                parent.mkdirs();
              }

              SAXParserFactory factory = SAXParserFactory.newInstance();
              factory.setNamespaceAware(true);
              XMLReader reader = factory.newSAXParser().getXMLReader();

              CascadeContext cascadeContext =
                new CascadeContext(inputFile.getAbsolutePath(),
                outputFile.getAbsolutePath());

              filter.setCascadeContext(cascadeContext);
              // The reader becomes the filter's parent, so SAX events flow from the reader through
              // the filter into EnhancedXMLWriterFilter and on to the output writer.
              filter.setParent(reader);

              BufferedWriter outputWriter =
                new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
              EnhancedXMLWriterFilter outputSource =
                new EnhancedXMLWriterFilter(filter, outputWriter);

              InputSource inputSource =
                new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8")));

              // Closing in finally flushes buffered output and releases the file even when parsing
              // throws. The exception then reaches the catch below.
              try {
                outputSource.parse(inputSource);
              } finally {
                outputWriter.close();
              }

              fileRequest.setCurrentStatus("OK");
              fileRequest.addProcessingUpdates("PROCESSED",
                  new String[]{"Processing complete.",
                               "Output: " + outputFile.getAbsolutePath(),
                               "Log: " + logFile},
                  this.getClass().getName());
              filter.logInfo("Processing Complete.");
            } else {
              // A missing input marks only this file FAILED, and the loop continues with the next
              // request.
              fileRequest.setCurrentStatus("FAILED");
              fileRequest.addProcessingUpdate("FAILED", "Input file does not exist.", this.getClass().getName());
              logSevere("Input file does not exist.");
            }

          } catch (Exception e) {
            // Any per-file exception becomes a FAILED status and is reported three ways: on the
            // request, in the task log, and as a record in the transaction's filter log file.
            fileRequest.setCurrentStatus("FAILED");
            fileRequest.addProcessingUpdates("FAILED",
                new String[]{"The following Exception occured during TLRFilterTask processing (by " +
                             e.getClass().getName() + ")" + " : " + e.getMessage() + ".",
                             "Log: " + logFile},
                this.getClass().getName());
            logSevere("The following Exception occured during TLRFilterTask processing (by " +
                      e.getClass().getName() + ")" + " : " + e.getMessage(), e);
            // The record is built by hand so it carries the filters logger name and the exception,
            // and so it lands in the same log file the filter writes to.
            CascadeLogRecord cascadeLogRecord =
                new CascadeLogRecord(Level.SEVERE,
                                      "The following Exception occured during TLRFilterTask processing (by " +
                                      e.getClass().getName() + ")" + " : " + e.getMessage());
            cascadeLogRecord.setThrown(e);
            cascadeLogRecord.setLoggerName(filterLogger.getName());
            filterLogger.log(cascadeLogRecord);
          }

        } else {
          // Reached when no filter class was configured; every eligible file is then marked
          // FAILED.
          fileRequest.setCurrentStatus("FAILED");
          fileRequest.addProcessingUpdate("FAILED", "Could not create filter object.", this.getClass().getName());
          logSevere("Could not create filter object.");
        }

      }
    }
    } finally {
    // The handler belongs to this transaction only; later tasks add their own.
    if (logFileHandler != null) {
      // Runs even when a BuildException escapes the loop, so the file is closed and later users of
      // the shared logger do not write into this transaction's log.
      filterLogger.removeHandler(logFileHandler);
      logFileHandler.close();
    }
    }

  }

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public void setCheckoutDirectory(String checkoutDirectory) {
    this.checkoutDirectory = checkoutDirectory;
  }

  public void setLogFileName(String logFileName) {
    this.logFileName = logFileName;
  }

  /**
   * Ant calls these attribute setters from the build file before execute runs.
   */
  public void setCheckInDirectory(String checkInDirectory) {
    this.checkInDirectory = checkInDirectory;
  }

  public void setFilterClass(String filterClass) {
    this.filterClass = filterClass;
  }

}
