package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.SchemaValidator;
import com.caltarix.cascade.util.SchematronValidator;
import com.caltarix.cascade.util.UtilException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.ecs.xml.XML;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 *  document validation filter that validates sub documents and either passes them on,
 *  moves invalid ones to an error file or stops processing.
 *
 * <p>
 * This filter checks each sub document against a schema validation and/or a schematron validation.
 * </p>
 *
 * <p>
 * Note this class extends SAXEventBuffer. The startDocument, startElement, characters, endElement and
 * endDocument events are overridden to buffer each sub document until it has been validated.
 * </p>
 *
 * <p>
 * creates 2 xml documents for error and validation report.
 * </p>
 *
 * <p>
 * Error documents are XML dumps of the invalid sub documents, written when invalid documents are removed.
 * The file name is the cascade output file path (or "output") with "-err.xml" appended.
 * </p>
 *
 * <p>
 * A validation report lists the validation messages for every invalid document. At the end of processing a
 * summary with the totals for the documents processed is added to the report. The report file name is the
 * cascade output file path (or "output") with "-report.xml" appended.
 * </p>
 */
public class ValidationFilter extends SAXEventBuffer
{
  public static final String SCHEMA = "schema";

  public static final String ROOT_ELEMENT = "root_element";

  public static final String DOC_ELEMENT = "doc_element";

  public static final String PARSING_ELEMENT = "parsing_element";

  public static final String STOP_PROCESSING = "stop_processing";

  public static final String REMOVE_INVALID_DOCUMENT = "remove_invalid_document";


  public static final String SCHEMATRON = "schematron";


  public static final String ENGINE_STYLESHEET = "engineStylesheet";

  private String schemaLocation = null;

  private String rootElement = null;

  private String docElement = null;

  private String parsingElement = null;

  private boolean stopProcessing = false;

  private boolean removeInvalidDocument = false;

  /**
   *  xslt stylesheet used to process the schematron document to create report of errors
   */
  private String engineStylesheet = null;

  /**
   *  location of the schematron used to validate and report document problems
   */
  private String schematronName = null;

  /**
   *  validation report document, track errors in batch of documents.
   */
  private XML validationReport = null;

  /**
   *  summary of the documents processed
   */
  private XML summary = null;

  /**
   *  count of the successful documents encountered in the document stream
   */
  private XML totalSuccessfull = null;

  /**
   *  count of the failed documents encountered in the document stream
   */
  private XML totalFailed = null;

  /**
   *  total documents processed, only used for display in summary
   */
  private XML totalDocuments = null;

  /**
   *  validation information for a document
   */
  private XML document = null;

  /**
   *  validation errros for a document
   */
  private XML message = null;

  /**
   *  output stream for validation report
   */
  private Writer fileOutputStream = null;


  /**
   *  date time format to displayed in report
   */
  private String DATE_FORMAT = "yyyy-MM-dd 'at' HH:mm:ss z";

  /**
   * Java calendar class used to add date and time to report
   */
  private Calendar cal = null;

  /**
   *  simple date format class to format caimdar to DATE_FORMAT pattern
   */
  private SimpleDateFormat sdf = null;

  /**
   *  count of the docs processed
   */
  private int docCount = 0;

  /**
   *  count of the failed documents encountered in the document stream
   */
  private int errorCount = 0;

  /**
   *  counter for the successful documents
   */
  private int goodCount = 0;

  /**
   * boolean flag to indicate that document is being written to document buffer
   */
  private boolean documentFlag = false;


  /**
   * boolean flag to indicate that document is being written to parsing buffer
   */
  private boolean parsingFlag = false;

  /**
   * boolean flag to indicate that events are being written to the error file
   */
  private boolean WritingToErrorFileFlag = false;

  /**
   * boolean flag to indicate that validation errors were found for the current document
   */
  private boolean parsingErrorFlag = false;

  /**
   *  output handler for bad xml data file.
   */
  private EnhancedXMLWriterFilter outHandler = null;

  /**
   *  holds the document sub-document
   */
  private SAXEventBuffer documentBuffer = new SAXEventBuffer();

  /**
   *  holds the events of the parsing element that gets validated
   */
  private SAXEventBuffer parsingBuffer = new SAXEventBuffer();

  /**
   *  used to receive schema errors
   */
  private ArrayList errList = null;

  /**
   *  schema validator used to check the parsing element.
   */
  private SchemaValidator schemaVal = null;

