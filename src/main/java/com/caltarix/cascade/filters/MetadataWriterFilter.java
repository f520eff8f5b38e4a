package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.SchemaValidator;
import com.caltarix.cascade.util.SchematronValidator;
import com.caltarix.cascade.util.UtilException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * MetadataWriterFilter filter flow diagram:
 * 1. startDocument() - MWF
 *    create a MetadataWriterStub
 *    create a SchemaValidator instance
 *    create a SchematronValidator instance
 *    open the load report file
 *
 * 2. startElement
 *    check flags
 *    start document buffering
 *    start metadata buffering
 *    set flags for the serial numbers and the cms id
 *
 * 3. characters
 *    grab serial number and cms id data and place in a buffer
 *
 * 4. endElement
 *    close buffers, reset buffers, and cleanup
 *    close buffers when endElement(<metadata.block />)
 *    save buffer data during document processing
 *    process all metadata contents for the document
 *      use instances of schemaValidator and schematronValidator
 *    send the metadata to the MetadataWriterStub
 *    write to the respective outHandlers based on certain conditions
 *    add validation results from the SchemaValidator and SchematronValidator to the load report
 *
 * 5. endDocument
 *    super() - MWF
 *    end the load report with totals and close the output bad case file
 */
public class MetadataWriterFilter extends SAXEventBuffer {

	/**
	 * property settings
	 */
	//XML doc root element
	public static final String ROOT_ELEMENT = "root_element";
	//DOC_ELEMENT
	public static final String DOC_ELEMENT = "doc_element";
	//SCHEMA (schema file name for schema Validation)
	public static final String SCHEMA = "schema";
	//SCHEMATRON (schematron file name for schematron validation)
	public static final String SCHEMATRON = "schematron";
	//EngineStylesheet (stylesheet name for schematron )
	public static final String ENGINE_STYLESHEET = "engineStylesheet";

	// property values
	private String root_element = null;    // required
	private String doc_element = null;	// required
	private String schema = null;		//required
	private String schematron = null; //optional
	private String engineStylesheet = null; //optional, has a default

	// flag values
	private boolean ccFlag = false; //whether in md.ccserial tag
	private boolean dmsFlag = false; //whether in md.dmsserial tag
	private boolean cmsFlag = false; //whether in md.cmsid tag
	private boolean documentFlag = false; //whether in document tag
	private boolean metadataFlag = false; //whether in metadata tag
	private boolean WritingToErrorFileFlag = false; // switch the handler of output to the error file - false = normal output true = error output
	private boolean ErrorFlag = false; //set this to true when there is an error to stop multiple creation of load report document elements

	private MetadataWriterStub mwStub;	// sends the metadata to the metadata store

	// objects
	private EnhancedXMLWriterFilter outHandler = null;	//for write to the 'err.xml' file



	// collect the serial number and cms id text
	private StringBuffer ccserialNumberBuffer = new StringBuffer();
	private StringBuffer dmsserialNumberBuffer = new StringBuffer();
	private StringBuffer cmsidNumberBuffer = new StringBuffer();


	// just to provide an empty Attributes to startElement
	private AttributesImpl sAtts = new AttributesImpl();

	//saves the actual xml document that has been passed to the filter
	private SAXEventBuffer documentBuffer = new SAXEventBuffer();

	//saves only the metadata block in the documentBuffer
	private SAXEventBuffer metadataBuffer = new SAXEventBuffer();


	//variables used for the load report
	private XML mdLoadReport = null;
	private XML summary = null;
	private XML totalSuccessfull = null;
	private XML totalFailed = null;
	private XML totalDocuments = null;
	private XML document = null;
	private XML message = null;

	//variables associated with the load report
	private Writer fileOutputStream = null;
	private Calendar cal = null;
	private String DATE_FORMAT = "yyyy-MM-dd 'at' HH:mm:ss z";
	private SimpleDateFormat sdf = null;
	private int docCount = 0;
	private int errorCount = 0;
	private int goodCount = 0;

	//variables used in schema validation
	private SchemaValidator schemaVal = null;
	private ArrayList errList = null;

