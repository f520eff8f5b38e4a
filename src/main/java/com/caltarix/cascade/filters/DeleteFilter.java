/*
 * A SAX filter that passes its input on unchanged while collecting GUIDs of items to delete, and
 * writes them into separate XML load files for up to four domain groups (doc, toc, norm, nims).
 * startDocument reads the parameters, opens the generic authority connection, creates any missing
 * identifier types, and opens one writer per configured group with an n-load start element.
 * startElement, characters and endElement gather UUIDs from uuid elements, from legacy ids and TOC
 * node ids looked up in the authority, and from metadata queries made at the end of each data unit
 * container. Ids gathered inside a container move to the final lists only if the delete flag is
 * set when that container ends; endDocument then writes one delete element per unique GUID and
 * closes the files. The parse overrides release the writers and the connection even when parsing
 * fails.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.caltarix.cascade.util.ParameterGroup;
import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.IdentifierFactoryException;
import com.westgroup.publishingservices.IndexedMetadata;
import com.westgroup.publishingservices.IndexedMetadataFactoryException;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUIDException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Every path match in this class compares configured entries against the string from
 * getFullContext, which reflects the element context pushed and popped around each element.
 */
public class DeleteFilter extends ContextAwareBaseFilter {

	/**
	 * Parameter names registered in init and read in startDocument. DOC_DOMAIN through
	 * NIMS_DOMAIN, OUTPUT_PATH, FILE_PREFIX and FILE_SUFFIX are instead keys looked up inside the
	 * parameter groups of NOVUS_TYPE_INFO.
	 */
	public static final String UUID_ELEMENT = "uuidElement";
	public static final String METADATA_GROUP = "metadataGroup";
	public static final String NOVUS_TYPE_INFO = "novusTypeInfoGroup";
	public static final String DATAUNIT_CONTAINER = "dataUnitContainer";
	public static final String LEGACY_ID_ELEMENT = "legacyIdElement";
	public static final String DELETE_NORM_USING_DOC = "deleteNormUsingDocGuids";
	public static final String DELETE_ELEM_OR_ATTRIBUTE = "deleteElemOrAttribute";
	public static final String QUEYR_BOTH_RELATIONS = "queryBothRelations";
	/**
	 * Default control value written on delete elements, and the substring searched for, ignoring
	 * case, in delete control values.
	 */
	public static final String DELETE_TAG = "DEL";
	public static final String DOC_DOMAIN = "docDomain";
	public static final String TOC_DOMAIN = "tocDomain";
	public static final String NORM_DOMAIN = "normDomain";
	public static final String NIMS_DOMAIN = "nimsDomain";
	public static final String OUTPUT_PATH = "outputPath";
	public static final String FILE_SUFFIX = "fileSuffix";
	public static final String FILE_PREFIX = "filePrefix";
	public static final String DELETE_CHAIN_OUTPUT = "deleteChainOutput";
	public static final String GUID_BASE = "guidBase";
	public static final String TOC_NODE_ID_ELEMENT = "tocNodeIdElement";
	public static final String TOC_NODE_ACTION = "tocNodeAction";

	/**
	 * Used to split the output file path into its directory and file name.
	 */
	private static final String fileSeparator = System.getProperty("file.separator");

	/**
	 * There is one writer per domain group, and null means the group is not configured. Every
	 * lookup, collection and write step for that domain is skipped while its writer is null.
	 */
	private EnhancedXMLWriterFilter docOutHandler = null;
	private EnhancedXMLWriterFilter tocOutHandler = null;
	private EnhancedXMLWriterFilter normOutHandler = null;
	private EnhancedXMLWriterFilter nimsOutHandler = null;

	private String domain = "";

	private CascadeArrayList uuidElement = new CascadeArrayList();
	private CascadeArrayList metadataElementsList = new CascadeArrayList();
	private CascadeArrayList tocNodeIdElement = new CascadeArrayList();
	private CascadeArrayList deleteAttributeList = new CascadeArrayList();

	/**
	 * Pending UUIDs for each domain, collected since the last data unit container ended. They are
	 * either promoted to the final lists or discarded at each container end.
	 */
	private List mappedDocUuidList = new ArrayList();
	private List mappedTocUuidList = new ArrayList();
	private List mappedNormUuidList = new ArrayList();
	private List mappedNimsUuidList = new ArrayList();

	/**
	 * UUIDs kept for the whole document, written out in endDocument.
	 */
	private List finalDocUuidList = new ArrayList();
	private List finalTocUuidList = new ArrayList();
	private List finalNormUuidList = new ArrayList();
	private List finalNimsUuidList = new ArrayList();

	private CompoundParameter metadataCompoundName = new CompoundParameter();
	private CompoundParameter novusTypeCompoundName = new CompoundParameter();

	/**
	 * Maps each configured metadata path (an element context, or context@attribute) to the
	 * metadata name used in authority queries. Its keys also fill metadataElementsList.
	 */
	private Map metadataGroups = new HashMap();
	/**
	 * Parameter maps of the first group found for each domain. Each holds the domain key and may
	 * hold dataId, outputPath, filePrefix and fileSuffix.
	 */
	private Map docMap = new HashMap();
	private Map tocMap = new HashMap();
	private Map normMap = new HashMap();
	private Map nimsMap = new HashMap();
	
	/**
	 * Fetched once in startDocument and used only to decide whether a domain's identifier type
	 * must be created.
	 */
	private List identifierTypes;

	/**
	 * Prefix added to each TOC node id before it is looked up in the TOC domain.
	 */
	private String guidBase = "";
	/**
	 * Last delete control value read, from an attribute or from element text.
	 */
	private String receivedDeleteControl = "";
	private String uuidContent = new String();
	private String legacyIDContent = new String();

