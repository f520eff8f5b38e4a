package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.NASPretender;
import com.caltarix.cascade.util.ParameterGroup;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.XPathStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * NovusHeadingPropagationFilter
 * 
 * This filter has two responsibilities. The first is to write out UUIDs for the headings of the
 * current document passed in. The second is to insert a heading block into the document with the
 * current headings (if they exist in the document).
 * 
 * The filter uses these configuration properties:
 *    - headings (compound parameter) - The list of headings that need to be passed. Required. 
 *    					    Only the first parameter group is used.
 *    					     
 *    - beginningOfDocument - These are the elements that represent the breaks in the current document. This
 *    				    would be the start of topic elements. Required. 
 *    - metadataBlockElement - The metadata block element of a document; defaults to "metadata".
 *    - textOnlyLevels - The heading levels for which only the text content of the heading
 * 					    element itself is collected.
 */
public class NovusHeadingPropagationFilter extends TLRFilterBase
{
	//start processing a heading field
	private boolean bufferHeadingFlag = false;
    
	//true if we are in a document break
    private boolean isInDocument = false;
    
    //true if the next element is the beginning of a document break.
    private boolean isNextElementInDocument = false;
    
    //true if GUID is already assigne within the document break
    private boolean isUUIDAssigned = false;
    
    //set to true when the last heading level has ended so that the
    //document breaker can begin writing out the heading node. 
    private boolean readyToInsert = true;
    
    //set to true when only the text content of the current heading is collected
    private boolean getTextContent = false;
    
    //holds the heading levels for which only the text content
    //of the heading element is collected
    private List textContentOnlyLevels = new ArrayList();
    
    //one level up -- used for document breaking
    private String lastElement = "";
    
    //Stack of the elements that contain Heading Levels - keeps track of the end
    //element that matches the heading level. 
    private Stack curHeadingElementStack = new Stack();

    //Current element that we are building content for.
    private String currentHeadingElement = "";
    
    //Stack of the current context that the Filter is within. The current context is 
    //used to access the user given configuration properties based on the context
    //of the current XML file. 
    private XPathStack curElementStack = new XPathStack();
    
    String debugContent = "";
    
    //true while the current document break is being buffered.
    private boolean inDocBuffer = false;
    
    //list of buffers for all heading levels. Mapping is important to 
    //the proper order when inserting the heading block with the doc break
    private ArrayList headingContentBuffer = new ArrayList();
    
    //text content of each heading level, used to create the UUIDs
    private ArrayList headingBuffer = new ArrayList();
    
    //Parameters for the heading Conifg
    private int curHeadingLevel = 0;
    private int numHeadingLevels = 0;
    private CompoundParameter headingsCompoundParameter;
    private SAXEventBuffer docBuffer = new SAXEventBuffer();
    private Map headingParameterMap = new HashMap();
    private List docBreakElementList;
    private String metadataBlockElement;
    private int firstDocHeadingLevel = -1;
    
    public static final String METADATA_BLOCK_ELEMENT = "metadataBlockElement";
    public static final String HEADINGS = "headings";

    public static final String HEADING_BLOCK_ELEMENT = "tlr.headings";
    public static final String HEADING_BLOCK_ATTRIB = "tlr-class";
    public static final String HEADING_BLOCK_ATTRIB_VALUE = "heading-block";
    public static final String DOC_ELEMENT = "beginningOfDocument";
    public static final String TEXT_ONLY_LEVELS = "textOnlyLevels";
    private static String HEADING_LEVEL_TEXT = "heading-level";
    private static final int INITIAL_DOC_LEVEL_HEADING = -1; //start the stuff at no level
    
    /**
     * Default Constructor
     */
    public NovusHeadingPropagationFilter() throws SAXException
    {
    	super();
        this.init();
    }

    /**
     * @param parent The parent XMLReader
     */
    public NovusHeadingPropagationFilter(XMLReader parent) throws SAXException
    {
    	super(parent);
        this.init();
    }

