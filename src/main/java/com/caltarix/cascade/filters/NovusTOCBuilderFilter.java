package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.caltarix.cascade.util.NASPretender;
import com.caltarix.cascade.util.ParameterGroup;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.XPathStack;
import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.IdentifierFactoryException;
import com.westgroup.publishingservices.genericauthority.DataNotFoundException;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class is a SAX filter that reads a TOC XML and generates a 
 * TOC view, TOC metadata and writes them out to a TOC incremental XML file 
 * in Novus format.
 * The output of this filter consists of a TOC incremental XML file with 
 * TOC nodes metadata, the NTOC view and the original TOC XML file.
 *
 */
public class NovusTOCBuilderFilter extends ContextAwareBaseFilter {

	/**
	 * Maintains a stack of the elements encountered in the document.
	 * This is required to differentiate the same element name occurring at different levels 
	 * with different meanings.
	 */
	private XPathStack curElementStack = new XPathStack();
	/**
	 * Blank Attributes list to pass to helper methods
	 */
    private AttributesImpl emptyAtts = new AttributesImpl();

    private String attrSign = "@"; 

    private static UUIDFactory uuidFactory = null;

    private static final String IDENTIFIER_TYPE_ALREADY_EXISTS  = "(Identifier.*exists.*)";


	private static final String fileSeparator = System.getProperty("file.separator");
		
	// Novus control values
    private static final String NOVUS_CONTROL_ADD = "ADD";
    private static final String NOVUS_CONTROL_DELETE = "DELETE";
    
	
	/**
	 * Set once per startDocument from the control property; ADD is used when the property is
	 * absent.
	 */
	private String controlType = "";  // ADD, DEL, ATR, ELE
	private String controlPath = "";
	private String controlAttr = "";
	
	private String currentControlValue="";

	private CompoundParameter headingsCompoundParameter;
	
	private String currDocGuid = "";
	private String nNodeGuid = "";
	/**
	 * GUID source text last written at each level, compared case-insensitively to skip repeats.
	 */
	private ArrayList saveHeadingGuidList = new ArrayList();
	private GenericAuthority ga = null;
	private SAXEventBuffer charactersMetadataBuffer = new SAXEventBuffer();
	/**
	 * Per-level child rank counters, kept as strings.
	 */
	private ArrayList rankList = new ArrayList();
	/**
	 * Node GUID last written at each level, used for parents and n-tocview.
	 */
	private ArrayList saveNodeGuidList = new ArrayList();
	
	/**
	 * The output writer for the intermediate Novus TOC XML file
	 */
	private EnhancedXMLWriterFilter tocOutHandler = null;
	
	/**
	 * Text collected for the current heading GUID and label elements
	 */
	private String currentHeadingGuid = "";
	private String currentHeadingLabel = "";
	
	private CascadeArrayList parameterValue = new CascadeArrayList();
	
	/**
	 * Indicates whether within a document GUID element.
	 */
	private boolean getDocGuid = false;
	/**
	 * Indicates whether within a control value element.
	 */
	private boolean getControl = false;
	/**
	 * Indicates whether within a heading label element.
	 */
	private boolean saveHeadingLabel = false;
	/**
	 * Indicates whether within a heading guid element.
	 */
	private boolean saveHeadingGuid = false;
	/**
	 * Indicates whether within a heading metadata element
	 */
	private String saveHeadingMetadata = "false";
	// allow multiple document breaks
    private List beginDocElements = new ArrayList();
	/**
	 * The element holding the document GUID
	 */
	private String docGuidElement = "";
	
	/**
	 * 1-based level; converted to a 0-based index by subtracting 1.
	 */
	private int rankHeadingsStartingAtLevel = 1;
	
	/**
	 *  Level at which the Doc GUID value is obtained. Default is 1.
	 */
	private int startDocGuidAtLevel = 1;
	
	private String domain = "";
	
	private String control = "";
	
	private boolean registerTocNodes = false;
	
	private String tocFilePrefix = "";
	
	private String tocFileSuffix = "";
	
	private String languageAttribute = "";
	
	private boolean generateNodes = true;
	private boolean concatenateLabels = false;
	
	/**
	 * These lists run in parallel, indexed by heading group.
	 */
	private List parameterGroupMapList = new ArrayList();
	private List currentHeadingLabelList = new ArrayList();
	private List currentHeadingGuidList = new ArrayList();
	private List currentHeadingMetadataBufferList = new ArrayList();
	private List saveMetadataSwitchList = new ArrayList();
	private List saveMetadataContentList = new ArrayList();

	
	public NovusTOCBuilderFilter() throws SAXException
	{
		super();
		init();
	}

	/**
	 * Constructor for NovusTOCBuilder
	 * @param parent the parent reader
	 * @throws SAXException
	 */
	public NovusTOCBuilderFilter(XMLReader parent)
		throws SAXException
	{
		super(parent);
		init();
	}

	
    /**
     * 
     * Overrides parse(String) to ensure GenericAuthority closed when finished.
     */
    public void parse(String systemId) throws SAXException, IOException
    {
        try
        {
            super.parse(systemId);
        }
        finally { // ensure GenericAuthority closed
            closeTocOutHandler();
            // Closes only when startDocument opened a connection. An exception thrown here
            // replaces any exception from parse.
            if( ga != null ){
                try
                {
                    GenericAuthorityProvider.closeGenericAuthority();
                }
                catch (GAException e)
                {
            		logSevere("Exception occured closing GenericAuthority connection.\n" + e.getMessage());
                    throw new SAXException(e);
                }
                // Cleared so a later parse reopens the connection in startDocument.
                ga = null;
            }
        }
    }

