package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.SAXEventBuffer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/*------------------------------------------------------------------
    Class:	SchematronValidatorFilter

    Description:  
	
	This class inherits from SAXEventBuffer. 
	The filter buffers all the XML events and check for the
	sub document, logs any errors to the logger and optionally sends the invalid 
	document to an error xml file
------------------------------------------------------------------*/
public class SchematronValidatorFilter extends SAXEventBuffer {
 
    
    /*------------------------------------------------------------------
        Variables
    ------------------------------------------------------------------*/
	public String subDocElement;
	/**
	 * Used as a system ID for the engine StreamSource. When not configured, it is the URL of the
	 * engine shipped on the class path.
	 */
	public String engineStylesheet;
	public boolean stopProcessing = false;
	public boolean removeInvalidDocument = false;
	public String schematronName;
	/**
	 * Rebuilt for each subdocument because its reader can be consumed only once.
	 */
	public StreamSource schematronSS = null;
    public StreamSource engineStylesheetSS = null;
    private EnhancedXMLWriterFilter outHandler = null;
    private AttributesImpl emptyAtts = new AttributesImpl();
	/**
	 * Created anew for each subdocument in endElement. transform depends on it, so it must be set
	 * before validate is called.
	 */
	private TransformerFactory theFactory;

	/*------------------------------------------------------------------
    	Constants
	------------------------------------------------------------------*/
	public static final String SCHEMATRON = "schematron";
	public static final String ENGINE_STYLESHEET = "engineStylesheet";
	public static final String SUB_DOC_ELEMENT = "subDocElement";
	public static final String STOP_PROCESSING = "stopProcessing";
	public static final String REMOVE_INVALID_DOCUMENT = "removeInvalidDocument";
	
    /*------------------------------------------------------------------
        -- Constructors --------------------------------------------------
    ------------------------------------------------------------------*/
    public SchematronValidatorFilter() {
            
        super();
        this.init();
    }
    
    /*-----------------------------------------------------------------*/
    
    public SchematronValidatorFilter(XMLReader parent) {
        
        super(parent);
        this.init();
    }
    
    /*------------------------------------------------------------------
        -- Private Methods -----------------------------------------------
    ------------------------------------------------------------------*/
    private void init() {
        
        this.setRecognizedProperty(SCHEMATRON);
        this.setRecognizedProperty(SUB_DOC_ELEMENT);
        this.setRecognizedProperty(STOP_PROCESSING);
        this.setRecognizedProperty(ENGINE_STYLESHEET);
        this.setRecognizedProperty(REMOVE_INVALID_DOCUMENT);
        this.setBuffering(false);
        this.setPassEvents(true);
    }
    
    /*------------------------------------------------------------------
        -- Overloaded SAXEventBuffer Methods --------------------------------
    ------------------------------------------------------------------*/
    
    public void startDocument() throws SAXException {
    	
		// The schematron and subDocElement properties are required. The engine stylesheet and both
		// flags are optional.
		if (this.propertyExists(SCHEMATRON)) {
			
			// Get the location of the file schematron
			schematronName = this.getStringValue(SCHEMATRON);
			
			// Check the sub document element value
			if (this.propertyExists(SUB_DOC_ELEMENT)) {
				
				// Get the name of the sub document element
				subDocElement = this.getStringValue(SUB_DOC_ELEMENT);

				// Check to see if they provided an engine stylesheet, otherwise use the default
				if (this.propertyExists(ENGINE_STYLESHEET)) {
				
					// Get the parameter value
					engineStylesheet = this.getStringValue(ENGINE_STYLESHEET);
	
	
				}
				else {// Missing property value
					
					// The default engine ships on the class path and is passed as its URL.
					engineStylesheet = SchematronValidatorFilter.class.getResource("/com/caltarix/cascade/util/schematron-diagnose.xsl").toString();
				}

		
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

				super.startDocument();
					
				}// Sub document element is missing, throw exception			
				else {
					throw new SAXException("Missing subdoc element value in the config file for 'SchematronValidatorFilter'");
				}
		}
		else { // Schematron is missing, throw exception
			throw new SAXException("Missing the Schematron in the config file for 'SchematronValidatorFilter'");
		}
   }

