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
 * Runs an XSLT stylesheet over the sub-documents rooted at the configured
 * elements and passes the transformed result down the chain.
 */

// TODO runStylesheet & run Perl filter should extend a common class
// TODO in case of multiple nested matches we need a hashmap and a counterPool

public class RunStylesheetFilter extends TLRFilterBase {

	/** Parameter names */
	public static final String MYXSLT = "myXSLT";

	public static final String MYELEMENTS = "myElements";

	/** Default Constructor. */
	public RunStylesheetFilter() {
		super();
		init();
	}

	/**
	 * Constructs a filter with a specified parent.
	 * @param parent
	 *          XMLReader object.
	 */
	public RunStylesheetFilter(XMLReader parent) {
		super(parent);
		init();
	}

	private void init() {
		setRecognizedProperty(MYXSLT);
		setRecognizedProperty(MYELEMENTS);
	}

	/**
	 * called at beginning of Document. Sets up variables Creates new DOM and
	 * parses XSLT document
	 * 
	 * @throws SAXException
	 * @see org.xml.sax.XMLFilter#startDocument()
	 */
	public void startDocument() throws SAXException {
		try {
			// A new handler per document keeps a DOM from an earlier parse out of this one.
			mySubDocHandler = new SubDocHandler();
		} catch (Exception e) {
			throw new SAXException(e);
		}
		
		// keep reference to the original content handler
		myContentHandler = super.getContentHandler();
		
		// get values and nest of XSLT files and pre-configure matchedElement
		myXSLT = getStringValue(MYXSLT);
		// Configured names are compared exactly against qName, and each starts as unmatched.
		myElements = getListValue(MYELEMENTS);
		Iterator iter = myElements.iterator();		
		while (iter.hasNext()){
			matchedElement.put (iter.next(), Boolean.FALSE);
		}		

		// Use the static TransformerFactory.newInstance() method to instantiate
		// a TransformerFactory. The javax.xml.transform.TransformerFactory
		// system property setting determines the actual class to instantiate.
		TransformerFactory tFactory = TransformerFactory.newInstance();

		try {
			// The stylesheet is compiled once per document and reused for every matched
			// sub-document.
			myTransformer = tFactory.newTransformer(new StreamSource(myXSLT));
		} catch (Exception e) {
			throw new SAXException(e);
		}
		// finally pass along the startDocument call.
		super.startDocument();
	}

	/**
	 * @see org.xml.sax.XMLFilter#endDocument()
	 */
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	/**
	 * Redirects events to the sub-document handler when a configured element starts.
	 * @see org.xml.sax.XMLFilter#startElement()
	 */
	public void startElement(java.lang.String uri, java.lang.String localName,
			java.lang.String qName, Attributes atts) throws SAXException {
		
		currentElement = qName;
		contextStack.push (currentElement);
		
		// pass on a copy of the attributes
		AttributesImpl attsImpl = new AttributesImpl(atts);
		// Downstream receives a copy of the attributes rather than the parser's instance.
		atts = attsImpl; 
		
		if (myElements.contains(currentElement) && matchDepth++ == 0) {
			addMatch(currentElement);
			// The handler is swapped before the start tag is forwarded, so the matched element
			// becomes the root of the sub-document.
			super.setContentHandler(mySubDocHandler);
			mySubDocHandler.startDocument();
		}
		super.startElement(uri, localName, qName, atts);
	}

	/**
	 * Restores the original content handler and transforms the collected
	 * sub-document when a configured element ends.
	 * @see org.xml.sax.XMLFilter#endElement()
	 */
	public void endElement(java.lang.String uri, java.lang.String localName,
			java.lang.String qName) throws SAXException {

		currentElement = qName;
		
		// End events are forwarded only while the stack's string form differs from
		// firstElementContext.
		if (!firstElementContext.equals(contextStack.toString())) {
			if (myElements.contains(currentElement) && --matchDepth == 0) {
				removeMatch(currentElement);
				// The end tag is sent while the sub-document handler is still active, so its DOM
				// closes the root element.
				super.endElement(uri, localName, qName);
				super.setContentHandler(myContentHandler);
				mySubDocHandler.endDocument();
				// transform the collected DOM into the downstream handler
				try {					
					// The handler was restored just above, so the transformed output reaches the
					// original downstream handler.
					myTransformer.transform( 
							new DOMSource(mySubDocHandler.getDOM()),
							new SAXResult(new FragmentFilter (super.getContentHandler()))
					);
				} catch (Exception e) {
					throw new SAXException(e);
				}				
			} else {
				super.endElement(uri, localName, qName);				
			}
		}
		// Popped last, so the check above still sees this element on the stack.
		contextStack.pop();
	}

	/**
	 * Add currentElement to the match map. Adds the specified qName as a key
	 * with Boolean.TRUE as the value so that we can keep track of matches
	 * 
	 * @param name
	 *          - the element name
	 */
	private void addMatch(String name) {
		matchedElement.put(name, Boolean.TRUE);
		return;
	}

	/**
	 * Removes a match. Adds the specified qName as a key with
	 * Boolean.FALSE as the value so that we can keep track of matches
	 * 
	 * @param name
	 *          - the element name
	 */
	private void removeMatch(String name) {
		matchedElement.put(name, Boolean.FALSE);
		return;
	}

	// Instance variables
	private String firstElementContext = "";
	private Stack contextStack = new Stack();
	private String myXSLT;
	private List myElements;	
	private HashMap matchedElement = new HashMap();
	private String currentElement;
	private int matchDepth = 0;
	private ContentHandler myContentHandler;
	private SubDocHandler mySubDocHandler;
	private Transformer myTransformer;

}