  /**
   * schematron validation errors
   */
  private String errors = null;

  /**
   * schematron validator used to check the parsing buffer
   */
  private SchematronValidator schematronVal = null;

  /**
   * ValidationFilter constructor sets the recognized properties and buffering state
   */
  public ValidationFilter()
  {
    init();
  }

  /**
   * construture sets a wrapped XMLReader instance for the ValidationFilter and call init
   * @param parent xml reader for filter
   */
  public ValidationFilter(XMLReader parent)
  {
    super(parent);
    init();
  }

  private void init()
  {
    setRecognizedProperty(SCHEMA);
    setRecognizedProperty(ROOT_ELEMENT);
    setRecognizedProperty(DOC_ELEMENT);
    setRecognizedProperty(PARSING_ELEMENT);
    setRecognizedProperty(STOP_PROCESSING);
    setRecognizedProperty(REMOVE_INVALID_DOCUMENT);
    setRecognizedProperty(SCHEMATRON);
    setRecognizedProperty(ENGINE_STYLESHEET);

    // This filter's own buffering is off and pass-through is on, so events outside a sub document
    // go straight to the next handler; sub documents are held in documentBuffer instead.
    setBuffering(false);
    setPassEvents(true);
    // The formatter is built once here and reused for every timestamp in the report.
    sdf = new SimpleDateFormat(DATE_FORMAT.toString());
    sdf.setTimeZone(TimeZone.getDefault());

  }

  /**
   * called at the beginning of the document, calls inherited startDocument in SAXEventBuffer
   * to manage that class's state
   * <p/>
   * reads the properties, creates the validators and opens the report file
   *
   * @throws org.xml.sax.SAXException if required property values are missing, fatial ones.
   */
  public void startDocument() throws SAXException
  {
    // The three element names are required. If any one is missing, the run stops before the report
    // file is opened.
    if (propertyExists(ROOT_ELEMENT))
    {
      rootElement = getStringValue(ROOT_ELEMENT);
    }
    else
    {
      throw new SAXException("Missing root element value in the config file for 'ValidationFilter'");
    }

    if (propertyExists(DOC_ELEMENT))
    {
      docElement = getStringValue(DOC_ELEMENT);
    }
    else
    {
      throw new SAXException("Missing start doc element value in the config file for 'ValidationFilter'");
    }

    if (propertyExists(PARSING_ELEMENT))
    {
      parsingElement = getStringValue(PARSING_ELEMENT);
    }
    else
    {
      throw new SAXException("Missing parse element value in the config file for 'ValidationFilter'");
    }

    // Both flags default to false, so by default an invalid document is reported and still passed
    // on.
    if (propertyExists(STOP_PROCESSING))
    {
      stopProcessing = getBooleanValue(STOP_PROCESSING);
    }
    else
    {
      stopProcessing = false;
    }

    if (propertyExists(REMOVE_INVALID_DOCUMENT))
    {
      removeInvalidDocument = getBooleanValue(REMOVE_INVALID_DOCUMENT);
    }
    else
    {
      removeInvalidDocument = false;
    }

    if (propertyExists(ENGINE_STYLESHEET))
    {
      engineStylesheet = getStringValue(ENGINE_STYLESHEET);
    }
    else
    {
      engineStylesheet = ValidationFilter.class.getResource("/com/caltarix/cascade/util/schematron-diagnose.xsl").toString();
    }

    // The schematron validator is built only when this property is present; otherwise
    // schematronName stays null and endElement skips schematron checks.
    if (propertyExists(SCHEMATRON))
    {
      schematronName = getStringValue(SCHEMATRON);
      if (schematronVal == null)
      {
        schematronVal = new SchematronValidator();
      }
    }
    // schemaLocation
    if (propertyExists(SCHEMA))
    {
      schemaLocation = getStringValue(SCHEMA);
      // create the schema validator once
      if (schemaVal == null)
      {
        try
        {
          schemaVal = new SchemaValidator(schemaLocation);
        }
        catch (UtilException e)
        {
          logSevere("Error in SchemaValidator.\n" + e.getMessage());
          throw new SAXException(e);
        }
      }
    }

    // The report file is opened here if it is not already open; it is closed when the run ends.
    if (fileOutputStream == null)
    {
      try
      {
        openReportFile();
      }
      catch (Exception e)
      {
        logSevere("Error in opening XML report file.\n" + e.getMessage());
        throw new SAXException(e);
      }
    }

    // A new report element is started for each startDocument and stamped with the start time.
    cal = Calendar.getInstance(TimeZone.getDefault()); // creates calendar
    validationReport = new XML("validation.report", true);
    validationReport.addXMLAttribute("start.date.time", sdf.format(cal.getTime()).toString());
    super.startDocument();
  }