	/*----------------------------------------------------------------*/
	
	
   public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      
    // If this is a document element begin, then we default buffering
	// because we need to buffer all the XML events

	if (qName.equals(subDocElement)) {
		
		// Buffer all the incoming XML events
		this.setBuffering(true);
		// Buffering starts before super.startElement, so the opening tag is held too. characters
		// is not overridden and follows the same buffering. Nothing inside the subdocument reaches
		// downstream until validation ends.
		this.setPassEvents(false);
		
	} 
		
	// Buffer the incoming XML events
	super.startElement(uri, localName, qName, atts);
		
 }
   
    /*------------------------------------------------------------------*/
		
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	
		// The closing tag goes into the buffer first, before buffering is switched off, so the
		// dumped subdocument is complete.
		if (qName.equals(subDocElement)) {
			
			// Buffer the ending document XML events
			super.endElement(uri, localName, qName);
			this.setBuffering(false);
			this.setPassEvents(true);

			// Binds all the buffered XML events to the subdocument to the validation process
			try
					{

					// The buffered events are serialised to text and read back as a StreamSource
					// for the transformer.
					CharArrayWriter caw = new CharArrayWriter(0);
					EnhancedXMLWriterFilter writer = new EnhancedXMLWriterFilter(caw);
					
					dumpEvents(writer);
					StreamSource subdoc = new StreamSource (new BufferedReader(new CharArrayReader(caw.toCharArray())));
	    	   		theFactory = TransformerFactory.newInstance();
	    	   		// Make a Stream Source to get the stylesheet that does the Schematron diagnosis:			
					engineStylesheetSS = new StreamSource(engineStylesheet);
					
					// Determines if the schematronName is a URL or not
					try {
						// Setup a Stream Source for the schematron validation
		    				URL url = new URL(schematronName);
		        		// new URL throws MalformedURLException for a string with no known
		        		// protocol, such as "rules/check.sch", which is then opened as a file
		        		// path. Both branches read the file as UTF-8.
		        		try {
							schematronSS = new StreamSource(new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8")));
		        		} catch(IOException e) {
		        			logSevere( "Unable to open StreamSource schematron for URL path for SchematronValidatorFilter.\n" + e.getMessage());
		            		// Cannot do anything if we cannot read the specified URL, so we throw an exception.
		            		throw new SAXException(e);
		        		}
					} catch (MalformedURLException e) {
						// Create a file object pointing at the schematron file
						File file = new File(schematronName);
		        		try {
							schematronSS = new StreamSource(new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")));
		        		} catch (UnsupportedEncodingException e1) {
		    				logSevere( "Unsupported encoding exception occured while opening schematron file for SchematronValidatorFilter.\n" + e1.getMessage());
		            		// This does not happen.
		        			throw new SAXException(e1);
		        		} catch (FileNotFoundException e2) {
		        			logSevere( "Unable to locate schematron file for SchematronValidatorFilter.\n" + e2.getMessage());
		            		// We probably have a bad file path so we stop
		            		throw new SAXException(e2);
		        		}	
					}
	   
						
					// The subdocument is treated as invalid when this report text contains
					// "Assertion fails", so the engine stylesheet must emit that wording for a
					// failed assert.
					String validationReport;
					try {
						validationReport = this.validate(subdoc, schematronSS);
					} finally {
						schematronSS.getReader().close();
					}

					// Determines if the document is invalid
					if (validationReport.indexOf("Assertion fails") >= 0){
						
						// See if the user wants to stop processing
						if (stopProcessing) {

							// Log the results
							logSevere("Validation Error found while running SchematronValidatorFilter.\n" + validationReport);
								
							// Abort processing
							throw new SAXException("Validation Error found while running SchematronValidatorFilter. Check the log file for more deatils.");								
						}
						 
						// See if the document is to be removed from the processing
						if (removeInvalidDocument) { 
								 
							 // Create an output file (super can't be used because super is used with the buffering)
			    		 	
			    	    	 if (outHandler == null) { 
			    	    	    // The error file is created only when the first invalid
			    	    	    // subdocument is removed.
			    	    	    createErrorFile();
			    	    	 }

								// Log the results
			    	    	 logWarning("Validation Error found while running SchematronValidatorFilter. The invalid document is being stored in an \"error.xml\" file.\n" + validationReport);
							
			    	    	// Write the document to the error file
			    	    	 this.dumpEvents(outHandler);

						}
						else {

								// Log the results
								logWarning("Validation Error found while running SchematronValidatorFilter.\n" + validationReport);
								
								// Write the document to the output stream
								this.dumpEvents(this.getContentHandler());
						}
						// Clear the events 
						this.clearEvents();
							
					}
					else {
					
						// The document is valid
						
						// Write the document to the output stream
						this.dumpEvents(this.getContentHandler());
						// The buffer is cleared so the next subdocument does not replay this one's
						// events.
						this.clearEvents();

					}

				}
				catch (SAXException e){
						throw e;
				}
				catch (Exception e){
						throw new SAXException(e);
				}
			
			} 
			else {
				// Events outside any subdocument pass straight through, since buffering is off.
				super.endElement(uri, localName, qName);
			}
	
    }
	
    /*------------------------------------------------------------------*/
		
    public void endDocument() throws SAXException {
    	
       // Close the error file
    	if (outHandler != null) {
	        	
   			  // Add the wrapper tag for the document. 
			  // The wrapper tag is not used when parsing each document
			  outHandler.endElement("", "root" , "root");
			  
			  // End the non-validating document
		      outHandler.endDocument();
    	}
    	
      	// Pass the end of the document on
      	super.endDocument();
   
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
    	// "output-err.xml".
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
            // The wrapper is always named "root" and is closed under the same name in endDocument.
            outHandler.startDocument();

			// Create and send the wrapper tag for the document to the file. 
			// The wrapper tag is not used when parsing each document
		    outHandler.startElement("", "root", "root", emptyAtts);
		    
        } catch (IOException e) {
            throw new FilterException(e);
        } catch (SAXException e) {
            throw new FilterException(e);
        }
        
    }
    /*----------------------------------------------------------------*/

    /**
	 * Validates an xml source against a Schematron schema, returning
	 * the validation report as a String.
	 *
	 * @param xml The Source to be validated.
	 * @param schema The Source containing the Schematron rules.
	 * @return The String result of the validation.
	 */
	public String validate(StreamSource xml, StreamSource schema)
					throws TransformerConfigurationException,
				TransformerException
	{
		// This makes two passes: the schematron through the engine gives a validation stylesheet,
		// and the subdocument through that stylesheet gives the report.
		StreamSource validationStylesheet =
				getValidationStylesheet(schema, getEngineStylesheet() );
		// Relative references in the generated stylesheet resolve against the validated document's
		// system ID.
		validationStylesheet.setSystemId(xml.getSystemId());
		return transform( xml, validationStylesheet) ;

	}  

	/**
	 * Given a target for tranformation and a stylesheet, perform that
	 * transformation, storing the result in a String.
	 *
	 * @param target The Source to be transformed.
	 * @param stylesheet The Source for the stylesheet to be applied to the 
	 * target.
	 * @return The String result of the transformation.
	 */
	private String transform(StreamSource target, StreamSource stylesheet)
		throws TransformerConfigurationException, TransformerException
	{
		// theFactory must already be set; endElement creates it before calling validate.
		Transformer transformer = theFactory.newTransformer(stylesheet);
		StringWriter result = new StringWriter();
		transformer.transform(target, new StreamResult(result));
		return result.toString();
	}  


	/**
	 * Convert stylesheet containing Schematron form to the form that
	 * does validation.
	 *
	 * @param schematron The stylesheet containing Schematron rules
	 * @param engine The stylesheet containing the processing rules for Schematron
	 * @return The StreamSource containing stylesheet rules for doing the actual
	 * validation (obtained from the first Schematron stylesheet transformation.
	 */
	public StreamSource getValidationStylesheet(StreamSource schematron,
		StreamSource engine)
			throws TransformerConfigurationException, TransformerException
	    {
		
	// The first-pass output is held in memory as a string and wrapped as a new source.
	return new StreamSource(new StringReader
				(transform(schematron, engine)));
	}
		
	    	
	/**
	 * Returns the Schematron engine.
	 */
	public StreamSource getEngineStylesheet()
	{
		// This is null until endElement has handled the first subdocument.
		return engineStylesheetSS;
	}

}