    /**
     * Init method for the object
     *
     * Registers the configuration properties recognized by this filter.
     */
    private void init()
    {
    	setRecognizedProperty(HEADINGS);
    	setRecognizedProperty(DOC_ELEMENT);
    	setRecognizedProperty(METADATA_BLOCK_ELEMENT);
    	setRecognizedProperty(TEXT_ONLY_LEVELS);
    }
    
    /**
     * startDocument method for NovusHeadingPropagationFilter
     */
    public void startDocument() throws SAXException
    {
    	//if the list is there, then add it 
    	if (propertyExists(TEXT_ONLY_LEVELS)){
    		textContentOnlyLevels = getListValue(TEXT_ONLY_LEVELS);    		
    	}
    	headingsCompoundParameter = CompoundParameterValue(HEADINGS);
    	
        /* headings compound is required in the Filter config file to create the headings
         * the filter will parse out the compound heading into a list of heading levels
         * from the array given by the configuration. For each heading level that is defined
         * Create a buffer to collect that information as it is passed through the parser.
         * This will help collect the heading nodes and create the reference UUIDs for
         * each doc node and piece it together after it has been generated.
         */
        if (headingsCompoundParameter == null){
        	throw new SAXException("The parameter 'headings' is required in the config file for NovusHeadingPropagationFilter");
        }else{
        	List paramGroups = headingsCompoundParameter.getParameterGroups();
        	// Only the first parameter group is read, and an empty group list makes get(0) throw.
        	// Its keys are XPath strings of heading elements and its values are level names parsed
        	// by getHeadingLevel. The map size is taken as the number of levels, so levels must
        	// run from 1 to that size.
        	ParameterGroup item = (ParameterGroup)paramGroups.get(0);
        	headingParameterMap = item.getParameterMap();
        	numHeadingLevels = headingParameterMap.size();
        }
        
    	if (getStringValue(DOC_ELEMENT) != null && !"".equals(getStringValue(DOC_ELEMENT))){
    		docBreakElementList = getListValue(DOC_ELEMENT);
    		metadataBlockElement = getStringValue(METADATA_BLOCK_ELEMENT);
    		
    		//This is defaulted to metadata if that is not given.
    		if (metadataBlockElement == null || "".equals(metadataBlockElement)){
    			metadataBlockElement = "metadata";
    		}
    		// Document content is held back, not passed on, until the heading block can be written
    		// ahead of it.
    		docBuffer.setBuffering(true);
    		docBuffer.setPassEvents(false);
    		
    		// Each level gets one event buffer and one text buffer; level N uses index N-1.
    		for (int i = 0; i < numHeadingLevels; i++){
    			SAXEventBuffer buffer = new SAXEventBuffer();
    			StringBuffer contentBuffer = new StringBuffer();
    			buffer.setBuffering(true);
    			buffer.setPassEvents(false);
    			headingContentBuffer.add(i, buffer);
    			headingBuffer.add(i, contentBuffer);
    		}
    	}else{
    		throw new SAXException("SAXNovusWrapperFiler: Must supply document break element(s) in the config file");
    	}
    	
        super.startDocument(); 
    }
    