    /**
     * Overrides parse(InputSource) to ensure GenericAuthority closed when finished.
     */
    public void parse(InputSource input) throws SAXException, IOException
    {
        try
        {
            super.parse(input);
        }
        finally { // ensure GenericAuthority closed
            closeTocOutHandler();
            if( ga != null ){
                try
                {
                    GenericAuthorityProvider.closeGenericAuthority();
                }
                catch (GAException e)
                {
                	logSevere("Exception occured closing GenericAuthority connection.\n" + e.getMessage());
                    throw new SAXException(e);
                }
                ga = null;
            }
        }
    }

    
	private void init() {
        setRecognizedProperty(BEGIN_DOC_ELEMENTS);

        setRecognizedProperty(DOC_GUID_ELEMENT);
        setRecognizedProperty(RANK_HEADINGS_STARTING_AT_LEVEL);
        setRecognizedProperty(START_DOC_GUID_AT_LEVEL);
        setRecognizedProperty(DOMAIN);
        setRecognizedProperty(CONTROL);
        setRecognizedProperty(REGISTER_TOC_NODES);
        setRecognizedProperty(TOC_FILE_PREFIX);
        setRecognizedProperty(TOC_FILE_SUFFIX);
        setRecognizedProperty(LANGUAGE_ATTRIBUTE);
        setRecognizedProperty(GENERATE_NODES);
        setRecognizedProperty(CONCATENATE_LABELS);
        setRecognizedProperty(TOC_HEADINGS);        
	}
	

	
    /**
	 * Begins processing of the document.
	 */
	public void startDocument() throws SAXException
	{
        if ( !propertyExists(BEGIN_DOC_ELEMENTS))
        {
            throw new SAXException("SAXNovusWrapperFiler: Must supply document break element(s) in the config file");
        }
        if ( (getStringValue(BEGIN_DOC_ELEMENTS) == null || "".equals(getStringValue(BEGIN_DOC_ELEMENTS)))
        
           )
        {
            throw new SAXException("SAXNovusWrapperFiler: Must supply document break element(s) in the config file");
        }        
        
        // Document break names are matched by exact case through contains, unlike docGuidElement.
        beginDocElements = getListValue(BEGIN_DOC_ELEMENTS);
        
        if (propertyExists(DOC_GUID_ELEMENT))
		{
			docGuidElement = getStringValue(DOC_GUID_ELEMENT);			

			if (docGuidElement == null || "".equals(docGuidElement))
			{
				throw new SAXException("SAXNovusWrapperFiler: Must supply document GUID source identifier element in the config file");	
			}
		}
		else
		{
			throw new SAXException("SAXNovusWrapperFiler: Must supply document GUID source identifier element in the config file");
		}

		if (propertyExists(RANK_HEADINGS_STARTING_AT_LEVEL) 
			&& getStringValue(RANK_HEADINGS_STARTING_AT_LEVEL) != null && !("".equalsIgnoreCase(getStringValue(RANK_HEADINGS_STARTING_AT_LEVEL)))
			 && getStringValue(RANK_HEADINGS_STARTING_AT_LEVEL).length() > 0) {
			// A non-numeric value fails with NumberFormatException.
			rankHeadingsStartingAtLevel = Integer.parseInt(getStringValue(RANK_HEADINGS_STARTING_AT_LEVEL));
		}
		
		if (propertyExists(START_DOC_GUID_AT_LEVEL) 
			&& getStringValue(START_DOC_GUID_AT_LEVEL) != null && !("".equalsIgnoreCase(getStringValue(START_DOC_GUID_AT_LEVEL)))
			 && getStringValue(START_DOC_GUID_AT_LEVEL).length() > 0) {
			startDocGuidAtLevel = Integer.parseInt(getStringValue(START_DOC_GUID_AT_LEVEL));
		}
		
		if (propertyExists(DOMAIN)) {
			domain = getStringValue(DOMAIN);	
		}
		
		if (propertyExists(CONTROL)) {
			control = getStringValue(CONTROL);
			// An "@" at index 0 does not split the value. For example, "a/b@type" gives path "a/b"
			// and attribute "type".
			int valIndex = control.indexOf(attrSign);
			if (valIndex > 0) {
				controlType = "ATR";
				controlPath = control.substring(0, valIndex);
				controlAttr = control.substring(valIndex + 1);
			} else if (control.equalsIgnoreCase(NOVUS_CONTROL_ADD)) {
				controlType = "ADD";
			} else if (control.equalsIgnoreCase(NOVUS_CONTROL_DELETE)) {
				controlType = "DEL";
			} else {
				controlType = "ELE";
				controlPath = control;
			}		
		} else {
			controlType = "ADD";
		}
		
		if (propertyExists(REGISTER_TOC_NODES)) {
			registerTocNodes = getBooleanValue(REGISTER_TOC_NODES);
		}
		
		if (propertyExists(GENERATE_NODES)) {
			generateNodes = getBooleanValue(GENERATE_NODES);
		}
		
		if (propertyExists(CONCATENATE_LABELS)) {
			concatenateLabels = getBooleanValue(CONCATENATE_LABELS);
		}
		
		// Group order defines heading levels: index i in every per-level list belongs to group i.
		headingsCompoundParameter = CompoundParameterValue(TOC_HEADINGS);
		List paramGroupList = headingsCompoundParameter.getParameterGroups();
		parameterGroupMapList.clear();
		currentHeadingMetadataBufferList.clear();
		saveMetadataSwitchList.clear();
		saveMetadataContentList.clear();
		saveHeadingGuidList.clear();
		rankList.clear();
		saveNodeGuidList.clear();
		currentHeadingLabelList.clear();
		currentHeadingGuidList.clear();
		
		for (int i=0; i<paramGroupList.size(); i++) {
			ParameterGroup pg = (ParameterGroup) paramGroupList.get(i);
			HashMap pgMap = new HashMap();
			pgMap.put(HEADING_LEVEL, pg.getStringValue(HEADING_LEVEL));
			pgMap.put(N_LABEL, pg.getStringValue(N_LABEL));
			pgMap.put(N_NODE_GUID, pg.getStringValue(N_NODE_GUID));
			pgMap.put(N_TOC_METADATA, pg.getStringValue(N_TOC_METADATA));
			parameterGroupMapList.add(i, pgMap);
		}
		
		for (int i=0; i<parameterGroupMapList.size(); i++) {
			Map parameterGroupMap = (Map) parameterGroupMapList.get(i);
			String tempGuid = (String)parameterGroupMap.get(N_NODE_GUID);
			String tempLabel = (String)parameterGroupMap.get(N_LABEL);
			// without a node GUID path the label path is used as GUID source
			if (tempGuid == null || "".equals(tempGuid)) {
				parameterGroupMap.put(N_NODE_GUID, tempLabel);
			}
			SAXEventBuffer metadataBuffer = new SAXEventBuffer();	
			currentHeadingMetadataBufferList.add(i,metadataBuffer);
			saveMetadataSwitchList.add(i,saveHeadingMetadata);
			// Every group gets the same charactersMetadataBuffer instance here. Clearing it for
			// one group therefore clears the pending text of all groups.
			saveMetadataContentList.add(i,charactersMetadataBuffer);
			saveHeadingGuidList.add(i,"");
		}
		for (int i=0; i<parameterGroupMapList.size(); i++) {
			rankList.add("0");
			// Every level starts with rank counter "0" and node GUID "1", a placeholder for a
			// level not written yet; it is neither a parent nor part of n-tocview.
			saveNodeGuidList.add("1");
		}

		if (generateNodes) {
			createTocOutWriter();
			if (tocOutHandler == null) {
				throw new SAXException("Error creating Toc output file");
			}
			// Start the intermediate Novus TOC XML file
			tocOutHandler.startDocument();
		}
		
		// The Generic Authority is opened only when registration is on and a domain is set.
		if (registerTocNodes && domain != null && !domain.equals("")) {					  
			// create the identifier type for the domain if it does not exist yet
			List identifierTypes = null;
			try {
				ga = GenericAuthorityProvider.getGenericAuthority(false);
			} catch (GAException e) {
				super.logSevere("Exception occurred while creating Generic Authority instance.\n" + e.getMessage());
				throw new SAXException(e);
			}
			try {
				identifierTypes = ga.getIdentifierTypes();
			} catch (GAException e) {
				super.logSevere("Exception occurred while getting identifier types in Generic Authority.\n" + e.getMessage());
				throw new SAXException(e);
			}
			if (!identifierTypes.contains(domain)) {
				Properties oProps = new Properties();
				oProps.setProperty("name", domain.toString());
				try {
					ga.newIdentifierType(oProps);
					ga.commitTxn();
				} catch (GAException e){ 
					String errorMessage = e.getMessage();
				// String.matches must match the whole message, so only a message that starts with
				// "Identifier" and contains "exists" is logged as info and processing continues.
				if (errorMessage.matches(IDENTIFIER_TYPE_ALREADY_EXISTS)){
					super.logInfo("Exception occurred while creating new identifier type in Generic Authority.\n" + e.getMessage());
				} else {
					super.logSevere("Exception occurred while creating new identifier type in Generic Authority.\n" + e.getMessage());
					throw new SAXException(e);
				}
	
			} catch (SQLException e) {
				super.logSevere("Exception occurred while creating new identifier type in Generic Authority.\n" + e.getMessage());
					throw new SAXException(e);
				}
			}
		}
	
		try {
			// The factory is static, so it is shared by all instances and replaced on each
			// startDocument.
			uuidFactory = new UUIDFactory();
		} catch (Exception e) {
			super.logSevere("Exception occurred while creating UUID Factory.\n" + e.getMessage());		
			throw new SAXException(e);
		}
		
		// Called after configuration and the TOC file start, so a configuration error stops the
		// parse before downstream filters see any event.
		super.startDocument();
		
		if (generateNodes) {
			// do n-load start tag
			languageAttribute = getStringValue(LANGUAGE_ATTRIBUTE);
			// lang is added only for a non-empty value.
			if (languageAttribute != null && languageAttribute.length() > 0) {
				AttributesImpl myAtts = new AttributesImpl();
				myAtts.addAttribute("", NOVUS_LANG_ATT, NOVUS_LANG_ATT, "", languageAttribute);
				tocOutHandler.startElement("", NOVUS_N_LOAD, NOVUS_N_LOAD, myAtts);
			} else {
				tocOutHandler.startElement("", NOVUS_N_LOAD, NOVUS_N_LOAD, emptyAtts);
			}
		}
	}

