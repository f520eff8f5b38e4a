/*
 * Runs a publishing pipeline for each OK or INITIAL file request. A FilterChainFilter is built
 * from the request's file in the checkout folder. It processes the document named by the "input"
 * parameter into a file named by the "output" parameter under the transaction's output folder. The
 * chain sits between a namespace-aware SAX reader and an EnhancedXMLWriterFilter that writes UTF-8
 * output. Filter log records go to one XML log file in the output folder, through a handler
 * attached to the shared filters logger on the first eligible file and detached after the loop.
 * FAILED requests are only tagged SKIPPED.
 */
package com.caltarix.cascade.workflow;

import com.caltarix.cascade.filters.EnhancedXMLWriterFilter;
import com.caltarix.cascade.filters.FilterChainFilter;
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
import org.xml.sax.XMLReader;

/**
 * Allows publishing pipelines to be executed in Ant.
 *
 */
public class TLRPublishingPipelineTask extends TLRBaseTask {

  private String workingDirectory = null;
  private String outputDirectory = "output";
  private String checkoutDirectory = "checkout";
  private String logFileName = "cascade-log.xml";
  /**
   * Shared logger for the filters package. execute attaches its file handler here and disables
   * parent handlers.
   */
  private Logger filterLogger = Logger.getLogger("com.caltarix.cascade.filters");

  public void execute() throws BuildException {

    // Created up front because both the log file and the outputs are placed under it.
    File outputDir =
        new File(workingDirectory + fileSeparator + workflowRequest.getTransactionID()
                 + fileSeparator + outputDirectory);
    outputDir.mkdirs();

    // Stays null until the first eligible file, so a request with nothing to process opens no log
    // file.
    Handler logFileHandler = null;

    Iterator iter = workflowRequest.getFileRequestList().listIterator();
    while (iter.hasNext()) {
      FileRequest fileRequest = (FileRequest)iter.next();
      String currentStatus = fileRequest.getCurrentStatus();

      // If either OK or INITIAL status
      if (currentStatus.equals("OK") || currentStatus.equals("INITIAL")) {

        String logFile =
            workingDirectory + fileSeparator + workflowRequest.getTransactionID()
            + fileSeparator + outputDirectory + fileSeparator + logFileName;

        if (logFileHandler == null) {
          try {
            // The false argument makes the log overwrite rather than append. A failure is only
            // logged, and processing continues without a file log.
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

        try {

          // The input path comes from the workflow parameters rather than from the file request,
          // so every eligible file processes the same input document. A relative value resolves
          // against the JVM's working directory.
          File inputFile = new File(workflowRequest.getParameterValue("input"));

          if (inputFile.exists()) {

            File outputFile =
                new File(workingDirectory + fileSeparator + workflowRequest.getTransactionID()
                + fileSeparator + outputDirectory + fileSeparator + workflowRequest.getParameterValue("output"));

            // The output parameter is joined onto the output folder, so a value such as "../x.xml"
            // would point outside it. The check raises an IOException, which the catch below turns
            // into FAILED.
            if (!isInsideDirectory(outputDir, outputFile)) {
              throw new IOException("Output file is outside the output directory.");
            }

            // Nested output names need their subfolders created before the stream can be opened.
            File parent = outputFile.getParentFile();
            if (!parent.exists()) {
              parent.mkdirs();
            }

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();

            // The request's checkout path is passed both to FilterChainFilter's constructor and as
            // the third CascadeContext value, alongside the absolute input and output paths.
            FilterChainFilter filterChainFilter =
                new FilterChainFilter(workingDirectory + fileSeparator + workflowRequest.getTransactionID()
                                      + fileSeparator + checkoutDirectory + fileSeparator + fileRequest.getFileUri());

            CascadeContext cascadeContext =
              new CascadeContext(inputFile.getAbsolutePath(),
                                 outputFile.getAbsolutePath(), workingDirectory + fileSeparator + workflowRequest.getTransactionID()
                                      + fileSeparator + checkoutDirectory + fileSeparator + fileRequest.getFileUri());

            filterChainFilter.setCascadeContext(cascadeContext);
            // The reader becomes the chain's parent, so events flow from the reader through the
            // chain into the writer filter.
            filterChainFilter.setParent(reader);

            EnhancedXMLWriterFilter outputSource =
              new EnhancedXMLWriterFilter(filterChainFilter,
                new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8")));

            InputSource inputSource =
              new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8")));

            outputSource.parse(inputSource);

            fileRequest.setCurrentStatus("OK");
            fileRequest.addProcessingUpdates("PROCESSED",
                new String[]{"Processing complete.",
                             "Output: " + outputFile.getAbsolutePath(),
                             "Log: " + logFile},
                this.getClass().getName());
            filterChainFilter.logInfo("Publishing Pipeline Complete.");
          } else {
            fileRequest.setCurrentStatus("FAILED");
            fileRequest.addProcessingUpdate("FAILED", "Input file does not exist.", this.getClass().getName());
            logSevere("Input file does not exist.");
          }

        } catch (Exception e) {
          // A per-file exception becomes a FAILED status and is reported on the request, in the
          // task log, and as a record in the transaction's filter log.
          fileRequest.setCurrentStatus("FAILED");
          fileRequest.addProcessingUpdates("FAILED",
              new String[]{"The following Exception occured during publishing pipeline processing (by " +
                           e.getClass().getName() + ")" + " : " + e.getMessage() + ".",
                           "Log: " + logFile},
              this.getClass().getName());
          logSevere("The following Exception occured during publishing pipeline processing (by " +
                    e.getClass().getName() + ")" + " : " + e.getMessage(), e);
          CascadeLogRecord cascadeLogRecord =
              new CascadeLogRecord(Level.SEVERE,
                                    "The following Exception occured during publishing pipeline processing (by " +
                                    e.getClass().getName() + ")" + " : " + e.getMessage());
          cascadeLogRecord.setThrown(e);
          cascadeLogRecord.setLoggerName(filterLogger.getName());
          filterLogger.log(cascadeLogRecord);
        }

      } else if (currentStatus.equals("FAILED")) {
        // FAILED requests stay FAILED and only get a SKIPPED update; any other status gets
        // nothing.
        fileRequest.addProcessingUpdate("SKIPPED", "", this.getClass().getName());
      }
    }
    // The handler belongs to this transaction only; later tasks add their own.
    if (logFileHandler != null) {
      // Detaching the handler keeps later users of the shared logger from writing into this
      // transaction's log.
      filterLogger.removeHandler(logFileHandler);
      logFileHandler.close();
    }

  }

  /**
   * Compares canonical paths, in which ".", ".." and symbolic links are resolved, so the test uses
   * where the file really lands. A separator is appended before the prefix test so a sibling is
   * not mistaken for a child: /w/T1/output/ is not a prefix of /w/T1/output2/x.xml. The directory
   * itself, lacking the trailing separator, does not count as inside.
   */
  private static boolean isInsideDirectory(File directory, File file) throws IOException {
    String directoryPath = directory.getCanonicalPath();
    if (!directoryPath.endsWith(File.separator)) {
      directoryPath = directoryPath + File.separator;
    }
    return file.getCanonicalPath().startsWith(directoryPath);
  }

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public void setOutputDirectory(String outputDirectory) {
    this.outputDirectory = outputDirectory;
  }

  public void setCheckoutDirectory(String checkoutDirectory) {
    this.checkoutDirectory = checkoutDirectory;
  }

  public void setLogFileName(String logFileName) {
    this.logFileName = logFileName;
  }

}
