package com.caltarix.cascade.filters;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Removes all listed elements. When recursive, their content is removed as well.
 */
public class ElementZapperFilter extends TLRFilterBase {

	// property names
	public static final String ELEMENTS = "elements";
	public static final String RECURSIVE = "recursive";
	
	private boolean recursive;
	private List elements; // of elements to zap
	private String currentElement;
	private Stack zapperContext = new Stack();
	private DefaultHandler nullHandler = new DefaultHandler();
	private ContentHandler theHandler;
	
	public ElementZapperFilter(){	
		super();
		init();
	}
	
	/**
	 * Constructs an ElementZapperFilter with the given parent XMLReader
	 * @param parent The parent XMLReader
	 */
	public ElementZapperFilter(XMLReader parent) {
		super(parent);
		init();		
	}	
	
	private void init(){
		setRecognizedProperty(RECURSIVE);
		setRecognizedProperty(ELEMENTS);		
	}
	
	/*=========================================================================
	 * SAX Methods
	 */
	/**
	 * Prepares the ElementZapperFilter for parsing by reading its properties
	 * and remembering the current content handler.
	 */
	public void startDocument() throws SAXException {
		recursive = getBooleanValue(RECURSIVE);
		elements = getListValue(ELEMENTS);
		theHandler = this.getContentHandler();
		super.startDocument();								
	}
	

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// With no namespace URI the qualified name is matched; otherwise the local name, so listed
		// names never carry a prefix for namespaced input.
		if("".equals(uri)) currentElement = qName;
		else currentElement = localName;
		
		// Non-recursive mode drops only the listed start and end tags, and their children still
		// pass through. Recursive mode also routes every nested event to nullHandler.
		if(elements.contains(currentElement)){
			// The stack counts open listed elements. A listed element nested inside a zapped one
			// pushes again, so the handler is not restored at the inner end tag.
			zapperContext.push(currentElement);
			if(recursive){
				setContentHandler(nullHandler);
			}
		}else{
			super.startElement(uri, localName, qName, atts);
		}
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if("".equals(uri)) currentElement = qName;
		else currentElement = localName;
		
		if(elements.contains(currentElement)){
			zapperContext.pop();			
			// The handler comes back only when the outermost zapped element closes. theHandler is
			// the one captured in startDocument, so a handler set mid-document is not what gets
			// restored.
			if(recursive && zapperContext.isEmpty()){
				setContentHandler(theHandler);
			}		
		}else{
			super.endElement(uri, localName, qName);	
		}
	}
}
