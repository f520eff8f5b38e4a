package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Inserts a chunk marker element ahead of configured elements, but only after the n-docbody
 * element has started and until it ends. Elements whose path is in the automatic list always get a
 * marker. Elements in the size-based list get one only once the characters counted since the last
 * reset have reached the trigger, and the first size-based element never gets one.
 */
public class NovusDocumentChunkFilter extends ContextAwareBaseFilter {
	public static final String AUTOMATE_CHUNK_ELEMENT = "automaticChunkElement";

	public static final String SIZE_BASED_CHUNK_ELEMENT = "sizeBasedChunkElement";

	public static final String MAX_CHAR_SIZE = "chunkSizeTriggerValue";

	public static final String CHUNK_DATA = "chunkData";	

	private CascadeArrayList automaticChunkElementList = new CascadeArrayList();	
	
	private CascadeArrayList sizeBasedChunkElementList = new CascadeArrayList();

	private AttributesImpl emptyAtts = new AttributesImpl();

	public static final String CHUNKING_ELEMENT_NAME = "?n-chunk?";

	public static final String CHUNK_ELEMENT_NAME_WITH_SPACE_BEFORE_DATA = "?n-chunk ";

	public static final String CHUNK_ELEMENT_CLOSING_TAG_AFTER_DATA = "?";
 
	private String novusLoadableDocBodyBoundary = "n-docbody";

	private String currentPath = "";

	private String sizeBasedElementName = "";

	private String chunkData = "";
	private int chunkSizeTriggerValue = 0;
 
	private int currentCharSize = 0;

	private boolean isFirstSizeBasedElement = true;

	private boolean isChunkingDocumentScopeTurnedOn = false;
	
	private boolean isSizeBasedElement= false;

	private boolean doInsertChunkData = false;
	

	public NovusDocumentChunkFilter() {
		super();
		init();
	}

	/**
	 * @see org.xml.sax.helpers.XMLFilterImpl(XMLReader)
	 */
	public NovusDocumentChunkFilter(XMLReader parent) {
		super(parent);
		init();
	}

	/**
	 * Bean initialization method
	 */
	public void init() {
		setRecognizedProperty(AUTOMATE_CHUNK_ELEMENT);
		setRecognizedProperty(SIZE_BASED_CHUNK_ELEMENT);
		setRecognizedProperty(MAX_CHAR_SIZE);
		setRecognizedProperty(CHUNK_DATA);
	}

	public void startDocument() throws SAXException {
		currentCharSize = 0;
		isFirstSizeBasedElement = true;
		isChunkingDocumentScopeTurnedOn = false;
		/* get configurations. */
		
		if (propertyExists(AUTOMATE_CHUNK_ELEMENT)) {
			automaticChunkElementList.addAll(getListValue(AUTOMATE_CHUNK_ELEMENT));
			if (automaticChunkElementList.size() == 0)
			{
				super.logSevere("Missing parameter value in the conguration file.");
				throw new SAXException("Missing parameter value in the conguration file.");
			}
		}

		// Size-based chunking needs both the element list and the trigger size; this check and the
		// one for MAX_CHAR_SIZE each reject one without the other.
		if (propertyExists(SIZE_BASED_CHUNK_ELEMENT)) {
			if (!propertyExists(MAX_CHAR_SIZE))
			{
				super.logSevere("Missing parameter 'maxCharSize' in the conguration file.");
				throw new SAXException("Missing parameter 'maxCharSize' in the conguration file.");		
			}
			sizeBasedChunkElementList.addAll(getListValue(SIZE_BASED_CHUNK_ELEMENT));
			if (sizeBasedChunkElementList.size() == 0)
			{
				super.logSevere("Missing parameter value in the conguration file.");
				throw new SAXException("Missing parameter value in the conguration file.");
			}
		}

		if (propertyExists(MAX_CHAR_SIZE)) {
			if (!propertyExists(SIZE_BASED_CHUNK_ELEMENT))
			{
				super.logSevere("Missing parameter 'sizeBasedChunkElement' in the conguration file.");
				throw new SAXException("Missing parameter 'sizeBasedChunkElement' in the conguration file.");		
			}
			chunkSizeTriggerValue = getIntValue(MAX_CHAR_SIZE);
			// A zero or negative trigger is rejected because any count would already reach it.
			if (chunkSizeTriggerValue <= 0) 
			{
				super.logSevere("MaxCharSize has to be greater than 0 in the config file.");
				throw new SAXException("MaxCharSize has to be greater than 0 in the config file.");
			}
		}	

		if (propertyExists(CHUNK_DATA)) {
			chunkData = getStringValue(CHUNK_DATA);
			doInsertChunkData = true;
		}

		super.startDocument();
	} 
	