    /**
     * startElement method for NovusHeadingPropagationFilter
     */
    public void startElement(String uri, String localName,
            String qName, Attributes atts) throws SAXException
    {
    	int headingLevel = 0;
    	String curGUID = "";
    	debugContent = "";
    	
    	//add to current context
    	curElementStack.push(localName);

    	//Starting document breaking, be ready to insert the document block 
		//after the metadata block has been ended -- if the metadata block exists.
		if (docBreakElementList.contains(qName)){
			isInDocument = true;
		}
		
		//document is reserved for metadata -- Do this if we are in the Document Block and we have a
		//metadata to work with
		if (isInDocument && qName.equals(metadataBlockElement)){
			isNextElementInDocument = false;
		}else if (isInDocument && !qName.equals(metadataBlockElement)){
			if (docBreakElementList.contains(lastElement)){
				// lastElement holds the previous start tag, so this fires for the first
				// non-metadata element started directly after a doc-break start tag.
				isNextElementInDocument = true;
				//Basically we have processed to where we need to insert the block that we have
				//just processed. We are done with the metadata and now need to make sure that 
				//the order of events work out correctly so that we fall into the proper if 
				//block for inserting the heading block into the doc block.
				readyToInsert = false;
			}
		}
		
		//buffer document contents until the heading block can be inserted
		//into the document, then proceed as normal. 
		if ((isInDocument && isNextElementInDocument) || inDocBuffer){
			//add to buffered docuemnt header.
			if ((!(docBreakElementList.contains(qName)) && !readyToInsert) || inDocBuffer){
				// The doc-break element itself has already been forwarded. From here on,
				// inDocBuffer diverts every event into docBuffer until the heading block is
				// written.
				docBuffer.startElement(uri, localName, qName, atts);
				inDocBuffer = true;
			}
		}
    	
    	/**
    	 * Get the Heading level and place at the top
    	 */
		if (headingParameterMap.containsKey(curElementStack.toXPathString())){
			// The path is built from local names, so configured heading paths must use local
			// names.
			headingLevel = getHeadingLevel(curElementStack.toXPathString());
			//Holds value used to indicate that this should be collected
			getTextContent = textContentOnlyLevels.contains(curElementStack.toXPathString());
		}
		
		//if headingLevel is greater than 0 
		//this is reason to run!
		if (headingLevel > 0){
			//set the current value of the heading level
			curHeadingLevel = headingLevel;
			
			//clear anything that is currently to remain in
			//the tlr meta heading list. clear for this levelup.
			clearHeadingBuffers(headingLevel);
			
			//remember the first heading level inside the document
			if (isInDocument && firstDocHeadingLevel == -1){	 
				// This is kept so that after insertion only this level and deeper ones are
				// cleared, leaving enclosing headings in place for the next document.
				firstDocHeadingLevel = curHeadingLevel;
			}
			
		 	//set the current element
			currentHeadingElement = localName;
			bufferHeadingFlag = true;
		}
		
		if (bufferHeadingFlag){
			if (!getTextContent){
				// Full mode tracks nesting, so the heading ends when its own end tag empties this
				// stack.
				curHeadingElementStack.push(localName);
			}
			
			// Text-only mode records only the heading element itself.
			if ((currentHeadingElement.equalsIgnoreCase(localName) && getTextContent) ||
					!getTextContent){
				
				SAXEventBuffer buffer = (SAXEventBuffer)headingContentBuffer.get(curHeadingLevel-1);
				buffer.startElement(uri, localName, qName, atts);	
			}
			
			if (getTextContent && !currentHeadingElement.equalsIgnoreCase(localName)){//get out, we are done
				// The first child start tag ends collection, so text after a child element is not
				// collected.
				bufferHeadingFlag = false;
			}
		}
			
		// Heading events are recorded above and also passed on here or into docBuffer, so a
		// heading appears both in place and in the heading block.
		if (!inDocBuffer){
			super.startElement(uri, localName, qName, atts);
		}
		
		//do after you add -- this will be used to determine if this is the element to write
		//the element after the metdata has been completed.
		lastElement = localName;
    }
    
    /**
     * Clear Heading Buffers -- 
     * This is a method to call to clear all of the content from the
     * buffers from the given heading level down.
     *
     */
    private void clearHeadingBuffers(int headingLevel){
		// This clears the given level and every deeper one, because a new heading invalidates its
		// subheadings. Example: with 3 levels, level 2 clears indices 1 and 2.
		for (int j = headingLevel-1; j < numHeadingLevels; j++){
			SAXEventBuffer buffer = (SAXEventBuffer)headingContentBuffer.get(j);
			StringBuffer contentBuffer = (StringBuffer)headingBuffer.get(j);
			
			// Event and text buffers are cleared together, but only when the event buffer holds
			// something.
			if (!buffer.isEmpty()){
				buffer.clearEvents();
				contentBuffer.delete(0, contentBuffer.length());
			}
		}
    }
    
