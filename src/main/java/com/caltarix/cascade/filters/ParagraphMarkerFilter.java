package com.caltarix.cascade.filters;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Elements configured to be of interest via 'elements' parameter will have the notion of a
 * paragraph wrapped around their content: an empty begin-of-paragraph element is inserted right
 * after their start and an empty end-of-paragraph element right before their end. While a
 * paragraph is open, nested elements of interest do not open another one.
 */
public class ParagraphMarkerFilter extends com.caltarix.cascade.filters.TLRFilterBase {
	public static final String ELEMENTS = "elements";
	public static final String TAGNAMEFORBOP = "tagNameForBOP";
	public static final String TAGNAMEFOREOP = "tagNameForEOP";
	public static final String DEFAULT_TAGNAMEFORBOP = "bop";
	public static final String DEFAULT_TAGNAMEFOREOP = "eop";
	
	private String tagNameForBOP; // Element that the paratagnames get mapped to for Beginning of a Paragraph
	private String tagNameForEOP; // Element that the paratagnames get mapped to for End of a Paragraph
	private List elements;
	private Stack contextStack = new Stack();
	private String currentElement;
	private boolean inPara = false;
	private String paraContext = "";

/**
 * ParagraphMarkerFilter constructor.
 */
public ParagraphMarkerFilter() {
	super();
	init();
}
/**
 * ParagraphMarkerFilter constructor.
 * @param parent org.xml.sax.XMLReader
 */
public ParagraphMarkerFilter(XMLReader parent) {
	super(parent);
	init();
}
/**
 * This is the method initializes the class variables.
 */
private void init() {
	// set the recognized properties
	setRecognizedProperty(TAGNAMEFORBOP);
	setRecognizedProperty(TAGNAMEFOREOP);
	setRecognizedProperty(ELEMENTS);
}
/**
 * Receive notification of the beginning of the document.
 */
public void startDocument() throws SAXException {
	// Initialize members
	tagNameForBOP = getStringValue(TAGNAMEFORBOP);

	// check for a value, if none, use the default
	if (("".equals(tagNameForBOP)) || (tagNameForBOP == null)) {
		// A missing or empty property falls back to "bop". The same rule applies to "eop" below.
		tagNameForBOP = DEFAULT_TAGNAMEFORBOP;
	}
	tagNameForEOP = getStringValue(TAGNAMEFOREOP);

	// check for a value, if none, use the default
	if (("".equals(tagNameForEOP)) || (tagNameForEOP == null)) {
		tagNameForEOP = DEFAULT_TAGNAMEFOREOP;
	}
	elements = getListValue(ELEMENTS);
		
	// invoke super to continue the filter chain
	super.startDocument();
}
/**
 * Receive notification of the start of an element.
 * 
 * NOTE: QName == namespace qualifier + ":" + Real Name<br>
 * LocalName == "Real Name" (without the Namespace qualifier)
 */
public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
	// Always make sure that we get the name of the element to test
	if ("".equals(uri)) {
		currentElement = qName;
	} else {
		currentElement = localName;
	}
	
	// maintain our context stack
	contextStack.push(currentElement);
	// invoke super to fire event
	super.startElement(uri, localName, qName, atts);

	// The bop marker comes after the element's own start, so it sits inside the element. While
	// inPara is true, nested elements of interest add no marker.
	if (!inPara && elements.contains(currentElement)) {
		// we have found an opener for our paragraphs
		// Note: empty element. Create a brand-new attributes interface
		super.startElement(uri, tagNameForBOP, tagNameForBOP, new AttributesImpl());
		// now close off !
		super.endElement(uri, tagNameForBOP, tagNameForBOP);
		inPara = true;
		// Records the stack including this element. The paragraph closes only when this exact
		// context ends, not at a nested element with the same name.
		paraContext = contextStack.toString();
	} 
	
}
/**
 * Receive notification of the end of an element.
 */
public void endElement(String uri, String localName, String qName) throws SAXException {
	// Checked before the pop so the stack still matches paraContext. eop is emitted before the
	// element's own end tag.
	if (inPara && (contextStack.toString().equals(paraContext)) ) {
		// need to end the paragraph
		inPara = false;
		paraContext = "";
		// Note: empty element. Create a brand-new attributes interface
		super.startElement(uri, tagNameForEOP, tagNameForEOP, new AttributesImpl());
		// now close!
		super.endElement(uri, tagNameForEOP, tagNameForEOP);
	}
	// remember to pop the top off the stack for maintenance
	contextStack.pop();
	super.endElement(uri, localName, qName);
}
}