	//variables used in schematron validation
	private SchematronValidator schematronVal = null;
	private String errors = null;




public MetadataWriterFilter() {
	super();
	init();
}

public MetadataWriterFilter(XMLReader parent) {
	super(parent);
	init();
}

private void init() {
	setRecognizedProperty(ROOT_ELEMENT);
	setRecognizedProperty(DOC_ELEMENT);
	setRecognizedProperty(SCHEMA);
	setRecognizedProperty(SCHEMATRON);
	setRecognizedProperty(ENGINE_STYLESHEET);
}




//
// ContentHandler Methods
//
public void startDocument() throws SAXException {
	//check values
	if (propertyExists(ROOT_ELEMENT)) {
		root_element = getStringValue(ROOT_ELEMENT);

	}
	else {
		throw new SAXException("Missing root_element in MetadataWriterFilter configuration file.");
	}

	if (propertyExists(DOC_ELEMENT)) {
		doc_element = getStringValue(DOC_ELEMENT);

	}
	else {
		throw new SAXException("Missing doc_element in MetadataWriterFilter configuration file.");
	}
	// schema is required. Schematron is set up only when schema is present. Both validators are
	// created once and reused if the filter parses again.
	if (propertyExists(SCHEMA)) {
		schema = getStringValue(SCHEMA);

		if (schemaVal == null) {
			try{
			schemaVal = new SchemaValidator(schema); //sets location of schema file

			}catch(UtilException e){
				logSevere("Error in creating SchemaValidator from MetadataWriterFilter.\n" + e.getMessage());
				throw new SAXException(e);
			}
		}

		if (propertyExists(SCHEMATRON)) {
			schematron = getStringValue(SCHEMATRON);

			if ( schematronVal == null) {
				schematronVal = new SchematronValidator(); //initialize schematron
			}
		}

		if (propertyExists(ENGINE_STYLESHEET)) {
			engineStylesheet = getStringValue(ENGINE_STYLESHEET);

		}else{
			engineStylesheet = MetadataWriterFilter.class.getResource("/com/caltarix/cascade/util/schematron-diagnose.xsl").toString(); //this is default
		}


	}
	else {
		throw new SAXException("Missing schema file location.");
	}

	// The report file is opened once per filter instance. A later parse keeps writing to the same
	// writer.
	if (fileOutputStream == null) {
		try {

			openReportFile();

		} catch (Exception e) {
			logSevere("Error in opening XML report File in MetadataWriterFilter.\n" + e.getMessage());
			throw new SAXException(e);
		}
	}
	//variables associated with the load report
	cal = Calendar.getInstance(TimeZone.getDefault()); //creates a calendar object
	sdf = new SimpleDateFormat(DATE_FORMAT.toString()); //creates a date format object from DATE_FORMAT variable
	sdf.setTimeZone(TimeZone.getDefault()); //Sets TimeZone to the default time zone
	// A new report root is built on every startDocument. Times use the default time zone in the
	// DATE_FORMAT pattern.
	mdLoadReport = new XML("metadata.load.report", true); //creates the report document root
	mdLoadReport.addXMLAttribute("start.date.time", sdf.format(cal.getTime()).toString());//adds start date to report
	mwStub = new MetadataWriterStub();



	// super processing at the last
	super.startDocument();
}

public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

	// Each doc_element counts toward total.documents and starts buffering. Error routing is reset,
	// so every document begins undecided.
	if (qName.equals(doc_element)) { //document element
		documentBuffer.setBuffering(true); //uses SaxEventBuffer in util
		documentBuffer.setPassEvents(false);  //uses SaxEventBuffer in util
		documentFlag = true;
		docCount++;
		WritingToErrorFileFlag = false;
		ccserialNumberBuffer = new StringBuffer(); //the report ids are this document's own
		dmsserialNumberBuffer = new StringBuffer();
		cmsidNumberBuffer = new StringBuffer();

	}else if (qName.equals("metadata.block")) { //wrapping md content element
		metadataBuffer.setBuffering(true); //uses SaxEventBuffer in util
		metadataBuffer.setPassEvents(false);  //uses SaxEventBuffer in util
		// The metadata buffer gets its own document start, so the validators receive a complete
		// document for this block.
		metadataBuffer.startDocument();
		metadataFlag = true;
	}
	else if (qName.equals("md.ccserial")) {
		ccFlag = true;
		ccserialNumberBuffer = new StringBuffer();	//reset in case multiple occurences
	}else if(qName.equals("md.dmsserial")) {

			dmsFlag = true;
			dmsserialNumberBuffer = new StringBuffer();	//reset in case multiple occurences
	}else if(qName.equals("md.cmsid")) {

			cmsFlag = true;
			cmsidNumberBuffer = new StringBuffer(); //reset in case multiple occurences
	}

