package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.SAXEventBuffer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.ecs.xml.XML;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/*------------------------------------------------------------------
    Class:	SchemaValidationFilter

    Description:  
	
	This class inherits from SAXEventBuffer. It is a simple SAX2 filter that, 
	for each document contained in the incoming xml file, retrieves all the elements 
	within the wrapper and then sends them to the xml parser for validation 
	against an xml schema. It works on a standalone basis.

	It requires a number of inputs in order to work. Those inputs are: 
	
	-SCHEMAT file
	-the root element name for the xml file
	-the doc element name which marks and contains each individual document
	-the element name which marks the beginning and end of the parsing process using the 
	 xml schema
	-flags to stop processing or send the invalid document in a separate file from the 
	 output
------------------------------------------------------------------*/
public class SchemaValidationFilter extends SAXEventBuffer {
   
    
    /*------------------------------------------------------------------
       Constants
    ------------------------------------------------------------------*/
    public static final String SCHEMA = "schema";
    /**
     * Property keys read in startDocument. The schema, root, doc and parsing element names are
     * required; the two flags are optional and default to false.
     */
    public static final String ROOT_ELEMENT = "root_element";
	public static final String DOC_ELEMENT = "doc_element";
	public static final String PARSING_ELEMENT = "parsing_element";
	public static final String STOP_PROCESSING = "stop_processing";
	public static final String REMOVE_INVALID_DOCUMENT = "remove_invalid_document";
	
    
    /*------------------------------------------------------------------
        Variables
    ------------------------------------------------------------------*/
	private String schemaLocation = null;
	/**
	 * The root element name also names the wrapper element that encloses every document written to
	 * the error file.
	 */
	private String rootElement = null;
	private String docElement = null;
	private String parsingElement = null;
	private boolean stopProcessing = false;
	private boolean removeInvalidDocument = false;
	private XML validationReport = null;
	private XML summary = null;
	private XML totalSuccessfull = null;
	private XML totalFailed = null;
	private XML totalDocuments = null;
	/**
	 * This is the report entry for the document being validated. A new one is made for each
	 * parsing element.
	 */
	private XML document = null;
	private XML message = null;
	/**
	 * The report writer is opened on the first startDocument and kept, so later runs of the same
	 * instance write to the same file.
	 */
	private Writer fileOutputStream = null;
	/**
	 * docCount counts doc element starts; goodCount and errorCount count parsing element ends. A
	 * document with no parsing element raises only docCount.
	 */
	private int docCount = 0;
	private int errorCount = 0;
	private int goodCount = 0;
	/**
	 * documentFlag and parsingFlag stay true from the opening tag of their element until
	 * validation of the parsing element has finished, or until the doc element closes when it
	 * has none.
	 */
	private boolean documentFlag = false;
	private boolean parsingFlag = false;
	/**
	 * Set after an invalid document is moved to the error file. The remaining events of that doc
	 * element then go to the error file until its closing tag.
	 */
	private boolean WritingToErrorFileFlag = false;
	/**
	 * Created on the first invalid document that is removed, so it stays null when no document is
	 * removed.
	 */
	private EnhancedXMLWriterFilter outHandler = null;
	private BestSAXChecker parseHandler = null;
	/**
	 * documentBuffer holds everything from the doc element start, for output. parsingBuffer holds
	 * only the parsing element subtree, for validation.
	 */
	private SAXEventBuffer documentBuffer = new SAXEventBuffer();
	private SAXEventBuffer parsingBuffer = new SAXEventBuffer();
	private AttributesImpl emptyAtts = new AttributesImpl();
    
    /*------------------------------------------------------------------
        -- Constructors --------------------------------------------------
    ------------------------------------------------------------------*/
    public SchemaValidationFilter() {
            
        super();
        this.init();
    }
    /*-----------------------------------------------------------------*/
    public SchemaValidationFilter(XMLReader parent) {
        
        super(parent);
        this.init();
    }
    