  /**
   * add a new start element
   * then test for the document element, the string used to decide where to start
   * buffering so we can track the start and end of the sub document in the original
   * filestream.
   */
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    if (qName.equals(docElement))
    {
      // found the start of a document or record being validated.
      documentBuffer.setBuffering(true);
      documentBuffer.setPassEvents(false);
      documentFlag = true;
      // docCount is the 1-based position of the current sub document and is written as
      // document.sequence.in.file, e.g. "3" for the third doc element.
      docCount++;
      // Ends any routing of between-document events to the error file left over from a previously
      // removed document.
      WritingToErrorFileFlag = false;
    }

    // This test comes after the doc element test, so when both names are the same the start tag
    // reaches both buffers.
    if (qName.equals(parsingElement))
    {
      // found the element we need to start parsing with the validators
      parsingBuffer.setBuffering(true);
      parsingBuffer.setPassEvents(false);
      // need to start the document we are buffering
      parsingBuffer.startDocument();
      parsingFlag = true;
    }

    // Parsing element events reach parsingBuffer only while documentFlag is set, so the parsing
    // element must be the doc element or lie inside it.
    if (documentFlag)
    {
      documentBuffer.startElement(uri, localName, qName, atts);
      if (parsingFlag)
      {
        parsingBuffer.startElement(uri, localName, qName, atts);
      }
    }
    else if (WritingToErrorFileFlag)
    {
      outHandler.startElement(uri, localName, qName, atts);
    }
    else // write to document output stream
    {
      super.startElement(uri, localName, qName, atts);
    }
  }

  /*
   * inherited to handle state of working with documentBuffer
   */
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    if (documentFlag)
    {
      documentBuffer.characters(ch, start, length);
      if (parsingFlag)
      {
        parsingBuffer.characters(ch, start, length);
      }
    }
    else if (WritingToErrorFileFlag)
    {
      outHandler.characters(ch, start, length);
    }
    else // write to document output stream
    {
      super.characters(ch, start, length);
    }
  }


  /**
   * inherited to handle state of working with documentBuffer
   */
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // Cleared before dispatch so the root end tag goes to the regular output. The error file gets
    // its own root close in endDocument.
    if (qName.equals(rootElement))
    {
      // writing to output handler for invalid document set when writing errors
      WritingToErrorFileFlag = false;
    }

    if (documentFlag)
    {
      documentBuffer.endElement(uri, localName, qName);
      if (parsingFlag)
      {
        parsingBuffer.endElement(uri, localName, qName);
      }
    }
    else // write to output stream
    {
      if (WritingToErrorFileFlag)
      {
        outHandler.endElement(uri, localName, qName);
      }
      else
      {
        super.endElement(uri, localName, qName);
      }
    }

    // Validation runs when the parsing element ends. Schematron runs before schema, so its
    // messages come first when both report errors.
    if (qName.equals(parsingElement))
    {

      parsingBuffer.endDocument();

      if (schematronName != null)
      {
        schematronParsing();
      }

      if (schemaLocation != null)
      {
        schemaParsing();
      }


      if (parsingErrorFlag)
      {
        validationReport.addElement(document);
        // document parsing errors found
        afterParsingErrors();
      }
      else
      {
        // document parsing clean
        afterParsingClean();
      }

      // Buffers are cleared only after the verdict has been acted on. parsingErrorFlag is reset
      // last so the next sub document gets a fresh report entry.
      cleanupBuffers();

      // reset flag
      parsingErrorFlag = false;
    }

    // events after the end of the document go to the regular output again
    if (qName.equals(docElement))
    {
      // Reset only after the end tag is dispatched and the document validated, so a removed
      // document's closing doc tag still goes to the error file but what follows it does not.
      WritingToErrorFileFlag = false;
    }
  }

  /**
   * Called only when schemaLocation is set, which is also when startDocument has built schemaVal.
   */
  private void schemaParsing() throws SAXException
  {
    try
    {
      errList = schemaVal.getValidationResults(parsingBuffer);
    }
    catch (UtilException e)
    {
      logSevere("Error in SchemaValidator.\n" + e.getMessage());
      closeReportFile();
      throw new SAXException(e);
    }

    if (errList.size() > 0)
    {
      // The report entry is created only on the first error of a sub document, so errors from both
      // validators land in one entry.
      if (!parsingErrorFlag)
      {
        // first parsing error
        cal = Calendar.getInstance(TimeZone.getDefault()); // creates calendar
        document = new XML("document", true);
        document.addXMLAttribute("document.sequence.in.file", Integer.toString(docCount));
        document.addXMLAttribute("date.time", sdf.format(cal.getTime()).toString());
      }
      Iterator iter = errList.listIterator();
      while (iter.hasNext())
      {
        message = new XML("message", true);
        message.addElement((String) iter.next());
        document.addElement(message);
      }
      parsingErrorFlag = true;
    }
  }

  /**
   * Splits the schematron result text into one report message per assertion or report.
   */
  private void schematronParsing() throws SAXException
  {
    try
    {
      errors = schematronVal.getValidationResults(engineStylesheet, schematronName, parsingBuffer);
    }
    catch (UtilException e)
    {
      logSevere("Error in SchematronValidator.\n" + e.getMessage());
      closeReportFile();
      throw new SAXException(e);
    }

    if (errors.indexOf("Assertion fails:") > 0 || errors.indexOf("Report:") > 0)
    {
      if (!parsingErrorFlag)
      {
        // first parsing error
        cal = Calendar.getInstance(TimeZone.getDefault()); // creates calendar
        document = new XML("document", true);
        document.addXMLAttribute("document.sequence.in.file", Integer.toString(docCount));
        document.addXMLAttribute("date.time", sdf.format(cal.getTime()).toString());
      }
      // each message runs from its "Assertion fails:" or "Report:" prefix to the end of its line
      char[] valid = errors.toCharArray();
      int pos = 0;
      String error = "";
      String er = "";
      for (pos = 0; pos < valid.length; pos++)
      {
        error = new String(errors.substring(pos));
        if (error.indexOf("Assertion fails:") == 0)
        {
          // The message is kept whole. For "Assertion fails: title empty\nReport: x. y."
          // the messages are "Assertion fails: title empty" and "Report: x. y.".
          er = error.split("\n")[0];
          // Skips past the extracted message so its text is not scanned again; the loop increment
          // then moves one character further.
          pos += er.length();
          message = new XML("message", true);
          message.addElement(er);
          document.addElement(message);
        }
        if (error.indexOf("Report:") == 0)
        {
          er = error.split("\n")[0];
          pos += er.length();
          message = new XML("message", true);
          message.addElement(er);
          document.addElement(message);
        }
      }

      parsingErrorFlag = true;
    }
  }

  private void afterParsingClean() throws SAXException
  {
    // successfully parsed, write buffer contents to content handler.
    // passes onto the next link in the chain.
    try
    {
      // A clean sub document reaches the next handler in one dump, including every event held back
      // since the doc element started.
      documentBuffer.dumpEvents(getContentHandler());
    }
    catch (SAXException e)
    {
      throw new SAXException(e);
    }

    WritingToErrorFileFlag = false;
    goodCount++;
  }

  /**
   * With stopProcessing set, the report is written up to this document and the run stops with an
   * exception, so no summary is added.
   */
  private void afterParsingErrors() throws SAXException
  {
    if (stopProcessing)
    {
      message = new XML("message", true);
      message.addElement("Stop Processing flag value is true");
      document.addElement(message);
      validationReport.addElement(document);
      validationReport.output(fileOutputStream);
      closeReportFile();

      logSevere("Validation Error found while running ValidationFilter.\n" + validationReport);
      throw new SAXException("Validation Error found while running ValidationFilter. Check the log file for more deatils.");
    }

    // With removal on, the sub document goes to the error file. Otherwise it is passed on like a
    // valid one but is still counted as failed.
    if (removeInvalidDocument)
    {
      // create outHandler
      if (outHandler == null)
      {
        try
        {
          createErrorFile();
        }
        catch (Exception e)
        {
          logSevere("Error in bad data file.\n" + e.getMessage());
          closeReportFile();
          throw new SAXException(e);
        }
      }
      // pass buffer to bad file
      documentBuffer.dumpEvents(outHandler);
      // Once cleanupBuffers clears documentFlag, the remaining events are routed by this flag.
      // They go to the error file until the doc element ends, the next one starts or the root
      // element ends.
      WritingToErrorFileFlag = true;
    }
    else
    {
      // passes onto the next link in the chain.
      documentBuffer.dumpEvents(getContentHandler());
      WritingToErrorFileFlag = false;
    }

    errorCount++;
  }

  private void cleanupBuffers()
  {
    // reset the buffers so they can be reused for the next document
    documentFlag = false;
    documentBuffer.clearEvents();
    documentBuffer.setBuffering(false);
    documentBuffer.setPassEvents(true);


    parsingFlag = false;
    parsingBuffer.clearEvents();
    parsingBuffer.setBuffering(false);
    parsingBuffer.setPassEvents(true);
  }

  /*
   * closes the error file, ends the document and writes the summary to the validation report.
   */
  public void endDocument() throws SAXException
  {
    // outHandler exists only if a document was removed. Its root element, opened in
    // createErrorFile, is closed here.
    if (outHandler != null)
    {
      outHandler.endElement("", rootElement, rootElement);
      outHandler.endDocument();
    }

    super.endDocument();

    // validation report summary and total
    summary = new XML("summary", true);
    cal = Calendar.getInstance(TimeZone.getDefault()); // creates calendar
    summary.addXMLAttribute("end.date.time", sdf.format(cal.getTime()).toString());

    // goodCount and errorCount count validated parsing elements, while docCount counts doc
    // elements seen.
    totalSuccessfull = new XML("total.successfull", true);
    totalSuccessfull.addElement(Integer.toString(goodCount));
    summary.addElement(totalSuccessfull);
    totalFailed = new XML("total.failed", true);
    totalFailed.addElement(Integer.toString(errorCount));
    summary.addElement(totalFailed);
    totalDocuments = new XML("total.documents", true);
    totalDocuments.addElement(Integer.toString(docCount));
    summary.addElement(totalDocuments);
    validationReport.addElement(summary);
    // The report is written here in one piece, with all document entries followed by the summary.
    validationReport.output(fileOutputStream);
    closeReportFile();
  }

  private void createErrorFile() throws FilterException
  {
    AttributesImpl emptyAtts = new AttributesImpl(); // use this to create the elements

    CascadeContext cascadeContext = getCascadeContext();

    String outName = "";
    if (cascadeContext != null)
    {
      outName = cascadeContext.getOutputFilepath();
    }
    else
      outName = "output";

    // An output path of "/data/run1" gives "/data/run1-err.xml"; without a cascade context the
    // file is "output-err.xml".
    String outFile = outName + "-" + "err.xml";

    // start the output file
    try
    {
      outHandler = new EnhancedXMLWriterFilter(
              new BufferedWriter(
                      new OutputStreamWriter(
                              new FileOutputStream(outFile), "utf-8")));
      outHandler.startDocument();
      // Every removed document is written inside this root element, which endDocument closes.
      outHandler.startElement("", rootElement, rootElement, emptyAtts);
    }
    catch (IOException e)
    {
      logSevere("Error in bad data file.\n" + e.getMessage());
      throw new FilterException(e);
    }
    catch (SAXException e)
    {
      logSevere("Error in bad data file.\n" + e.getMessage());
      throw new FilterException(e);
    }
  }

// Create the validation report stream
  private void openReportFile() throws FilterException
  {
    String ReportName = "";
    CascadeContext cascadeContext = getCascadeContext();

    if (cascadeContext != null)
    {
      ReportName = cascadeContext.getOutputFilepath();
    }
    else
      ReportName = "output";


    try
    {
      // Named like the error file, e.g. "output-report.xml" when there is no cascade context.
      String reportFile = ReportName + "-" + "report.xml";

      fileOutputStream = new BufferedWriter(
              new OutputStreamWriter(
                      new FileOutputStream(reportFile), "UTF-8"));
      // The XML declaration is written once when the file opens, ahead of the report written in
      // endDocument.
      fileOutputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    }
    catch (IOException e)
    {
      closeReportFile();
      throw new FilterException(e);
    }
  }

  private void closeReportFile()
  {
    if (fileOutputStream != null)
    {
      try
      {
        fileOutputStream.close();
      }
      catch (IOException e)
      {
        logSevere("Error in closing XML report file.\n" + e.getMessage());
      }
      fileOutputStream = null;
    }
  }
}
