package com.caltarix.cascade.filters;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * AttrsToElementsFilter: Filter class to move attributes of specified elements to child elements.
 * class-name:	com.caltarix.cascade.filters.AttrsToElementsFilter
 * <pre>&lt;ifp:implementation&gt;
<ifp:class class-name="com.caltarix.cascade.filters.AttrsToElementsFilter"/>
<p:param name="elements" value="RassetList,Rasset"/>
<p:param name="attributes" value="amsState,id"/>
<p:param name="container" value="attrs-container"/>
<p:param name="prefix" value="attribute-"/>
<p:param name="before-or-after" value="after"/></pre>
 */
public class AttrsToElementsFilter extends TLRFilterBase {

	/**
	 * The parameter that lists the elements that have the attributes to be 
	 * moved to child elements.
	 * parameter-type: list (separator is ',')
	 */	
	public static final String ELEMENTS = "elements";
	/**
	 * The parameter that lists the attributes to be moved from the
	 * parent elements (specified in elements) to the child elements.
	 * parameter-type: list (separator is ',')
	 */	
	public static final String ATTRIBUTES = "attributes";
	/*
	 * <container>\
	 * 
	 * 		<prefix-amsState>MISC.LOAD</prefix-amsState>\
	 * 		<prefix-id>4</prefix-id>\
	 * </container>\
	 * <mediaREF>5</mediaREF>\
	 */
	/**
	 * The parameter that specifies the container element for the child elements that
	 * has attributes moved from their parent elements.
	 */
	public static final String CONTAINER = "container";
	/**
	 * The parameter that specifies a prefix to be appended to the left of the attribute name for the child element
	 * that has the attribute moved from their parent elements.  (Default="")
	 */
	public static final String PREFIX = "prefix";
	/**
	 * The parameter that specifies whether the child containers to be positioned
	 * before or after the parent element (default="before")
	 */
	public static final String BEFORE_OR_AFTER = "before-or-after";
	
	/**
	 * The list of elements that have the attributes to be moved 
	 */
	private List inScopeElements; //list of elements that have attributes moved to child elements.
	/**
	 * The list of atrributes that need to be moved 
	 */
	private List inScopeAttributes; //list attributes that needs to be moved to child elements
	
	private String container; //name of the container the temporary placeholder element
	
	private String prefix = ""; //name of the prefix. 
	
	private String beforeOrAfter; //indicates the position (before or after)
	
	private Stack AfterStack =new Stack();
	
	private AttributesImpl attsList = null;
	
	/**
	 * No-argument contrusctor
	 */
	public AttrsToElementsFilter(){
		super();
		init();
	}
	
	/**
	 * Contructor with parent reader parameter
	 * @param parent
	 */
	public AttrsToElementsFilter(XMLReader parent) {
		super(parent);
		init();
	}
	
	/**
	 * Method to intialize all the properties
	 */
	private void init() {
		setRecognizedProperty(ELEMENTS);
		setRecognizedProperty(ATTRIBUTES);
		setRecognizedProperty(CONTAINER);
		setRecognizedProperty(PREFIX);
		setRecognizedProperty(BEFORE_OR_AFTER);
	}
	
	/**
	 * @see BaseFilter#startDocument()
	 */
	public void startDocument() throws SAXException {
		
			inScopeElements = getListValue(ELEMENTS);
			
			inScopeAttributes = getListValue(ATTRIBUTES);
			
			prefix = getStringValue(PREFIX);
			
			// An absent prefix becomes empty, so child element names equal the attribute names.
			if(prefix == null || "".equals(prefix)){
				prefix = "";
			}
			
			container = getStringValue(CONTAINER);
			
			if(container == null || "".equals(container)){
				container = "attrs-container";
			}
			
			beforeOrAfter = getStringValue(BEFORE_OR_AFTER);
			
			if(beforeOrAfter == null || "".equals(beforeOrAfter)){
				// The default is BEFORE, and upper-casing accepts "after" or "After". Any other
				// value fails only when the first listed element is met.
				beforeOrAfter = "BEFORE";
			} else {
				beforeOrAfter = beforeOrAfter.toUpperCase();
			}
			
		    super.startDocument();
	}
	