	private boolean getNodeIdContent = false;
	private CascadeArrayList legacyIDElements = new CascadeArrayList();
	private CascadeArrayList dataUnitContainers = new CascadeArrayList();
	/**
	 * Text buffers filled by characters while the matching flag is on, and reset once their
	 * element has been handled.
	 */
	private StringBuffer currentMetadataContent = new StringBuffer();
	private StringBuffer currentUuidContent = new StringBuffer();
	private StringBuffer currentCanonicalContent = new StringBuffer();
	private StringBuffer currentNodeIdContent = new StringBuffer();
	private String currentMetadataName="";
	private String tocNodeAction = "";

	/**
	 * Starts true, so every container's ids are kept. startDocument sets it to false when
	 * DELETE_ELEM_OR_ATTRIBUTE is configured, so ids are then kept only after a control value
	 * containing DEL has been read.
	 */
	private boolean deleteFlag = true;
	private boolean getDeleteString = false;
	private boolean deleteAttributeConfigured = false;
	/**
	 * Metadata name to value for the current data unit container, cleared when the container ends.
	 */
	private Map queryGroup = new HashMap();
	private boolean uuidFlag = false;
	private boolean getCanonicalContent = false;
	private boolean getMetadataValues = false;
	private boolean getMetadataContent = false;
	private boolean deleteChainOutput = false;
	private boolean queryBothRelations = false;
	private boolean deleteNormUsingDoc = false;
	private boolean isTocNodeAction = false;

	private GenericAuthority genericAuthority = null;


	// ****************************************************************
	// *************************** PUBLIC *****************************
	// *************************** METHODS ****************************
	// ****************************************************************
	//

	/**
	 * Constructor.
	 */
	public DeleteFilter() {
		super();
		// Both constructors call init, so the same parameter names are registered either way.
		init();
	}

	/**
	 * Constructor.
	 *
	 * @param parent The parent XML reader. Must of course implement XMLReader.
	 */
	public DeleteFilter(final XMLReader parent) {
		super(parent);
		init();
	}


	/**
	 * Only top-level parameters are registered here. The per-domain keys are read from the maps of
	 * the NOVUS_TYPE_INFO groups instead.
	 */
	private void init() {

		setRecognizedProperty(METADATA_GROUP);
		setRecognizedProperty(NOVUS_TYPE_INFO);
		setRecognizedProperty(DATAUNIT_CONTAINER);
		setRecognizedProperty(LEGACY_ID_ELEMENT);
		setRecognizedProperty(UUID_ELEMENT);
		setRecognizedProperty(DELETE_CHAIN_OUTPUT);
		setRecognizedProperty(GUID_BASE);
		setRecognizedProperty(TOC_NODE_ID_ELEMENT);
		setRecognizedProperty(DELETE_NORM_USING_DOC);
		setRecognizedProperty(DELETE_ELEM_OR_ATTRIBUTE);
		setRecognizedProperty(QUEYR_BOTH_RELATIONS);
		setRecognizedProperty(TOC_NODE_ACTION);


	}

	public void parse(String systemId) throws SAXException, IOException {
		// The finally block runs whether parsing succeeds or throws. After a normal endDocument
		// the writers are already null, so only the authority connection is left to close.
		try {
			super.parse(systemId);
		} finally {
			closeOutHandlers();
			if (genericAuthority != null) {
				try {
					// The connection is closed through the static provider; the field only records
					// whether startDocument obtained one.
					GenericAuthorityProvider.closeGenericAuthority();
				} catch (GAException e) {
					logSevere("Exception occured closing GenericAuthority connection.\n", e);
					throw new SAXException("Exception occured closing GenericAuthority connection.\n", e);
				}
				genericAuthority = null;
			}
		}
	}

	public void parse(InputSource input) throws SAXException, IOException {
		// Same cleanup as the system id overload: writers first, then the authority connection.
		try {
			super.parse(input);
		} finally {
			closeOutHandlers();
			if (genericAuthority != null) {
				try {
					GenericAuthorityProvider.closeGenericAuthority();
				} catch (GAException e) {
					logSevere("Exception occured closing GenericAuthority connection.\n", e);
					throw new SAXException("Exception occured closing GenericAuthority connection.\n", e);
				}
				genericAuthority = null;
			}
		}
	}

