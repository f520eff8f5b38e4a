package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.XPathStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class AttributeElementAggregatorFilter extends ContextAwareBaseFilter {

	public static final String ATTR_SYMBOL = "@";

	/* ******************************************************************** */
	/* These static strings should match the names used in the pipe
	 * configuration files. */
	/* ******************************************************************** */
	public static final String GROUPS = "groups";
	public static final String SCOPE_ELEMENT = "scope_element";
	public static final String IN_SCOPE_CONTENT = "in_scope_content";
	public static final String SEPARATION_CHARACTER = "separation_character";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String REFERENCE = "reference";
	public static final String RELATION = "relation";
	public static final String POSITION = "position";
	public static final String FAIL_ON_ERROR = "fail_on_error";
	
	/* ******************************************************************** */
	/* Global variable that is NOT set by the parameters passed
	 * to the filter.
	 * */
	/* ******************************************************************** */
	private XPathStack bufferElementStack = new XPathStack();
	/**
	 * While true, every event goes into scopeBuffer instead of downstream, until processBuffer()
	 * replays it.
	 */
	private boolean bufferEvents = false;
	/**
	 * True only during a replay. Handlers then take the path from bufferElementStack and skip
	 * collecting component values, which were already collected while the events were buffered.
	 */
	private boolean processBufferedEvents = false;
	private boolean inScope = false;
	private List paramGroups = null;
	private List inScopeContent = null;
	private String scopeElement = null;
	private String path = null;
	private ParameterGroup currentPG = null;
	private boolean saveElementContent = false;
	private java.lang.StringBuffer saveElementContentBuffer = null;
	private String element = "element";
	private String attribute = "attribute";
	private String child = "child";
	private String sibling = "sibling";
	private String first = "first";
	private String last = "last";
	private String before = "before";
	private String after = "after";
	private AttributesImpl emptyAtts = new AttributesImpl();
	/**
	 * Keyed by the group index as a String ("0", "1", ...). Each value is a Hashtable keyed the
	 * same way by component index, so loops from 0 to size()-1 keep configuration order.
	 */
	private Hashtable parmGroupComponentTable = new Hashtable();
	/**
	 * Set false when this filter has already written the current start or end tag itself, so the
	 * generic pass-through at the end of the handler skips it once and then re-arms.
	 */
	private boolean writeSuperElement = true;
	private SAXEventBuffer scopeBuffer = new SAXEventBuffer();
	private ArrayList foundComponentMetrics = new ArrayList();

	/*
	 * Constructor: AttributeElementAggregatorFilter
	 * 
	 * - Creates a new, unconnected instance of the
	 * AttributeElementAggregatorFilter.
	 */
	public AttributeElementAggregatorFilter() {
		init();
	}

	/*
	 * Constructor: AttributeElementAggregatorFilter
	 * 
	 * - Creates a new instance of the AttributeElementAggregatorFilter that
	 * obtains events from the designated XMLReader.
	 * 
	 * Parameters: parent - The XMLReader from which this instance
	 * receives parsing events.
	 */
	public AttributeElementAggregatorFilter(XMLReader parent) {
		super(parent);
		init();
	}

	/*
	 * Method: init
	 * 
	 * - Initializes the instance by defining the properties recognized by this
	 * XMLFilter.
	 */
	private void init() {
		/* ****************************************************************
		 * Parameters: groups: A CompoundParameter: scope_element: A string
		 * containing the exact name of the scope element (including namespace
		 * prefix if necessary) in the input document. in_scope_content: A list
		 * of parameters that are fields/descendants of the scope element:
		 * Content is one of: 1) A simple path to an element. 2) A path to an
		 * element containing a CDATA section 3) A path to an attribute (the
		 * attribute must be preceded by the at ("@") sign). 4) A string
		 * literal starting with a star (ie: *lit_). separation_character: A
		 * string value used to separate the aggregated values. name: A string
		 * containing the exact name (including namespace prefix if necessary)
		 * of the attribute or element in the output file. type: A string
		 * containing "Element" or "Attribute". reference: A string containing
		 * the exact path in the output document that acts as the output
		 * trigger for the scope. relation: A string containing either
		 * "Child"/"Sibling" indicating the relationship of the field.
		 * position: A string containing a first/last (if relation is "Child")
		 * and before/after (if relation is "Sibling") position of the field
		 * relative to the reference field. fail_on_error: A Boolean value
		 * indicating whether an exception is thrown if any aggregated value is
		 * missing.
		 * ****************************************************************
		 */

		setRecognizedProperty(GROUPS);
		setRecognizedProperty(SCOPE_ELEMENT);
		setRecognizedProperty(IN_SCOPE_CONTENT);
		setRecognizedProperty(SEPARATION_CHARACTER);
		setRecognizedProperty(NAME);
		setRecognizedProperty(TYPE);
		setRecognizedProperty(REFERENCE);
		setRecognizedProperty(RELATION);
		setRecognizedProperty(POSITION);
		setRecognizedProperty(FAIL_ON_ERROR);

	}

	/*
	 * Method: setupComponentMetrics
	 * 
	 * - an array which hold a hashmap. The index of the array corresponds to
	 * the parameter group. The hashmap contains the component metrics:
	 * 
	 * scope_element value will be either true or false scope_element_NAME will
	 * be set to the name of the scope element.
	 * 
	 * in_scope_content will be set to another hashmap which contains all the
	 * entries in the in_scope_content parameter. Their values are either true
	 * or false, whether the component is found or not. Entries with a *lit_
	 * value are used as fill-ins and are not tracked.
	 * 
	 * reference: set to true when the reference is found.
	 */
	public void setupComponentMetrics(List parameterGroups) {

		for (int i = 0; i < parameterGroups.size(); i++) {
			ParameterGroup currentPG = (ParameterGroup) parameterGroups.get(i);
			HashMap componentMap = new HashMap();
			String scopeElem = currentPG.getStringValue(SCOPE_ELEMENT);
			if (scopeElem != null) {
				componentMap.put(SCOPE_ELEMENT, new Boolean(false));
				componentMap.put(SCOPE_ELEMENT + "_NAME", scopeElem);
			}

			List inScopeContentList = currentPG.getListValue(IN_SCOPE_CONTENT);
			if (inScopeContentList != null) {
				HashMap contentMap = new HashMap();
				for (int j = 0; j < inScopeContentList.size(); j++) {
					String scopeContent = (String) inScopeContentList.get(j)
							.toString();
					// Literals get no entry here, so they can never hold back isScopeContentSet().
					if (!scopeContent.startsWith("*lit_")) { // assume no other
															// tag outside of
															// *lit_
						contentMap.put(scopeContent, new Boolean(false));
					}
				}
				componentMap.put(IN_SCOPE_CONTENT, contentMap);
			}

			String inRefPath = currentPG.getStringValue(REFERENCE);
			if (inRefPath != null) {
				componentMap.put(REFERENCE, new Boolean(false));
			}

			// The list index of each map equals the index of its group in paramGroups. Every
			// metrics accessor relies on that.
			foundComponentMetrics.add(componentMap);
		}

	}

	/*
	 * Method: startDocument
	 * 
	 * Intercept the start document event. This event is used to retrieve the
	 * filter configurations and validate them (static check). Also it sets up
	 * the SAX event buffer which holds the events of buffered elements.
	 */

	public void startDocument() throws SAXException {
		// Retrieve the parameter groups from the property using the
		// getObjectValue() method in SAXFilter.
		CompoundParameter compoundParameter = (CompoundParameter) getObjectValue(GROUPS);
		paramGroups = compoundParameter.getParameterGroups();
		// Metrics are built before validation. A missing required parameter still leaves a metrics
		// entry, but the exception that follows ends the document.
		foundComponentMetrics.clear();
		this.setupComponentMetrics(paramGroups);
		for (int i = 0; i < paramGroups.size(); i++) { // check the config file
														// and modify the
														// parmgroup into
														// hashtable structure.
			currentPG = (ParameterGroup) paramGroups.get(i);
			scopeElement = currentPG.getStringValue(SCOPE_ELEMENT);
			if (scopeElement == null) {
				throw new SAXException(
						"The parameter 'scope_element' is required in the config file for AttributeElementAggregatorFilter");
			}

			inScopeContent = currentPG.getListValue(IN_SCOPE_CONTENT);
			if (inScopeContent.isEmpty()) {
				throw new SAXException(
						"The parameter 'in_scope_content' is required in the config file for AttributeElementAggregatorFilter");
			}

			String inName = currentPG.getStringValue(NAME);
			if (inName == null) {
				throw new SAXException(
						"The parameter 'name' is required in the config file for AttributeElementAggregatorFilter");
			}

			String inType = currentPG.getStringValue(TYPE);
			if (inType == null) {
				throw new SAXException(
						"The parameter 'type' is required in the config file for AttributeElementAggregatorFilter");
			} else {
				if (!(inType.equalsIgnoreCase(element) || inType
						.equalsIgnoreCase(attribute))) {
					throw new SAXException(
							"The parameter 'type' must be 'element' or 'attribute' the config file for AttributeElementAggregatorFilter");
				}
			}

			String inRefPath = currentPG.getStringValue(REFERENCE);
			if (inRefPath == null) {
				throw new SAXException(
						"The parameter 'reference' is required in the config file for AttributeElementAggregatorFilter");
			}

			String inRelation = currentPG.getStringValue(RELATION);
			// relation and position are required only for element output. Attribute output is
			// written on the reference element itself.
			if (inRelation == null) {
				if (inType.equalsIgnoreCase(element)) {
					throw new SAXException(
							"The parameter 'relation' is required in the config file for AttributeElementAggregatorFilter");
				}
			} else {
				if (!(inRelation.equalsIgnoreCase(child) || inRelation
						.equalsIgnoreCase(sibling))) {
					throw new SAXException(
							"The parameter 'relation' must be 'child' or 'sibling' for AttributeElementAggregatorFilter");
				}
			}

			String inPosition = currentPG.getStringValue(POSITION);
			if (inPosition == null) {
				if (inType.equalsIgnoreCase(element)) {
					throw new SAXException(
							"The parameter 'position' is required in the config file for AttributeElementAggregatorFilter");
				}
			} else if (inRelation == null) {
				throw new SAXException(
						"The parameter 'relation' is required with 'position' in the config file for AttributeElementAggregatorFilter");
			} else if (inRelation.equalsIgnoreCase(child)) {
				if (!(inPosition.equalsIgnoreCase(first) || inPosition
						.equalsIgnoreCase(last))) {
					throw new SAXException(
							"The parameter 'position' must be 'first' or 'last' for AttributeElementAggregatorFilter");
				}
			} else if (inRelation.equalsIgnoreCase(sibling)) {
				if (!(inPosition.equalsIgnoreCase(before) || inPosition
						.equalsIgnoreCase(after))) {
					throw new SAXException(
							"The parameter 'position' must be 'before' or 'after' for AttributeElementAggregatorFilter");
				}
			}

			// Set up the component hashtable for the current parameter group

			Hashtable componentHashTable = new Hashtable();
			// For ["a/b", "a/c@id", "*lit_X"], this creates components under the keys "0", "1" and
			// "2".
			for (int chi = 0; chi < inScopeContent.size(); chi++) {
				String tempComponent = (String) inScopeContent.get(chi);
				Component componentClass = new Component();
				componentClass.setVariables(tempComponent);
				componentHashTable.put(String.valueOf(chi), (Component) componentClass);
			}
			parmGroupComponentTable.put(String.valueOf(i), componentHashTable);

		}
		// Buffered events are held, not forwarded, and are emitted only through processEvents().
		scopeBuffer.setBuffering(true);
		scopeBuffer.setPassEvents(false);
		super.startDocument();

	}

	public void setmetricsComponent(int index, boolean value,
			String compName) {
		HashMap hmap = (HashMap) foundComponentMetrics.get(index);
		hmap.remove(compName);
		hmap.put(compName, new Boolean(value));
		foundComponentMetrics.set(index, hmap);
	}

	/**
	 * Stores a string under a metrics key. It is used to record the path at which a scope or
	 * reference was matched.
	 */
	public void setmetricsComponent(int index,  String compName,
			String compValue) {
		HashMap hmap = (HashMap) foundComponentMetrics.get(index);
		hmap.remove(compName);
		hmap.put(compName, compValue);
		foundComponentMetrics.set(index, hmap);
	}

	public Object getmetricsComponent(int index, String compName) {
		HashMap hmap = (HashMap) foundComponentMetrics.get(index);
		return hmap.get(compName);
	}

	public void setInscopeContent(int index, boolean value,
			String inscopeContentName) {
		HashMap hmap = (HashMap) foundComponentMetrics.get(index);
		HashMap contentMap = (HashMap) hmap.get(IN_SCOPE_CONTENT);
		contentMap.remove(inscopeContentName);
		contentMap.put(inscopeContentName, new Boolean(value));
		hmap.put(IN_SCOPE_CONTENT, contentMap);
		foundComponentMetrics.set(index, hmap);
	}

	// Returns true if any parameter group is currently inside its scope.
	public boolean isNotInAnyScope() {
		boolean isInAnyScope = false;
		for (int k = 0; k < foundComponentMetrics.size(); k++) {
			HashMap hmap = (HashMap) foundComponentMetrics.get(k);
			if ((Boolean) hmap.get(SCOPE_ELEMENT)) {
				isInAnyScope = true;
				break;
			}
		}
		return isInAnyScope;
	}

	/**
	 * True when every tracked in_scope_content entry of the group has been found. A group with no
	 * tracked entries counts as complete.
	 */
	public boolean isScopeContentSet(int index) {
		boolean inScopeContentSet = true;
		HashMap hmap = (HashMap) foundComponentMetrics.get(index);
		HashMap contentMap = (HashMap) hmap.get(IN_SCOPE_CONTENT);
		Iterator itr = contentMap.keySet().iterator();
		while (itr.hasNext()) {
			String contentElemName = itr.next().toString();
			if (!(Boolean) contentMap.get(contentElemName)) {
				inScopeContentSet = false;
				break;
			}
		}
		return inScopeContentSet;
	}

	/**
	 * The same check as above, but the named entry is ignored, compared case-insensitively. With
	 * no tracked content this returns true.
	 */
	public boolean isScopeContentSet(int index, String exceptPath) {
		boolean inScopeContentSet = true;
		HashMap hmap = (HashMap) foundComponentMetrics.get(index);
		HashMap contentMap = (HashMap) hmap.get(IN_SCOPE_CONTENT);
		Iterator itr = contentMap.keySet().iterator();
		while (itr.hasNext()) {
			String contentElemName = itr.next().toString();
			if (!(exceptPath.equalsIgnoreCase(contentElemName))) {
				if (!(Boolean) contentMap.get(contentElemName)) {
					inScopeContentSet = false;
					break;
				}
			}
		}
		return inScopeContentSet;
	}

	/**
	 * True when some other group is inside its scope but still missing content. Replays wait for
	 * it so its values can be written too.
	 */
	public boolean isAnyOtherScopePending(int index) {
		boolean isAnyOtherInScopePending = false;
		for (int k = 0; k < foundComponentMetrics.size(); k++) {
			if (k != index) {
				HashMap hmap = (HashMap) foundComponentMetrics.get(k);
				if ((Boolean) hmap.get(SCOPE_ELEMENT)) {
					if (!this.isScopeContentSet(k)) {
						isAnyOtherInScopePending = true;
						break;
					}
				}
			}
		}
		return isAnyOtherInScopePending;
	}

	public void resetMetrix(int index) {
		HashMap hmap = (HashMap) foundComponentMetrics.get(index);
		hmap.remove(SCOPE_ELEMENT);
		hmap.put(SCOPE_ELEMENT, new Boolean(false));
		this.resetScopeContentAndRef(index);

	}

	public void resetScopeContentAndRef(int index) {

		HashMap hmap = (HashMap) foundComponentMetrics.get(index);
		hmap.remove(SCOPE_ELEMENT);
		hmap.put(SCOPE_ELEMENT, new Boolean(false));
		// The keys are copied out first, because removing entries while iterating the key set
		// would fail the iterator.
		HashMap contentMap = (HashMap) hmap.remove(IN_SCOPE_CONTENT);
		Iterator itr = contentMap.keySet().iterator();
		int size = contentMap.keySet().size();
		String[] keyset = new String[size];
		int k = 0;
		while (itr.hasNext()) {
			keyset[k] = itr.next().toString();
			k++;
		}
		for (int l = 0; l < size; l++) {
			contentMap.remove(keyset[l]);
			contentMap.put(keyset[l], new Boolean(false));
		}
		hmap.put(IN_SCOPE_CONTENT, contentMap);

		hmap.remove(REFERENCE);
		hmap.put(REFERENCE, new Boolean(false));
		foundComponentMetrics.set(index, hmap);

	}

	/*
	 * Method: startElement
	 * 
	 * When an element is encountered, check to see if the scope of any of the
	 * defined parameter groups has been reached. If reached, set up the
	 * component variables again. Then check for the reference path. If the
	 * reference path is present and the scope content is complete (or buffered
	 * events are being replayed), write the new output value. Else if the
	 * reference path is present before the scope content is complete, start
	 * buffering events.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		String currentElement;
		// Without a namespace URI the qualified name is used for the context path. Otherwise the
		// local name is used.
		if ("".equals(uri))
			currentElement = qName;
		else
			currentElement = localName;

		// Replayed events are not pushed onto the filter's own context stack, which already moved
		// past them. Their path comes from the stack rebuilt in processEvents().
		if (processBufferedEvents) {
			path = bufferElementStack.toContextPath();
		} else {
			addElementContext(currentElement);
			path = getFullContext();
		}

		for (int pgi = 0; pgi < paramGroups.size(); pgi++) {
			currentPG = (ParameterGroup) paramGroups.get(pgi);
			List contentList = currentPG.getListValue(IN_SCOPE_CONTENT);
			CascadeArrayList scope = new CascadeArrayList();
			scope.add(currentPG.getStringValue(SCOPE_ELEMENT));
			if (scope.hasEntrySubstring(path) == true) {

				// The scope name key then maps to the path where this scope instance began.
				// endElement compares against it to detect the scope closing.
				setmetricsComponent(pgi, true, SCOPE_ELEMENT);
				setmetricsComponent(pgi, scope.get(0).toString(), path); // scopeName

				inScope = true;
				// Reparsing resets every collected value at each new scope instance. During a
				// replay it is skipped, because the values being replayed must survive.
				if (!processBufferedEvents) {
					Hashtable groupComponentHashtable = (Hashtable) parmGroupComponentTable
							.get(String.valueOf(pgi));

					for (int gchi = 0; gchi < groupComponentHashtable.size(); gchi++) {
						Component componentClass = (Component) groupComponentHashtable
								.get(String.valueOf(gchi));
						String tempComponent = ((String) (contentList
								.get(gchi)));
						componentClass.setVariables(tempComponent);
						groupComponentHashtable.put(String.valueOf(gchi),
								componentClass);
					}
					parmGroupComponentTable.put(String.valueOf(pgi),
							groupComponentHashtable);
				}
			}

			CascadeArrayList reference = new CascadeArrayList();
			reference.add(currentPG.getStringValue(REFERENCE));

			String relation = currentPG.getStringValue(RELATION);
			String position = currentPG.getStringValue(POSITION);
			String type = currentPG.getStringValue(TYPE);
			String name = currentPG.getStringValue(NAME);

			String separation_character = currentPG
					.getStringValue(SEPARATION_CHARACTER);
			boolean fail_on_error = currentPG.getBooleanValue(FAIL_ON_ERROR);

			Hashtable groupComponentHashtable = (Hashtable) parmGroupComponentTable
					.get(String.valueOf(pgi));
			for (int gchi = 0; gchi < groupComponentHashtable.size(); gchi++) {

				if (!processBufferedEvents) {
					Component componentClass = (Component) groupComponentHashtable
							.get(String.valueOf(gchi));
					CascadeArrayList elementName = new CascadeArrayList();
					elementName.add((String) contentList.get(gchi));

					if (elementName.hasEntrySubstring(path)) {
						if (componentClass.getType().equals("A")) {

							AttributesImpl myAtts = new AttributesImpl(atts); // need
																				// a
																				// new,
																				// mutable
																				// copy
							String componentAttr = componentClass
									.getInValueAttr();
							String curAttVal = myAtts.getValue(componentAttr);

							// set the output value in the component
							if (curAttVal != null) {
								componentClass.setOutValue(curAttVal,
										separation_character);
							} else if (fail_on_error) {
								throw new SAXException(
										"Configuration file reqested failure. An input file aggregation value is missing.");
							}

							groupComponentHashtable.put(String.valueOf(gchi),
									componentClass);
							// mark this in scope content as found
							setInscopeContent(pgi, true, elementName.get(0)
									.toString());

							if (bufferEvents == true) {
								if (isScopeContentSet(pgi) == true) {// check
																		// the
																		// scope
																		// is
																		// filled
									if (isScopeContentSet(pgi) == true) {
										if (isAnyOtherScopePending(pgi) == false) {
											// Replays only once this group is complete and no
											// other open group is still incomplete, so the buffer
											// is not emitted before every pending group can write
											// its output.
											String savedPath = path;
											ParameterGroup savedPG = currentPG;
											processBuffer();
											path = savedPath;
											currentPG = savedPG;
											bufferEvents = false; // as soon as
																	// is done
																	// processing
																	// buffer,
																	// should
																	// be
																	// turned
																	// back
																	// off.
											resetScopeContentAndRef(pgi);
										}
									}
								}
							}
						} else { // type is element
							// Element values are captured as text from here and stored on the
							// component in endElement.
							saveElementContent = true;
							saveElementContentBuffer = new java.lang.StringBuffer();
						}
					}
					parmGroupComponentTable.put(String.valueOf(pgi),
							groupComponentHashtable);
				}
			}

			if (reference.hasEntrySubstring(path)) {
				if (isScopeContentSet(pgi) == true
						|| processBufferedEvents == true) {
					setmetricsComponent(pgi, true, REFERENCE);
					setmetricsComponent(pgi, reference.get(0).toString(), path);

					if (type.equalsIgnoreCase(element)) {
						if (relation.equalsIgnoreCase(sibling)
								&& position.equalsIgnoreCase(before)) {
							String newElementContent = buildNewContent(
									groupComponentHashtable, currentPG);
							super.startElement(uri, name, name, emptyAtts);
							super.characters(newElementContent.toCharArray(), 0,
									newElementContent.length());
							super.endElement(uri, name, name);
						} else if (relation.equalsIgnoreCase(child)
								&& position.equalsIgnoreCase(first)) {
							// this element must be one level below the reference element.
							super.startElement(uri, localName, qName, atts);
							this.writeSuperElement = false;
							String newElementContent = buildNewContent(
									groupComponentHashtable, currentPG);
							super.startElement(uri, name, name, emptyAtts);
							super.characters(newElementContent.toCharArray(), 0,
									newElementContent.length());
							super.endElement(uri, name, name);

						}
					} else { // type = attribute.

						String attributeContent = buildNewContent(
								groupComponentHashtable, currentPG);

						// Create a replacement
						AttributesImpl myAtts = new AttributesImpl(atts);
						// Does the target attribute already exist?
						int attIndex = myAtts.getIndex(name);
						// An existing attribute with the same qualified name is replaced, so the
						// output never carries the name twice.
						if (attIndex != -1) {
							// Yes. Overwrite it.
							myAtts.setAttribute(attIndex, uri, name, name, "",
									attributeContent);
						} else {
							// No. Add a new one
							myAtts.addAttribute(uri, name, name, "",
									attributeContent);
						}
						// Push out the startElement event.
						super.startElement(uri, localName, qName, myAtts);
						this.writeSuperElement = false;

					}
				} else if (bufferEvents == false) {
					// The reference entry itself is left out of the completeness check.
					if (isScopeContentSet(pgi, (String) reference.get(0)) == false) {
						bufferElementStack.clear();
						// The live context is copied so replayed paths start from the same
						// ancestors. The current element is taken off because its buffered start
						// event pushes it again on replay.
						bufferElementStack.addAll(getContextStack());
						if (bufferElementStack.size() > 0) { // don't remove
																// root element
							bufferElementStack.pop(); // removing the
																// current
																// element.
						}
						bufferEvents = true;// don't need to save the other
											// parameter group value. When it is
											// finally processed it would be
											// populated already.
					}

				}

			}

		}

		if (!bufferEvents) {
			if (this.writeSuperElement == true) {
				super.startElement(uri, localName, qName, atts);
			} else {
				this.writeSuperElement = true;
			}
		} else {
			scopeBuffer.startElement(uri, localName, qName, atts);
		}

	}

	/*
	 * Method: processingInstruction
	 * 
	 * Pass a processing instruction on to the client. If events are being
	 * buffered, it will be added to the buffer. Otherwise, pass it down the
	 * pipeline.
	 */
	public void processingInstruction(String target, String data)
			throws SAXException {

		if (!bufferEvents) {
			super.processingInstruction(target, data);
		} else {
			scopeBuffer.processingInstruction(target, data);
		}
		;
	}

	/*
	 * Method: characters
	 * 
	 * Add the character data for this element to the save element content
	 * buffer (a global variable), if necessary. If there are multiple
	 * character calls for a single element, it will accumulate in this
	 * buffer. This value will be set to the component as the end element is
	 * called.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (saveElementContent) {
			// SAX may split one text node across several characters() calls, so the pieces are
			// appended instead of replacing one another.
			saveElementContentBuffer.append(ch, start, length);
		}

		if (!bufferEvents) {

			super.characters(ch, start, length);

		} else {
			scopeBuffer.characters(ch, start, length);
		}

	}

	/*
	 * Method: processBuffer
	 * 
	 * This method turns event buffering off and calls the event processor to
	 * replay the buffered XML ("processEvents"). After the events are
	 * processed, the buffer is cleared and the component output values are
	 * reset.
	 */
	private void processBuffer() throws SAXException {

		// Turn off buffering so that the processEvents can replay the XML.
		bufferEvents = false;
		processBufferedEvents = true;
		processEvents(scopeBuffer);
		processBufferedEvents = false;
		scopeBuffer.clearEvents();
		// After output is written, every group's collected values are cleared, literals included.
		// Literals are restored only when setVariables runs at the next scope start.
		clearOutValueParmGroupTable(parmGroupComponentTable);
		writeSuperElement = true;

	}

	/*
	 * Method: endElement
	 * 
	 * If an element component of a parameter group ends, store its content
	 * as the component's output value. Do any necessary processing if the
	 * reference is present. If the buffered scope is complete, or this
	 * endElement closes the scope element, replay the buffer and reset the
	 * metrics of that parameter group.
	 */

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		boolean processBuffer = false;
		boolean resetScope = false;
		// When several groups qualify on one end tag, the last one in configuration order is the
		// one replayed and reset.
		int groupIndexToProcess = 0;
		if (processBufferedEvents) {
			path = bufferElementStack.toContextPath();
		} else {
			path = this.getFullContext();
		}

		for (int pgi = 0; pgi < paramGroups.size(); pgi++) {

			currentPG = (ParameterGroup) paramGroups.get(pgi);
			CascadeArrayList scope = new CascadeArrayList();
			scope.add(currentPG.getStringValue(SCOPE_ELEMENT));
			CascadeArrayList reference = new CascadeArrayList();
			reference.add(currentPG.getStringValue(REFERENCE));
			String relation = currentPG.getStringValue(RELATION);
			String position = currentPG.getStringValue(POSITION);
			String type = currentPG.getStringValue(TYPE);
			String name = currentPG.getStringValue(NAME);
			String separation_character = currentPG
					.getStringValue(SEPARATION_CHARACTER);
			Hashtable groupComponentHashtable = (Hashtable) parmGroupComponentTable
					.get(String.valueOf(pgi));

			for (int gchi = 0; gchi < groupComponentHashtable.size(); gchi++) {

				if (!processBufferedEvents) {
					Component componentClass = (Component) groupComponentHashtable
							.get(String.valueOf(gchi));

					if (componentClass.getType().equals("E")) {

						CascadeArrayList elementName = new CascadeArrayList();
						elementName.add(componentClass.getInValueName());

						if (elementName.hasEntrySubstring(path)) {
							// set the output value in the component

							if (saveElementContentBuffer != null) {
								componentClass.setOutValue(
										saveElementContentBuffer.toString(),
										separation_character);
							}

							groupComponentHashtable.put(String.valueOf(gchi),
									componentClass);
							// mark this in scope content as found
							this.setInscopeContent(pgi, true, componentClass
									.getInValueName());

							// Unlike startElement, the replay is only flagged here. It runs after
							// this end tag has been written or buffered, so the buffer holds a
							// complete sequence.
							if (bufferEvents == true) {
								if (isScopeContentSet(pgi) == true) {// check
																		// the
																		// scope
																		// is
																		// filled
									if ((Boolean) getmetricsComponent(pgi,
											REFERENCE) == true) {// check the
																	// reference
																	// field
										if (isAnyOtherScopePending(pgi) == false) {
											processBuffer = true;
											groupIndexToProcess = pgi;
										}
									}
								}
							}
						}
					}
					parmGroupComponentTable.put(String.valueOf(pgi),
							groupComponentHashtable);
				}

			} // end of processing components

			// End-tag output applies only to element type. Attribute output is finished in
			// startElement.
			if (type.equalsIgnoreCase(element)) {
				if (reference.hasEntrySubstring(path)) {
					this.setmetricsComponent(pgi, true, REFERENCE);
					if (!bufferEvents) {
						if (!processBufferedEvents
								&& isScopeContentSet(pgi) != true) { // the
																		// reference
																		// is
																		// reached
																		// before
																		// the
																		// scope
																		// content
																		// is
																		// filled
																		// up.
							bufferElementStack.clear();
							bufferElementStack.addAll(getContextStack());
							if (bufferElementStack.size() > 0) { // don't remove
																	// root
																	// element
								bufferElementStack.remove(qName); // removing
																	// the
																	// current
																	// element.
							}
							bufferEvents = true;// don't need to save the other
												// parameter group value. When
												// it is finally processed it
												// would be populated already.
						} else {
							// Write new output after the current element...
							if (relation.equalsIgnoreCase(sibling)
									&& position.equalsIgnoreCase(after)) {
								// For sibling/after, the reference's end tag is written here so
								// the new element follows it. writeSuperElement keeps the generic
								// pass-through from closing it again.
								super.endElement(uri, localName, qName); // to
																			// close
																			// the
																			// current
																			// element.
								this.writeSuperElement = false;
								String newElementContent = buildNewContent(
										groupComponentHashtable, currentPG);
								super.startElement(uri, name, name, emptyAtts);
								super.characters(newElementContent
										.toCharArray(), 0, newElementContent
										.length());
								super.endElement(uri, name, name);
							} else if (relation.equalsIgnoreCase(child)
									&& position.equalsIgnoreCase(last)) {
								String newElementName = currentPG
										.getStringValue(NAME);
								String newElementContent = buildNewContent(
										groupComponentHashtable, currentPG);
								super.startElement(uri, newElementName,
										newElementName, emptyAtts);
								super.characters(newElementContent
										.toCharArray(), 0, newElementContent
										.length());
								super.endElement(uri, newElementName,
										newElementName);

							}
						}
					} else if (isScopeContentSet(pgi) == true) {// check the
																// scope is
																// filled
						if ((Boolean) getmetricsComponent(pgi,
								REFERENCE) == true) {// check the reference
														// field
							if (isAnyOtherScopePending(pgi) == false) {
								processBuffer = true;// buffer is replayed
														// after the element
														// is written.
								groupIndexToProcess = pgi;
							}
						}
					}

				}
			}
			// A scope instance ends when the end tag's path equals the path recorded at its start.
			// Any buffer is then replayed, whether or not the content is complete.
			if (!processBufferedEvents) {
				// check if this is the scope closing of instance.
				Object scopeTrigger = getmetricsComponent(pgi, currentPG
						.getStringValue(SCOPE_ELEMENT));
				if (scopeTrigger != null) {
					String currentScopeTrigger = scopeTrigger.toString();
					if (currentScopeTrigger.equalsIgnoreCase(path)) {
						if (isNotInAnyScope() == true) {
							processBuffer = true; // buffer is replayed after
													// the element is written.
							resetScope = true;
							groupIndexToProcess = pgi;

						}
					}
				}
			}

		}// end of the for loop.

		// Capture stops at any end tag, so an element component's value is the text up to the
		// first end tag after its start.
		saveElementContent = false;
		saveElementContentBuffer = null;

		if (!bufferEvents) {
			if (this.writeSuperElement == true) {
				super.endElement(uri, localName, qName);
			} else {
				this.writeSuperElement = true;
			}
		} else {
			scopeBuffer.endElement(uri, localName, qName);

		}
		// Only live events pop the context stack. processEvents() pops bufferElementStack for
		// replayed ones.
		if (!processBufferedEvents) {
			this.removeElementContext();

			if (processBuffer) {
				processBuffer();
				// Clears the found flags, the reference flag and the scope flag, so the next
				// instance of the scope starts fresh.
				this.resetScopeContentAndRef(groupIndexToProcess);
				if (resetScope) {
					this.resetMetrix(groupIndexToProcess);
				}

			}
		}
		processBuffer = false;
		resetScope = false;

	}

	public void clearOutValueParmGroupTable(Hashtable hashtable) {
		for (int pgi = 0; pgi < paramGroups.size(); pgi++) {
			Hashtable groupComponentHashtable = (Hashtable) parmGroupComponentTable
					.get(String.valueOf(pgi));
			for (int gchi = 0; gchi < groupComponentHashtable.size(); gchi++) {
				Component componentClass = (Component) groupComponentHashtable
						.get(String.valueOf(gchi));
				componentClass.resetOutValue();
			}
		}

	}

	/*
	 * Method: processEvents
	 * 
	 * Replay the events in the buffer. The replay flag is set so that the
	 * startElement, endElement, etc. use the buffered element stack.
	 */
	public void processEvents(SAXEventBuffer eventBuffer) throws SAXException {

		processBufferedEvents = true;
		String currentUri = "";
		String currentLocalName = "";
		String currentQName = "";
		Attributes currentAttr = new AttributesImpl();
		List eventList = eventBuffer.getEventList();
		String currentEventType = "";

		for (int i = 0; i < eventList.size(); i++) {
			currentEventType = eventBuffer.getEventType(i);
			// Event types are matched by substring of the buffer's type name. Anything
			// unrecognized is sent straight to the downstream handler.
			if (currentEventType.indexOf("StartElement") >= 0) {
				// The element is pushed before startElement so the replayed path includes it.
				SAXEventBuffer.StartElementEvent startEvent = (SAXEventBuffer.StartElementEvent) eventBuffer
						.getEvent(i);
				bufferElementStack.push("".equals(startEvent.getUri()) ? startEvent
						.getQName() : startEvent.getLocalName());
				currentUri = ((SAXEventBuffer.StartElementEvent) eventBuffer.getEvent(i))
						.getUri();
				currentLocalName = ((SAXEventBuffer.StartElementEvent) eventBuffer.getEvent(i))
						.getLocalName();
				currentQName = ((SAXEventBuffer.StartElementEvent) eventBuffer.getEvent(i))
						.getQName();
				currentAttr = ((SAXEventBuffer.StartElementEvent) eventBuffer.getEvent(i))
						.getAttributes();
				startElement(currentUri, currentLocalName, currentQName,
						currentAttr);
			} else if (currentEventType.indexOf("EndElement") >= 0) {
				currentUri = ((SAXEventBuffer.EndElementEvent) eventBuffer.getEvent(i))
						.getUri();
				currentLocalName = ((SAXEventBuffer.EndElementEvent) eventBuffer.getEvent(i))
						.getLocalName();
				currentQName = ((SAXEventBuffer.EndElementEvent) eventBuffer.getEvent(i))
						.getQName();
				endElement(currentUri, currentLocalName, currentQName);

				// The element is popped only after endElement, so endElement still sees the
				// element in its path.
				if (!bufferElementStack.empty()) {
					bufferElementStack.pop();
				}

			} else if (currentEventType.indexOf("Characters") >= 0) {
				char[] charArray = ((SAXEventBuffer.CharactersEvent) eventBuffer.getEvent(i))
						.getCharArray();
				int start = ((SAXEventBuffer.CharactersEvent) eventBuffer.getEvent(i))
						.getStartOfArray();
				int length = ((SAXEventBuffer.CharactersEvent) eventBuffer.getEvent(i))
						.getLenth();
				characters(charArray, start, length);

			} else {
				SAXEventBuffer.SAXEvent curEvent = eventBuffer.getEvent(i);
				curEvent.setContentHandler(getContentHandler());
				curEvent.passEvent();
			}
			;
		}

		// Reset here and again by processBuffer(), so callers of either method leave replay mode
		// afterwards.
		processBufferedEvents = false;

	}

	/*
	 * Method: endDocument
	 * 
	 * Intercept the end document event. This callback is invoked when the input
	 * document has completely been read. Clears the context stack and passes
	 * the event on.
	 */
	public void endDocument() throws SAXException {
		if (bufferEvents) {
			processBuffer();
		}
		clearContextStack();
		super.endDocument();
	}

	/*
	 * Method: buildNewContent
	 * 
	 * Aggregate the component values of a parameter group, based on the
	 * separator and fail_on_error settings.
	 */
	public String buildNewContent(Hashtable componentHashtable,
			ParameterGroup currentPG) throws SAXException {
		java.lang.StringBuffer outValueBuffer = new java.lang.StringBuffer();
		String newElement = null;
		String separation_character = currentPG
				.getStringValue(SEPARATION_CHARACTER);
		boolean fail_on_error = currentPG.getBooleanValue(FAIL_ON_ERROR);

		for (int bnei = 0; bnei < componentHashtable.size(); bnei++) {
			Component componentClass = (Component) componentHashtable
					.get(String.valueOf(bnei));
			String outValue = componentClass.getOutValue();
			// An empty or null value is skipped, or throws when fail_on_error is set. With values
			// "A" and "B" and separator ";", the result is "A;B".
			if (("".equals(outValue)) || (outValue == null)) {
				if (fail_on_error) {
					throw new SAXException(
							"Configuration file reqested failure. An input file aggregation value is missing.");
				}
			} else {
				if ((separation_character != null) && outValueBuffer.length() > 0) {
					outValueBuffer.append(separation_character);
				}
				outValueBuffer.append(outValue);
			}
		}
		newElement = outValueBuffer.toString();
		return newElement;
	}

	/**
	 * One entry of a group's in_scope_content list, holding both its parsed form and the value
	 * collected for the current scope instance.
	 */
	private class Component {
		private String type; // (L) Literal, (E) Element, and (A) Attribute.
		private String inValueName; // Name of common class name for that
									// aggregated value
		private String inValueAttr; // name of attribute value if it is (A)
									// type.
		private String outValue; // not to be confused with the parmgroup output
									// value that will hold the entire output
									// line

		private String attrSign = "@";

		public Component() {
			this.type = "";
			this.inValueName = "";
			this.inValueAttr = "";
			this.outValue = "";
		}

		// initializes instance variables
		public Component(String type, String inValueName, String inValueAttr,
				String outValue) {
			this.type = type;
			this.inValueName = inValueName;
			this.inValueAttr = inValueAttr;
			this.outValue = outValue;
		}

		public void clear() {
			this.type = "";
			this.inValueName = "";
			this.inValueAttr = "";
			this.outValue = "";
		}

		public String getType() {
			return type;
		}

		public String getInValueName() {
			return inValueName;
		}

		public String getInValueAttr() {
			return inValueAttr;
		}

		public String getOutValue() {
			return outValue;
		}

		public void resetOutValue() {
			this.outValue = "";

		}

		/**
		 * Repeated matches within one scope accumulate. "A" then "B" with separator "," gives
		 * "A,B". With a null separator the values are joined directly, giving "AB".
		 */
		public void setOutValue(String outValue, String separation_character) {
			if (("".equals(this.outValue)) || (this.outValue == null)) {
				this.outValue = outValue;

			} else {
				java.lang.StringBuffer tempBuffer = new java.lang.StringBuffer();
				tempBuffer.append(this.outValue);
				if (separation_character != null) {
					tempBuffer.append(separation_character);
				}
				tempBuffer.append(outValue);
				this.outValue = tempBuffer.toString();
			}
		}

		public void setVariables(String componentValue) {
			if (componentValue.startsWith("*lit_")) {
				this.type = "L";
				this.inValueName = componentValue;
				this.inValueAttr = "";
				// Drops the five-character "*lit_" prefix, so "*lit_N/A" yields the out value
				// "N/A". A literal's value exists from the start and is never collected from
				// input.
				this.outValue = componentValue.substring(5);

			} else {
				int valIndex = componentValue.indexOf(attrSign);
				// an attribute path never starts with the "@" sign
				if (valIndex > 0) {
					this.type = "A";
					this.inValueName = componentValue.substring(0, valIndex);
					this.inValueAttr = componentValue
							.substring(valIndex + 1);
					this.outValue = "";
				} else {
					this.type = "E";
					this.inValueName = componentValue;
					this.inValueAttr = "";
					this.outValue = "";
				}

			}
		}

	}

}
