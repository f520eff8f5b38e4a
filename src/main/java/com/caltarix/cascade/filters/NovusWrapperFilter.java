package com.caltarix.cascade.filters;

import com.caltarix.cascade.contenthandlers.SubDocHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Wraps the document in an n-load element and runs each configured document element
 * through the wrapper XSLT.
 */
public class NovusWrapperFilter extends TLRFilterBase {
	/*
	 * Property list
	 */
	public final static String WRAPPERXSLT = "wrapperXSLT";
	public final static String DOCELEMENTS = "docElements";
	public final static String DATAIDVALUE = "dataidValue";
	public final static String KEEPROOTELEMENT = "keepRootElement";
	/*
	 * Some Default values
	 */
	public final static String KEEPROOTELEMENT_DEFAULT = "FALSE";
	public final static String DATAIDVALUE_DEFAULT = "NOVUS_PREP_DEFAULT_DATA_ID";
/**
 * NovusWrapperFilter constructor.
 * 
 */
public NovusWrapperFilter() {
	super();
	init();
}
/**
 * NovusWrapperFilter constructor.
 * 
 * @param parent
 *            org.xml.sax.XMLReader
 */
public NovusWrapperFilter(XMLReader parent) {
	super(parent);
	init();
}
/**
 * This is the method initializes the class variables.
 */
private void init() {
	// set the recognized properties
	setRecognizedProperty(WRAPPERXSLT);
	setRecognizedProperty(DOCELEMENTS);
	setRecognizedProperty(KEEPROOTELEMENT);
	setRecognizedProperty(DATAIDVALUE);
}
/**
 * startDocument method
 */
public void startDocument() throws SAXException {
	isFirstElement = true;
	firstElementContext = "";
	try {
		// SubDoc handler for the new documents
		mySubDocHandler = new SubDocHandler();
	} catch (Exception e) {
		throw new SAXException(e);
	}

	// The original handler is kept here because startElement switches output to the subdoc handler
	// for split elements.
	myContentHandler = super.getContentHandler();

	// get configuration information
	wrapperXSLT = getStringValue(WRAPPERXSLT);
	keepRootElement = getStringValue(KEEPROOTELEMENT);
	if ((keepRootElement == null) || ("".equals(keepRootElement)) ) {
		// no root element specified, so use the default value
		keepRootElement = KEEPROOTELEMENT_DEFAULT;
	} 
	dataidValue = getStringValue(DATAIDVALUE);
	if ((dataidValue == null) || ("".equals(dataidValue)) ) {
		// no dataid value specified, so use the default value
		dataidValue = DATAIDVALUE_DEFAULT;
	} 
	docElements = getListValue(DOCELEMENTS);
	// need to set up the matchedElement map
	Iterator iter = docElements.iterator();
	while(iter.hasNext()) {
		// Every configured split element starts out unmatched.
		matchedElement.put(iter.next(), Boolean.FALSE);
	}

	// Initialize the transformer
	TransformerFactory tFactory = TransformerFactory.newInstance();
	try {
		// One Transformer is built per document and reused for every split element in it.
		myTransformer = tFactory.newTransformer(new StreamSource(wrapperXSLT));
	} catch (Exception e) {
		throw new SAXException(e);
	}

	// All good, so fire the event
	super.startDocument();
	// and insert an n-load element
	AttributesImpl attsImpl = new AttributesImpl();
	attsImpl.addAttribute("", "data-id", "data-id", "CDATA", dataidValue);
	// n-load is opened right after startDocument, so all output, including transformed fragments,
	// sits inside it. endDocument closes it.
	super.startElement("", "n-load", "n-load", attsImpl);
}
/**
 * endDocument method
 */
public void endDocument() throws SAXException {
	// close off the parent
	super.endElement("", "n-load", "n-load");
	super.endDocument();
}
/**
 * startElement method
 */
public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
	// need to make sure that the currentElement variable is set to proper value
	if ("".equals(uri)) {
		// no namespace, so use qName
		currentElement = qName;
	} else {
		// a namespace - use localName
		currentElement = localName;
	}

	// always push the current element to the stack
	contextStack.push(currentElement);

	// The root is dropped only when keepRootElement is exactly "FALSE", and the check is
	// case-sensitive. Its stack context is recorded so endElement can drop the matching end tag.
	if (isFirstElement && (KEEPROOTELEMENT_DEFAULT.equals(keepRootElement)))  {
		// swallow the first element
		firstElementContext = contextStack.toString();
		isFirstElement = false;
	} else {
		// clone the attributes here, instead of passing them along
		AttributesImpl attsImpl = new AttributesImpl(atts);
		int i = (atts == null) ? 0 : atts.getLength();
		atts = attsImpl;

		// The handler is switched before the start event is fired, so the split element's own
		// start tag goes into the sub-document.
		if (docElements.contains(currentElement)) {
			// this is a split element
			addMatch(currentElement);
			// need to change what the output content handler is set to
			super.setContentHandler(mySubDocHandler);
			// need to prime the subdoc handler with a start document
			mySubDocHandler.startDocument();
		} 
		// fire the event
		super.startElement(uri, localName, qName, atts);
		// are we still in the first element?
		isFirstElement = false;
	}
}
/**
 * endElement method
 */
public void endElement(String uri, String localName, String qName) throws SAXException {
	// need to make sure that the currentElement variable is set to proper value
	if ("".equals(uri)) {
		// no namespace, so use qName
		currentElement = qName;
	} else {
		// a namespace - use localName
		currentElement = localName;
	}

	// Stack.toString is compared, e.g. "[root]", so only the root's own end is skipped. Nested
	// elements with the same name have a longer stack and are still passed on.
	if (!firstElementContext.equals(contextStack.toString()) || (!KEEPROOTELEMENT_DEFAULT.equals(keepRootElement)))  {

		if (docElements.contains(currentElement)) {
			// this is the end of a split element
			removeMatch(currentElement);
			// Because there are subelements, the order in which things happen is critical
			// 1. fire the end event
			super.endElement(uri, localName, qName);
			// 2. reset the content handler more or less back to the original state
			super.setContentHandler(myContentHandler);
			// 3. close the subdoc handler with an end document
			mySubDocHandler.endDocument();
			//	need to pass the DOM object to the output handler using re-runnable transformation object
			try {
				// The DOM is transformed and its result sent through a FragmentFilter to the
				// handler just restored above.
				myTransformer.transform(
									new DOMSource(mySubDocHandler.getDOM()), 
									new SAXResult(new FragmentFilter(super.getContentHandler())));
			} catch (Exception e) {
				// throw the sax error
				throw new SAXException(e);
			}
		} else {
			// fire the event
			super.endElement(uri, localName, qName);
		}
	}

	// remember to pop the last value off the stack
	contextStack.pop();
}
/**
 * Some methods for the hashtable
 */
private boolean isMatch() {
    return matchedElement.containsValue(Boolean.TRUE);
}
private void addMatch(String name) {
	matchedElement.put(name, Boolean.TRUE);
}
private void removeMatch(String name) {
	matchedElement.put(name, Boolean.FALSE);
}
/**
 * Class variables
 */
private boolean isFirstElement = true;
private String firstElementContext = "";
private Stack contextStack = new Stack();
private String wrapperXSLT;
private List docElements;
private String dataidValue;
private String keepRootElement;
private HashMap matchedElement = new HashMap();
private String currentElement;

private ContentHandler myContentHandler;
private SubDocHandler mySubDocHandler;
private Transformer myTransformer;
}