	/**
	 * @see BaseFilter#startElement(String,String, String, Attributes)
	 */
	public void startElement (String uri, String localName, String qName, Attributes atts)
	throws SAXException {
		
		String currentElement = qName;
		
	
		// Elements and attributes are both matched by qName.
		if(inScopeElements.contains(currentElement) && atts != null)
		{
			/* Based on the Before or After mode, create an empty container
			 * and move the attributes to the child elements.
			 */
			AttributesImpl myAttrs = new AttributesImpl(atts);
			
			// Emits the container as a preceding sibling, then the element without the moved
			// attributes. With prefix "attribute-", <Rasset amsState="MISC.LOAD" id="4"> becomes
			// <attrs-container><attribute-amsState>MISC.LOAD</attribute-amsState><attribute-id>4</attribute-id></attrs-container><Rasset>.
			// Children follow the order of the attributes parameter, and the container is written
			// even when none of them is present.
			if(beforeOrAfter.equals("BEFORE")){
				AttributesImpl EmptyAtts = new AttributesImpl();
				//Create a new container element.
				super.startElement(uri, container, container, EmptyAtts);
				
				//loop through the attributes and move the attribute to child elements
				for ( int i = 0; i < inScopeAttributes.size(); i++){
					int index = myAttrs.getIndex((String)inScopeAttributes.get(i));
					//if the attribute exists then move to child element 
					if ( index != -1){
						String name = myAttrs.getQName(index);
						String prefixName = prefix.concat(name);
						String value = myAttrs.getValue(index);
						
						//create a new child element for every attribute that needs to be copied....
						AttributesImpl attrs = new AttributesImpl();
						super.startElement(uri, prefixName, prefixName, attrs);
						super.characters(value.toCharArray(), 0, value.length());
						super.endElement(uri, prefixName, prefixName);	
					}
				}
		        super.endElement(uri, container, container);
		        //remove the attributes that have been moved to child elements.
				removeAttrs(myAttrs);
		        //Create the parent elements without there attributes
		        super.startElement(uri, localName, qName, myAttrs);
				
			} else if (beforeOrAfter.equals("AFTER"))
			{
			//Create the AttributesImpl object to select the attributes to be copied as
			//child elements.
			AttributesImpl OutputAttrs=new AttributesImpl(atts);
			attsList=new AttributesImpl();
			
			// In AFTER mode the attributes are kept in document order and held until the element
			// ends.
			for (int k=0;k<atts.getLength();k=k+1)
			{
				String currentAtt = atts.getQName(k);
				if(inScopeAttributes.contains(currentAtt) && atts != null)
				{
					attsList.addAttribute("",atts.getQName(k),atts.getQName(k),"", atts.getValue(k));
				}
		    }
			// The stack pairs each listed element with its own attributes when listed elements
			// nest, since the inner element ends first.
			AfterStack.push(attsList);
			
			this.removeAttrs(OutputAttrs);
			super.startElement(uri, localName, qName, OutputAttrs);
			} else {
			    throw new SAXException("'before-or-after' parameter is invalid. The value " +
			    		"must be 'before' or 'after'");
		}
			
		} else {
			super.startElement(uri, localName, qName, atts);
		}
		
		
		
	}
	
	/**
	 * @see BaseFilter#endElement(String, String, String)
	 */
	public void endElement (String uri, String localName, String qName)
	throws SAXException {
		
		String currentElement = qName;
		
		// The element is closed first, so the container follows it as a sibling.
		super.endElement(uri, localName, qName);
		
		if(inScopeElements.contains(currentElement) && beforeOrAfter.equals("AFTER"))
			{
			AttributesImpl EmptyAtts = new AttributesImpl();
			//Create a new container element.
			super.startElement(uri, container, container, EmptyAtts);
			
			// With an empty stack the container is still written, but it is empty.
			if ( !AfterStack.empty()) {
				AttributesImpl newAttsList=(AttributesImpl)this.AfterStack.peek();
				
			
				for (int k=0;k<newAttsList.getLength();k=k+1)
				{
					String ElementName=new StringBuffer().append(prefix).append(newAttsList.getQName(k)).toString();
					
					super.startElement("", ElementName,ElementName,EmptyAtts);
					super.characters(newAttsList.getValue(k).toCharArray(), 0,newAttsList.getValue(k).length()); 
					super.endElement("", ElementName,ElementName);
				}
				// Popped only after writing, so the entry belongs to this end tag.
				AfterStack.pop();
			}
		    super.endElement(uri, container, container);
		}
		
	}
	
	
	/**
	 * Removes the in-scope attributes from the given attribute list.
	 */
	private void removeAttrs(AttributesImpl myAttrs) {
	
		for (int i = 0; i < inScopeAttributes.size(); i++){
			
			int index = myAttrs.getIndex((String)inScopeAttributes.get(i));

			if ( index != -1){
				String name = myAttrs.getQName(index);
				myAttrs.removeAttribute(myAttrs.getIndex(name));
			}
			
		}
		
	}
	
}