	// Inside a document, events are buffered, and also copied to the metadata buffer inside a
	// block. After a failed block, the rest of the document goes to the err file; otherwise it
	// goes downstream. documentFlag is cleared at the end of metadata.block, so only events up to
	// that point are buffered.
	if (documentFlag  == true){
		documentBuffer.startElement(uri, localName, qName, atts);
		if ( metadataFlag  == true){
			metadataBuffer.startElement(uri, localName, qName, atts);
		}
	}else if (WritingToErrorFileFlag==true){
		outHandler.startElement(uri, localName, qName, atts);
	} else{
		super.startElement(uri, localName, qName, atts);
	}
}

public void characters(char[] ch, int start, int length) throws SAXException{

	// append to buffer
	if (ccFlag) {
		// The flags are tested in else-if order, so each chunk of text feeds at most one buffer.
		ccserialNumberBuffer.append(ch,start,length);
	}
	else
	if (dmsFlag) {
		dmsserialNumberBuffer.append(ch,start,length);
	}
	else
	if (cmsFlag) {
		cmsidNumberBuffer.append(ch,start,length);
	}

		if (documentFlag == true){ //below calls the actual sax event
			documentBuffer.characters(ch,start,length);
			if (metadataFlag == true){
				metadataBuffer.characters(ch,start,length);
			}
		}else if (WritingToErrorFileFlag==true){
			outHandler.characters(ch,start,length);
		} else{
			super.characters(ch, start, length);
		}
}

public void endElement(String uri, String localName, String qName) throws SAXException {

	// The root end tag is never copied to the err file; endDocument closes that file's root
	// instead.
	if (qName.equals(root_element)) { //root element
		WritingToErrorFileFlag = false;
	}


		if (documentFlag  == true){
			documentBuffer.endElement(uri, localName, qName);
			if ( metadataFlag  == true){
				metadataBuffer.endElement(uri, localName, qName);
			}
		}else if (WritingToErrorFileFlag==true){
			outHandler.endElement(uri, localName, qName);
		} else{
			super.endElement(uri, localName, qName);
		}

		// Cleared after the end tag is routed, so the doc_element end tag reaches the same target
		// as the document body.
		if (qName.equals(doc_element)) { //document element
			WritingToErrorFileFlag = false;
			if (documentFlag) { //no metadata.block in this document: pass it on as it is
				documentBuffer.dumpEvents(getContentHandler());
				cleanupBuffers();
			}
		}
		//set some necessary flags
		if (qName.equals("md.ccserial")) {
			ccFlag = false;
		}
		if (qName.equals("md.dmsserial")) {
			dmsFlag = false;
		}
		if (qName.equals("md.cmsid")) {
			cmsFlag = false;
		}


		if (qName.equals("metadata.block")) {

			// Closes the recorded document before validation reads it.
			metadataBuffer.endDocument(); //closes the document that we've been recording.

			// Schematron runs only when the schema reports no errors, and the metadata store is
			// updated only when both pass. ErrorFlag is reset per block after routing.
			schemaParsing(); //runs the metadataBuffer through Schema Validation

			if (! ErrorFlag){
				if (schematronVal != null) {
					schematronParsing(); //runs the metadataBuffer through Schematron Validation if we haven't found any error yet
				}

				if (! ErrorFlag){
					updateMetadata(); //run the metadataBuffer through the MetadataWriterStub if we haven't found any errors yet
				}

			}

			if(ErrorFlag){ //if we find that we have a problem, then send the buffered xml document to error file
				afterParsingErrors();
			}else{
				afterParsingClean();
			}

			cleanupBuffers();
			ErrorFlag = false;
		}


} //end of endElement