    /**
     * Event handler for start tags in the XML input.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {

    	//Pushes the current element on the element name stack
        curElementStack.push(qName);
        
        String currentElementContext = curElementStack.toXPathString();
        // Matched ignoring case. The GUID is reset so text from the previous element is not kept.
        if (qName.equalsIgnoreCase(docGuidElement)) {
        	currDocGuid = "";
        	getDocGuid = true;
        }
        
        // check to see if from a control element
		if (controlType.equals("ELE") || controlType.equals("ATR")) {
			parameterValue.clear();
			parameterValue.add(0,controlPath);
            if (parameterValue.hasEntrySubstring(currentElementContext)) {
 				if (controlType.equals("ATR")) {
					// get attribute and save as currentControlValue
 					currentControlValue = atts.getValue(controlAttr);
 				} else {
 					currentControlValue = "";
 					getControl = true;
				}
			}			
		}

	      for (int k=0; k<parameterGroupMapList.size(); k++) {
		Map tempMap = (Map)parameterGroupMapList.get(k);
		String tempLabel = (String)tempMap.get(N_LABEL);
		if (tempLabel != null && !"".equals(tempLabel)) {
			parameterValue.clear();
			parameterValue.add(0,tempLabel);
            if (parameterValue.hasEntrySubstring(currentElementContext)) {
            	saveHeadingLabel = true; 
            	currentHeadingLabel = "";
            }						
		}
		String tempGuid = (String)tempMap.get(N_NODE_GUID);
		if (tempGuid != null && !"".equals(tempGuid)) {
			parameterValue.clear();
			parameterValue.add(0,tempGuid);
            if (parameterValue.hasEntrySubstring(currentElementContext)) {
            	saveHeadingGuid = true;
            	currentHeadingGuid = "";
            }						
		}
		String metadataString = (String)tempMap.get(N_TOC_METADATA);
		if (metadataString != null && !"".equals(metadataString)) {	
			parameterValue.clear();
			parameterValue.add(0,metadataString);
            if (parameterValue.hasEntrySubstring(currentElementContext)) {
            	// Once on, the switch stays on for nested elements until the metadata element
            	// ends, so the whole subtree is buffered.
            	saveMetadataSwitchList.set(k,"true");
            }						
		}
        // check to see if from a metadata 
        saveHeadingMetadata = (String)saveMetadataSwitchList.get(k);
		if (saveHeadingMetadata.equals("true")) {
			SAXEventBuffer metadataBuffer = (SAXEventBuffer)currentHeadingMetadataBufferList.get(k);
			metadataBuffer.setBuffering(true);
			metadataBuffer.setPassEvents(false);
			charactersMetadataBuffer = (SAXEventBuffer)saveMetadataContentList.get(k);
			charactersMetadataBuffer.dumpEvents(metadataBuffer);
			metadataBuffer.startElement(uri, localName, qName, atts);
			currentHeadingMetadataBufferList.set(k, metadataBuffer);
			charactersMetadataBuffer = (SAXEventBuffer)saveMetadataContentList.get(k);
			// Clearing here means only text after the latest start tag reaches the buffer at the
			// next end tag.
			charactersMetadataBuffer.clearEvents();
			charactersMetadataBuffer.setBuffering(true);
			charactersMetadataBuffer.setPassEvents(false);
			saveMetadataContentList.set(k, charactersMetadataBuffer);
		}
		
		// a new document resets the collected metadata
		if (beginDocElements.contains(qName)) {	
			SAXEventBuffer metadataBuffer = (SAXEventBuffer)currentHeadingMetadataBufferList.get(k);
			metadataBuffer.clearEvents();
			currentHeadingMetadataBufferList.set(k, metadataBuffer);
			saveMetadataSwitchList.set(k, "false");
			charactersMetadataBuffer = (SAXEventBuffer)saveMetadataContentList.get(k);
			charactersMetadataBuffer.clearEvents();
			saveMetadataContentList.set(k, charactersMetadataBuffer);
		}
		
	      }
        
        super.startElement(uri, localName, qName, atts);
	}

    /**
     * Event handler for character data in the XML input.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        int i;
        // Exclusive end index: start 4 and length 3 cover indexes 4 to 6.
        int charlength = start + length;
        
		if (getDocGuid) {
			for (i=start; i<charlength; i++)
			{
				// Text can arrive in several chunks, so it is appended rather than assigned.
				currDocGuid = currDocGuid + ch[i];
			}	
		}
		if (getControl) {
			for (i=start; i<charlength; i++)
			{
				currentControlValue = currentControlValue + ch[i];
			}
		}
		if (saveHeadingLabel) {
			for (i=start; i<charlength; i++) {
				currentHeadingLabel = currentHeadingLabel + ch[i];
			}
		}
		if (saveHeadingGuid) {
			for (i=start; i<charlength; i++) {
				currentHeadingGuid = currentHeadingGuid + ch[i];
			}
		}
         
	      for (int k=0; k<parameterGroupMapList.size(); k++) {
        	saveHeadingMetadata = (String)saveMetadataSwitchList.get(k);
		if (saveHeadingMetadata.equals("true")) {
			charactersMetadataBuffer = (SAXEventBuffer)saveMetadataContentList.get(k);
			charactersMetadataBuffer.characters(ch, start, length);
			saveMetadataContentList.set(k, charactersMetadataBuffer);
		}
	      }

		super.characters(ch, start, length);
    }
	
    /**
     * Event handler for end tags in the XML input.
     */
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
		char[] contentAtThisLevel = new char[0];
        String currentElementContext = curElementStack.toXPathString();
		// check to see if an end control element tag
		if (controlType.equals("ELE")) {
			parameterValue.clear();
			parameterValue.add(0,controlPath);
			if (parameterValue.hasEntrySubstring(currentElementContext)) {
				getControl = false;
			}			
		}
		if (qName.equalsIgnoreCase(docGuidElement)) {
			getDocGuid = false;
		}
		
