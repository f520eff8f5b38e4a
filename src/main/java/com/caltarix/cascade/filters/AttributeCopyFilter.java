package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;
import com.caltarix.cascade.util.SAXEventBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * AttributeCopyFilter: Context sensitive attribute copy filter. This filter will
 *  copy the source attribute to the 
 *  destination for the elements found within the scope.
 *  class-name:	com.caltarix.cascade.filters.AttributeCopyFilter
 * <p:param name="source" value="an xpath expression or leaf attribute within the scope. 
 * Multiple source parameters can exist for each scope_element.">
 * <p:param name="destination" value="a leaf node in the XML. Multiple
 *  destinations can exist for every source."/>
 * <p:param name="copy_empty_attribute" value="a flag to enable/disable copying
 *  of the source attribute if source contains
 * no value."/>
 * <p:param name="groups" value="(i.e. sources and destinations).  A scope can 
 * have multiple parameter groups."/>
 * <p:param name="scope_element" value="xpath expression that specifies the scope,
 *  within which the sources are found."/>
 * 
 * <pre>&lt;ifp:implementation&gt;
 *  <ifp:class class-name="com.caltarix.cascade.filters.AttributeCopyFilter"/>
 *  <p:param name="scope_element" value="xpath expression that specifies the scope, within which the sources are found"/>
 *  <p:param name="groups">
 *  <p:param-value name="source">source path</p:param-value>
 *  <p:param-value name="destination">destination path</p:param-value>
 *  <p:param-value name="copy_empty_attribute">true</p:param-value>
 *  </p:param>  
 * &lt;/ifp:implementation&gt;
 * </pre>
 *  
 */
public class AttributeCopyFilter extends ContextAwareBaseFilter {

	/**
	 * The parameter specifying each group of source and destination param
	 */
	public static final String GROUPS  = "groups";
	/**
	 * The parameter specifying each scope in which source and destination found
	 */
	public static final String SCOPE_ELEMENT  = "scope_element";
	/**
	 * The parameter specifying each source
	 */
	public static final String SOURCE  = "source";
	/**
	 * The parameter specifying each destination
	 */
	public static final String DESTINATION  = "destination";
	/**
	 * The parameter specifying whether need to move attr to destn
	 */
	public static final String COPY_EMPTY_ATTRIBUTE  = "copy_empty_attribute";

	/**
	 * The variable indicating the scopes of the source-destination pairs
	 */	
	private CascadeArrayList scopeList = new CascadeArrayList();
	/**
	 * The variable indicating the list of source elem path
	 */	
	private CascadeArrayList sourcePathList = new CascadeArrayList();
	/**
	 * The variable indicating the list of source attr name
	 */	
	private CascadeArrayList sourceAttrNameList = new CascadeArrayList();
	/**
	 * The variable indicating the list of source attr value
	 */	
	private CascadeArrayList sourceAttrValueList = new CascadeArrayList();
	/**
	 * The variable indicating the list of destination elem path
	 */	
	private CascadeArrayList destinationPathList = new CascadeArrayList();
	/**
	 * The variable indicating the list of destination attr path
	 */	
	private CascadeArrayList destinationAttrNameList = new CascadeArrayList();
	/**
	 * The variable indicating the set of param group
	 */	
	private List parameterGroups = null;
	/**
	 * The variable indicating the current path of source or destn
	 */	
	private String currentPath = "";

	/**
	 * Events inside a scope are held here until the scope ends. A destination start tag may come
	 * before the source whose value it needs, and attributes can only be added to events that have
	 * not been sent yet.
	 */
	private SAXEventBuffer documentBuffer = new SAXEventBuffer();
	private boolean inScope=false;
	/**
	 * Counts the events buffered since the scope started. It is read before each start tag is
	 * buffered, so it is that tag's position in the buffer and its key in destinationMap.
	 */
	private int bufferIndex=0;
	private String attrSign = "@";
	/**
	 * The variable mapping buffered event indexes to the lists of parameter group indexes
	 */	
	private HashMap destinationMap = new HashMap();

	/**
	 * No-argument contrusctor
	 */
	public AttributeCopyFilter() {
		super();
		init();
	}
	
