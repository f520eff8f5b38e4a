/*
 * Numbers footnotes by adding an attribute that carries a running count. startDocument reads three
 * required properties, each naming a single element or attribute. startElement then checks each
 * element name against them and passes the element on, with or without the added attribute. The
 * counter returns to zero whenever a docElements element opens, so numbering restarts in each such
 * section.
 */
package com.caltarix.cascade.filters;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Numbers footnote elements with an added attribute.
 */
public class FootnoteNumberFilter extends TLRFilterBase {

	private String currentElement;
	private String docElements = new String();
	private String footnoteElements=new String();
	private String numberAttribute=new String();
	private Integer IfootnoteNumber = new Integer(0);
	/**
	 * Counts footnotes since the last docElements element; it is incremented before use, so the
	 * first footnote after a reset is numbered 1.
	 */
	private int footnoteCounter = 0;
	
	public static final String DOC_ELEMENTS = "docElements";
	public static final String FOOTNOTE_ELEMENTS = "footnoteElements";
	public static final String NUMBER_ATTRIBUTE = "numberAttribute";

	
	public FootnoteNumberFilter() throws SAXException {
		super();
		init();
	}
	
    public FootnoteNumberFilter(XMLReader parent) throws SAXException {
        super(parent);
        init();
    }	
    
 
    private void init(){
    	setRecognizedProperty(DOC_ELEMENTS);
    	setRecognizedProperty(FOOTNOTE_ELEMENTS);
    	setRecognizedProperty(NUMBER_ATTRIBUTE);
    }
    
    public void startDocument() throws SAXException{
    	
    	// Each property must be present and non-empty; otherwise parsing stops with a SAXException
    	// before startDocument reaches the next handler.
    	if(getStringValue(DOC_ELEMENTS) == null || getStringValue(DOC_ELEMENTS).equals(""))
    		throw new SAXException("Empty or Missing DOC_ELEMENTS");
    	docElements = getStringValue(DOC_ELEMENTS);
    	
    	if(getStringValue(FOOTNOTE_ELEMENTS) == null || getStringValue(FOOTNOTE_ELEMENTS).equals(""))
    		throw new SAXException("Empty or Missing FOOTNOTE_ELEMENT");
    	footnoteElements = getStringValue(FOOTNOTE_ELEMENTS);
    	
    	if(getStringValue(NUMBER_ATTRIBUTE) == null || getStringValue(NUMBER_ATTRIBUTE).equals(""))
    		throw new SAXException("Empty or Missing NUMBER_ATTRIBUTE");
    	numberAttribute = getStringValue(NUMBER_ATTRIBUTE);
		super.startDocument();
    }
    
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    	
    	// Uses the qualified name for elements without a namespace and the local name otherwise,
    	// so property values must match in that form.
    	if(uri.equals("")) currentElement = qName;
    	else currentElement = localName;   	
     	
    	if(currentElement.equals(docElements)) this.footnoteCounter = 0;
    	else if(currentElement.equals(footnoteElements)){
    		// increment the footnote counter;
    		this.footnoteCounter++;
    		// Copies the incoming attributes because the SAX Attributes interface is read-only.
    		// For example, the third footnote after a section start gets the number attribute "3",
    		// with no namespace and an empty type.
    		AttributesImpl attsImpl = new AttributesImpl(atts);
    		
    		IfootnoteNumber = new Integer(footnoteCounter);
    		attsImpl.addAttribute("", this.numberAttribute, this.numberAttribute, "", IfootnoteNumber.toString());
    		atts = attsImpl;
    	}
		super.startElement(uri, localName, qName, atts);
    }
}