      for (int k=0; k<parameterGroupMapList.size(); k++) {
		Map tempMap = (Map)parameterGroupMapList.get(k);
		String tempLabel = (String)tempMap.get(N_LABEL);
		if (tempLabel != null && !"".equals(tempLabel)) {
			parameterValue.clear();
			parameterValue.add(0,tempLabel);
            if (parameterValue.hasEntrySubstring(currentElementContext)) {
            	saveHeadingLabel = false;
            	//check to see if you had skipped a level
            	if (k > 0 && k>currentHeadingLabelList.size()) {
            		// You skipped a level. Need to fill in the blanks
            		stubMissingLevels(k,currentHeadingLabelList);
            	}
            	// add inserts at k. When k is past the end, stubMissingLevels first fills the gap
            	// with "". Example: size 1 and k 3 put "" at 1 and 2, so the heading lands at
            	// index 3 and get(hl) later matches its level.
            	currentHeadingLabelList.add(k,currentHeadingLabel);
            	currentHeadingLabel ="";
            }						
		}
		String tempGuid = (String)tempMap.get(N_NODE_GUID);
		if (tempGuid != null && !"".equals(tempGuid)) {
			parameterValue.clear();
			parameterValue.add(0,tempGuid);
            if (parameterValue.hasEntrySubstring(currentElementContext)) {
            	saveHeadingGuid = false;
            	//check to see if you had skipped a level
            	if (k > 0 && k>currentHeadingGuidList.size()) {
            		// You skipped a level. Need to fill in the blanks
            		stubMissingLevels(k,currentHeadingGuidList);
            	}
            	if(concatenateLabels){
            		if(!" ".equals(currentHeadingGuid) && !"".equals(currentHeadingGuid) && null !=currentHeadingGuid){
                	// With concatenation on, the GUID source is the nearest earlier non-empty
                	// entry plus this text. Earlier entries were built the same way, so sources
                	// chain: "A", then "AB", then "ABC".
                	String concatLabel = getLastLabel(k,currentHeadingGuidList,currentHeadingGuid);
                	currentHeadingGuidList.add(k,concatLabel);
            		}else{
            			currentHeadingGuidList.add(k,"");
                	}
            	} else {
                	currentHeadingGuidList.add(k,currentHeadingGuid);
            	}
            	currentHeadingGuid ="";
            }						
		}
        	saveHeadingMetadata = (String)saveMetadataSwitchList.get(k);
		if (saveHeadingMetadata.equals("true")) {
			SAXEventBuffer metadataBuffer = (SAXEventBuffer)currentHeadingMetadataBufferList.get(k);
			charactersMetadataBuffer = (SAXEventBuffer)saveMetadataContentList.get(k);
			// Text gathered since the last start tag is moved in before the end tag is buffered,
			// so it stays inside its element.
			charactersMetadataBuffer.dumpEvents(metadataBuffer);
			charactersMetadataBuffer.clearEvents();
			charactersMetadataBuffer.setBuffering(true);
			charactersMetadataBuffer.setPassEvents(false);
			saveMetadataContentList.set(k, charactersMetadataBuffer);
			metadataBuffer.endElement(uri, localName, qName);
			currentHeadingMetadataBufferList.set(k, metadataBuffer);
		}
		
		String metadataString = (String)tempMap.get(N_TOC_METADATA);
		if (metadataString != null && !"".equals(metadataString)) {
			parameterValue.clear();
			parameterValue.add(0,metadataString);
            // The switch is cleared only after this element's own end tag was buffered above, so
            // the captured fragment is well formed.
            if (parameterValue.hasEntrySubstring(currentElementContext)) {
            	saveMetadataSwitchList.set(k,"false");
            }						
		}
      }
      if (beginDocElements.contains(qName)) {
			// document processing: write the TOC nodes
			String saveValue = "";
			String currentValue = "";
			
			for (int hl=0; hl<currentHeadingLabelList.size(); hl++) {
				saveValue = (String)saveHeadingGuidList.get(hl);
				// currentHeadingGuidList.get(hl) may be null
				currentValue = (String)currentHeadingGuidList.get(hl);
				// A level with blank or empty GUID text gets an empty node GUID. That level is
				// then skipped as a parent, left out of n-tocview, and its rank counter restarts
				// at 0.
				if(" ".equals(currentValue) || "".equals(currentValue) || null == currentValue){
				   saveNodeGuidList.set(hl,"");
				   rankList.set(hl,String.valueOf(0));
				} else if (!saveValue.equalsIgnoreCase(currentValue)) {
					try {
						StringBuffer sb = new StringBuffer((String)currentHeadingGuidList.get(hl));
						if (registerTocNodes) {
							nNodeGuid = retrieveIdentifier(domain, Normalizer(sb));
						} else {
	            			nNodeGuid = NASPretender.getUUID(Normalizer(sb),"CRC32");
	        			}
						// The saved value is the raw text, not the normalized key, so the
						// comparison above is made against raw text.
						saveHeadingGuidList.set(hl,sb.toString());
						saveNodeGuidList.set(hl, nNodeGuid);
						rankList.set(hl,String.valueOf(0));
					} catch (Exception e) {
            			throw new SAXException("Exception in end element :" + qName, e);
        			}
					
					AttributesImpl myAtts = new AttributesImpl();
					myAtts.addAttribute("", NOVUS_GUID_ATT, NOVUS_GUID_ATT, "", nNodeGuid);
					// ADD and DEL write fixed values; ELE and ATR write the value read from the
					// input.
					if (controlType.equals("ADD")) {
						currentControlValue = "ADD";
					} else if (controlType.equals("DEL")) {
						currentControlValue = "DELETE";
					}
	    			myAtts.addAttribute("", NOVUS_CONTROL_ATT, NOVUS_CONTROL_ATT, "", currentControlValue);
	    			tocOutHandler.startElement("", NOVUS_N_NODE, NOVUS_N_NODE, myAtts);
	    			// parentLevel stays 0 when no upper level has a written node GUID; the node then
	    			// gets no n-parent-guid.
	    			int parentLevel=0;
	    			if (hl > 0) {
	    				// get parent guid from the nearest non-empty upper level
	    				for (int sgl=(hl-1); sgl>=0; sgl--) {
	    					String guid = (String)saveNodeGuidList.get(sgl);
	    					if(!" ".equals( guid) && !"".equals(guid) && null != guid && !"1".equals(guid)){
	    						 parentLevel = sgl;
	    						break;
	    					}
	    				}
	    				String parentGuid = (String)saveNodeGuidList.get(parentLevel);
	    				if (!"".equals(parentGuid) && !"1".equals(parentGuid)) {
		    				tocOutHandler.startElement("", NOVUS_N_PARENT_GUID, NOVUS_N_PARENT_GUID, emptyAtts);
		    				tocOutHandler.characters(parentGuid.toCharArray(), 0, parentGuid.length());
		    				tocOutHandler.endElement("", NOVUS_N_PARENT_GUID, NOVUS_N_PARENT_GUID);
	    				}
	    			}	    			
        				// startDocGuidAtLevel is 1-based and hl is 0-based. With 2, nodes from
        				// index 1 down carry n-doc-guid, and a missing document GUID stops the
        				// parse.
        				if (hl >= (startDocGuidAtLevel - 1)) {
		    					if(currDocGuid == null || currDocGuid.equals("")) {
		    						logSevere("Document guid was not provided for label:\"" + contentAtThisLevel.toString() + "\". Current element  "+ qName);
		    						throw new SAXException("Document guid was not provided for label:\"" + contentAtThisLevel.toString()+ "\". Current element  "+ qName);
		    					}
	    					tocOutHandler.startElement("", NOVUS_N_DOC_GUID, NOVUS_N_DOC_GUID, emptyAtts);
	    					tocOutHandler.characters(currDocGuid.toCharArray(), 0, currDocGuid.length());
	    					tocOutHandler.endElement("", NOVUS_N_DOC_GUID, NOVUS_N_DOC_GUID);
	        			}
	        			// N_LABEL
	        			String labelValue = (String)currentHeadingLabelList.get(hl);
					// Every written node must have a label at its level; a level stubbed with ""
					// fails here.
					if (labelValue == null || labelValue.equals("")) {
						logSevere("Document heading label was not found:\"" + contentAtThisLevel.toString()+ "\". Current element  "+ qName);
						throw new SAXException("Document heading label was not found:\"" + contentAtThisLevel.toString()+ "\". Current element  "+ qName);
					}
					tocOutHandler.startElement("", NOVUS_N_LABEL, NOVUS_N_LABEL, emptyAtts);
					tocOutHandler.characters(labelValue.toCharArray(), 0, labelValue.length());
					tocOutHandler.endElement("", NOVUS_N_LABEL, NOVUS_N_LABEL);
					//N_RANK
        				if (hl >= (rankHeadingsStartingAtLevel - 1)) {
        					String currentRankString = null;
						// The first ranked level is always "1", whatever the counters hold.
						if (hl == (rankHeadingsStartingAtLevel - 1)) {
							currentRankString = "1";
						} else if (hl > (rankHeadingsStartingAtLevel - 1)) {
							// Sibling ranks are counted in the parent's rank slot. Writing a
							// parent node resets its own slot to 0 at the assignment above, so its
							// children restart at 1. Example with rankHeadingsStartingAtLevel 1: a
							// level-0 node gets "1", and its level-1 children get "1", "2", "3".
							int currentRank = Integer.parseInt((String)rankList.get(parentLevel));
							currentRank++;
							rankList.set(parentLevel,String.valueOf(currentRank));
							currentRankString=(String)rankList.get(parentLevel);
						}
						tocOutHandler.startElement("", NOVUS_N_RANK, NOVUS_N_RANK, emptyAtts);
						tocOutHandler.characters(currentRankString.toCharArray(), 0, currentRankString.length());
						tocOutHandler.endElement("", NOVUS_N_RANK, NOVUS_N_RANK);
					}
					
					SAXEventBuffer metadataBuffer = (SAXEventBuffer)currentHeadingMetadataBufferList.get(hl);
					
					if (!metadataBuffer.isEmpty()) {
						tocOutHandler.startElement("", NOVUS_N_TOC_METADATA, NOVUS_N_TOC_METADATA, emptyAtts);
						metadataBuffer.dumpEvents(tocOutHandler);
						tocOutHandler.endElement("", NOVUS_N_TOC_METADATA, NOVUS_N_TOC_METADATA);
						// reset to empty
						metadataBuffer.clearEvents();
						currentHeadingMetadataBufferList.set(hl,metadataBuffer);
					}
					
					// write end n-node
					tocOutHandler.endElement("", NOVUS_N_NODE, NOVUS_N_NODE);
				}
			}
			// Per-document state is cleared here. saveNodeGuidList and saveHeadingGuidList
			// persist, so later documents see the current GUID at each level.
			currDocGuid ="";
			currentHeadingGuidList.clear();
			currentHeadingLabelList.clear();
			// write <n-tocview>guid1  guid2  guid3</n-tocview>
			writeNTocView(saveNodeGuidList);
		}
		// write the end tag
        super.endElement(uri, localName, qName);
        // Popped last, so the path used above still ends with this element.
        curElementStack.pop();
	}


   public void endDocument() throws SAXException
    {
       // The n-load end tag is written after the main stream has ended.
       super.endDocument();
       if (generateNodes) {
	       // do n-load end tag
	       tocOutHandler.endElement("", NOVUS_N_LOAD, NOVUS_N_LOAD); 
       }
       // end the document
       try {
    	   	if (generateNodes) {
    	   		tocOutHandler.flush();
    	   		tocOutHandler.close();
    	   		tocOutHandler = null;
    	   	}
       } catch (IOException e) {
    	   logSevere("Error creating Toc output file: " + e.getMessage());
    	   throw new SAXException(e);
       }
    }


   /**
    * Obtain the writer to output contents of the TOC file
    */