	public void startDocument() throws SAXException {

		/**
		 * Extract the parameters from the properties.
		 */

		if (propertyExists(METADATA_GROUP)) {
			// Only the first parameter group of METADATA_GROUP is read. Its keys become the paths
			// to match and its values the metadata names.
			metadataCompoundName = CompoundParameterValue(METADATA_GROUP);
			if (metadataCompoundName != null) {
				List paramGroups = metadataCompoundName.getParameterGroups();
				ParameterGroup item = (ParameterGroup) paramGroups.get(0);
				metadataGroups = item.getParameterMap();
				metadataElementsList.addAll(metadataGroups.keySet());
			}
		}
		
		//GET the list of identifier types from GA
		try {
			// The connection must be open before the domain groups are read, since each group
			// checks and may create its identifier type. A failure here aborts the parse, and
			// parse's finally block still runs.
			genericAuthority = GenericAuthorityProvider.getGenericAuthority();
			identifierTypes = genericAuthority.getIdentifierTypes();
		} catch (GAException e) {
			logSevere("GA Exception.\n", e);
			throw new SAXException("GA Exception.\n", e);
		}

		if (propertyExists(NOVUS_TYPE_INFO)) {
			novusTypeCompoundName = CompoundParameterValue(NOVUS_TYPE_INFO);
			
			if (novusTypeCompoundName != null){
				
			// Each domain uses the first parameter group that contains its domain key. With no
			// such group, the writer stays null and that domain is disabled for the whole parse.
			ParameterGroup novusTypeGroup = novusTypeCompoundName.findFirstParameterGroupWith(DOC_DOMAIN);
		    	
		    	if (novusTypeGroup != null){
			    	docMap = novusTypeGroup.getParameterMap();
			    	
			    	// The domain key's value is the identifier type name. For example, docDomain=X
			    	// makes X the type that is created if missing, queried, and used for legacy id
			    	// lookups.
			    	String domain = docMap.get(DOC_DOMAIN).toString();
			    	
			    	//Check if document identifier type already exists in GA
				    try{
				    	
				    if(!identifierTypes.contains(domain)){
					    //If the document identifier type does not exist it will be created
				    	Properties oProps = new Properties();
		    			oProps.setProperty("name", domain);
		    			genericAuthority.newIdentifierType(oProps);	
				    }
				    	// The writer is opened only after the identifier type exists.
				    	// writeNLoadStart opens the n-load root, which endDocument closes.
				    	docOutHandler = createWriter(docMap);
				    	docOutHandler.startDocument();	 
				    
				    	writeNLoadStart(docOutHandler,docMap);
				    	
				    }catch (GAException e) {
		    			logSevere("GA Exception.\n", e);
		    			throw new SAXException("GA Exception.\n", e);
				    }				   
			    	
			    }
		    	
		    
		    	// The TOC group follows the same steps. Its type also resolves TOC node ids, both
		    	// in startElement and in endElement.
		    	novusTypeGroup = novusTypeCompoundName.findFirstParameterGroupWith(TOC_DOMAIN);
		    	
		    	if (novusTypeGroup != null){
		    		tocMap = novusTypeGroup.getParameterMap();
		    		
		    		String domain = tocMap.get(TOC_DOMAIN).toString();
		    		
		    	//Check if toc identifier type already exists in GA
			    try{
			    	
			    if(!identifierTypes.contains(domain)){
				    //If the toc identifier type does not exist it will be created
			    	Properties oProps = new Properties();
	    			oProps.setProperty("name", domain);
	    			genericAuthority.newIdentifierType(oProps);	
			    }
			    	tocOutHandler = createWriter(tocMap);
			    	tocOutHandler.startDocument();
			    	
			    	writeNLoadStart(tocOutHandler,tocMap);
			    	
			    }catch (GAException e) {
	    			logSevere("GA Exception.\n", e);
	    			throw new SAXException("GA Exception.\n", e);
			    }		
		    		
		    	}
		    	
		    
		    	// The norm group follows the same steps. Its type is queried either with the
		    	// container metadata or with the doc UUIDs, depending on deleteNormUsingDoc.
		    	novusTypeGroup = novusTypeCompoundName.findFirstParameterGroupWith(NORM_DOMAIN);
		    	
		    	if (novusTypeGroup != null){
		    		normMap = novusTypeGroup.getParameterMap();
		    		
		    		String domain = normMap.get(NORM_DOMAIN).toString();
		    		
		    		//Check if relationship identifier type already exists in GA
				    try{
				    	
				    if(!identifierTypes.contains(domain)){
					    //If the relationship identifier type does not exist it will be created
				    	Properties oProps = new Properties();
		    			oProps.setProperty("name", domain);
		    			genericAuthority.newIdentifierType(oProps);	
				    }
		    		
			    	normOutHandler = createWriter(normMap);
			    	normOutHandler.startDocument();
			    	
			    	writeNLoadStart(normOutHandler,normMap);
			    	
				    }catch (GAException e) {
		    			logSevere("GA Exception.\n", e);
		    			throw new SAXException("GA Exception.\n", e);
				    }	
		    	}
		    	
		 	
		    
		    	// The nims group follows the same steps, and is queried with the container
		    	// metadata.
		    	novusTypeGroup = novusTypeCompoundName.findFirstParameterGroupWith(NIMS_DOMAIN);
		    	
		    	if (novusTypeGroup != null){
		    		nimsMap = novusTypeGroup.getParameterMap();
		    		
		    		String domain = nimsMap.get(NIMS_DOMAIN).toString();
		    		
		    		//Check if nims identifier type already exists in GA
				    try{
				    	
				    if(!identifierTypes.contains(domain)){
					    //If the nims identifier type does not exist it will be created
				    	Properties oProps = new Properties();
		    			oProps.setProperty("name", domain);
		    			genericAuthority.newIdentifierType(oProps);	
				    }
		    		
			    	nimsOutHandler = createWriter(nimsMap);
			    	nimsOutHandler.startDocument();
			    	
			    	writeNLoadStart(nimsOutHandler,nimsMap);
			    	
				    }catch (GAException e) {
		    			logSevere("GA Exception.\n", e);
		    			throw new SAXException("GA Exception.\n", e);
				    }
			    	
		    	}	

		    }		
	    }	
		
		if (propertyExists(UUID_ELEMENT)) {
			uuidElement.addAll(getListValue(UUID_ELEMENT));
		}
		if (propertyExists(DATAUNIT_CONTAINER)) {
			dataUnitContainers.addAll(getListValue(DATAUNIT_CONTAINER));
		}
		if (propertyExists(LEGACY_ID_ELEMENT)) {
			legacyIDElements.addAll(getListValue(LEGACY_ID_ELEMENT));
		}
		if (propertyExists(DELETE_CHAIN_OUTPUT)) {
			deleteChainOutput = getBooleanValue(DELETE_CHAIN_OUTPUT);
		}
		if (propertyExists(GUID_BASE)) {
			guidBase = getStringValue(GUID_BASE);
		}
		if (propertyExists(TOC_NODE_ID_ELEMENT)) {
			tocNodeIdElement.addAll(getListValue(TOC_NODE_ID_ELEMENT));
		}

		if (propertyExists(DELETE_NORM_USING_DOC)) {
			deleteNormUsingDoc = getBooleanValue(DELETE_NORM_USING_DOC);
		}
		// With a delete control configured, the flag starts false and ids are kept only once a
		// control value is seen. Without one, every container's ids are deleted.
		if (propertyExists(DELETE_ELEM_OR_ATTRIBUTE)) {
			deleteAttributeList.addAll(getListValue(DELETE_ELEM_OR_ATTRIBUTE));
			deleteAttributeConfigured = true;
			deleteFlag = false;
		} else {
			deleteAttributeConfigured = false;
		}

		if (propertyExists(QUEYR_BOTH_RELATIONS)) {
			queryBothRelations = getBooleanValue(QUEYR_BOTH_RELATIONS);
		}
		if (propertyExists(TOC_NODE_ACTION)) {
			tocNodeAction = getStringValue(TOC_NODE_ACTION);

			// Only DEL or DELBRANCH, in any case, is accepted. The SAXException thrown for any
			// other value is caught below and rethrown with the longer message, failing the parse.
			try{
				if(tocNodeAction.equalsIgnoreCase(DELETE_TAG) || tocNodeAction.equalsIgnoreCase("DELBRANCH")){
					isTocNodeAction = true;
				} else	{
					throw new SAXException("\n Error--Please specify 'DEL' or 'DELBRANCH' in the tocNodeAction parameter.");
				}
				}catch(Exception e){
					logSevere("Error creating the TOC node deletes. Please correct the tocNodeAction parameter. \n Write either 'DEL' or 'DELBRANCH'. " , e);
					throw new SAXException("Error creating the TOC node deletes. Please correct the tocNodeAction parameter. \n Write either 'DEL' or 'DELBRANCH'. ", e);
				}
		}

		// Passed downstream only after all writers are open and the parameters are read.
		super.startDocument();
	}


	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

