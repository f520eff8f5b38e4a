package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * For each element named in a group of the ELEMENTS parameter, inserts that group's BEFORE_CONTENT
 * text just inside the start tag and its AFTER_CONTENT text just inside the end tag.
 */
public class TextGenerationFilter extends TLRFilterBase {

	/** property identifier: compound parameter listing the elements */
	public static final String ELEMENTS = "elements";

	/** property identifier: element name to match */
	public static final String ELEMENT_MATCH = "element-match";

	/** property identifier: text written after the start tag */
	public static final String BEFORE_CONTENT = "before-content";

	/** property identifier: text written before the end tag */
	public static final String AFTER_CONTENT = "after-content";

	/** Constructs a pass through filter with no parent.  */
	public TextGenerationFilter() {
		super();
		init();		
	}
	
	/** Constructs an pass through filter with the specified parent. */	
	public TextGenerationFilter(XMLReader parent) {
		super(parent);
		init();
	}	
	
	private void init(){
		
		setRecognizedProperty(ELEMENTS);	
		setRecognizedProperty(ELEMENT_MATCH);
		setRecognizedProperty(BEFORE_CONTENT);
		setRecognizedProperty(AFTER_CONTENT);
	}	

	
	
	public void startDocument () throws SAXException {					
			// Read once per document, so property changes apply from the next document.
			this.compoundParameter = (CompoundParameter) getObjectValue(ELEMENTS);
			super.startDocument();									 		 
	}		 	  
	
	public void startElement (
			String uri, 
			String localName,
			String qName, 
			Attributes atts) 
		throws SAXException {

			// Forwarded first so the generated text lands inside the element.
			super.startElement(uri, localName, qName, atts);
			// Only the first group matching the element name is used; a missing value adds no
			// text.
			ParameterGroup item = 
				this.compoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, qName);

			if(item!=null){
				String beforeContent = item.getStringValue(BEFORE_CONTENT);
				if(beforeContent != null){
					super.characters(beforeContent.toCharArray(),0,beforeContent.length());			
				}
			}

	}

	public void endElement (String uri, String localName, String qName) throws SAXException {		
		ParameterGroup item = 
			this.compoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, qName);
		
		if(item!=null){
			String afterContent = item.getStringValue(AFTER_CONTENT);
			if(afterContent != null)
				super.characters(afterContent.toCharArray(),0,afterContent.length());							
		}
		// Forwarded last so the after-content text stays inside the element.
		super.endElement(uri, localName, qName);
	}
	
	private CompoundParameter	compoundParameter;
}
