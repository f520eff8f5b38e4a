/*
 * Enriches record elements from external XML lookup tables. Inside a record, the text of a check
 * element is looked up, and the matching row's columns are written as new elements before or after
 * an insert element. startDocument reads the settings and binds every .xml file that is named
 * directly or found in a configured directory. From the first check or insert element on, events
 * are held in a SAXEventBuffer until both have closed, because the lookup result is only known
 * after the check element ends. The held events are then replayed with the new elements spliced
 * in. A new record or endDocument replays whatever is still held.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.io.LoadFileProcessor;
import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.JAXBFactory;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.TransferObjectImpl;
import com.caltarix.cascade.util.XPathStack;
import com.caltarix.cascade.util.accesor.impl.ColumnTypeImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 
 * Opens XML resource and finds the match in the XML between configured elements.
 * Replaces the from file elements with matched element(s) from the packaged XML resource
 * 
 */
public class LookupTableFilter extends ContextAwareBaseFilter
{
	/**
	 * Set by populateXMLAccessor. It is true once at least one file has been bound.
	 */
	private boolean externalResourceAvailable = false;
	/**
	 * True while events are held in eventBuffer instead of being forwarded.
	 */
	private boolean bufferEvents = false;
	/**
	 * Set when the check element closes; together with elementLocFound it triggers the replay.
	 */
	private boolean elementToCheckFound = false;
	private boolean elementLocFound = false;
	/**
	 * Last accessor bound by populateXMLAccessor; lookups iterate xmlAccessorList instead.
	 */
	private JAXBFactory xmlAccesor;
	/**
	 * Text of the current check element, possibly joined from several characters calls.
	 */
	private String matchedContent = "";
	/**
	 * Element path used during replay to tell where buffered events sit. It is seeded with the
	 * ancestors of the element that started buffering.
	 */
	private XPathStack bufferElementStack = new XPathStack();
	
	// Constants to define properties that can be set in this filter
	
	public static final String	START_DOCUMENT				= "startDocument";
	public static final String	TABLE_NAME					= "tableName";
	public static final String	INPUT_ELEMENT_CHECK			= "inputElementCheck";
	public static final String	INSERT_AT_THIS_ELEMENT		= "insertAtThisElement";
	public static final String	INSERT_ELEMENT_LOC			= "insertAtThisElementLoc";
	public static final String	TABLE_ELEMENT_MATCH			= "tableMatchElement";
	public static final String	TABLE_ELEMENTS_TO_CHECK		= "tableElementsToCheck";
	public static final String	OUTPUT_ELEMENTS				= "outElements";
	
	/*
	 * Set up structures for storing configuration
	 */
	private List 					columnsList = new ArrayList();
	/**
	 * Maps a table column name to the element name written for it; only columns present here are
	 * output.
	 */
	private Map 					elementsReplaceMap = new HashMap();
	/**
	 * Holds events while bufferEvents is set; processBufferedEvents replays them.
	 */
	private SAXEventBuffer			eventBuffer = new SAXEventBuffer();
	/**
	 * Record element paths. Entering one puts the filter in scope and replays any held events.
	 */
	private CascadeArrayList 		docElements				= new CascadeArrayList();
	/**
	 * Files or directories of lookup tables. The tableName setting replaces this list instead of
	 * appending to it.
	 */
	private List					tableNames 				= new ArrayList();
	private CascadeArrayList		inputElemToCheck		= new CascadeArrayList();
	private CascadeArrayList		insertElementsAt		= new CascadeArrayList();
	/**
	 * Compared to "before" and "after" ignoring case; any other value means no elements are
	 * inserted.
	 */
	private String					insertLocation			= new String();
	/**
	 * When non-empty, these are passed to findByFirstMatchedColumn; otherwise lookups use only the
	 * captured text.
	 */
	private CascadeArrayList 		tableMatchElements		= new CascadeArrayList();
	private CascadeArrayList 		tableElementsToCheck 	= new CascadeArrayList();
	private CascadeArrayList 		outputElements 			= new CascadeArrayList();
	/**
	 * Turns true at the first record element; nothing in this class sets it back.
	 */
	private boolean					inScope = false;
	/**
	 * True between the start and the end of a check element, while its text is collected.
	 */
	private boolean 				getMatchedContent = false;
	private List					xmlAccessorList			= new ArrayList();
	private String 					currentContext = "";
	
	/**
	 * Shared empty attributes for every inserted element.
	 */
	private AttributesImpl			emptyAtts				= new AttributesImpl();
	
	/**
	 * Creates a new instance of LookupTableFilter
	 */
	public LookupTableFilter() throws SAXException
	{
		super();
		init();
	}
	