	/**
	 * Contructor with parent reader parameter
	 * @param parent
	 */
	public AttributeCopyFilter(XMLReader parent) {
		super(parent);
		init();
	}
	/**
	 * Method to initiliaze the objects
	 */
	public void init() {
		setRecognizedProperty(GROUPS);
		setRecognizedProperty(SCOPE_ELEMENT);
		setRecognizedProperty(SOURCE);
		setRecognizedProperty(DESTINATION);
		setRecognizedProperty(COPY_EMPTY_ATTRIBUTE);
	}
	
	/**
	 * @see BaseFilter#startDocument()
	 */
	public void startDocument() throws SAXException {

		// scope_element is required; without it the document fails before any event is forwarded.
		if (propertyExists(SCOPE_ELEMENT)) {
			scopeList.addAll(getListValue(SCOPE_ELEMENT));
		} else {
			super.logSevere("The parameter 'scope_element' is required in the" +
			"config file for AttributeCopyFilter.");
			throw new SAXException("AttributeCopyFilter configuration severe error.");
		}
		
		CompoundParameter compoundParameter = (CompoundParameter) getObjectValue(GROUPS);
		parameterGroups = compoundParameter.getParameterGroups();
		for (int i = 0; i < parameterGroups.size(); i++) {
			ParameterGroup currentPG = (ParameterGroup) parameterGroups.get(i);
			String sourcePath = currentPG.getStringValue(SOURCE);
			if ((sourcePath == null) || "".equals(sourcePath)) {
				super.logSevere("The parameter 'source' is required in the config file" +
					" for AttributeCopyFilter");
				throw new SAXException("AttributeCopyFilter configuration severe error");
			} else {
				// Each path is split at the first '@', so "a/b@id" gives path "a/b" and attribute
				// "id". The lists are indexed by group position and must stay aligned with
				// parameterGroups.
				int valIndex = sourcePath.indexOf(attrSign);
				if (valIndex >= 0) {
					sourcePathList.add(i, sourcePath.substring(0, valIndex));
					sourceAttrNameList.add(i, sourcePath.substring(valIndex+1));
				}
				String destinationPath = currentPG.getStringValue(DESTINATION);
				if ((destinationPath == null) || "".equals(destinationPath)) {
					super.logSevere("The parameter 'destination' is required in the config" +
							" file for AttributeCopyFilter");
					throw new SAXException("AttributeCopyFilter configuration severe error");
				} else {
					valIndex = destinationPath.indexOf(attrSign);
					if (valIndex >= 0){
						destinationPathList.add(i, destinationPath.substring(0, valIndex));
						destinationAttrNameList.add(i, destinationPath.substring(valIndex+1));
					}
					// Each group starts with an empty captured value.
					sourceAttrValueList.add(i, "");
				}
			}
		}
		// Forwarded only after every group has been validated.
		super.startDocument();
	}

	/**
	 * @see BaseFilter#startElement(String, String, String, Attributes)
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts)
	throws SAXException {

		String currentElement;
		// Elements without a namespace are matched by qName, all others by localName.
		if ("".equals(uri)) {
			currentElement = qName;
		} else {
			currentElement = localName;
		}
		
		this.addElementContext(currentElement);

		currentPath = getFullContext();
		// Entering a scope clears the values captured in the previous scope and starts buffering.
		if (scopeList.getMatchedListIndex(currentPath) >= 0) {
			inScope = true;
			for (int i= 0;i<parameterGroups.size() ;i++) {
				sourceAttrValueList.set(i, "");
			}
			documentBuffer.setPassEvents(false);
			documentBuffer.setBuffering(true);
			bufferIndex = 0;
		}
		for (int i= 0;i<parameterGroups.size() ;i++) {
			CascadeArrayList calSourcePath = new CascadeArrayList();
			calSourcePath.add(0, sourcePathList.get(i));
			// A one-entry list is built only to reuse its hasEntrySubstring match against the
			// current path.
			if (calSourcePath.hasEntrySubstring(currentPath)) {
				AttributesImpl myAtts = new AttributesImpl(atts);
				String attr = (String) sourceAttrNameList.get(i);
				String curAttVal = myAtts.getValue(attr);
				// Empty or missing values are ignored, so an earlier value within the scope is
				// kept; a later non-empty value replaces it.
				if (curAttVal != null && !"".equals(curAttVal)) {
					sourceAttrValueList.set(i, curAttVal);
				}
			}

			CascadeArrayList calDestinationPath = new CascadeArrayList();
			calDestinationPath.add(0, destinationPathList.get(i));
			if (inScope && calDestinationPath.hasEntrySubstring(currentPath)) {
				// need to add attribute in this start element;
				if (destinationMap.containsKey(Integer.toString(bufferIndex))) {
					ArrayList parmGroupList = new ArrayList();
					parmGroupList = (ArrayList) destinationMap.get(Integer.toString(bufferIndex));
					parmGroupList.add(Integer.toString(i));
					destinationMap.put(Integer.toString(bufferIndex), parmGroupList);
				} else {
					ArrayList parmGroupList = new ArrayList();
					parmGroupList.add(Integer.toString(i));
					destinationMap.put(Integer.toString(bufferIndex), parmGroupList);
				}
			}
		}


		if (inScope) {
			documentBuffer.startElement(uri,localName,qName,atts);
			bufferIndex++;
		} else {
			super.startElement(uri,localName,qName,atts);
		}
	}

	/**
	 * @see BaseFilter#characters(char[], int, int)
	 */
	public void characters(char ch[], int start, int length)
	throws SAXException {

		if (inScope) {
			documentBuffer.characters(ch,start,length);
			bufferIndex++;
		} else {
			super.characters(ch,start,length);
		}
	}

