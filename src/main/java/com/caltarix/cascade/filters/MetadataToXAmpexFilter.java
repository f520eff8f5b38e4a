package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.TLRMetadataBean;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XML filter that transforms a document to xAmpex XML
 *
 * <p>If an assigned case slug is configured, it is used as the
 * md.case.slug value of each metadata.block.
 */
public class MetadataToXAmpexFilter extends TLRFilterBase {
	public String metadataMappingFile;	// default to "MetadataMappingFile.xml"
	private StringBuffer content = new StringBuffer();
	private boolean inMetadata = false;
	private TLRMetadataBean myMetadataBean = null;
	private ArrayList configOrderedMnemonicsList;
	private String currentElement = "";
	private String assignedCaseSlug;

	// element names and defaults
	public static final String METADATA_BLOCK = "metadata.block";
	public static final String DEFAULT_METADATA_MAPPING_FILE = "MetadataMappingFile.xml";

	// property values
	public static final String METADATA_MAPPING_FILE = "metadataMappingFilename";
	public static final String ORDERED_LIST_OF_HEADER_MNEMONICS = "orderedListofHeaderMnemonics";
	public static final String ASSIGNED_CASE_SLUG = "assignedCaseSlug";

/**
 * Construct an xAmpex metadata filter with no parent XMLReader
 *
 */
public MetadataToXAmpexFilter() {
	super();
	this.init();
}

/**
 * Construct an xAmpex metadata filter.
 *
 * @param parent XMLReader from which events are obtained
 */
public MetadataToXAmpexFilter(XMLReader parent) {
	super(parent);
	this.init();
}

private void init() {
	setRecognizedProperty(ORDERED_LIST_OF_HEADER_MNEMONICS);
	setRecognizedProperty(METADATA_MAPPING_FILE);
	setRecognizedProperty(ASSIGNED_CASE_SLUG);
}

/**
 * Handle the start of document events
 *
 * @exception SAXException Any SAX exception, including wrapped exceptions
 * @see org.xml.sax.ContentHandler#startDocument
 */
public void startDocument() throws SAXException {

	// A missing or empty mapping filename falls back to DEFAULT_METADATA_MAPPING_FILE.
	metadataMappingFile = getStringValue(METADATA_MAPPING_FILE);
	if (metadataMappingFile == null ||
			"".equals(metadataMappingFile)) {
		metadataMappingFile = DEFAULT_METADATA_MAPPING_FILE;
	}

	// TODO if this is not set, the action is undefined - default to some values or log an error?
	configOrderedMnemonicsList = (ArrayList) getListValue(ORDERED_LIST_OF_HEADER_MNEMONICS);

	myMetadataBean = new TLRMetadataBean(metadataMappingFile);

	assignedCaseSlug = getStringValue(ASSIGNED_CASE_SLUG);
	// Null is normalised to "", so the later equals("") checks never run on null.
	if (assignedCaseSlug == null || "".equals(assignedCaseSlug)) {
		assignedCaseSlug = "";
	}

	super.startDocument();
}

/**
 * Handle the start of element events
 *
 * @param uri namespace URI
 * @param localName local name (without prefix)
 * @param qName qualified name (with prefix)
 * @param atts attributes
 *
 * @exception SAXException Any SAX exception, including wrapped exceptions
 * @see org.xml.sax.ContentHandler#startElement
 */
public void startElement(String uri, String localName, String qName,
		Attributes atts) throws SAXException {
	// this element
	currentElement = qName;
	if (METADATA_BLOCK.equals(currentElement)) {
		inMetadata = true;
	}
	if (inMetadata) {
		// clean out the content buffer before the next element, after processing the last element in the buffer
		if (content.toString().trim().length() != 0) {
			content.delete(0,content.length());
		}
	}

	// process
	super.startElement(uri, localName, qName, atts);
}

/**
 * Handle the end of element events
 *
 * @param uri namespace URI
 * @param localName local name (without prefix)
 * @param qName qualified name (with prefix)
 *
 * @exception SAXException Any SAX exception, including wrapped exceptions
 * @see org.xml.sax.ContentHandler#endElement
 */
public void endElement(String uri, String localName, String qName)
		throws SAXException {
	// this element
	currentElement = qName;
	// The bean is written to the content handler before super.endElement, so the xAmpex output
	// precedes the metadata.block end tag downstream.
	if (METADATA_BLOCK.equals(currentElement)) {
		// a configured case slug overrides the incoming one
		if (!assignedCaseSlug.equals("")) {
			// Added just before toXAmpex so the configured value is part of this block's output.
			myMetadataBean.addMetadataValue("md.case.slug", assignedCaseSlug);
		}
		myMetadataBean.toXAmpex(super.getContentHandler(), configOrderedMnemonicsList);
		inMetadata = false;
	}
	if (inMetadata) {
		// now set the data retrieved; empty content will yield the same results
		if (content.toString().trim().length() != 0) {
			// the incoming case.slug is skipped when an assignedCaseSlug is specified
			if ( (! currentElement.equals("md.case.slug")) ||
					(assignedCaseSlug.equals("")) ) {
				myMetadataBean.addMetadataValue(currentElement, content.toString().trim());
				// blow away the buffer now
				content.delete(0,content.length());
			}
		}
	}
	// process
	super.endElement(uri, localName, qName);
}

/**
 * Handle the characters events
 *
 * @param ch buffer of characters
 * @param start starting index within buffer
 * @param length number of characters within buffer
 *
 * @exception SAXException Any SAX exception, including wrapped exceptions
 * @see org.xml.sax.ContentHandler#characters
 */
public void characters(char[] ch, int start, int length) throws SAXException {
	// Text is collected only inside a metadata.block, but it is always forwarded.
	if (inMetadata) {
		content.append(ch,start,length);
	}

	// process
	super.characters(ch, start, length);
}

}
