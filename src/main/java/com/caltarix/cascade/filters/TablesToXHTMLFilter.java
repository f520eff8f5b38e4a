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
 * Each subtree rooted at a configured table element is built into a DOM by a SubDocHandler. That
 * DOM is transformed with the tableXSLT stylesheet and the result is sent on to the downstream
 * handler through a FragmentFilter; other content passes straight through.
 */
public class TablesToXHTMLFilter extends TLRFilterBase{

	/**
	 * TABLEXSLT
	 * XSLT script to convert a table to XHTML.
	 */		
	public static final String TABLEXSLT = "tableXSLT";	
	
	/**
	 * TABLEELEMENTS
	 * Names of the table elements that start a new document tree
	 * to be translated to XHTML.
	 */		
	public static final String TABLEELEMENTS = "tableElements";	

	/** Constructs a pass through filter with no parent.  */	 
	public TablesToXHTMLFilter() {
		super();
		init();	
	}
	
	/** Constructs an pass through filter with the specified parent. */	
	public TablesToXHTMLFilter(XMLReader parent) {
		super(parent);
		init();
	}	
	
	private void init(){

		setRecognizedProperty(TABLEXSLT);			
		setRecognizedProperty(TABLEELEMENTS);	
		
	}

	
	public void startDocument () throws SAXException {	
		
		try {				
			// A fresh SubDocHandler for each document, so no tree carries over between parses.
			mySubDocHandler = new SubDocHandler();			
		}catch( Exception e) {
			throw new SAXException(e);
		}	

		// Kept so the downstream handler can be restored after each table subtree.
		myContentHandler = super.getContentHandler();		
		tableXSLT = getStringValue(TABLEXSLT);
		tableElements = getListValue(TABLEELEMENTS);		

		Iterator iter = tableElements.iterator();

		while (iter.hasNext()){			
			matchedElement.put(iter.next(),Boolean.FALSE);
		}
		TransformerFactory tFactory = TransformerFactory.newInstance();
		try {
			// The stylesheet is compiled once per document and reused for every table in it.
			myTransformer = tFactory.newTransformer(new StreamSource(tableXSLT));

		} catch (Exception e) {
			throw new SAXException(e);
		} 

 		super.startDocument();		 
	}
	
	
	
	public void endDocument () throws SAXException {		
		super.endDocument();
	}  
	 
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {	    		

		currentElement = qName;
		contextStack.push (currentElement);
		// Copied into a mutable AttributesImpl before being passed on.
		AttributesImpl attsImpl = new AttributesImpl(atts);
		atts = attsImpl;
		// Stuff we need to do if current Element is a valid matched table element
		if ( tableElements.contains(currentElement) && tableDepth++ == 0){
			// mark as matched, create new document
			addMatch(currentElement);
			// Swapped before forwarding, so the matched element itself becomes the root of the
			// sub-document.
			super.setContentHandler(mySubDocHandler);				
			mySubDocHandler.startDocument();					
		}			 			
		// We do this for all elements including matched ones
		//  This is needed  in the case of tgroup for example that is matched and
		// one that isn't matched if inside table because the 
		// matched element won't be written by default since we swap filters
		// if in table
		super.startElement(uri,localName,qName,atts);
		}

	
	public void endElement(String uri, String localName, String qName) throws SAXException {	
		currentElement=qName;		
		
		if (!firstElementContext.equals(contextStack.toString())){
					
			if (tableElements.contains(currentElement) && --tableDepth == 0){
				// This is last element of subDocument		
				removeMatch(currentElement);

				// Sent before the swap back, so the sub-document receives its own closing tag and
				// is complete before the transform.
				super.endElement(uri,localName,qName);

				// We need to make sure contentHandler is reset before firing transformer
				// so set to myContentHandler and reset to SubDoc on next matched startElement.
				super.setContentHandler(myContentHandler);	
				mySubDocHandler.endDocument();
		
				try {					
					// The output reaches the restored downstream handler in place of the table
					// markup that went to the sub-document.
					myTransformer.transform(new DOMSource(mySubDocHandler.getDOM()),
						new SAXResult(new FragmentFilter(super.getContentHandler())));
				} catch (Exception e){
					throw new SAXException(e);
				}					
				
			}else {
				super.endElement(uri,localName,qName);
			}
		}
		// Every startElement pushes, so each endElement pops to keep the stack in step with the
		// nesting.
		contextStack.pop();		

	}

	private void addMatch(String name){
		matchedElement.put(name,Boolean.TRUE);
	}
	private void removeMatch(String name){
		matchedElement.put(name,Boolean.FALSE);		
	}

		
	private String   firstElementContext = "";
	private Stack    contextStack = new Stack();	
	private String   tableXSLT;
	private List     tableElements;
	private HashMap  matchedElement = new HashMap();		
	private String   currentElement;
	private int      tableDepth = 0;
	private ContentHandler myContentHandler;
	private SubDocHandler mySubDocHandler;
	private Transformer myTransformer;
	
}