	/**
	 * @see BaseFilter#processingInstruction(String,String)
	 */
	public void processingInstruction (String target, String data)
	throws SAXException {

		if (inScope) {
			documentBuffer.processingInstruction(target,data);
			bufferIndex++;
		} else {
			super.processingInstruction(target,data);
		}
	}

	/**
	 * @see BaseFilter#endElement(String, String, String)
	 */
	public void endElement(String uri, String localName, String qName)
	throws SAXException {

		// Read before removeElementContext, so this is the path of the element being closed.
		currentPath = getFullContext();
		if (scopeList.getMatchedListIndex(currentPath) >= 0) {
			if (destinationMap.size() > 0) {
				Set destinationSet = destinationMap.keySet();
				Iterator itr = destinationSet.iterator();
				while (itr.hasNext()) {
					String stBufferIndex = itr.next().toString();
					int intBufferIndex = Integer.parseInt(stBufferIndex);
					ArrayList parmGroupList = (ArrayList)destinationMap.get(stBufferIndex);
					for (int i = 0; i < parmGroupList.size(); i++) {
						String stPGIndex = (String) parmGroupList.get(i);
						int intPGIndex = Integer.parseInt(stPGIndex);
						String newAttrName = (String) destinationAttrNameList.get(intPGIndex);
						String newAttrValue = (String) sourceAttrValueList.get(intPGIndex);

						// An empty value is added only when the group sets copy_empty_attribute.
						if ((newAttrValue != null) && !"".equals(newAttrValue)) {
							documentBuffer.addAnyStartElementAttribute(intBufferIndex,"", newAttrName, newAttrName, "CDATA",
									newAttrValue);
						} else {
							ParameterGroup currentPG = (ParameterGroup) parameterGroups.get(intPGIndex);
							boolean copyEmptyAttribute = currentPG.getBooleanValue(COPY_EMPTY_ATTRIBUTE);
							if (copyEmptyAttribute) {
								documentBuffer.addAnyStartElementAttribute(intBufferIndex,"", newAttrName, newAttrName, "CDATA",
										newAttrValue);
							}
						}

					}
				}
				// Cleared so that positions from this scope are not applied in the next one.
				destinationMap.clear();
			}
			inScope = false;
			if (bufferIndex > 0) {
				bufferIndex = 0;
				// The buffered events are sent before the scope's own end tag. That end tag goes
				// through super.endElement below because inScope is now false.
				documentBuffer.dumpEvents(getContentHandler());
				documentBuffer.clearEvents();
				documentBuffer.setPassEvents(true);
				documentBuffer.setBuffering(false);
			}
		}


		if (inScope) {
			documentBuffer.endElement(uri,localName,qName);
			bufferIndex++;
		} else {
			super.endElement(uri,localName,qName);
		}
		removeElementContext();
	}

	public void endDocument()
	throws SAXException {

		// The next document then starts from an empty path.
		clearContextStack();
		super.endDocument();
	}
}
