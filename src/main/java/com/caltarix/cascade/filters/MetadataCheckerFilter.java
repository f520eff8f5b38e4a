package com.caltarix.cascade.filters;

import com.thomson.west.casecontrol.GlobalSerialChk;
import com.thomson.west.casecontrol.exception.InvalidSerialException;
import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.SAXEventBuffer;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A MetadataCheckerFilter buffers the contents of the element specified
 * by the property value of 'start_doc_element', parses for the content of the element
 * specified by the property value of 'serial_number_element' for possible beginning
 * zero(s), checks the existence of the resultant serial number in the database selected
 * by the 'prod_test_flag' property. If the serial number exists, it writes the buffered
 * contents to the content handler. Suggested property values to use with this filter are
 * 'start_doc_element = "doc.element"' and 'serial_number_element = "md.ccserial"', where
 * the latter must be nested within the former. If the serial number does not exist, the
 * contents are written to an output file named after the output file path with '-err.xml'
 * appended, wrapped in the root element of the original file. The root element end tag is
 * written into the out file at the end of the document and the file is closed.
 * See the filter 'MetadataToXAmpexFilter'.
 *
 * @see com.thomson.west.casecontrol.GlobalSerialChk#isSerialExisted
 */
public class MetadataCheckerFilter extends SAXEventBuffer {

	// property names
	public static final String ROOT_ELEMENT = "root_element";
	public static final String START_DOC_ELEMENT = "start_doc_element";
	public static final String SERIAL_NUMBER_ELEMENT = "serial_number_element";
	public static final String PROD_TEST_FLAG = "prod_test_flag";

	// property values
	private String prod_test_flag = null;  // default 'prod'
	private String start_doc_element = null;	// required
	private String root_element = null;    // required
	private String serial_number_element = null;   // required

	// flag values
	private boolean serial_number_elementFlag = false;	//whether in 'serial_number_element'

	// objects
	private GlobalSerialChk checkSerialClass = null;
	private EnhancedXMLWriterFilter outHandler = null;	//for write to the 'err.xml' file

	// collects the serial number text
	private StringBuffer serialNumberBuffer = new StringBuffer();