    /*------------------------------------------------------------------
        -- Private Methods -----------------------------------------------
    ------------------------------------------------------------------*/
    private void init() {
        
        this.setRecognizedProperty(SCHEMA);
        this.setRecognizedProperty(ROOT_ELEMENT);
        this.setRecognizedProperty(DOC_ELEMENT);
        this.setRecognizedProperty(PARSING_ELEMENT);
        this.setRecognizedProperty(STOP_PROCESSING);
        this.setRecognizedProperty(REMOVE_INVALID_DOCUMENT);
        // The filter itself passes events straight through; only the two inner buffers hold events
        // back.
        this.setBuffering(false);
        this.setPassEvents(true);
    }
    
    /*------------------------------------------------------------------
        -- Overloaded SAXEventBuffer Methods --------------------------------
    ------------------------------------------------------------------*/
    
    public void startDocument() throws SAXException {
    	
		// Required properties are checked in this order and the first missing one throws.
		// Downstream never sees startDocument in that case, because super.startDocument comes
		// last.
		if (this.propertyExists(SCHEMA)) {
			
			// Get the location of the file schema
			schemaLocation = this.getStringValue(SCHEMA);
			
			// Check the root element value
			if (this.propertyExists(ROOT_ELEMENT)) {
				
				// Get the name of the root element
				rootElement = this.getStringValue(ROOT_ELEMENT);
				
				// Check the doc start element value
				if (this.propertyExists(DOC_ELEMENT)) {
					
					// Get the name of the document element
					docElement = this.getStringValue(DOC_ELEMENT);

					// Check the parsing element value
					if (this.propertyExists(PARSING_ELEMENT)) {
						
						// Get the name of the parsing element
						parsingElement = this.getStringValue(PARSING_ELEMENT);

						// Check the stop processing flag value
						if (this.propertyExists(STOP_PROCESSING)) {
							
							// Get the stop processing flag value
							stopProcessing = this.getBooleanValue(STOP_PROCESSING);
							
						}
						else {
							stopProcessing = false;
						}
						
						// Check the remove invalid document flag value
						if (this.propertyExists(REMOVE_INVALID_DOCUMENT)) {
							
							// Get the remove invalid document flag value
							removeInvalidDocument = this.getBooleanValue(REMOVE_INVALID_DOCUMENT);
							
						}
						else {
							removeInvalidDocument = false;
						}

	    				// Try to open the report file
						if (fileOutputStream == null) {
							
		                    // Any failure opening the report file stops the document before
		                    // anything is sent downstream.
		                    try {
		                        this.openReportFile();
		                    } catch (Exception e) {
		                        throw new SAXException(e);
		                    }						
						}
						
						// Start the totals of this run from zero
						docCount = 0;
						errorCount = 0;
						goodCount = 0;

						// Create start of the report element
						validationReport = new XML("validation.report",true);
						
						// Get the start date
						Calendar cal = Calendar.getInstance(TimeZone.getDefault());

						// Format the date/time		
						String DATE_FORMAT = "yyyy-MM-dd 'at' HH:mm:ss z";
						// The pattern gives the day, the word "at", a 24-hour time and the zone
						// name, all in the default time zone.
						SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT.toString());
						sdf.setTimeZone(TimeZone.getDefault());
						validationReport.addXMLAttribute("start.date.time", sdf.format(cal.getTime()).toString());
		
						super.startDocument();
						
						
					}
					else { // Parsing element is missing, throw exception			
						throw new SAXException("Missing parse element value in the config file for 'SchemaValidationFilter'");
					}
	
				}
				else { // Document element is missing, throw exception			
					throw new SAXException("Missing start doc element value in the config file for 'SchemaValidationFilter'");
				}

			}
			else { // Root element is missing, throw exception			
				throw new SAXException("Missing root element value in the config file for 'SchemaValidationFilter'");
			}
			
		}
		else { // Schema is missing, throw exception
			throw new SAXException("Missing the Schemat in the config file for 'SchemaValidationFilter'");
		}
	
   }
   /*----------------------------------------------------------------*/
	
	
   public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      
    // If this document element begin, then we default buffering
	// because we need to run the intenal parser, and record an original detailed log of the document
	// in the validation report. The parsing element is the element within the document which begins
	// and ends the in-house parser process
	
	// This is the beginning of the document
	if (qName.equals(docElement)) {
		
		// Capture all remaining events
		documentBuffer.setBuffering(true);
		// The flags are set before the event is recorded below, so the opening tag itself is
		// captured. From here on, the document's events are held back from downstream until
		// validation decides where they go.
		documentBuffer.setPassEvents(false);
		
		// Set the flag to indicate that we are saving the document
		documentFlag = true;
		
		// Count the number of document in the file
		docCount ++;

	} 
	
	// This is the beginning of the element that parses the document
	if (qName.equals(parsingElement)) {
		
		// Capture all remaining events
		parsingBuffer.setBuffering(true);
		parsingBuffer.setPassEvents(false);
		
		// parsingBuffer gets its own startDocument so that its dump forms a complete standalone
		// document for the inner parser.
		parsingBuffer.startDocument();
		
		// Set the flag to indicate that we are saving the document
		parsingFlag = true;

	} 
	
	// Check if it has been flagged to start capturing the document
	if (this.documentFlag) {
	
		// Store the incoming XML elements
		documentBuffer.startElement(uri, localName, qName, atts);
		
		// Check if it has been flagged to start capturing the document to be parsed
		if (this.parsingFlag) {
		
			// Store the incoming XML elements
			parsingBuffer.startElement(uri, localName, qName, atts);
	}
} else if (WritingToErrorFileFlag ) { // Check if the document is to be sent to an error file fr futher review
    		 // Only reached after an invalid document was removed: the rest of that doc element
    		 // follows it into the error file.
    		 outHandler.startElement(uri, localName, qName, atts);		 		
    	 		
    } else {
		// Default for all output
		super.startElement(uri, localName, qName, atts);
   }
 }
    /*------------------------------------------------------------------*/
   
    public void characters(char[] ch, int start, int length) throws SAXException {
    	
		// Check if it has been flagged to start capturing the document
		if (this.documentFlag) {
		
			// Store the incoming XML elements
			documentBuffer.characters(ch,start,length);
	
						
			// Check if it has been flagged to start capturing the document to be parsed
			if (this.parsingFlag) {
			
				// Store the incoming XML elements
				parsingBuffer.characters(ch,start,length);
	
			}
		} else if (WritingToErrorFileFlag ) { // Check if the document is to be sent to an error file fr futher review
    		 	outHandler.characters(ch, start, length);		 		
    	 		
    	 } else {
    	 	// Default for all output
    	 	super.characters(ch, start, length);
    	 }
    }
   
    /*------------------------------------------------------------------*/
		
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	
		// If this document element is the end, then we stop buffering and send the document to 
		// the content handler
		
		// Check if it has been flagged to start capturing the document
		if (this.documentFlag) {
			
			// Store the incoming XML elements
			documentBuffer.endElement(uri, localName, qName);
	
	
			// Check if it has been flagged to start capturing the document to be parsed
			if (this.parsingFlag) {
				
				// Store the incoming XML elements
				parsingBuffer.endElement(uri, localName, qName);
						
			}
		} else if (WritingToErrorFileFlag ) { // Check if the document is to be sent to an error file fr futher review
  		 	outHandler.endElement(uri, localName, qName);		 		
  	 	} else {
  	 		// Default for all output
  	 		super.endElement(uri, localName, qName);
  	 	}
  	 	
	
			// Check if this is the end of the element containing the document to be parsed 
			if (qName.equals(this.parsingElement)) {
				
				// Serialize the buffered events and validate them against the schema
					try {
										
						// Retrieve the information for making the internal parser
						parsingBuffer.endDocument();
						
						// A new validating parser is built for every parsing element. Namespace
						// awareness and the schema feature are needed for schema validation. The
						// Apache feature and property URIs are parser-specific; a parser that does
						// not recognise them throws a SAX exception, which the catch below turns
						// into a failure.
						SAXParserFactory parsingFactory = SAXParserFactory.newInstance();
						parsingFactory.setNamespaceAware( true );
						parsingFactory.setFeature("http://xml.org/sax/features/validation", true);
						parsingFactory.setFeature("http://apache.org/xml/features/validation/schema", true);						
						XMLReader parsingReader = 
							parsingFactory.newSAXParser().getXMLReader();
						parsingReader.setFeature("http://xml.org/sax/features/validation", true);
						parsingReader.setFeature("http://apache.org/xml/features/validation/schema", true);

						// Get the location of the schemat to run the parse against		
						parsingReader.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
								schemaLocation);
						
						// The buffered events are written out as text and parsed again, because
						// the validating parser reads a character stream rather than replayed
						// events.
						CharArrayWriter caw = new CharArrayWriter();
						EnhancedXMLWriterFilter XMLData = new EnhancedXMLWriterFilter(new BufferedWriter(caw));
						parsingBuffer.dumpEvents(XMLData);
						InputSource inSource = new InputSource(new BufferedReader(new CharArrayReader(caw.toCharArray())));
						
						// Call the element and report handler
						parseHandler = new BestSAXChecker();
						parsingReader.setErrorHandler(parseHandler);

						// Get the date/time
						Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		 
						// Format the date/time		
						String DATE_FORMAT = "yyyy-MM-dd 'at' HH:mm:ss z";
						SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT.toString());
						sdf.setTimeZone(TimeZone.getDefault());

						// Create start of the document element for the report
						document = new XML("document",true);
						// This is the 1-based position of the doc element in the input, so the
						// third document gets "3". Documents without a parsing element still
						// advance the count.
						document.addXMLAttribute("document.sequence.in.file",Integer.toString(docCount));
						document.addXMLAttribute("date.time",sdf.format(cal.getTime()).toString());
						// This must come before parse, because the checker appends its messages to
						// this element.
						parseHandler.setXML(document);

						// Parse against the schemat
						parsingReader.parse(inSource);
						
					} 
					
					catch (SAXParseException e){
						
						// SAXParseException must be caught before its superclass SAXException.
						// Each rethrow carries only a fixed text naming the caught type and stops
						// the whole run. A fatal error in the parsed text is recorded by
						// fatalError first and then usually thrown by the parser, so it also ends
						// up here.
						throw new SAXException("SAXParseException");
					}
							
					catch (SAXException e){
						
						throw new SAXException("SAXException");
					}
											
					catch (ParserConfigurationException e){
						
						throw new SAXException("parserconfigurationexception");
					}
						
					catch (IOException e){
						
						throw new SAXException("javaioexception");
					}

					// We have finished parsing the document, we now do the following
					//
					// Write an entry to the output report about this document
					// Output and/or Error processing using the document that was being handled in this element
					// 
					if (true == parseHandler.getError()){
						
						// The document is not valid

						// Retrive the current document element
						document = parseHandler.getXML();			
						
						// Add the document element to the report
						validationReport.addElement(document);
						
						// See if the user wants to stop processing
						if (stopProcessing) {

							// Create a stop processing message element
							message = new XML("message",true);
							// With stop_processing set, the report is written out at this point
							// with no summary, and the exception below ends the run.
							message.addElement("Stop Processing flag value is true");
							
							// Add the message to the document element
							document.addElement(message);							
							
							// Add the document element to the report
							validationReport.addElement(document);

							// Send the report out to the report file
							validationReport.output(fileOutputStream);
								
							// Abort processing
							throw new SAXException("Validation Error found while running SchemaValidationFilter. Check the log file for more deatils.");								
						}
						 
						// See if the document is to be removed from the processing
						if (removeInvalidDocument) { 
						
								
							 // Create an output file (super can't be used because super is used with the buffering)
			    		 	
			    	    	 if (outHandler == null) { 
			    	    		
			    	    	    // The error file is created only when the first invalid document
			    	    	    // is removed.
			    	    	    try {
			    	    	    	createErrorFile();
			    	    	    } catch (Exception e) {
			    	    	    	throw new SAXException(e);
			    	    	    }
			    	    	 }
			    	    	 
								// Write the document to the error file
			    	    	 	documentBuffer.dumpEvents(outHandler);
			    	    	 	// The flag is set after the dump so the part of this doc element
			    	    	 	// that follows the parsing element goes to the error file as well.
			    	    	 	WritingToErrorFileFlag = true;

						}
						else {

							// Write the document to the output stream
							documentBuffer.dumpEvents(getContentHandler());
							// An invalid document that is not removed still goes downstream; only
							// the report marks it.
							WritingToErrorFileFlag = false;
						}
						
						// Change to not capture the document
						this.documentFlag = false;						
						// The buffer is cleared before the next document; otherwise the next dump
						// would replay this document's events too. Buffering is then turned off
						// and pass-through restored.
						documentBuffer.clearEvents();
						documentBuffer.setBuffering(false);
						documentBuffer.setPassEvents(true);

						// Change to not capture the document for parsing
						this.parsingFlag = false;						
						// The parsing buffer is reset the same way, so the next parsing element
						// starts from an empty document.
						parsingBuffer.clearEvents();
						parsingBuffer.setBuffering(false);
						parsingBuffer.setPassEvents(true);

						// One document down, add to error count
						errorCount++;
						
						}
					else {
					
						// The document is valid
						
						// Write the document to the output stream
						documentBuffer.dumpEvents(getContentHandler());
						// Valid documents go downstream and add no entry to the report; only
						// invalid ones are listed.
						WritingToErrorFileFlag = false;
						// Change to not capture the document
						this.documentFlag = false;						
						documentBuffer.clearEvents();
						documentBuffer.setBuffering(false);
						documentBuffer.setPassEvents(true);

						// Change to not capture the document for parsing
						this.parsingFlag = false;						
						parsingBuffer.clearEvents();
						parsingBuffer.setBuffering(false);
						parsingBuffer.setPassEvents(true);

						// One document down, add to good count
						goodCount++;

						}						
						
			}
  	 		// Cleared after the validation above, so a removed doc element's closing tag still lands
  	 		// in the error file. Later documents flow downstream again.
  	 		if (qName.equals(this.docElement)){
  	 			WritingToErrorFileFlag = false;	
  	 			// A doc element without a parsing element is passed on unvalidated
  	 			if (this.documentFlag) {
  	 				documentBuffer.dumpEvents(getContentHandler());
  	 				this.documentFlag = false;
  	 				documentBuffer.clearEvents();
  	 				documentBuffer.setBuffering(false);
  	 				documentBuffer.setPassEvents(true);
  	 			}
  	 		}
    }
	

    /*------------------------------------------------------------------*/
		
    public void endDocument() throws SAXException {
    	
       // Finish the error file
    	if (outHandler != null) {
	        	
   			  // Add the wrapper tag for the document. 
			  // The wrapper tag is not used when parsing each document
			  outHandler.endElement("", rootElement ,rootElement);
			  
			  // End the non-validating document
		      outHandler.endDocument();
    	}
    	
      // Pass the end of the document on
      super.endDocument();
   
      // Create the summary element
      summary = new XML("summary",true);

      // Get the end date
      Calendar cal = Calendar.getInstance(TimeZone.getDefault());

      // Format the date/time    
      String DATE_FORMAT = "yyyy-MM-dd 'at' HH:mm:ss z";
      // The end time uses the same pattern and time zone as the start time.
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT.toString());
      sdf.setTimeZone(TimeZone.getDefault());
      summary.addXMLAttribute("end.date.time", sdf.format(cal.getTime()).toString());

      // Output the total successfull xml documents
      totalSuccessfull = new XML("total.successfull",true);
      // Example: 5 doc elements, one invalid and one with no parsing element, give
      // total.successfull 3, total.failed 1 and total.documents 5.
      totalSuccessfull.addElement(Integer.toString(goodCount));
      summary.addElement(totalSuccessfull);

      // Output the total failed xml documents
      totalFailed = new XML("total.failed",true);
      totalFailed.addElement(Integer.toString(errorCount));
      summary.addElement(totalFailed);

      // Output the total of xml documents
      totalDocuments = new XML("total.documents",true);
      // total.documents can exceed the other two totals combined; see docCount.
      totalDocuments.addElement(Integer.toString(docCount));
      summary.addElement(totalDocuments);
      
      // Add the summary to the validation report
      validationReport.addElement(summary);
	  
	  
      // Send the report out to the report file
      validationReport.output(fileOutputStream);
        
   }
    /*------------------------------------------------------------------*/
   
    
    /*------------------------------------------------------------------
    	-- Private methods ------------------------------------------------
    ------------------------------------------------------------------*/

    /**
     * Creates and sets up an error output writer based on the current job's name.
     * It creates a file called <code>outputFilePath-err.xml</code>
     * 
     * @throws FilterException
     */
    private void createErrorFile() throws FilterException {
        
    	// With output path "out.xml" the name is "out.xml-err.xml"; with no context it is
    	// "output-err.xml". An existing file of that name is overwritten.
    	String outName;
        
    	// Retrieve the context of the initiating pipeline
        CascadeContext cascadeContext = this.getCascadeContext();

        if (cascadeContext != null) {
        	
            // Retrieve the name of the file output used for this pipeline
            outName = cascadeContext.getOutputFilepath();

        } else {
            // No context set, so use a default name
            outName = "output";
        }
        
        // Append an error identifier
        String outFile = outName + "-" + "err.xml";
        
        try {
            // Create a new output handler (file writer) to store the invalild document for further review
            outHandler = new EnhancedXMLWriterFilter
                (new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(outFile), "utf-8")));
            // The root wrapper is opened once here and closed in endDocument, so the file holds
            // one well-formed document containing every removed document.
            outHandler.startDocument();

			// Create and send the wrapper tag for the document to the file. 
			// The wrapper tag is not used when parsing each document
		    outHandler.startElement("", rootElement,rootElement, emptyAtts);
		    
        } catch (IOException e) {
            // Both IO and SAX failures are wrapped so the caller handles a single exception type.
            throw new FilterException(e);
        } catch (SAXException e) {
            throw new FilterException(e);
        }
        
    }
    /*----------------------------------------------------------------*/
    /**
     * Creates and sets up the output file for the validation report for this pipeline
     * 
     * @throws FilterException
     */
    private void openReportFile() throws FilterException {
        
    	// The report is named "<output path>-report.xml", or "output-report.xml" with no context.
    	// An existing file is overwritten.
    	String ReportName;
        
    	// Retrieve the context of the initiating pipeline
        CascadeContext cascadeContext = this.getCascadeContext();

        if (cascadeContext != null) {
        	
            // Retrieve the name of the file output used for this pipeline
            ReportName = cascadeContext.getOutputFilepath();

        } else {
            // No context set, so use a default name
            ReportName = "output";
        }
        
        try {
        
	        // Append an report identifier
	        String reportFile = ReportName + "-" + "report.xml";
	        
            // Create a new report output (file writer)
	        fileOutputStream = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(reportFile), "UTF-8"));
        	// The XML declaration is written first so it precedes all report elements. It states
        	// UTF-8 to match the writer's encoding.
        	fileOutputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        } catch (IOException e) {
            throw new FilterException(e);
        }
    }

    /**
     * Checks and validates while inserting the error description into the xml report document
     */
    private static class BestSAXChecker implements ErrorHandler {
    	
    	private XML entry = null;
    	private XML message = null;
    	/**
    	 * Never cleared, so one checker serves exactly one parse.
    	 */
    	private boolean errorFlag = false;
    	
		// Has an error occured
		public boolean getError() {
			return errorFlag;
		}
		
		// Set the base XML element
		public void setXML (XML element)
		{
			// Must be set before parsing starts; every handler method below appends to this
			// element.
			entry = element;	
		}
		
		// Get the base XML element
		public XML getXML ()
		{
			return entry;	
		}


		// This method is invoked by the parser when a recoverable parser error has been encountered. 
	 	public void error(SAXParseException e) throws SAXException {
			
			message = new XML("message",true);
			message.addXMLAttribute("error.level", "error");
			message.addElement(e.getMessage());
			entry.addElement(message);
			errorFlag = true;
		}	  
		  
		// This method is invoked by the parser when a parse warning has occurred
		public void warning(SAXParseException e)	throws SAXException {
			
			// Warnings also set the error flag, so a document with only warnings is treated as
			// invalid.
			message = new XML("message",true);
			message.addXMLAttribute("error.level", "warning");
			message.addElement(e.getMessage());
			entry.addElement(message);
			errorFlag = true;
		}	  
		
		 // This method is invoked by the parser when a non-recoverable error has occurred
		 public void fatalError(SAXParseException e) throws SAXException {
			
			// The parser usually throws after a fatal error, so this entry is written before the
			// run stops.
			message = new XML("message",true);
			message.addXMLAttribute("error.level", "fatal error");
			message.addElement(e.getMessage());
			entry.addElement(message);
			errorFlag = true;
		 }	 	 
    }

    
}