		// The context is pushed first, so every match below sees the path including the element
		// being opened.
		addElementContext(qName);
		String currentContext = getFullContext();

		// If a configured attribute on this element matches, its value decides deleteFlag at once.
		// If the element itself matches, its text is captured and judged in endElement. For
		// example, "del" or "DELBRANCH" sets the flag, and "KEEP" clears it.
		if (deleteAttributeConfigured) {
			int deleleMatchingIndex = Element.getMatchingAttrIndex(deleteAttributeList, currentContext, atts);
			if (deleleMatchingIndex >= 0) {
				receivedDeleteControl = atts.getValue(deleleMatchingIndex);
				if (receivedDeleteControl.toUpperCase().indexOf(DELETE_TAG)>=0 || receivedDeleteControl.equalsIgnoreCase(DELETE_TAG)) {
					deleteFlag = true;
				} else {
					deleteFlag = false;
				}				
			} else if (deleteAttributeList.hasEntrySubstring(currentContext)) {
				getDeleteString = true;
			}	
		}

		// Metadata collection stays on from here until the container's end element.
		if (dataUnitContainers.hasEntrySubstring(currentContext)) {
			getMetadataValues = true;
		}

		// A uuid match takes precedence over a legacy id match on the same element. A matching
		// attribute gives the value directly; otherwise the element text is captured until
		// endElement.
		if (uuidElement.hasEntrySubstring(currentContext)) {
			int matchingAttrIndex = Element.getMatchingAttrIndex(uuidElement, currentContext, atts);
			if (matchingAttrIndex >= 0) {
				currentUuidContent = new StringBuffer();
				currentUuidContent.append(atts.getValue(matchingAttrIndex));			
			} else {
				uuidFlag = true;
			}
		} else if (legacyIDElements.hasEntrySubstring(currentContext)) {
			int matchingAttrIndex = Element.getMatchingAttrIndex(legacyIDElements, currentContext, atts);
			if (matchingAttrIndex >= 0) {
				currentCanonicalContent = new StringBuffer();
				currentCanonicalContent.append(atts.getValue(matchingAttrIndex));
				getCanonicalContent = false;			
			} else {
				getCanonicalContent = true;
			}
		}
		if (getMetadataValues) {
			// Attribute matches are stored under the name that metadataGroups gives for
			// "context@attribute". For example, attribute id on /a/b is looked up as "/a/b@id".
			Map metadataMap = Element.getMatchingAttrMap(metadataElementsList, currentContext, atts);
			if (metadataMap.size() > 0) {

				Set keyset= metadataMap.keySet();
				Iterator itr = keyset.iterator();

				while(itr.hasNext()) {				
					String attName = itr.next().toString();
					String currentMetadataName = currentContext + "@" + attName;					
					queryGroup.put(metadataGroups.get(currentMetadataName), metadataMap.get(attName));
				}
				metadataMap.clear();
			}
			// If the element itself is a metadata path, its name is stored and its text is
			// captured until the end element.
			String matchedContent = metadataElementsList.getMatchedListContent(currentContext);
			if(!matchedContent.equalsIgnoreCase("")){
				currentMetadataName = matchedContent;
				getMetadataContent = true;
			}
		}
		// A node id found in an attribute is resolved immediately, using guidBase plus the id;
		// otherwise its text is captured for endElement. An identifier with no data is logged and
		// skipped, while other authority errors abort the parse.
		if(tocOutHandler != null && propertyExists(TOC_NODE_ID_ELEMENT)){

			int nodeIdAttrIndex = Element.getMatchingAttrIndex(tocNodeIdElement, currentContext, atts);
			if(nodeIdAttrIndex >= 0){
				try{
					currentNodeIdContent = new StringBuffer();
					currentNodeIdContent.append(atts.getValue(nodeIdAttrIndex));

					Identifier identifier = Identifier.createIdentifier(tocMap.get(TOC_DOMAIN).toString(), guidBase+currentNodeIdContent);
					// The UUID goes into the pending TOC list. It reaches the final list only at
					// the next container end where deleteFlag is set.
					mappedTocUuidList.add(genericAuthority.getUUID(identifier).toString());

				} catch(IdentifierFactoryException e){
					logSevere("Error creating GA identifier.\n", e);
					throw new SAXException("Error creating GA identifier.\n", e );

				} catch (GAException e) {
					// A missing identifier is recognised only by this text in the exception
					// message.
					if (e.getMessage().indexOf("No data found for identifier")>-1) {
						logInfo("No data found for identifier.\n", e);
					}
					else{
						logSevere("GA Exception.\n", e);
						throw new SAXException("GA Exception.\n", e);
					}
				}
				getNodeIdContent = false;	
				currentNodeIdContent = new StringBuffer();
			}else {
				if (tocNodeIdElement.hasEntrySubstring(currentContext)) {
					getNodeIdContent = true;
				}
			}
		}