	// just to provide an empty Attributes to startElement
	private AttributesImpl sAtts = new AttributesImpl();


public MetadataCheckerFilter() {
	super();
	init();
}

public MetadataCheckerFilter(XMLReader parent) {
	super(parent);
	init();
}

private void init() {
	setRecognizedProperty(START_DOC_ELEMENT);
	setRecognizedProperty(SERIAL_NUMBER_ELEMENT);
	setRecognizedProperty(ROOT_ELEMENT);
	setRecognizedProperty(PROD_TEST_FLAG);
}

/**
 * Properties are read on every startDocument, and a missing required one aborts the parse before
 * any event is forwarded. prod_test_flag defaults to "prod" and selects the database
 * GlobalSerialChk checks against. super.startDocument comes last, so nothing goes downstream when
 * the setup fails.
 */
public void startDocument() throws SAXException {
	if (propertyExists(ROOT_ELEMENT)) {
		root_element = getStringValue(ROOT_ELEMENT);
	}
	else {
		throw new SAXException("Missing root element value in the config file for 'MetadataCheckerFilter'");
	}

	if (propertyExists(START_DOC_ELEMENT)) {
		start_doc_element = getStringValue(START_DOC_ELEMENT);
	}
	else {
		throw new SAXException("Missing start doc element value in the config file for 'MetadataCheckerFilter'");
	}

	if (propertyExists(SERIAL_NUMBER_ELEMENT)) {
		serial_number_element = getStringValue(SERIAL_NUMBER_ELEMENT);
	}
	else {
		throw new SAXException("Missing start serial number element value in the config file for 'MetadataCheckerFilter'");
	}
	if (propertyExists(PROD_TEST_FLAG)) {
		prod_test_flag = getStringValue(PROD_TEST_FLAG);
	}
	else {
		prod_test_flag = "prod";
	}

	// initialize GlobalSerialChk
	try {
		checkSerialClass = new GlobalSerialChk(prod_test_flag);
	}
	catch (Exception e) {
		throw new SAXException(e);	// any exception is a fatal exception
	}
	// super processing at the last
	super.startDocument();
}

/**
 * The context is pushed before the check, so getFullContext already includes the element being
 * opened. serial_number_element is compared against that context, not against qName.
 */
public void startElement(String uri, String localName, String qName,
		Attributes atts) throws SAXException {
	// add to context stack
	addElementContext(qName);

	// set flags
	if (start_doc_element.equals(qName)) {
		// From here until start_doc_element ends, events are held rather than passed on, so they
		// can be routed once the serial is known. The start tag itself is buffered because
		// super.startElement runs after this.
		setBuffering(true);
		setPassEvents(false);
		// reset here to allow multiple occurrences in the document
		serialNumberBuffer = new StringBuffer();
	}
	else if (serial_number_element.equals(getFullContext())) {
		serial_number_elementFlag = true;
	}

	super.startElement(uri, localName, qName, atts);
}

public void characters(char[] ch, int start, int length) throws SAXException {
	// append to buffer
	if (serial_number_elementFlag) {
		// Text can arrive in several chunks, so it is appended rather than assigned.
		serialNumberBuffer.append(ch,start,length);
	}

	super.characters(ch, start, length);
}

public void endElement(String uri, String localName, String qName) throws SAXException {
	// manage the context stack
	if (serial_number_element.equals(getFullContext())) {
		serial_number_elementFlag = false;
	}

	removeElementContext();

	// The end tag is handed to the buffer before the check, so the dumped events include the
	// closing start_doc_element tag.
	super.endElement(uri, localName, qName);

	if (start_doc_element.equals(qName)) {
		// check where to write accordingly
		// -----------------------------------------------------------
		// process the serial number
		// 1. trim
		serialNumberBuffer = new StringBuffer(serialNumberBuffer.toString().trim());
		// 2. 10 characters: drop a leading '0', otherwise drop the first two characters
		if (serialNumberBuffer.length() == 10) {
			// Only 10-character serials are changed. For example, "0123456789" becomes
			// "123456789", and "AB12345678" becomes "12345678". Other lengths are looked up as
			// they are after trimming.
			if (serialNumberBuffer.substring(0,1).equals("0")) {
				serialNumberBuffer = serialNumberBuffer.replace(0,1,"");
			}
			else {
				serialNumberBuffer = serialNumberBuffer.replace(0,2,"");
			}
		}
		// -----------------------------------------------------------
		// call CheckSerial. There are three possible conditions:
		// 1. InvalidSerialException thrown. In this case, don't pass the
		//	buffered events to the content handler but output them to the err.xml file.
		// 2. the serial number does not exist. In this case, we
		//	treat it as such and also write this to the err.xml file.
		// 3. otherwise, all is well, send the buffered contents to
		//	the content handler, then clear the buffer and reset buffering
		boolean serialNumberFound = false;
		// InvalidSerialException is routed to the err file like an unknown serial; any other
		// exception stops the parse.
		try {
			serialNumberFound = checkSerialClass.isSerialExisted(serialNumberBuffer.toString());
		}
		catch (InvalidSerialException e) {
			// treated the same as serial number not found
			serialNumberFound = false;
		}
		catch (Exception e) {
			// close the err file if it was opened earlier in the document
			if (outHandler != null) {
				try {
					outHandler.close();
				}
				catch (IOException closeError) {
					// the original exception is reported below
				}
				outHandler = null;
			}
			throw new SAXException(e);	// any exception is a fatal exception
		}
		// action taken upon the returned value
		if (serialNumberFound) {
			dumpEvents(getContentHandler());
			clearEvents();
		}
		else {
			// check for the first time - create the outfile and write the 'root_element'
			if (outHandler == null) {
				// The err file is opened only at the first unknown serial, so no file is created
				// when every serial is found.
				try {
					openOutputFile();
				}
				catch (FilterException e) {
					throw new SAXException(e);
				}
			}
			// write out the events
			dumpEvents(outHandler);
			clearEvents();
		}
		// turn flag for 'start_doc_element' off (not the flags for serial number)
		setBuffering(false);
		setPassEvents(true);
	}
}

public void endDocument() throws SAXException {
	super.endDocument();
	// only write out if out file is opened - i.e., when error occured
	if (outHandler != null) {
		// Closes the root element opened in openOutputFile. The file exists only if at least one
		// serial was not found.
		outHandler.endElement("",root_element,root_element);
		// close the output file
		outHandler.endDocument();
	}
}

//
//PRIVATE METHODS
//
//open the output file based on the cascade context
//the outfile is 'output_file_path-err.xml'
private void openOutputFile() throws FilterException {
	CascadeContext cascadeContext = getCascadeContext();
	String outName = null;

	if (cascadeContext != null) {
		outName = cascadeContext.getOutputFilepath();
	}
	else {
		outName = "output";
	}

	// For example, an output path "out.xml" gives "out.xml-err.xml"; with no cascade context the
	// file is "output-err.xml". It is written as UTF-8.
	String outFile = new StringBuffer().append(outName).
		append("-").
		append("err.xml").
		toString();

	try {
		outHandler = new EnhancedXMLWriterFilter(
						new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(outFile), "utf-8")));

		outHandler.startDocument();
		// write the root_element in manually
		outHandler.startElement("", root_element,root_element, sAtts);
	}
	catch (IOException e) {
		throw new FilterException(e);
	}
	catch (SAXException e) {
		throw new FilterException(e);
	}
}

} // end of class