private void createTocOutWriter() {
	CascadeContext cascadeContext = getCascadeContext();
	if (getStringValue(TOC_FILE_SUFFIX) != null && !"".equals(getStringValue(TOC_FILE_SUFFIX))) {
		tocFileSuffix = getStringValue(TOC_FILE_SUFFIX);
	}

	if (getStringValue(TOC_FILE_PREFIX) != null && !"".equals(getStringValue(TOC_FILE_PREFIX))) {
		tocFilePrefix = getStringValue(TOC_FILE_PREFIX);
	}
	// without prefix and suffix the TOC file would take the output's own name
	if ("".equals(tocFilePrefix) && "".equals(tocFileSuffix)) {
		tocFilePrefix = "TOC-";
	}

	String outFile;
	String outName = null;
	int beginFileName = 0;
	int beginExtention = 0;
	String outFilePath;
	String fileName;
	
	if (cascadeContext != null) {
		outName = cascadeContext.getOutputFilepath();
	} else {
		outName = "output";
	}
	// Example: "/out/vol1.xml" with prefix "toc_" and suffix "_inc" gives "/out/toc_vol1_inc.xml".
	// With no separator, the path part is empty.
	beginFileName = outName.lastIndexOf(fileSeparator);
	beginExtention = outName.lastIndexOf(".");
	// A missing dot, or one at or before the start of the file name, means no extension is cut off.
	if (beginExtention <= beginFileName + 1) {
		beginExtention = outName.length();
	}
	outFilePath = outName.substring(0, beginFileName + 1 );
	fileName = outName.substring(beginFileName + 1, beginExtention);
	outFile = outFilePath + tocFilePrefix + fileName + tocFileSuffix + ".xml";
	try {
		tocOutHandler = new EnhancedXMLWriterFilter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "utf-8")));
	}
	 catch (Exception e) {
		logSevere("Error in bad data file.\n" + e.getMessage());
	}
}
public void writeWellFormedElementToParent(String uri, String qName, String localName, Attributes atts, String content)
	throws SAXException
{
	super.startElement(uri, qName, localName, atts);
    super.characters(content.toCharArray(), 0, content.length());
	super.endElement(uri, qName, localName);
	
}
	public void writeWellFormedElement(String uri, String qName, String localName, Attributes atts, String content, TLRFilterBase outputSource)
		throws SAXException
	{
		writeWellFormedElement(uri, qName, localName, atts, content.toCharArray(), outputSource);
	}
	/**
	 * Helper method to write a well-formed single XML element.
	 *
	 * @param uri The namespace URI
	 * @param qName The qualified local name
	 * @param localName The local name
	 * @param atts Attributes list
	 * @param content The content of the element
	 * @param outputSource The filter receiving the events
	 * @throws SAXException If an underlying parser exception occurs.
	 */
	public void writeWellFormedElement(
		String uri,
		String qName,
		String localName,
		Attributes atts,
		char[] content,
		TLRFilterBase outputSource)
		throws SAXException
	{
		outputSource.startElement(uri, qName, localName, atts); 
		outputSource.characters(content, 0, content.length);
		outputSource.endElement(uri, qName, localName);
	}
	
	public void writeNTocView(List guidList)
		throws SAXException
	{
		// Write n-tocview
		String parentGuidStr = "";
		
		for(int k=0; k<guidList.size(); k++)
		{
			// Empty GUIDs and "1" placeholders are skipped and the rest are joined by two spaces:
			// ["g1","","g3"] gives "g1  g3". The trim removes the leading separator.
			if (!((String)guidList.get(k)).equalsIgnoreCase("") && !"1".equals(guidList.get(k))) {
				parentGuidStr = parentGuidStr + "  " +  (String)guidList.get(k);
			}
			parentGuidStr=parentGuidStr.trim();
		}
		if (!parentGuidStr.equalsIgnoreCase("")) {
			// n-tocview goes to the main output stream through the parent, not to the TOC file.
			writeWellFormedElementToParent("", "n-tocview", "n-tocview", emptyAtts, parentGuidStr);
		}
		
	}
	