		// The event is forwarded unchanged, so the main output stream is not altered by this
		// filter.
		super.startElement(uri, localName, qName, atts);

	}

	public void characters(char[] ch, int start, int length) throws SAXException {

		// The delete control is replaced by each text chunk, while the other buffers append,
		// because a SAX parser may split text into several calls.
		if (getDeleteString) {
			receivedDeleteControl = new String(ch, start, length);
		}
		if (getMetadataContent) {
			currentMetadataContent.append(ch, start, length);
		}
		if (uuidFlag) {
			currentUuidContent.append(ch, start, length);
		}
		if (getCanonicalContent) {
			currentCanonicalContent.append(ch,start,length);
		}
		if (getNodeIdContent) {
			currentNodeIdContent.append(ch,start,length);
		}

		super.characters(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The context is read before removeElementContext, so it still ends with the element being
		// closed. Each check below runs for every end element, and a single element may match
		// several of them.
		String currentContext = getFullContext();

		if (dataUnitContainers.hasEntrySubstring(currentContext)) {
			
			// Queries run only if the container produced metadata and deleteFlag is set at its
			// end. Entries whose value is null are left out of the arrays.
			if (queryGroup.size() > 0 && deleteFlag) {
				
				String[] metadataName = new String[queryGroup.size()];
				String[] metadataValue = new String[queryGroup.size()];
				
				Set keyset= queryGroup.keySet();
				Iterator itr = keyset.iterator();
				
				int count = 0;
				while(itr.hasNext()) {
					String currentMetadataName = itr.next().toString();
					
					if(queryGroup.get(currentMetadataName)!=null){
						metadataName[count] = currentMetadataName;
						metadataValue[count] = queryGroup.get(currentMetadataName).toString();
						count++;
					}
				}
				
				try {
					
					if(docOutHandler != null){
						
					 // Doc UUIDs are those whose metadata matches every name and value pair in the
					 // doc domain.
					 List uuidList = getMetadataUUIDsAllMatched(metadataName, metadataValue,docMap.get(DOC_DOMAIN).toString());
					 mappedDocUuidList.addAll(uuidList);
					 
					 if(normOutHandler!= null && deleteNormUsingDoc){
						 //If both the n-reltarget and n-relbase have the same uuid from document node doubling the number of relations is necessary
						 int totalPossibleRelations = (2*uuidList.size());
						 String[] relaMetaName = new String[totalPossibleRelations];
						 String[] relaMetaValue = new String[totalPossibleRelations];
						 
						 for(int i=0;i<uuidList.size();i++){
							 relaMetaName[i] = "n-reltarget";
							 relaMetaValue[i] = uuidList.get(i).toString();
						 }
						 int offsetCounter=0;
						 for(int i=uuidList.size();i<totalPossibleRelations;i++){
							 
							 relaMetaName[i] = "n-relbase";
							 relaMetaValue[i] = uuidList.get(offsetCounter).toString();
							 offsetCounter++;
						 }
						 
						 mappedNormUuidList.addAll(getMetadataUUIDsAnyMatched(relaMetaName, relaMetaValue, normMap.get(NORM_DOMAIN).toString()));					 						 
					 }
					 
					}
					
					if(tocOutHandler != null){
						mappedTocUuidList.addAll(getMetadataUUIDsAllMatched(metadataName, metadataValue, tocMap.get(TOC_DOMAIN).toString()));	
					}
					
					// Otherwise relationships are queried with the container metadata.
					// queryBothRelations adds a second query in which the n-relbase pair becomes
					// n-reltarget with the same value, so {n-relbase=G, type=T} also queries
					// {type=T, n-reltarget=G}.
					if(normOutHandler!= null && !deleteNormUsingDoc){
						
						mappedNormUuidList.addAll(getMetadataUUIDsAllMatched(metadataName, metadataValue, normMap.get(NORM_DOMAIN).toString()));
						
						if(queryBothRelations ){
							
							List reverseMetaName = new ArrayList();
							List reverseMetaValue = new ArrayList();
							
							int relBaseId = -1;
							for(int k=0; k<metadataName.length; k++){
								if(metadataName[k].equalsIgnoreCase("n-relbase")){
									relBaseId = k;
								}else{
									reverseMetaName.add(metadataName[k]);
									reverseMetaValue.add(metadataValue[k]);
									
								}								
							}
							
							if (relBaseId >= 0){
								reverseMetaName.add("n-reltarget");
								reverseMetaValue.add(metadataValue[relBaseId]);								
							}
							
							mappedNormUuidList.addAll(getMetadataUUIDsAllMatched((String[])reverseMetaName.toArray(new String[reverseMetaName.size()]),(String[])reverseMetaValue.toArray(new String[reverseMetaName.size()]),normMap.get(NORM_DOMAIN).toString()));							
						}
						
					}			
					
					if(nimsOutHandler != null){
						
						mappedNimsUuidList.addAll(getMetadataUUIDsAllMatched(metadataName, metadataValue, nimsMap.get(NIMS_DOMAIN).toString()));		
					}
					
				} catch (UUIDException uid) {					
					logSevere("Error creating UUID.\n", uid);
					throw new SAXException("Error creating UUID.\n", uid);
				} catch (GAException gax) {
					logSevere("GA Exception.\n", gax);
					throw new SAXException("Error creating UUID.\n", gax);
				} catch (IndexedMetadataFactoryException imx) {
					logSevere("Error creating IndexedMetadata.\n", imx);
					throw new SAXException("Error creating IndexedMetadata.\n", imx);
				}
			}
			
			// Everything gathered inside the container is promoted or dropped together: uuid
			// elements, legacy ids, TOC node ids and query results. The pending lists are then
			// cleared either way.
			if (deleteFlag) {
				finalDocUuidList.addAll(mappedDocUuidList);
				finalTocUuidList.addAll(mappedTocUuidList);
				finalNormUuidList.addAll(mappedNormUuidList);
				finalNimsUuidList.addAll(mappedNimsUuidList);				
			}
			
			mappedDocUuidList.clear();
			mappedTocUuidList.clear();
			mappedNormUuidList.clear();
			mappedNimsUuidList.clear();
			
			getMetadataValues = false;
			queryGroup.clear();
		}

		// The UUID, taken from an attribute or from text, is added to the pending list of each
		// configured domain, including norm whatever deleteNormUsingDoc is set to.
		if (uuidElement.hasEntrySubstring(currentContext)) {	
			
			if(docOutHandler != null){
				mappedDocUuidList.add(currentUuidContent.toString());				
			}
			if(tocOutHandler != null){
				mappedTocUuidList.add(currentUuidContent.toString());
			}
			if(normOutHandler != null){
				mappedNormUuidList.add(currentUuidContent.toString());
			}
			if(nimsOutHandler != null){
				mappedNimsUuidList.add(currentUuidContent.toString());
			}
			
			currentUuidContent = new StringBuffer();
			uuidFlag = false;

		}

		if (legacyIDElements.hasEntrySubstring(currentContext)) {	
			// The legacy id is resolved separately in each configured domain. Norm is skipped when
			// its relationships come from the doc UUIDs instead.
			try {				 				
				if(docOutHandler != null){
					addLegacyUuid(mappedDocUuidList, docMap.get(DOC_DOMAIN).toString(), currentCanonicalContent.toString());
				}
				if(tocOutHandler != null){    
					addLegacyUuid(mappedTocUuidList, tocMap.get(TOC_DOMAIN).toString(), currentCanonicalContent.toString());
				}
				if(normOutHandler != null && !deleteNormUsingDoc){
					
					addLegacyUuid(mappedNormUuidList, normMap.get(NORM_DOMAIN).toString(), currentCanonicalContent.toString());
				}
				if(nimsOutHandler != null){
					
					addLegacyUuid(mappedNimsUuidList, nimsMap.get(NIMS_DOMAIN).toString(), currentCanonicalContent.toString());
				}				
				
			} catch (IdentifierFactoryException uid) {
				logSevere("Error creating UUID.\n", uid);
				throw new SAXException("Error creating UUID.\n", uid);
			} catch (GAException gax) {
				
				if (gax.getMessage().indexOf("No data found for identifier")>-1) {
					logInfo("No data found for identifier.\n", gax);
				}

				else{
					logSevere("GA Exception.\n", gax);
					throw new SAXException("GA Exception.\n", gax);
				}
			}
			
			currentCanonicalContent = new StringBuffer();
			getCanonicalContent = false;
		}		
		if(tocOutHandler != null && propertyExists(TOC_NODE_ID_ELEMENT)){

			// A node id given as element text is resolved here, once its text is complete.
			if(getNodeIdContent && tocNodeIdElement.hasEntrySubstring(currentContext)){

				try{

					Identifier identifier = Identifier.createIdentifier(tocMap.get(TOC_DOMAIN).toString(), guidBase+currentNodeIdContent.toString());
					mappedTocUuidList.add(genericAuthority.getUUID(identifier).toString());

				} catch(IdentifierFactoryException e){
					logSevere("Error creating GA identifier.\n", e);
					throw new SAXException("Error creating GA identifier.\n", e );

				} catch (GAException e) {
					if (e.getMessage().indexOf("No data found for identifier")>-1) {
						logInfo("No data found for identifier.\n", e);
					}
					else{
						logSevere("GA Exception.\n", e);
						throw new SAXException("GA Exception.\n", e);
					}
				}			
				getNodeIdContent = false;	
				currentNodeIdContent = new StringBuffer();
			}		
		}
		// The captured text is stored under the metadata name noted in startElement, and capture
		// stops.
		if (getMetadataValues) {
			String matchedContent = metadataElementsList.getMatchedListContent(currentContext);
			if(!matchedContent.equalsIgnoreCase("")){
				getMetadataContent = false;				
				queryGroup.put(metadataGroups.get(currentMetadataName.toString()), currentMetadataContent.toString());				
				currentMetadataContent = new StringBuffer();
			}
		}
		// The control value, from an attribute or from captured text, is judged here, after the
		// whole element has been read. It then governs the next container end.
		if (deleteAttributeList.hasEntrySubstring(currentContext)) {
			if (receivedDeleteControl.toUpperCase().indexOf(DELETE_TAG) >= 0 || receivedDeleteControl.equalsIgnoreCase(DELETE_TAG)) {
				deleteFlag = true;
			} else {
				deleteFlag = false;
			}
			getDeleteString = false;
		}	

		// Popped last, after every check that needs the closing element in the context.
		removeElementContext();

		super.endElement(uri, localName, qName);
	}

	/**
	 * Builds one IndexedMetadata per name and value pair in the given domain, and returns the
	 * UUIDs matching all of them. metadataValue must be at least as long as metadataName.
	 */
	public List getMetadataUUIDsAllMatched(String[] metadataName, String[] metadataValue, String domain) throws IndexedMetadataFactoryException, UUIDException, GAException{
		
		IndexedMetadata[] imArray = new IndexedMetadata[metadataName.length];		
		for(int i =0; i<imArray.length; i++){		
			imArray[i] = IndexedMetadata.createIndexedMetadata(domain, metadataName[i], metadataValue[i]);
		}
		
		return genericAuthority.getUUIDsAllMetadataMatched(imArray);
	}

	/**
	 * Same construction as the all-matched query, but the result comes from getUUIDs; it is used
	 * for the doubled target and base relationship list.
	 */
	public List getMetadataUUIDsAnyMatched(String[] metadataName, String[] metadataValue, String domain) throws IndexedMetadataFactoryException, UUIDException, GAException{

		IndexedMetadata[] imArray = new IndexedMetadata[metadataName.length];		
		for(int i =0; i<imArray.length; i++){
			imArray[i] = IndexedMetadata.createIndexedMetadata(domain, metadataName[i], metadataValue[i]);
		}

		return genericAuthority.getUUIDs(imArray);
	}

	/**
	 * dataId is taken from the group. The value "system", in any case, is replaced by the current
	 * time text plus the output file name without its directory, with all whitespace removed. For
	 * example, time "T1 T2" and path dir/run.xml give "T1T2run.xml".
	 */
	public void writeNLoadStart(EnhancedXMLWriterFilter xmlWriter, Map novusTypeMapParm) throws SAXException {
		
		String dataId ="";
    	if(novusTypeMapParm.get("dataId") != null){
    		dataId = novusTypeMapParm.get("dataId").toString();
    	
    		if(novusTypeMapParm.get("dataId").toString().equalsIgnoreCase("system")){
    			 
    			Calendar calender = Calendar.getInstance();
    			String currentTime = calender.getTime().toString();
    			
    			String loadFileName = "";
    			if (getCascadeContext() != null) {
    				loadFileName = getCascadeContext().getOutputFilepath();
    			}
    			
    			// The index is moved past the separator; with no separator, the whole path is the
    			// file name.
    			int fileSeparatorIndex = loadFileName.lastIndexOf(fileSeparator);
    			if (fileSeparatorIndex >= 0) {
    				fileSeparatorIndex++;
    			
    			}else{
    			
    				fileSeparatorIndex = 0;
    			}
    			loadFileName = loadFileName.substring(fileSeparatorIndex);
    			dataId = currentTime + loadFileName;
    			
    			dataId = dataId.replaceAll("\\s", "");
    		}
    	}
		
		AttributesImpl atts = new AttributesImpl();
		
		// With no dataId, n-load is written without the attribute.
		if(!dataId.equalsIgnoreCase("")){
			atts.addAttribute("", "dataid", "dataid","",dataId);
		}
		xmlWriter.startElement("","n-load","n-load",atts);
	}

	/**
	 * Converts each entry to a string in the caller's list, removes duplicates, and then writes
	 * one empty element per GUID, carrying guid and control attributes.
	 */
	public void writeDelete(EnhancedXMLWriterFilter xmlwriter, List uuids, String tag, String control) throws SAXException {

		if(uuids != null){
			
			// Legacy id lookups give GUID strings and metadata queries UUID objects; as strings
			// the same GUID from both is a duplicate.
			for(int i=0; i<uuids.size(); i++){
				uuids.set(i, uuids.get(i).toString());
			}
			CascadeArrayList.removeDuplicate(uuids);
			
			for(int i=0; i<uuids.size(); i++){				
				String nNodeGuid = uuids.get(i).toString();

				AttributesImpl myAtts = new AttributesImpl();
				myAtts.addAttribute("","guid","guid","",nNodeGuid);
				myAtts.addAttribute("","control","control","",control);
				xmlwriter.startElement("",tag,tag,myAtts);				
				xmlwriter.endElement("",tag,tag);
			}

		}
	}
	
	/**
	 * Appends the UUID as a string on success. An identifier with no data is logged and nothing is
	 * appended; any other authority error, and any identifier creation error, reaches the caller.
	 */
	private void addLegacyUuid(List uuidList, String domain, String legacyId) throws IdentifierFactoryException, GAException {
		try {
			Identifier identifier = Identifier.createIdentifier(domain, legacyId);
			uuidList.add(genericAuthority.getUUID(identifier).toString());
		} catch (GAException gax) {
			if (gax.getMessage().indexOf("No data found for identifier")>-1) {
				logInfo("No data found for identifier.\n", gax);
			} else {
				throw gax;
			}
		}
	}

	/**
	 * The fields are cleared before closing, so a second call does nothing. A close failure is
	 * logged without stopping the remaining writers.
	 */
	private void closeOutHandlers() {
		EnhancedXMLWriterFilter[] handlers = {docOutHandler, tocOutHandler, normOutHandler, nimsOutHandler};
		docOutHandler = null;
		tocOutHandler = null;
		normOutHandler = null;
		nimsOutHandler = null;
		for (int i = 0; i < handlers.length; i++) {
			if (handlers[i] != null) {
				try {
					handlers[i].close();
				} catch (Exception e) {
					logSevere("Error closing output handler.\n"+e.getMessage());
				}
			}
		}
	}

	public void writeDelete(EnhancedXMLWriterFilter xmlwriter, List uuids, String tag) throws SAXException {

		// Uses DEL as the control value.
		writeDelete(xmlwriter, uuids, tag, DELETE_TAG);
	}

	/**
	 * The file is named outFilePath + separator + prefix + base name + suffix + ".xml". The base
	 * name is the last part of the context output path without its extension, or "output" when
	 * there is no context. For example, run.xml with prefix del_, suffix _doc and outputPath /out
	 * gives /out/del_run_doc.xml.
	 */
	public EnhancedXMLWriterFilter createWriter(Map novusTypeMap) throws SAXException {
		
		
		EnhancedXMLWriterFilter xmlWriter = null;

		CascadeContext cascadeContext = getCascadeContext();
		
		String outPrefix="";
		String outSuffix = "";

		// A blank prefix or suffix is treated the same as a missing one.
		if (novusTypeMap.get(FILE_SUFFIX) != null && ! "".equals(novusTypeMap.get(FILE_SUFFIX).toString()) ) {
			outSuffix = (novusTypeMap.get(FILE_SUFFIX)).toString();						
		}
		
		if (novusTypeMap.get(FILE_PREFIX) != null && ! "".equals(novusTypeMap.get(FILE_PREFIX).toString()) ) {
			outPrefix = (novusTypeMap.get(FILE_PREFIX)).toString();			
		}

		
		int beginFileName = 0;
		int beginExtention = 0;

		String outName;
		// Load output path from the context, if defined
		if (cascadeContext != null) {
			
			outName = cascadeContext.getOutputFilepath();			
		}
		else {
			
			outName = "output";
		}

		// Find beginning of filename from entire path
		beginFileName = outName.lastIndexOf(fileSeparator);

		// Find beginning of extension from output filename
		beginExtention = outName.lastIndexOf(".");
		// With no dot in the file name, or only a leading dot, the whole name is kept as the base name.
		if (beginExtention <= beginFileName + 1) {
			beginExtention = outName.length();
		}

		/**
		 * If an output path is provided in the novus type group, it is used;
		 * otherwise the directory of the output file path is used.
		 */

		String outFilePath;

		// An outputPath from the group is used as given. Otherwise the directory of the output
		// path is used, including its trailing separator.
		if(novusTypeMap.get(OUTPUT_PATH) != null){
			outFilePath = (novusTypeMap.get(OUTPUT_PATH)).toString();
			
		}
		else{
			//Use the directory of the output file path if no output path is mentioned
			outFilePath = outName.substring(0, beginFileName + 1);						
		}
		
		/**
		 *  If outFilePath directory doesn't exist, create it
		 */
		File fileExistsTest = new File(outFilePath);
		
		// The path is made absolute only when the directory had to be created here.
		if(!fileExistsTest.exists()) {
			fileExistsTest.mkdirs();
			outFilePath=fileExistsTest.getAbsolutePath();
			logInfo(outFilePath + " directory created.");			
		}		

		/**
		 * Output filename is the filename of the output path without the path or
		 * extension
		 */
		String fileName = outName.substring(beginFileName + 1, beginExtention);

		// Build output file name and create output stream

		String outFile = outFilePath + fileSeparator + outPrefix + fileName + outSuffix + ".xml";
		
		// Create writer for output file
		try {
			// The file is written as UTF-8. Any failure to open it, such as a missing directory,
			// fails the parse.
			xmlWriter = new EnhancedXMLWriterFilter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(outFile),
							"utf-8")));
		} catch (Exception e) {
			
			logSevere("Error in data file creation.\n"+e.getMessage());
			throw new SAXException("Error creating output file", e);
		}

		return xmlWriter;		
	}

	/**
	 * A delete element is written only for a domain that has a writer and a non-empty final list.
	 * TOC nodes use the configured action or DELBRANCH, and the other domains use DEL.
	 */
	public void endDocument() throws SAXException {

		if(docOutHandler != null && finalDocUuidList.size() >0){		   
			writeDelete(docOutHandler, finalDocUuidList,"n-document");

		}
		if (tocOutHandler != null && finalTocUuidList.size()>0){	
			if(isTocNodeAction){
				writeDelete(tocOutHandler, finalTocUuidList, "n-node", tocNodeAction);
				// Cleared after use, so the action does not carry over to a later document.
				tocNodeAction = "";
				isTocNodeAction = false;
			}else{
				writeDelete(tocOutHandler, finalTocUuidList, "n-node", "DELBRANCH");
			}
		}
		if (normOutHandler != null && finalNormUuidList.size()>0){
			writeDelete(normOutHandler, finalNormUuidList,"n-relationship");		
		}
		if(nimsOutHandler != null && finalNimsUuidList.size()>0){
		   writeDelete(nimsOutHandler, finalNimsUuidList,"n-nims");		
		}

		// Each writer closes n-load, flushes and closes its file, and is set to null, so the
		// cleanup in parse skips it.
		if (docOutHandler != null){
			docOutHandler.endElement("","n-load","n-load");
			try {
				docOutHandler.flush();
				docOutHandler.close();
				docOutHandler = null;
			} catch (Exception e) {
				logSevere("Error flushing document output handler.\n"+e.getMessage());
				throw new SAXException("Error flushing document output handler.\n", e);
			}
		}

		if (tocOutHandler != null){
			tocOutHandler.endElement("","n-load","n-load");
			try {
				tocOutHandler.flush();
				tocOutHandler.close();
				tocOutHandler = null;
			} catch (Exception e) {
				logSevere("Error flushing toc output handler.\n"+e.getMessage());
				throw new SAXException("Error flushing toc output handler.\n", e);
			}
		}

		if (normOutHandler != null){
			normOutHandler.endElement("","n-load","n-load");
			try {
				normOutHandler.flush();
				normOutHandler.close();
				normOutHandler = null;
			} catch (Exception e) {
				logSevere("Error flushing norm output handler.\n"+e.getMessage());
				throw new SAXException("Error flushing norm output handler.\n", e);
			}
		}

		if (nimsOutHandler != null){
			nimsOutHandler.endElement("","n-load","n-load");
			try {
				nimsOutHandler.flush();
				nimsOutHandler.close();
				nimsOutHandler = null;
			} catch (Exception e) {
				logSevere("Error flushing nims output handler.\n"+e.getMessage());
				throw new SAXException("Error flushing nims output handler.\n", e);
			}
		}
		// Marks the chain's main output file for deletion when the JVM exits, leaving only the
		// delete load files.
		if (deleteChainOutput && getCascadeContext() != null) {
			File mainOutFile = new File(getCascadeContext().getOutputFilepath());			
			mainOutFile.deleteOnExit();
		}
		// Forwarded only after every delete file has been written and closed.
		super.endDocument();
	}
}