	/**
	 * Creates a new instance of LookupTableFilter
	 * 
	 * @param parent
	 *            the parent XML reader
	 */
	public LookupTableFilter(XMLReader parent) throws SAXException
	{
		super(parent);
		init();
	}
	
	/**
	 * Initializes the filter.
	 */
	private void init()
	{
		setRecognizedProperty(START_DOCUMENT);
		setRecognizedProperty(TABLE_NAME);
		setRecognizedProperty(INPUT_ELEMENT_CHECK);
		setRecognizedProperty(INSERT_AT_THIS_ELEMENT);
		setRecognizedProperty(INSERT_ELEMENT_LOC);
		setRecognizedProperty(TABLE_ELEMENT_MATCH);
		setRecognizedProperty(TABLE_ELEMENTS_TO_CHECK);
		setRecognizedProperty(OUTPUT_ELEMENTS);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException
	{
		// Each setting is optional; a missing one leaves its list empty. With no record elements,
		// scope never starts and nothing is buffered.
		if (propertyExists(START_DOCUMENT))
			docElements.addAll(this.getListValue(START_DOCUMENT));
		if (propertyExists(TABLE_NAME))
			tableNames = this.getListValue(TABLE_NAME);
		if (propertyExists(INPUT_ELEMENT_CHECK))
			inputElemToCheck.addAll(this.getListValue(INPUT_ELEMENT_CHECK));
		if (propertyExists(INSERT_AT_THIS_ELEMENT))
			insertElementsAt.addAll(this.getListValue(INSERT_AT_THIS_ELEMENT));
		if (propertyExists(INSERT_ELEMENT_LOC))
			insertLocation = this.getStringValue(INSERT_ELEMENT_LOC);
		if (propertyExists(TABLE_ELEMENT_MATCH))
			tableMatchElements.addAll(this.getListValue(TABLE_ELEMENT_MATCH));
		if (propertyExists(TABLE_ELEMENTS_TO_CHECK))
			tableElementsToCheck.addAll(this.getListValue(TABLE_ELEMENTS_TO_CHECK));
		if (propertyExists(OUTPUT_ELEMENTS))
			outputElements.addAll(this.getListValue(OUTPUT_ELEMENTS));
		// Elements to check and output elements pair up by position, so their counts must be
		// equal; a mismatch aborts the document.
		if(tableElementsToCheck.size() != outputElements.size())
		{
			logSevere("Element to check  list and output element list does not match");
			throw new SAXException("Element to check  list and output element list does not match");
		}
		//load all xml file names to a list
		List currentFileList = new ArrayList();
		
		for(int i = 0;i < tableNames.size();i++)
		{
			// Blank entries are skipped. A directory contributes its .xml files, and a path that
			// does not exist is dropped without a log entry.
			String resourceuri = tableNames.get(i).toString();
			if(resourceuri != null && !"".equalsIgnoreCase(resourceuri))
			{
				File resourceuriFile = new File(resourceuri);
				if(resourceuriFile.isDirectory())
				{
					currentFileList.addAll(LoadFileProcessor.getFileListMatchingPatterns(resourceuriFile, resourceuriFile.list(), Pattern.compile(".*\\.xml"), false));
				}
				else if(resourceuriFile.exists())
				{
					currentFileList.add(resourceuriFile);
				}
			}
		}
		
		// Populate XML Accessor
		populateXMLAccessor(currentFileList);
		// With no bound tables the document still flows through. Lookups are skipped because
		// externalResourceAvailable stays false.
		if(xmlAccessorList.size() == 0)
		{
			logSevere("No external resource found, Input was not changed");
		}
		
		eventBuffer.setPassEvents(false);
		eventBuffer.setBuffering(true);
		for(int k = 0;k < tableElementsToCheck.size();k++)
		{
			try
			{
				String checkElement = tableElementsToCheck.get(k).toString().trim();
				String outElement = outputElements.get(k).toString().trim();
				
				// Pairs with a blank side are left out of the map, so those columns are not
				// written.
				if(!checkElement.equals("") && !outElement.equals(""))
				{
					elementsReplaceMap.put(checkElement,outElement);
				}
			}
			catch(Exception e)
			{
				logSevere("Configured elements to check does not match configured output elements.");
			}
		}
		
		super.startDocument();
		
	}
	
	/**
	 * Binds each given XML file to an accessor used for lookups.
	 * 
	 * @param files
	 */
	public void populateXMLAccessor(List files)
	{
		// A failed binding is logged and skipped, and the flag then reflects whether any earlier
		// file bound. Each list entry must be a File.
		if(files != null)
		{
			for(int j = 0;j < files.size();j++)
			{
				try
				{
					xmlAccesor = new JAXBFactory(((File) files.get(j)).getAbsolutePath());
					xmlAccessorList.add(xmlAccesor);
					externalResourceAvailable = true;
				}
				catch(Exception e)
				{
					this.logSevere("External Resource binding unsuccessful.",e);
					externalResourceAvailable = xmlAccessorList.size() > 0;
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		// The context is pushed first, so currentContext includes this element.
		addElementContext(qName);
		currentContext = this.getFullContext();
		
		// Check if current context (element) is in the DOCUMENT_ELEMENTS
		if (docElements.hasEntrySubstringElemOnly(this.currentContext))
		{
			// Events still held by the previous record (one without an insert element) are
			// replayed, so its check value is not carried into this record.
			if (bufferEvents)
				this.replayAndResetBuffer();
			inScope = true;
		}
		
		if (inScope)
		{
			// Starting a check element resets the captured text and turns buffering on. Only the
			// first trigger seeds bufferElementStack, and it uses just the ancestors, because the
			// element itself is pushed again when its buffered start is replayed.
			if (inputElemToCheck.hasEntrySubstringElemOnly(this.currentContext))
			{
				if (!bufferEvents)
				{
					bufferElementStack.addAll(this.getContextStack());
					bufferElementStack.remove(qName);
				}
				bufferEvents = true;
				matchedContent = "";
				getMatchedContent = true;
			}
			// An insert element also starts buffering, so it can be replayed with the new elements
			// placed around it.
			if (insertElementsAt.hasEntrySubstringElemOnly(this.currentContext))
			{
				if (!bufferEvents)
				{
					bufferElementStack.addAll(this.getContextStack());
					bufferElementStack.remove(qName);
				}
				bufferEvents = true;
			}
		}
		
		if (bufferEvents)
		{
			eventBuffer.startElement(uri, localName, qName, atts);
		}
		else
		{
			super.startElement(uri, localName, qName, atts);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data) throws SAXException
	{
		if (!bufferEvents)
			super.processingInstruction(target, data);
		else
		{
			eventBuffer.processingInstruction(target, data);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (bufferEvents)
			eventBuffer.characters(ch, start, length);
		else
		{
			super.characters(ch, start, length);
		}
		// Text is captured even while buffering. The chunks of a value are appended.
		if (getMatchedContent)
			matchedContent += new String(ch, start, length);
	}
	
	/**
	 * Replays the held events to the downstream handler in order. It rebuilds the element path in
	 * bufferElementStack so that insertElements fires at the insert element: before its start tag
	 * or after its end tag.
	 */
	public void processBufferedEvents() throws SAXException
	{
		String currentUri = "";
		String currentLocalName = "";
		String currentQName = "";
		Attributes currentAttr = new AttributesImpl();
		
		List eventList = eventBuffer.getEventList();
		String currentEventType = "";
		for(int i = 0;i < eventList.size();i++)
		{
			currentEventType = eventBuffer.getEventType(i);
			
			// Event kinds are told apart by a substring of the type name that the buffer reports.
			if(currentEventType.indexOf("StartElement") >= 0)
			{
				// Pushed before the check, so a "before" match sees a path that includes this
				// element.
				this.bufferElementStack.push((((SAXEventBuffer.StartElementEvent) eventBuffer.getEvent(i)).getLocalName()));
				
				currentUri = ((SAXEventBuffer.StartElementEvent) eventBuffer.getEvent(i)).getUri();
				currentLocalName = ((SAXEventBuffer.StartElementEvent) eventBuffer.getEvent(i)).getLocalName();
				currentQName = ((SAXEventBuffer.StartElementEvent) eventBuffer.getEvent(i)).getQName();
				currentAttr = ((SAXEventBuffer.StartElementEvent) eventBuffer.getEvent(i)).getAttributes();
				
				if(this.insertLocation.equalsIgnoreCase("before") && this.insertElementsAt.hasEntrySubstringElemOnly(this.bufferElementStack.toContextPath()))
				{
					insertElements();
				}
				
				super.startElement(currentUri, currentLocalName, currentQName, currentAttr);
			}
			else if(currentEventType.indexOf("EndElement") >= 0)
			{
				currentUri = ((SAXEventBuffer.EndElementEvent) eventBuffer.getEvent(i)).getUri();
				currentLocalName = ((SAXEventBuffer.EndElementEvent) eventBuffer.getEvent(i)).getLocalName();
				currentQName = ((SAXEventBuffer.EndElementEvent) eventBuffer.getEvent(i)).getQName();
				
				super.endElement(currentUri, currentLocalName, currentQName);
				
				// Checked before the pop, while the path still ends with the element just closed.
				if(this.insertLocation.equalsIgnoreCase("after") && this.insertElementsAt.hasEntrySubstringElemOnly(this.bufferElementStack.toContextPath()))
				{
					insertElements();
				}
				
				if(!this.bufferElementStack.empty())
				{
					this.bufferElementStack.pop();
				}
			}
			else if(currentEventType.indexOf("Characters") >= 0)
			{
				char[] charArray = ((SAXEventBuffer.CharactersEvent) eventBuffer.getEvent(i)).getCharArray();
				int start = ((SAXEventBuffer.CharactersEvent) eventBuffer.getEvent(i)).getStartOfArray();
				int length = ((SAXEventBuffer.CharactersEvent) eventBuffer.getEvent(i)).getLenth();
				
				super.characters(charArray, start, length);
			}
			else
			{
				// Other events, such as processing instructions, are sent directly to the content
				// handler.
				SAXEventBuffer.SAXEvent curEvent = eventBuffer.getEvent(i);
				curEvent.setContentHandler(this.getContentHandler());
				curEvent.passEvent();
			}
		}
	}
	
	/**
	 * Writes out the matched columns that have a configured output element.
	 */
	public void insertElements() throws SAXException
	{
		ColumnTypeImpl column = null;
		
		// Columns are written in columnsList order. With the map code→Code and a column code=A1,
		// this writes <Code>A1</Code> with no namespace and no attributes. An empty columnsList
		// writes nothing.
		for(int i = 0;i < columnsList.size();i++)
		{
			column = ((ColumnTypeImpl) columnsList.get(i));
			
			String key = column.getName();
			if(elementsReplaceMap.containsKey(key))
			{
				String outputElement = elementsReplaceMap.get(key).toString();
				super.startElement("", outputElement, outputElement, emptyAtts);
				super.characters(column.getValue().toCharArray(), 0, column.getValue().length());
				super.endElement("", outputElement, outputElement);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 * Retrieves the first matched record in the xmlAccessorList
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Need to flush at the specific locations.
		if (bufferEvents)
			eventBuffer.endElement(uri, localName, qName);
		else
		{
			super.endElement(uri, localName, qName);
		}
		
		// Taken before removeElementContext, so the path still ends with the closing element. The
		// end event above was already buffered, so a replay below includes this closing tag.
		currentContext = this.getFullContext();
		
		if (this.inScope)
		{
			if (this.inputElemToCheck.hasEntrySubstringElemOnly(this.currentContext))
			{
				this.getMatchedContent = false;
				this.elementToCheckFound = true;
				if (this.externalResourceAvailable)
				{
					// Every accessor is queried, and a later non-empty result replaces an earlier
					// one. So the last table with a match supplies the columns, and no match
					// leaves columnsList empty.
					columnsList = new ArrayList();
					for(int i = 0;i < xmlAccessorList.size();i++)
					{
						TransferObjectImpl Toi = new TransferObjectImpl();
						
						// With match columns configured they are passed to the lookup together
						// with the captured text; otherwise only the text is passed.
						if(tableMatchElements.size() > 0)
						{
							Toi = ((JAXBFactory) xmlAccessorList.get(i)).findByFirstMatchedColumn(tableMatchElements,matchedContent);
						}
						else
						{
							Toi = ((JAXBFactory) xmlAccessorList.get(i)).findByFirstMatchedColumnValue(matchedContent);
						}
						
						if(Toi.size() > 0)
						{
							columnsList = Toi.getColumnsObjectList();
						}
					}
				}
			}
			// Replays only once both the check and the insert element have closed, whichever
			// closes second. For example, with check code, insert desc and "after": buffering
			// starts at code, the lookup runs when code ends, and when desc ends the replay writes
			// code and desc, then the output elements after desc's end tag.
			if (this.elementLocFound && this.elementToCheckFound)
				this.replayAndResetBuffer();
		}
		
		// Unlike the check above, this one runs even outside a record.
		if(this.insertElementsAt.hasEntrySubstringElemOnly(this.currentContext))
		{
			this.elementLocFound = true;
			if(this.elementLocFound && this.elementToCheckFound)
				this.replayAndResetBuffer();
		}
		
		this.removeElementContext();
	}
	
	/**
	 * Replays the held events and returns to pass-through mode with both flags cleared.
	 */
	private void replayAndResetBuffer() throws SAXException
	{
		// Only the flags, the buffer and the path are reset. columnsList and matchedContent keep
		// their values until the next check element.
		this.processBufferedEvents();
		this.elementLocFound = false;
		this.elementToCheckFound = false;
		this.eventBuffer.clearEvents();
		this.bufferElementStack.clear();
		this.bufferEvents = false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException
	{
		// Events still held (a last record without an insert element) are replayed first.
		if (bufferEvents)
			this.processBufferedEvents();
		// The buffer is switched back only after the final replay.
		eventBuffer.setPassEvents(true);
		eventBuffer.setBuffering(false);
		
		super.endDocument();
	}
}