	public void startElement(String namespaceURI, String sName, String qName,
			Attributes atts) throws SAXException {

		// The context is pushed before the path is read, so currentPath ends with this element.
		// The automatic list wins over the size-based list through the else-if below.
		addElementContext(qName);
		currentPath = getFullContext();
		
		/* Check if processing is in the document body. */
		if (novusLoadableDocBodyBoundary.equals(qName)) {
			// This is set before the list checks, so n-docbody itself can match a chunk path.
			isChunkingDocumentScopeTurnedOn = true;
		}
				
		/* single element chunking */
		if ((automaticChunkElementList.getMatchedListIndex(currentPath) >= 0) && isChunkingDocumentScopeTurnedOn) {	
			/** output the chunk tag:	  
			  * The chunk tag will be in the following format when chunk data exists: '?n-chunk $CHUNK_DATA?'
			  * or the following format when chunk data does not exist: '?n-chunk?' */
			if (doInsertChunkData) {
				// The local name and qName carry the marker text with the chunk data inside it.
				super.startElement("", (CHUNK_ELEMENT_NAME_WITH_SPACE_BEFORE_DATA + chunkData + CHUNK_ELEMENT_CLOSING_TAG_AFTER_DATA), (CHUNK_ELEMENT_NAME_WITH_SPACE_BEFORE_DATA + chunkData + CHUNK_ELEMENT_CLOSING_TAG_AFTER_DATA), emptyAtts);
			} else { 	
				super.startElement("", CHUNKING_ELEMENT_NAME, CHUNKING_ELEMENT_NAME, emptyAtts);
			}			
		}
		/* size base chunking	 */
		else if ((sizeBasedChunkElementList.getMatchedListIndex(currentPath) >= 0) && isChunkingDocumentScopeTurnedOn) {	
			// A zero count means either no size-based element has been seen yet, or the previous
			// one closed after the count reached the trigger. Example: with a trigger of 100 and
			// elements of 60, 50 and 30 characters, there is no reset after the first (60) and a
			// reset after the second (110), so only the third gets a marker.
			if (currentCharSize == 0) {
				if (isFirstSizeBasedElement) {
					isFirstSizeBasedElement = false;
				}
				else {					 
					/* The chunk tag will be in the following format when chunk data exists: '?n-chunk $CHUNK_DATA?'
					 * or the following format when chunk data does not exist: '?n-chunk?' */
					if (doInsertChunkData) {
						super.startElement("", (CHUNK_ELEMENT_NAME_WITH_SPACE_BEFORE_DATA + chunkData + CHUNK_ELEMENT_CLOSING_TAG_AFTER_DATA), (CHUNK_ELEMENT_NAME_WITH_SPACE_BEFORE_DATA + chunkData + CHUNK_ELEMENT_CLOSING_TAG_AFTER_DATA), emptyAtts);
					} else { 	
						super.startElement("", CHUNKING_ELEMENT_NAME, CHUNKING_ELEMENT_NAME, emptyAtts);
					}
				}
			}
			isSizeBasedElement = true;
			sizeBasedElementName = qName;						
		} 
	
		// The matched element is forwarded after any marker, so the marker always precedes it.
		super.startElement(namespaceURI, sName, qName, atts);
	}

	public void characters(char[] chars, int start, int length) throws SAXException {
		if (isSizeBasedElement && isChunkingDocumentScopeTurnedOn) {
			// Every character, including whitespace, counts toward the trigger.
			currentCharSize += length;
		}
		super.characters(chars, start, length);
	}

	public void endElement (String namespaceURI, String sName, String qName) throws SAXException
	{
		// The context still includes the closing element here; it is removed only after the event
		// is forwarded below.
		currentPath = getFullContext();		

		/* Check if processing is in the document body. */
		if (novusLoadableDocBodyBoundary.equals(qName)) {
			// This is cleared before the size check, so closing n-docbody does not reset the
			// count.
			isChunkingDocumentScopeTurnedOn = false;
		} 

		/* Once the trigger size is reached, reset the character count at the close of a
		   matching size-based element so that the next one starts a new chunk.
		 */
		if ((sizeBasedChunkElementList.getMatchedListIndex(currentPath) >= 0) && isChunkingDocumentScopeTurnedOn) {
			if (currentCharSize >= chunkSizeTriggerValue) {
				currentCharSize = 0;
			}
		}
		
		// Counting stops at the first end tag whose qName equals the recorded name.
		if (sizeBasedElementName.equals(qName)) {
			isSizeBasedElement = false;
			sizeBasedElementName = "";
		}
		super.endElement(namespaceURI, sName, qName);
		removeElementContext();
	}
	
	public void endDocument() throws SAXException {
		// The context stack is emptied so a reused filter starts the next document at the root
		// path.
		clearContextStack();
		super.endDocument();
	}	

}