public void endDocument() throws SAXException {
	// total.successfull and total.failed count metadata blocks, while total.documents counts
	// doc_element starts. The whole report is written to the report file here.
	super.endDocument();

	// only write out if out file is opened - i.e., when error occured
	//this section closes off the outHandler if we have been writing to the error file.
	if (outHandler != null) {
		outHandler.endElement("",root_element,root_element);
		outHandler.endDocument();

	}
	summary = new XML("summary", true);
	Calendar cal = Calendar.getInstance(TimeZone.getDefault());
	summary.addXMLAttribute("end.date.time",sdf.format(cal.getTime()).toString());

	totalSuccessfull = new XML("total.successfull", true);
	totalSuccessfull.addElement(Integer.toString(goodCount));
	summary.addElement(totalSuccessfull);
	totalFailed = new XML("total.failed", true);
	totalFailed.addElement(Integer.toString(errorCount));
	summary.addElement(totalFailed);
	totalDocuments = new XML("total.documents", true);
	totalDocuments.addElement(Integer.toString(docCount));
	summary.addElement(totalDocuments);
	mdLoadReport.addElement(summary);
	mdLoadReport.output(fileOutputStream);

}
private void schemaParsing() throws SAXException {


	try{
		errList = schemaVal.getValidationResults(metadataBuffer);
	}catch(UtilException e){
		logSevere("Error in SchemaValidator.\n" + e.getMessage());
		throw new SAXException(e);
	}

	// The report's document element is created only for the first failure of a block. Later
	// failures add messages to the same element.
	if(errList.size() >0){

		if (!ErrorFlag){
			//create a new document element for the load report
			generateDocumentElement();
		}


		Iterator iter = errList.listIterator();
		while(iter.hasNext()){
				message = new XML("message", true);
				message.addElement((String)iter.next());
				document.addElement(message);

		}
		mdLoadReport.addElement(document);
		ErrorFlag =true;

	}
}

private void schematronParsing() throws SAXException {


	try{
		errors = schematronVal.getValidationResults(engineStylesheet, schematron, metadataBuffer);
	}catch(UtilException e){
		logSevere("Error in SchematronValidator.\n" + e.getMessage());
		throw new SAXException(e);
	}



	if(	errors.indexOf("Assertion fails:") >=0
				|| errors.indexOf("Report:")>=0){
		if (!ErrorFlag){
			generateDocumentElement();
		}
		char[] valid = errors.toCharArray();
		int pos = 0;
		String error = "";
		String er = "";
		// Each message runs from its marker to the end of its line. For example,
		// "Assertion fails: a is missing\nReport: b. c." yields "Assertion fails: a is missing" and
		// "Report: b. c.".
		for(pos = 0; pos< valid.length; pos++){

			error = new String(errors.substring(pos));
			if (error.indexOf("Assertion fails:") == 0){
				er = error.split("\n")[0];
				pos += er.length();
				message = new XML("message", true);
				message.addElement(er);
				document.addElement(message); //add errors to document element for report

			}
			if (error.indexOf("Report:") == 0){
				er = error.split("\n")[0];
				pos += er.length();
				message = new XML("message", true);
				message.addElement(er);
				document.addElement(message); //add errors to document element for report
			}
		}
		mdLoadReport.addElement(document);
		ErrorFlag =true;

	}

}


private void updateMetadata(){


	// The buffered block is serialised in memory and passed to the stub as an InputSource. A false
	// result is recorded in the report as "api error".
	CharArrayWriter MetadataBlock = new CharArrayWriter(); //collects the serialized metadataBuffer
	EnhancedXMLWriterFilter XMLMetadataBlock = new EnhancedXMLWriterFilter(new BufferedWriter(MetadataBlock)); //serializes the metadataBuffer into MetadataBlock

	try {
		metadataBuffer.dumpEvents(XMLMetadataBlock); //writes output to XMLMetadataBlock
	}catch (SAXException e){
		logSevere("Error updateMeatadata from MetadataWriterFilter.\n" + e.getMessage());
	}

	InputSource inXML = new InputSource(
			new BufferedReader(
					new CharArrayReader(MetadataBlock.toCharArray()) //creates a char array so we can pass to the InputSource

					)
			);

	boolean updateOK = mwStub.update(inXML); //attempts the update to the metadata db

	if (!updateOK){
		if (!ErrorFlag){
			generateDocumentElement();
		}
		message = new XML("message", true);
		message.addElement("api error");
		document.addElement(message);
		mdLoadReport.addElement(document);
		ErrorFlag =true;

	}

}