    /**
     * characters method for the NovusHeadingPropagationFilter
     */
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // This is the exclusive end index of the slice.
        int charlength = start + length;
        if (bufferHeadingFlag){
			SAXEventBuffer buffer = (SAXEventBuffer)this.headingContentBuffer.get(curHeadingLevel-1);
			//used to create the UUID for each element within heading content.
			StringBuffer headingContentBuffer = (StringBuffer)headingBuffer.get(curHeadingLevel-1);
			
			for (int i = start; i < charlength; i++){
				// Only newline, tab and Unicode space characters are dropped, so carriage returns
				// stay in the UUID text.
				if (!(ch[i] == '\n' || ch[i] == '\t' || Character.isSpaceChar(ch[i]))){
					headingContentBuffer = headingContentBuffer.append(ch[i]);
				}
			}

			buffer.characters(ch, start, length);
        }
        if (inDocBuffer){
        	docBuffer.characters(ch, start, length);
        }else{
        	super.characters(ch, start, length);
        }
        
        debugContent = new String(ch, start, length);
    }
    
    /**
     * endElement method for NovusHeadingPropagationFilter
     */
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
    	// This is a prefix match: any end tag whose local name begins with the metadata element
    	// name counts.
    	if (localName.startsWith(metadataBlockElement)){
    		isNextElementInDocument = true;
    	}
		
		//set to end later -- this is so that the Doc Breaker will write when it needs
		//to be written.
		if (bufferHeadingFlag || (currentHeadingElement.equalsIgnoreCase(localName) && getTextContent)){

			if (!getTextContent){
				curHeadingElementStack.pop();
			}
			
			if ((currentHeadingElement.equalsIgnoreCase(localName) && getTextContent) ||
					!getTextContent){
				
				// readyToInsert becomes true only when the deepest configured level closes;
				// closing a shallower heading blocks insertion.
				SAXEventBuffer buffer = (SAXEventBuffer)headingContentBuffer.get(curHeadingLevel-1);
				buffer.endElement(uri, localName, qName);	
				//if the current level is the last level
				//then set readyToInsert to true
				if (curHeadingLevel == numHeadingLevels){
					//ready to insert after the last element
					readyToInsert = true;
				}else{//do not proceed
					readyToInsert = false;
				}
				currentHeadingElement = "";
			}		
			
			//when your stack size is zero (0) you done; ouch!
			//when a matched the current element that is the heading title done
			if ((!getTextContent && curHeadingElementStack.size() == 0) || getTextContent) {
				// Clearing isUUIDAssigned forces the UUIDs to be recomputed from the new heading
				// text at the next insertion.
				bufferHeadingFlag = false;
				isUUIDAssigned = false;
			}
		}
	    
	    if (inDocBuffer){
        	docBuffer.endElement(uri, localName, qName);
        }else{
        	super.endElement(uri, localName, qName);
        }
	    
		//insert the heading block at a document break or once the
		//last heading level has ended, but only inside a document.
		if ((docBreakElementList.contains(localName) || readyToInsert) && isInDocument){
			// This block runs when a doc-break element closes or the deepest heading has closed,
			// but only inside a document.
			String curGUID = "";
		 	AttributesImpl myHeadAtts = new AttributesImpl();

			if (isInDocument && !bufferHeadingFlag && isNextElementInDocument && !isUUIDAssigned){
				
				String headingContent = "";
				
				for (int i = 0; i < numHeadingLevels; i++){
					SAXEventBuffer buffer = (SAXEventBuffer) headingContentBuffer.get(i);
					StringBuffer currentBuffer = (StringBuffer) headingBuffer.get(i);
					
					// Each level's UUID comes from the whitespace-free text of that level and all
					// levels above it, concatenated. Example: level texts "Part1" and "Ch2" give
					// level 1 a UUID from "Part1" and level 2 one from "Part1Ch2".
					headingContent = new StringBuffer().append(headingContent).append(currentBuffer.toString()).toString();
					try
					{
						curGUID = NASPretender.getUUID(headingContent, "CRC32");
					}catch (Exception e){
						logSevere("Error creating Heading UUID: "+ e.getMessage());
						// Any failure to build a UUID aborts the parse.
						throw new SAXException("Error creating Heading UUID: "+ e.getMessage());
					}					
					// The UUID attribute is added to the first start element recorded in that
					// level's buffer.
					buffer.addFirstStartElementAttribute("", "uuid", "uuid", "CDATA", curGUID);					
				}
				//set to true because we have created a GUID for this docuemnt.
				isUUIDAssigned = true;
			}

			//document is reserved for headings
			if (isInDocument && !bufferHeadingFlag && isNextElementInDocument && isUUIDAssigned){
				
				myHeadAtts.addAttribute("",HEADING_BLOCK_ATTRIB,HEADING_BLOCK_ATTRIB,"CDATA", HEADING_BLOCK_ATTRIB_VALUE);
				super.startElement("",HEADING_BLOCK_ELEMENT,HEADING_BLOCK_ELEMENT, myHeadAtts);
				
				for (int i = 0; i < numHeadingLevels; i++){
					SAXEventBuffer buffer = (SAXEventBuffer) headingContentBuffer.get(i);
					// Level buffers are dumped in level order but not cleared, so enclosing
					// headings repeat in later documents until a new heading at their level
					// replaces them.
					buffer.dumpEvents(getContentHandler());
				}
				
				super.endElement("",HEADING_BLOCK_ELEMENT,HEADING_BLOCK_ELEMENT);
				
				//reset the heading level to the one above the first heading
				//level of this document and clear the buffers from there.
				if (firstDocHeadingLevel != -1){
					// Example: if the document's first heading is at level 3, this becomes 2 and
					// buffers from level 3 down are cleared. If it is level 1, this stays 1, so
					// curHeadingLevel-1 never goes negative.
					curHeadingLevel = firstDocHeadingLevel-1 > 0 ? firstDocHeadingLevel-1 : 1;
					clearHeadingBuffers(firstDocHeadingLevel);
					firstDocHeadingLevel = -1;
				}
				
				// Buffered content is released only after the heading block, which places the
				// block ahead of the document's first non-metadata content.
				docBuffer.dumpEvents(getContentHandler());
				docBuffer.clearEvents();
				inDocBuffer = false;
				isNextElementInDocument = false;
				readyToInsert = false;
			}

			//break document if the document
			//nodes are found, but only if we are in a document
			//currently. this document is defined with docBreakElementList
			if (docBreakElementList.contains(localName)){
				isInDocument = false;
			}
			
		}
		
		//this should be last
		curElementStack.pop();    	
    }	
    
    
    /**
     * This method will compare the xpathContext with the user defined heading levels to retrieve the
     * current heading level and return it to the user.
     * @param curElementContext The current XPath of the parser, which must be a configured heading
     * @return The current HeadingLevel of the parsers context.
     */
	private int getHeadingLevel(String curElementContext){
		int headingLevel = 0;
		String headingLevelName = (String)headingParameterMap.get(curElementContext);
		// Level names are "heading-level" followed by a number, so "heading-level2" gives 2; any
		// other form makes parseInt throw.
		headingLevel = Integer.parseInt(headingLevelName.substring(HEADING_LEVEL_TEXT.length(), headingLevelName.length()));
		return headingLevel;
	}
}