/*
	Removes all whitespace characters from a given string
*/
    private String Normalizer(StringBuffer content)
    {
        // "\\s*" also matches the empty string, and replaceAll removes every whitespace run: "Part
        // 1\tA" becomes "Part1A". The result is used only as the identifier key.
        String patternStr = "\\s*";
        String replacementStr = "";
                        
        // Compile regular expression
        Pattern pattern = Pattern.compile(patternStr);
                        
        // Replace all occurrences of pattern in input
        Matcher matcher = pattern.matcher(content);
        return matcher.replaceAll(replacementStr);
                         
    }
	
	/**
	 * Retrieves/Generates a GUID from the GenericAuthority service for a Node object
	 * 
	 * @param domain The identifier type domain
	 * @param legacyId The normalized node identifier
	 * @return guid 
	 * @throws SAXException If any underlying service does not respond with the proper return value.
	 */
	private String retrieveIdentifier(String domain, String legacyId) throws SAXException
	{
		UUID uuid = null;
		
		try {
			// Lookup by domain and key. When nothing is found, a new UUID is registered under
			// domain + ":" + legacyId and committed at once, so later lookups in this run find it.
			uuid = ga.getUUID(Identifier.createIdentifier(domain, legacyId));
		} catch (DataNotFoundException e) {
			// not registered yet: register a new UUID for the identifier
			uuid = uuidFactory.getUUID();
			try {
				UUID[] uuidArray = {uuid};
				Identifier[] identifierArray = {Identifier.createIdentifier(domain + ":" + legacyId)};
				String[] metadataArray = {""};
				ga.newIdentifier(uuidArray,identifierArray,metadataArray);
				ga.commitTxn();
			} catch (IdentifierFactoryException ex) {
				logSevere("Exception occured while creating an Identifier for Generic Authority.\n" + ex.getMessage());
				throw new SAXException(ex);
			} catch (GAException ex) {
				logSevere("Exception occured while interacting with Generic Authority.\n" + ex.getMessage());
				throw new SAXException(ex);
			} catch (SQLException ex) {
				logSevere("Exception occured while commiting transaction in Generic Authority.\n" + ex.getMessage());
				throw new SAXException(ex);
			} 
		} catch (IdentifierFactoryException e) {
			logSevere("Exception occured while creating an Identifier for Generic Authority.\n" + e.getMessage());
			throw new SAXException(e);
		} catch (GAException e) {
			logSevere("Exception occured while interacting with Generic Authority.\n" + e.getMessage());
			throw new SAXException(e);
		}
		return uuid.toString();
	}
	
	private String getLastLabel(int i,List currentHeadingLabelList,String currentHeadingLabel){
		String finalLabelValue = null;
		if(i > 0){
			// Visits indexes i-1 down to 0 and stops at the first non-empty entry.
			for (int k=i; --k>=0;){
				finalLabelValue = (String) currentHeadingLabelList.get(k);
				if (finalLabelValue != null && !"".equals(finalLabelValue)) {
					finalLabelValue=finalLabelValue+currentHeadingLabel;
					break;
				}
			}
		}
		// With no earlier non-empty entry, the current text is used alone.
		if(finalLabelValue ==null || "".equals(finalLabelValue)){
			finalLabelValue = currentHeadingLabel;
		}
		return finalLabelValue;
	}
	
	private void closeTocOutHandler() {
		if (tocOutHandler != null) {
			try {
				tocOutHandler.close();
			} catch (IOException e) {
				logSevere("Error closing Toc output file: " + e.getMessage());
			}
			tocOutHandler = null;
		}
	}

	private void stubMissingLevels(int level, List list) {
		// Pads with "" until the list size equals level.
		for (int s=list.size(); s<level; s++) {
			list.add(s, "");
		}

	}
	
    public static final String BEGIN_DOC_ELEMENTS = "beginDocElements";
    public static final String DOC_GUID_ELEMENT  = "docGuidElement";
    public static final String RANK_HEADINGS_STARTING_AT_LEVEL = "rankHeadingsStartingAtLevel";
    public static final String START_DOC_GUID_AT_LEVEL = "startDocGuidAtLevel";
    public static final String DOMAIN = "domain";
    public static final String CONTROL = "control";
    public static final String REGISTER_TOC_NODES = "registerTocNodes";
    public static final String TOC_FILE_PREFIX = "tocFilePrefix";
    public static final String TOC_FILE_SUFFIX = "tocFileSuffix";
    public static final String LANGUAGE_ATTRIBUTE = "languageAttribute";
    public static final String GENERATE_NODES = "generateNodes";
    public static final String CONCATENATE_LABELS = "concatenateLabels";
    // Compound parameter
    public static final String TOC_HEADINGS = "tocHeadings";
    // Parameter Group Names
    public static final String HEADING_LEVEL = "headingLevel";
    public static final String N_NODE_GUID = "nNodeGuid";
    public static final String N_LABEL = "nLabel";
    public static final String N_TOC_METADATA = "nTocMetadata";
    // Novus schema terms
    /**
	 * The Novus TOC root element n-load
	 */
	public static final String NOVUS_N_LOAD = "n-load";
    /**
	 * The Novus TOC language attribute lang
	 */
	public static final String NOVUS_LANG_ATT = "lang";
    /**
	 * The Novus TOC node element n-node
	 */
	public static final String NOVUS_N_NODE = "n-node";
    /**
	 * The Novus TOC node element n-node guid attribute
	 */
	public static final String NOVUS_GUID_ATT = "guid";
    /**
	 * The Novus TOC node element n-node control attribute
	 */
	public static final String NOVUS_CONTROL_ATT ="control";
    /**
	 * The Novus TOC node element n-parent-guid
	 */
    public static final String NOVUS_N_PARENT_GUID = "n-parent-guid";
    
    /**
	 * The Novus TOC node element n-doc-guid
	 */
	public static final String NOVUS_N_DOC_GUID = "n-doc-guid";
	/**
	 * The Novus TOC node element n-anchor-guid
	 */
	public static final String NOVUS_N_ANCHOR_GUID = "n-anchor-guid";
	/**
	 * The Novus TOC node element n-label
	 */
	public static final String NOVUS_N_LABEL = "n-label";
	/**
	 * The Novus TOC node element n-rank
	 */
	public static final String NOVUS_N_RANK = "n-rank";
	/**
	 * The Novus TOC node element n-name
	 */
	public static final String NOVUS_N_NAME = "n-name";
	/**
	 * The Novus TOC node element n-value
	 */
	public static final String NOVUS_N_VALUE = "n-value";
	/**
	 * The Novus TOC node element n-toc-metadata
	 */
	public static final String NOVUS_N_TOC_METADATA = "n-toc-metadata";	
}
