/*
 * Inserts configured new elements into a SAX event stream around, inside or beside elements whose
 * context path is in scope, and passes every other event through. startDocument validates each
 * parameter group of the "elements" compound parameter, fills in default locations and gathers
 * every group's scope paths into one list. startElement and endElement then test the current
 * context path against each group and emit extra events around the original tags. The context is
 * pushed at the start of startElement and popped at the end of endElement. Container mode carries
 * state across calls in inContainerElement, inOpenContainer, containerParentContext,
 * containerElementName and containerScope, and endDocument closes a container that is still open.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CascadeTimestampFactory;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class ContextElementGenerationFilter extends ContextAwareBaseFilter {
	/**
	 * Union of every group's in_scope_element_paths, built once in startDocument; a path that
	 * misses it cannot match any single group.
	 */
	private CascadeArrayList allGroupsScopeContext;
	private List paramGroups;
	private String path, newElementName;
	private String newElementBlockName, newElementContent;
	private ParameterGroup currentPG;
	private String currentElementType;
	/**
	 * Set when a group has already forwarded the current start or end tag itself; when it stays
	 * false the original tag is forwarded unchanged at the end of the handler.
	 */
	private boolean match;
	private AttributesImpl newAtts;
	/**
	 * Lowercase keywords, compared case-insensitively with the new_element_type and
	 * new_element_location values.
	 */
	private String wrapper, child, sibling;
	private String first,last;
	private String before, after;
	private String container;
	private AttributesImpl emptyAtts;
	/**
	 * inContainerElement is true from the start to the end of an in-scope element of a container
	 * group; inOpenContainer is true from the emitted container start tag until its end tag is
	 * written.
	 */
	private boolean inContainerElement, inOpenContainer;
	/**
	 * Context path of the parent of the first grouped element; the container closes when that
	 * parent ends.
	 */
	private String containerParentContext; 
	private String containerElementName;
	/**
	 * Scope paths of the group that opened the container, used to find the first later element
	 * outside it.
	 */
	private CascadeArrayList containerScope;
	
	public static final String ELEMENTS = "elements";  	
    public static final String IN_SCOPE_ELEMENT_PATHS = "in_scope_element_paths";
    public static final String NEW_ELEMENT_NAME = "new_element_name";
    public static final String NEW_ELEMENT_TYPE = "new_element_type";
    public static final String NEW_ELEMENT_CONTENT = "new_element_content";
    public static final String NEW_ELEMENT_LOCATION = "new_element_location";
    public static final String NEW_ELEMENT_BLOCK_NAME = "new_element_block_name";
    public static final String NEW_ATTRIBUTE_NAME_LIST = "new_attribute_name_list";
    public static final String NEW_ATTRIBUTE_VALUE_LIST = "new_attribute_value_list";
    
	public ContextElementGenerationFilter() {
		super();
		
		// Initialize objects needed on each run 
		allGroupsScopeContext = new CascadeArrayList();
		path = null;
		currentPG = null;
		currentElementType = null;
		match = false;
		wrapper="wrapper";
		child="child";
		sibling="sibling";
		first="first";
		last="last";
		before="before";
		after="after";
		container="container";
		emptyAtts = new AttributesImpl();
		inContainerElement=false;
		inOpenContainer=false;
		containerParentContext=null;
		newElementName = "";
		newElementBlockName = null;
		newElementContent = null;
		newAtts = new AttributesImpl();
		
		init();
	}
	
	/**
	 * Same initialization as the no-argument constructor, with events read from the given parent
	 * reader.
	 */
	public ContextElementGenerationFilter(XMLReader parent) {
		super(parent);
		
		// Initialize objects needed on each run 
		allGroupsScopeContext = new CascadeArrayList();
		path = null;
		currentPG = null;
		currentElementType = null;
		match = false;
		wrapper="wrapper";
		child="child";
		sibling="sibling";
		first="first";
		last="last";
		before="before";
		after="after";
		container="container";
		emptyAtts = new AttributesImpl();
		inContainerElement=false;
		inOpenContainer=false;
		containerParentContext=null;
		newElementName = "";
		newElementBlockName = null;
		newElementContent = null;
		newAtts = new AttributesImpl();
		
		init();
	}
	
	/**
	 * Registers each parameter name with the base filter so configuration values under these names
	 * are accepted.
	 */
	private void init() {
		setRecognizedProperty(ELEMENTS);
		setRecognizedProperty(IN_SCOPE_ELEMENT_PATHS);
		setRecognizedProperty(NEW_ELEMENT_NAME);
		setRecognizedProperty(NEW_ELEMENT_TYPE);
		setRecognizedProperty(NEW_ELEMENT_CONTENT);
		setRecognizedProperty(NEW_ELEMENT_LOCATION);
		setRecognizedProperty(NEW_ELEMENT_BLOCK_NAME);
		setRecognizedProperty(NEW_ATTRIBUTE_NAME_LIST);
		setRecognizedProperty(NEW_ATTRIBUTE_VALUE_LIST);
	}
	
	/**
	 * Every group is validated before startDocument is forwarded, so a bad configuration fails
	 * with a SAXException before any output. A child group without a location gets "first" and a
	 * sibling group gets "before", written back into the group so startElement and endElement read
	 * the default; wrapper and container groups skip the location check.
	 */
	public void startDocument() throws SAXException {
		// Load elements array with ParameterGroups
		CompoundParameter compoundParameter = (CompoundParameter)getObjectValue("elements");
		paramGroups = compoundParameter.getParameterGroups();
		for (int i=0; i<paramGroups.size(); i++){
			currentPG = (ParameterGroup)paramGroups.get(i);
			// Get the in_scope_element_paths parameter ('required') and add them to allGroupsScopeContext for quick searching below
			// Requires use of CascadeArrayList
			List inScopeElements = currentPG.getListValue(IN_SCOPE_ELEMENT_PATHS);
			if (inScopeElements.isEmpty()){
				throw new SAXException("The parameter '" + IN_SCOPE_ELEMENT_PATHS + "' is required in the config file for ContextElementGenerationFilter");
			}			
			allGroupsScopeContext.addAll(inScopeElements);
			
			// Ensure we have a valid new_element_name ('required')
			newElementName = currentPG.getStringValue(NEW_ELEMENT_NAME);
			if (newElementName==null || "".equals(newElementName)){
				throw new SAXException("The parameter '" + NEW_ELEMENT_NAME + "' is required in the config file for ContextElementGenerationFilter");
			}
			
			// Ensure we have a valid new_element_type ('required')
			currentElementType = currentPG.getStringValue(NEW_ELEMENT_TYPE);
			// The type test ignores case, so "CONTAINER" passes; the error text calls the
			// parameter required even when it is present but holds another word.
			if (currentElementType==null || "".equals(currentElementType) || !currentElementType.toLowerCase().matches("wrapper|child|sibling|container")){
				throw new SAXException("The parameter '" + NEW_ELEMENT_TYPE + "' is required in the config file for ContextElementGenerationFilter");
			}
			if (currentElementType.equalsIgnoreCase(child)){
				String newElementLocation = currentPG.getStringValue(NEW_ELEMENT_LOCATION);
				if (newElementLocation==null || "".equals(newElementLocation)){
					// Set default value
					currentPG.add(NEW_ELEMENT_LOCATION, first);
				}
				else if (!newElementLocation.equalsIgnoreCase(first) && !newElementLocation.equalsIgnoreCase(last)){
					throw new SAXException("The parameter '" + NEW_ELEMENT_LOCATION + "' must contain 'first' or 'last' when '" + NEW_ELEMENT_TYPE + "' is 'child' for ContextElementGenerationFilter");
				}							
			}
			else if (currentElementType.equalsIgnoreCase(sibling)){
				String newElementLocation = currentPG.getStringValue(NEW_ELEMENT_LOCATION);
				if (newElementLocation==null || "".equals(newElementLocation)){
					// Set default value
					currentPG.add(NEW_ELEMENT_LOCATION, before);
				}
				else if (!newElementLocation.equalsIgnoreCase(before) && !newElementLocation.equalsIgnoreCase(after)){
					throw new SAXException("The parameter '" + NEW_ELEMENT_LOCATION + "' must contain 'before' or 'after' when '" + NEW_ELEMENT_TYPE + "' is 'sibling' for ContextElementGenerationFilter");
				}							
			}

		}
		super.startDocument();
	}
	
	/**
	 * The context name is the qualified name when there is no namespace URI, and the local name
	 * otherwise. Wrapper, child-first and sibling-before matches stop the group loop at the first
	 * group that applies; a container match does not stop it.
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String currentElementName;
		if ("".equals(uri)) currentElementName = qName;
		else currentElementName = localName;
		
		match = false;
		addElementContext(currentElementName);
		// The context is pushed before the path is read, so the path includes the element being
		// started.
		path = getFullContext();
		
		// An open container closes before the first following element outside its own scope.
		if (inOpenContainer && !inContainerElement && !containerScope.hasEntrySubstring(path)){
			// The container end tag goes out before this element's start tag, so the new element
			// lands outside the container.
			super.endElement(uri,containerElementName,containerElementName);
			inOpenContainer = false;
		}
		
		// Only spend the time checking this huge list if there is any chance for a match
		if (allGroupsScopeContext.hasEntrySubstring(path)){

			for (int i=0; i<paramGroups.size(); i++){
				// Grab current PG
				currentPG = (ParameterGroup)paramGroups.get(i);
				
				// Grab in_scope_element_paths assigned to this group 'required'
				CascadeArrayList inScopeElements = new CascadeArrayList();
				inScopeElements.addAll(currentPG.getListValue(IN_SCOPE_ELEMENT_PATHS));
					
				newElementName = currentPG.getStringValue(NEW_ELEMENT_NAME);
	
				if (inScopeElements.hasEntrySubstring(path)){
						
					currentElementType = currentPG.getStringValue(NEW_ELEMENT_TYPE);
					
					// The new element, with its configured attributes, opens first and the
					// original element opens inside it; endElement closes them in reverse order.
					if (currentElementType.equalsIgnoreCase(wrapper)){
						match = true;
						newAtts = buildAttributes(currentPG, uri);
						super.startElement(uri, newElementName, newElementName, (Attributes)newAtts);
						super.startElement(uri, localName, qName, atts);
						break;
					}
					else if (currentElementType.equalsIgnoreCase(child)){
						String newElementLocation = currentPG.getStringValue(NEW_ELEMENT_LOCATION);
						// Only "first" children act here, writing the whole new element right
						// after the original start tag; "last" children are handled in endElement.
						if (newElementLocation.equalsIgnoreCase(first)){
							match = true;
							super.startElement(uri, localName, qName, atts);
							writeNewElement(currentPG,uri);
							break;
						}
					}
					else if (currentElementType.equalsIgnoreCase(sibling)){
						String newElementLocation = currentPG.getStringValue(NEW_ELEMENT_LOCATION);
						// A "before" sibling writes the complete new element ahead of the original
						// start tag; "after" siblings are handled in endElement.
						if (newElementLocation.equalsIgnoreCase(before)){
							match = true;
							writeNewElement(currentPG,uri);
							super.startElement(uri, localName, qName, atts);
							break;
						}
					}

					else if (currentElementType.equalsIgnoreCase(container)){							
						if (inContainerElement){	// We are already grouping
							// Just move on and treat this as a normal element below
						}
						else{
							// The first in-scope element opens a container named by
							// new_element_name; later in-scope elements join it while
							// inOpenContainer stays true.
							inContainerElement = true;
							if (inOpenContainer){
								// We are within the closing parent context already, no need to set parent context 
							}
							else{
								// Set this new parent context
								containerParentContext = getFullContext();
								// Drops the last path segment to get the parent's path, e.g.
								// "doc/list/item" becomes "doc/list"; a path whose only separator,
								// if any, is its first character stays whole.
								int lastNode = containerParentContext.lastIndexOf("/");
								if (lastNode > 0){
									containerParentContext = containerParentContext.substring(0,lastNode);							
								}
								inOpenContainer = true;
								containerElementName = newElementName;
								containerScope = inScopeElements;
								newAtts = buildAttributes(currentPG,uri);
								super.startElement(uri,newElementName,newElementName,(Attributes)newAtts);
							}
							match = true;
							super.startElement(uri, localName, qName, atts);
						}
					}
				}
			}
		}
		
		// When no group handled the element, including one met while inContainerElement is already
		// true, the original start tag passes through untouched.
		if (!match){
			super.startElement(uri, localName, qName, atts);						
		}				
	}

	/**
	 * The path is read before removeElementContext, so it still names the element being ended. A
	 * "last" child writes the new element just before the original end tag, an "after" sibling
	 * just after it, and a wrapper's end tag follows the original one.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		match = false;
		path = getFullContext();
		
		if (allGroupsScopeContext.hasEntrySubstring(path)){

			for (int i=0; i<paramGroups.size(); i++){
				// Grab current PG
				currentPG = (ParameterGroup)paramGroups.get(i);
				
				// Grab in_scope_element_paths assigned to this group 'required'
				CascadeArrayList inScopeElements = new CascadeArrayList();
				inScopeElements.addAll(currentPG.getListValue(IN_SCOPE_ELEMENT_PATHS));
					
				String newElementName = currentPG.getStringValue(NEW_ELEMENT_NAME);
				
				if (inScopeElements.hasEntrySubstring(path)){
					currentElementType = currentPG.getStringValue(NEW_ELEMENT_TYPE);
					if (currentElementType.equalsIgnoreCase(wrapper)){
						match = true;
						super.endElement(uri, localName, qName);
						super.endElement(uri, newElementName, newElementName);
						break;
					}
					else if (currentElementType.equalsIgnoreCase(child)){
						String newElementLocation = currentPG.getStringValue(NEW_ELEMENT_LOCATION);
						if (newElementLocation.equalsIgnoreCase(last)){
							match = true;
							writeNewElement(currentPG,uri);
							super.endElement(uri, localName, qName);
							break;
						}
					}
					else if (currentElementType.equalsIgnoreCase(sibling)){
						String newElementLocation = currentPG.getStringValue(NEW_ELEMENT_LOCATION);
						if (newElementLocation.equalsIgnoreCase(after)){
							match = true;
							super.endElement(uri, localName, qName);
							writeNewElement(currentPG,uri);
							break;
						}
					}
					else if (currentElementType.equalsIgnoreCase(container)){							
						// Ending an in-scope element lets the next start tag be tested against
						// containerScope again, while the container itself stays open; there is no
						// break, so later groups still see this element.
						inContainerElement=false;
						match = true;
						super.endElement(uri, localName, qName);
					}
				}
			}
		}
		
		// When the recorded parent ends, the container end tag is written here, before the
		// parent's own end tag is forwarded below, so the container stays inside the parent. The
		// comparison ignores case.
		if (inOpenContainer && path.equalsIgnoreCase(containerParentContext)){
			// We have hit the parent context and can now close our container
			super.endElement(uri,containerElementName,containerElementName);
			inOpenContainer=false;
			containerParentContext=null;
		}
		
		if (!match){
			super.endElement(uri, localName, qName);
		}				

		// Popped last so every check above sees the ending element's full path.
		removeElementContext();
	}

	/**
	 * A container still open here, because its parent context never closed, gets its end tag with
	 * an empty namespace URI so its start tag is matched. The context stack is cleared so the
	 * filter can run on another document.
	 */
	public void endDocument() throws SAXException {
		if (inOpenContainer){
			// We found, grouped, and did not find a closing parent context, so 
			// we need to close our container here and round out the document
			super.endElement("",containerElementName,containerElementName);
			inOpenContainer=false;
			containerParentContext=null;
		}
		// Reset for future... 
		clearContextStack();
		super.endDocument();
	}
	
	/**
	 * Emits the optional block element, then the new element with its attributes and content, then
	 * both end tags, as one balanced unit.
	 */
	private void writeNewElement(ParameterGroup currentPG, String uri) throws SAXException {
		newElementName = currentPG.getStringValue(NEW_ELEMENT_NAME);
		newElementBlockName = currentPG.getStringValue(NEW_ELEMENT_BLOCK_NAME);
		newElementContent = currentPG.getStringValue(NEW_ELEMENT_CONTENT);
		// If there is a block element to apply write it now
		if (!"".equals(newElementBlockName) && newElementBlockName != null){
			super.startElement(uri, newElementBlockName, newElementBlockName, (Attributes)emptyAtts);							
		}
		newAtts = buildAttributes(currentPG, uri);
		super.startElement(uri, newElementName, newElementName, (Attributes)newAtts);
		if (!"".equals(newElementContent) && newElementContent != null){
			// Content wrapped in percent signs is a command: "%TimeStamp%" in any case is stripped
			// to "TimeStamp" and replaced by the factory's timestamp, and any other "%...%" text
			// is written literally.
			if (newElementContent.startsWith("%") && newElementContent.endsWith("%")){
				// This is a system-defined request
				int len = newElementContent.length();
				String systemCommand = newElementContent.substring(1,len-1);
				if (systemCommand.equalsIgnoreCase("TimeStamp")){
					CascadeTimestampFactory ctf = new CascadeTimestampFactory();
					newElementContent = ctf.getTimestamp();
				}
			}
			super.characters(newElementContent.toCharArray(),0,newElementContent.length());
		}
		super.endElement(uri, newElementName, newElementName);
		// The block name is read again from the group, matching the check made before its start
		// tag.
		newElementBlockName = currentPG.getStringValue(NEW_ELEMENT_BLOCK_NAME);
		if (!"".equals(newElementBlockName) && newElementBlockName != null){
			super.endElement(uri, newElementBlockName, newElementBlockName);
		}
	}
	
	/**
	 * Pairs names and values by index, so the value list must hold at least as many entries as the
	 * name list or the get call fails. Each attribute takes the element's namespace URI and an
	 * empty type string, and the result is also stored in newAtts.
	 */
	private AttributesImpl buildAttributes(ParameterGroup currentPG, String uri){
		List newAttributeNames = currentPG.getListValue(NEW_ATTRIBUTE_NAME_LIST);
		List newAttributeValues = currentPG.getListValue(NEW_ATTRIBUTE_VALUE_LIST);
		newAtts = new AttributesImpl();	
		for (int i=0; i<newAttributeNames.size(); i++){
			String newAttributeName = (String)newAttributeNames.get(i);
			String newAttributeValue = (String)newAttributeValues.get(i);
			newAtts.addAttribute(uri, newAttributeName, newAttributeName, "", newAttributeValue);
		}	
		return newAtts;
	}
}