private void generateDocumentElement(){
		cal = Calendar.getInstance(TimeZone.getDefault());
		document = new XML("document",true);
		document.addXMLAttribute("date.time",sdf.format(cal.getTime()).toString());
		// west.id prefers the ccserial and falls back to the dmsserial, which may be empty. cms.id
		// falls back to "no cms id".
		if (ccserialNumberBuffer.toString().length() !=0 ){
			document.addXMLAttribute("west.id", ccserialNumberBuffer.toString());
		}else{
			document.addXMLAttribute("west.id", dmsserialNumberBuffer.toString());
		}
		if (cmsidNumberBuffer.toString().length() !=0){
			document.addXMLAttribute("cms.id", cmsidNumberBuffer.toString());
		}else{
			document.addXMLAttribute("cms.id", "no cms id");
		}
}

private void afterParsingClean() throws SAXException {
	// no errors, write the buffer and reset

	try{
		// Sends the document, buffered up to the end of its metadata.block, downstream.
		documentBuffer.dumpEvents(getContentHandler());
	}catch(SAXException e) {
		throw new SAXException(e);
	}

	WritingToErrorFileFlag = false;
	goodCount++;
}

private void afterParsingErrors() throws SAXException {
	// check for the first time - create the outfile and write the 'root_element'
	if (outHandler == null) {
		try {
			openOutputFile();
		}
		catch (Exception e) {
			logSevere("Error in bad data file.\n" + e.getMessage());
			throw new SAXException(e);
		}
	}

	// write out the events
	//dump events will put the saxevents from documentBuffer into the outHandler which is closed after we finish parsing the document

	documentBuffer.dumpEvents(outHandler);
	// Routes the rest of this document to the err file until doc_element ends.
	WritingToErrorFileFlag = true;
	errorCount++;
}

private void cleanupBuffers(){

	// After this, events for the rest of the current document are no longer buffered.
	documentFlag = false; //whether in document tag
	//cleanup document buffer
	documentBuffer.clearEvents();
	documentBuffer.setBuffering(false);
	documentBuffer.setPassEvents(true);
	metadataFlag = false; //whether in metadata tag

	//cleanup metadata buffer
	metadataBuffer.clearEvents();
	metadataBuffer.setBuffering(false);
	metadataBuffer.setPassEvents(true);
}


private void openOutputFile() throws FilterException {
	CascadeContext cascadeContext = getCascadeContext();
	String outName = null;

	if (cascadeContext != null) {
		outName = cascadeContext.getOutputFilepath();
	}
	else {
		outName = "output";
	}

	String outFile = new StringBuffer().append(outName).
		append("-").
		append("err.xml").
		toString();

	try {
		outHandler = new EnhancedXMLWriterFilter(
						new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(outFile), "utf-8")));

		// write the root_element in manually
		outHandler.startDocument();
		outHandler.startElement("", root_element,root_element, sAtts);
	}
	catch (IOException e) {
		throw new FilterException(e);
	}
	catch (SAXException e) {
		throw new FilterException(e);
	}
}

//opens the Report file for the filter -- mdLoadReport
private void openReportFile() throws FilterException {
		CascadeContext cascadeContext = getCascadeContext();
		String ReportName = null;

		if (cascadeContext != null) {
			ReportName = cascadeContext.getOutputFilepath();
		}
		else {
			ReportName = "output";
		}

		try{
		// For example, an output path "out.xml" gives "out.xml-report.xml", and no cascade context
		// gives "output-report.xml". The XML declaration is written first, and the report body
		// follows at endDocument.
		String reportFile = new StringBuffer().append(ReportName).
			append("-").
			append("report.xml").
			toString();
		fileOutputStream =  new BufferedWriter(new OutputStreamWriter
			(new FileOutputStream(reportFile), "UTF-8"));
		fileOutputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		}catch (IOException e) {
			throw new FilterException(e);
		}

}
} //end of class
