/*
 * Reads configured XML and writes a separate TOC file of n-load and n-node elements, while passing
 * the document's own events downstream. startDocument reads the properties and picks one of three
 * input modes ("all", "document" or "header"). It also opens the TOC writer and, when registering
 * nodes, connects to GenericAuthority. startElement, characters and endElement keep an XPath stack
 * and a set of flags, collecting heading text or mapped label, rank and id values. When a node is
 * complete, endElement (same-source headings) or processMappedOrHiararchyToc (document and header
 * input) derives a guid and finds a parent guid in parentGuidList, then writes an n-node with
 * rank, parent, label, metadata and doc guid. The parse methods close the TOC file and the
 * GenericAuthority connection however the parse ends.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.caltarix.cascade.util.JAXBFactory;
import com.caltarix.cascade.util.NASPretender;
import com.caltarix.cascade.util.ParameterGroup;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.TransferObjectImpl;
import com.caltarix.cascade.util.XPathStack;
import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.IdentifierFactoryException;
import com.westgroup.publishingservices.genericauthority.DataNotFoundException;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Filter that processes arbitrary XML input files and generates
 * Novus TOC output (n-load / n-node elements).
 * 
 * Based upon the properties given, the input is searched for TOC
 * element tags.  Contents of TOC tags, or configured attribute values,
 * become the node labels, ranks and identifiers.
 *
 */
public class NovusTOCGenerationFilter extends ContextAwareBaseFilter {

   /**
    * Each start element pushes its qName and endElement pops it last, so toXPathString() always
    * includes the current element; every configured pattern is matched against that string.
    */
   private XPathStack curElementStack = new XPathStack();
   /**
    * In same-source mode this holds the 1-based level parsed from the headings map. In hierarchy
    * mode it starts at -1, rises at each node start and falls at each node end, and indexes
    * labelsList, rankList and parentGuidList.
    */
   private int curHeadingLevel = 0;
   private AttributesImpl emptyAtts = new AttributesImpl();
   /**
    * Static, but replaced with a new factory in every startDocument; it is only drawn on in
    * retrieveIdentifier when a legacy id has no identifier yet.
    */
   private static UUIDFactory uuidFactory = null;
   /**
    * Set to the number of heading map entries in same-source mode; it sizes headingContentBuffers
    * and headingComparatorList and bounds the loops that clear them.
    */
   private static int headingLevels = 4;
   /**
    * Headings whose level, after the increment in endElement, reaches this value wait in
    * docLevelTocBufferList until the document guid is known; 0 means it takes the number of
    * configured headings.
    */
   private int docHeadingLevel = 0;


   /**
    * Holds the tocHeadings parameter. Only its first parameter group is used, as a map from
    * heading XPath to a value such as "heading-level2".
    */
   private CompoundParameter headingsCompoundParameter;
   private Map docHeadingsMap = new HashMap();
   // Used for multiple doc mode to define the writing of the n-toc-view block.
   private String currDocGuid;
   /**
    * Parallel to docLevelMetadataBufferList: entry k of each list belongs to the same pending
    * heading node, and both are flushed together at the end of a document element.
    */
   private List docLevelTocBufferList = new ArrayList();
   private List docLevelMetadataBufferList = new ArrayList();



   private String resourceuri;

   /**
    * Compared with the element's qName, not its XPath, so any element with a listed name marks a
    * document boundary wherever it appears.
    */
   private List docElements = new ArrayList();
   /**
    * The qName, compared without case, whose text is gathered into currDocGuid and written as
    * n-doc-guid.
    */
   private String docGuidElement;
   private String curRank;

   /**
    * Used as the description prefix for mapped keys whenever no description element supplied text.
    */
   private String guidBase = "";
   /**
    * Comes from the "uuid" attribute of the current heading; it is used as the node guid once and
    * then cleared, unless nodes are being registered.
    */
   private String currentInHeadingGuid = "";
   /**
    * Written as the control attribute of every n-node; startDocument validates it, and input
    * control attributes or elements reading "delete" change it to "DELETE".
    */
   private String controlValue = "ADD";
   
   /**
    * Only the value "concatLabels" is tested; any other value selects unique-id or
    * description-plus-node-id keys.
    */
   public String guidGenerationType = "mappedElements";
   
   private String parentGuid = "";
   /**
    * The guid of the node written last. The node-start and node-end code reads it after
    * processMappedOrHiararchyToc to add it as an attribute on the released element.
    */
   private String nNodeGuid = "";

   /**
    * One label per hierarchy level, indexed by curHeadingLevel; the concatLabels key joins the
    * entries from level 0 to the current one.
    */
   private ArrayList labelsList = new ArrayList();

   // In Hierarchical TOC parentGuid list is saved here for document node.
   private ArrayList parentGuidListForDoc = new ArrayList();

   /**
    * Non-null only when registerTocNodes is set and a domain is given; the parse methods close it
    * and set it back to null.
    */
   private GenericAuthority ga = null;

   private boolean registerTocNodes = false;

   // Indicates whether the input TOC is Hiararchy or mapped.
   // Default is mapped.
   private boolean isHiararchyToc = false;

   // New node flags to identify TOC node boundaries and actual TOC elements.
   // Writing of TOC ndoes are suppressed when embeded in document.
   private boolean afterFirstNodeInHiararchy = false;
   /**
    * Set at each node start and cleared when a node end writes that node. A parent already written
    * when its first child started is then not written again at its own end.
    */
   private boolean processLastNodeInHiararchy = true;
   
   /**
    * When false no TOC file is created, so tocOutHandler stays null and the n-load start and end
    * elements are skipped.
    */
   private boolean generateNodes = true;
   
   private boolean getMetadataContent = false;
   /**
    * Collects the events of configured metadata elements inside a node, replayed into an
    * n-toc-metadata element of the TOC output.
    */
   private SAXEventBuffer metadataBuffer = new SAXEventBuffer();
   /**
    * In document mode it holds all events of a TOC node element, so the guid attribute can be
    * added to the first start element before the events reach downstream.
    */
   private SAXEventBuffer embeddedNodeBuffer = new SAXEventBuffer();
   private boolean bufferEmbeddedNodes = false;
   
   // Flags content within a TOC node.
   private boolean inNode = false;

   private String fileType = "";

   // Identifier domain that discribes the source.
   private String domain = null;

   /* Matching element strings are from XML input file specified 
    * via configuration 
    */
   // Matches description.
   private CascadeArrayList tocDescriptionElement = new CascadeArrayList();

   // Matches rank.
   private CascadeArrayList tocRankElement = new CascadeArrayList();

   // Matches Node.
   private CascadeArrayList tocNodeElement = new CascadeArrayList();

   // Matches label.
   private CascadeArrayList tocLabelElement = new CascadeArrayList();

   // Matches unique id.
   private CascadeArrayList tocUniqueIdElement = new CascadeArrayList();

   // Matches node id.
   private CascadeArrayList tocNodeIdElement = new CascadeArrayList();
   
   // Matches Node Attribute Guid.
   private CascadeArrayList tocNodeGUIDAttrName = new CascadeArrayList();

   // Matches parent unique id.
   private CascadeArrayList tocParentNodeIdElement = new CascadeArrayList();

   // Matches hierarchical parent unique id.
   private CascadeArrayList tocHierarchicalNodeIdElement = new CascadeArrayList();

   /**
    * Patterns for the control attribute or element whose value "delete" switches controlValue to
    * "DELETE".
    */
   private CascadeArrayList controlAttOrElement = new CascadeArrayList();
   
   private CascadeArrayList tocHierarchicalElem = new CascadeArrayList();
   private CascadeArrayList tocHierarchicalNodeElement = new CascadeArrayList();
   
   private CascadeArrayList tocMetadataElement = new CascadeArrayList();

   // Help Toc Heading Levels
   private String currentInHeadingElement;
   /**
    * In same-source mode entry level-1 holds the next rank to hand out at that heading level, as a
    * numeric string; in hierarchy mode entry curHeadingLevel holds the rank read for that level.
    */
   private ArrayList rankList = new ArrayList();
   /**
    * Index level-1 holds the text of the most recent heading at that level; joined from index 0
    * upward they form the key for the heading's guid.
    */
   private ArrayList headingContentBuffers = new ArrayList();
   private boolean inHeading = false;
   private boolean foundDocLevel = false;

   // Flags TOC term content to be collected.
   private boolean getTocContent = false;
   // Flag for delbranch control
   private boolean isDelBranch = false;
   private boolean isDelBranchWritten = false;
   private String currentTocContent = "";
   private boolean externalResourceAvailable = false;
   private boolean getDocGuid = false;

   private int tocStartRankLevel = 0;

   /**
    * Index 0 is reserved for a parent above the top heading, found through the external resource,
    * and index n holds the guid of the node at level n. The entries "1" and "" both mean no guid,
    * and the parent search skips them.
    */
   private ArrayList parentGuidList = new ArrayList();
   // Last heading content per level, used to detect heading changes.
   private ArrayList headingComparatorList = new ArrayList();

   
   private static final String fileSeparator = System.getProperty("file.separator");

   // TOC out handler.
   private EnhancedXMLWriterFilter tocOutHandler = null;
   private String languageAttr;
   private JAXBFactory xmlAccesor;
   
   /**
    * Matched with String.matches, so the whole GAException message must fit. A message naming an
    * identifier that exists counts as the type already being present and is only logged at info
    * level.
    */
   private static final String IDENTIFIER_TYPE_ALREADY_EXISTS = 
      "(Identifier.*exists.*)";
   
   public static final String NOVUS_LOAD_ELEMENT = "n-load";
   public static final String NOVUS_DATAID_ATT = "dataid";
   public static final String NOVUS_CONTROL_ATT = "control";
   public static final String NOVUS_NOTIFY_ATT = "notify";

   public static final String NOVUS_REL_GUID_ATT = "guid"; 
   public static final String N_NODE = "n-node";

   
   public static final String HEADING_LEVEL_TEXT = "heading-level";
   public static final String RANK_HEADINGS_STARTING_AT_LEVEL = "rankHeadingsStartingAtLevel";
   public static final String TOC_HEADINGS = "tocHeadings";
   public static final String DOC_GUID_ELEMENT = "docGuidElement";
   public static final String DOC_HEADING_LEVEL = "docHeadingLevel";
   public static final String RESOURCE_NAME = "topLevelHeadingsFile";
   public static final String TOC_FILE_SUFFIX = "tocFileSuffix";
   public static final String TOC_FILE_PREFIX = "tocFilePrefix";
   public static final String GUID_BASE = "guidBase";
   public static final String REGISTER_TOC_NODES = "registerTocNodes";
   public static final String DATAID_VALUE = "dataidValue";
   public static final String NOTIFY = "notify";
   public static final String CONTROL_VALUE = "controlValue";
   public static final String DOMAIN = "domain";
   public static final String DOC_ELEMENTS = "beginDocElements";
   public static final String LANGUAGE_ATTRIBUTE = "languageAttribute";
   public static final String INPUT_FILE_TYPE = "inputFileType";
   /**
    * Same-source input is the default when inputFileType is not set; document and header input use
    * the mapped element properties instead of the headings map.
    */
   public static final String DOC_ONLY_INPUT = "document";  // "document" = same source for document and toc
   public static final String HEADER_INPUT = "header";
   public static final String SAME_SOURCE_INPUT = "all";
   public static final String SAME_SOURCE_UUID_ATTR = "uuid";
   public static final String CONTROL_ATTRIBUTE = "controlAttribute";
   public static final String HIARARCHY_TOC = "hiararchyToc";
   
   private boolean debug = false;

   // TOC content element property names
   public static final String TOC_LABEL_ELEMENT = "tocLabelElement";
   public static final String TOC_DESC_ELEMENT = "tocDescriptionElement";
   public static final String TOC_RANK_ELEMENT = "tocRankElement";
   public static final String TOC_NODE_ELEMENT = "tocNodeElement";
   public static final String TOC_NODE_GUID_ATTR_NAME = "tocNodeGUIDAttrName";
   public static final String TOC_NODE_ID_ELEMENT = "tocNodeIdElement";
   public static final String TOC_UNIQUE_ID_ELEMENT = "tocUniqueIdElement";
   public static final String TOC_PARENT_NODE_ID_ELEMENT = "tocParentNodeIdElement";
   public static final String TOC_HIERARCHICAL_NODE_ID = "tocHierarchicalNodeIdElement";
   public static final String TOC_HIERARCHY_ELEMENT = "tocHierarchicalElement";
   public static final String GUID_GENERATION = "guidGeneration";
   public static final String TOC_HIARARCHICAL_NODE = "tocHierarchicalNodeElement";
   public static final String GENERATE_NODES = "generateNodes";
   public static final String TOC_METADATA_ELEMENT = "tocMetadataElement";

   
   /**
    * Set by each retrieveIdentifier call: false when the legacy id was found, true when a new
    * identifier had to be created.
    */
   public boolean legacyIdNotRegistered = true;

   /* Temporary variables for the various terms */
   private String tocMappedDesc = "";
   private String tocMappedRank = "";
   private String tocMappedLabel = "";
   private String tocConcatenatedLabels = "";
   private String tocMappedUniqueId = "";
   private String tocMappedNodeId = "";
   private String tocMappedParentNodeId = "";
   private String tocHierarchicalNodeId = "";
   
   /**
    * Created only for header and document input. It maps a normalized unique key to the guid it
    * produced, so a later node naming that key as its parent can reuse the guid.
    */
   private HashMap parentGuidMapTocSource = null;

   /**
    * Constructor for NovusTOCGenerationFilter.
    * @throws SAXException 
    */
   public NovusTOCGenerationFilter() throws SAXException {
      super();
      // init only registers property names; all values are read later in startDocument, so changes
      // to properties take effect per document.
      this.init();
   }


   /**
    * Constructor for NovusTOCGenerationFilter.
    * @param argParent
    * @throws SAXException
    */
   public NovusTOCGenerationFilter(XMLReader argParent) throws SAXException {
      super(argParent);
      this.init();
   }
   
   /**
    * The finally block runs whether or not parsing failed. If closing GenericAuthority fails, the
    * SAXException thrown there replaces any exception the parse itself raised.
    */
   public void parse(String systemId) throws SAXException, IOException {
      try {
         super.parse(systemId);
      } 
      finally {
         closeTocOutput();
         if (ga != null) {
            try {
               GenericAuthorityProvider.closeGenericAuthority();
            } catch (GAException e) {
               logSevere("Exception occured closing GenericAuthority connection.\n" + 
                     e.getMessage());
               throw new SAXException(e);
            }
            ga = null;
         }
      }
   }

   /**
    * Closes the TOC output file of a parse that ended before endDocument closed it.
    */
   private void closeTocOutput() {
      // endDocument closes the handler and sets it to null, so this only closes a file left open
      // by a parse that stopped early; the null assignment keeps a second call from closing it
      // twice.
      if (tocOutHandler != null) {
         try {
            tocOutHandler.close();
         } catch (Exception e) {
            logSevere("Error closing Toc output file: " + e.getMessage());
         }
         tocOutHandler = null;
      }
   }

   /**
    * Same cleanup as parse(String): the TOC file and the GenericAuthority connection are closed
    * even when the parse throws.
    */
   public void parse(InputSource input) throws SAXException, IOException {
	      try {
	         super.parse(input);
	      } 
	      finally {
	         closeTocOutput();
	         if (ga != null) {
	            try {
	               GenericAuthorityProvider.closeGenericAuthority();
	            } catch (GAException e) {
	               logSevere("Exception occured closing GenericAuthority connection.\n" + 
	                     e.getMessage());
	               throw new SAXException(e);
	            }
	            ga = null;
	         }
	      }
	   }

   /**
    * Every property read in startDocument except languageAttribute's companions is listed here; a
    * new property must be registered here as well as read there.
    */
   private void init() {
          
      // TOC Filter
      this.setRecognizedProperty(TOC_HEADINGS);
      this.setRecognizedProperty(RANK_HEADINGS_STARTING_AT_LEVEL);
      this.setRecognizedProperty(RESOURCE_NAME);
      this.setRecognizedProperty(DOC_GUID_ELEMENT);
      this.setRecognizedProperty(DOC_HEADING_LEVEL);
      this.setRecognizedProperty(LANGUAGE_ATTRIBUTE);
      this.setRecognizedProperty(DOC_ELEMENTS);
      this.setRecognizedProperty(TOC_FILE_SUFFIX);
      this.setRecognizedProperty(TOC_FILE_PREFIX);
      this.setRecognizedProperty(GUID_BASE);
      this.setRecognizedProperty(DOMAIN);
      this.setRecognizedProperty(REGISTER_TOC_NODES);
      this.setRecognizedProperty(INPUT_FILE_TYPE);
      
      this.setRecognizedProperty(TOC_NODE_ELEMENT);
      this.setRecognizedProperty(TOC_UNIQUE_ID_ELEMENT);
      this.setRecognizedProperty(TOC_LABEL_ELEMENT);
      this.setRecognizedProperty(TOC_DESC_ELEMENT);
      this.setRecognizedProperty(TOC_RANK_ELEMENT);
      this.setRecognizedProperty(TOC_NODE_ID_ELEMENT);
      this.setRecognizedProperty(TOC_PARENT_NODE_ID_ELEMENT);
      this.setRecognizedProperty(TOC_HIERARCHICAL_NODE_ID);
      
      this.setRecognizedProperty(CONTROL_ATTRIBUTE);
      this.setRecognizedProperty(CONTROL_VALUE);
      this.setRecognizedProperty(GUID_GENERATION);
      this.setRecognizedProperty(TOC_HIERARCHY_ELEMENT);
      this.setRecognizedProperty(HIARARCHY_TOC);
      this.setRecognizedProperty(TOC_HIARARCHICAL_NODE);
      this.setRecognizedProperty(GENERATE_NODES);
      this.setRecognizedProperty(TOC_METADATA_ELEMENT);
      this.setRecognizedProperty(TOC_NODE_GUID_ATTR_NAME);
      
   }


   /** 
    * This routine initializes the heading levels, guidBase, domain, registerTocNodes.
    * */
   public void startDocument() throws SAXException {

      // Init guidBase, default is none.
      if (propertyExists(GUID_BASE)) {
         guidBase = getStringValue(GUID_BASE);
      }
      if (propertyExists(DOMAIN))  {
         domain = getStringValue(DOMAIN);
      }
      if (propertyExists(REGISTER_TOC_NODES)) {
         registerTocNodes = getBooleanValue(REGISTER_TOC_NODES);
      }
      if (propertyExists(INPUT_FILE_TYPE)) {
         fileType= getStringValue(INPUT_FILE_TYPE);
      }
      // If undefined use same tags to get document and toc.
      else {
        // With no inputFileType the same elements supply both the document and the headings, which
        // requires tocHeadings, beginDocElements and docGuidElement.
        fileType=  SAME_SOURCE_INPUT;         
      }
      if (propertyExists(TOC_HIERARCHY_ELEMENT)) {
         tocHierarchicalElem.addAll((List) getListValue(TOC_HIERARCHY_ELEMENT));
      }
      if (propertyExists(DOC_HEADING_LEVEL)) {
         docHeadingLevel = getIntValue(DOC_HEADING_LEVEL);
      }
      if(propertyExists(CONTROL_ATTRIBUTE)) {
         controlAttOrElement.addAll((List) getListValue(CONTROL_ATTRIBUTE));
      }

      if(propertyExists(CONTROL_VALUE)) {
         controlValue = (String) getStringValue(CONTROL_VALUE);
         // DELBRANCH is detected without case, and it later limits same-source output to the first
         // heading node written.
         if(controlValue!=null && controlValue.equalsIgnoreCase("DELBRANCH")){
            isDelBranch =true;
         }	
         // Accepted values are compared with case; anything else stops the run with a SAXException
         // before the TOC file is opened.
         if(controlValue.equals("ADD")||controlValue.equals("UPDATE")||controlValue.equals("DELETE")||controlValue.equals("DEL") || controlValue.equals("DELBRANCH")) {

         } else {
            this.logSevere("Value: " + controlValue + " is not a valid control value.  Valid values are 'ADD' 'UPDATE' 'DEL' 'DELETE' or 'DELBRANCH'.");

            throw new SAXException("Value: " + controlValue + " is not a valid control value.  Valid values are 'ADD' 'UPDATE' 'DEL' 'DELETE' or 'DELBRANCH'.");
         }
      }

      if (propertyExists(GUID_GENERATION)) {
         guidGenerationType = getStringValue(GUID_GENERATION);
      }
      
      if(propertyExists(GENERATE_NODES)) {
         generateNodes = getBooleanValue(GENERATE_NODES);
      }
      
      if (propertyExists(TOC_METADATA_ELEMENT)) {
         tocMetadataElement.addAll((List)getListValue(TOC_METADATA_ELEMENT));
      }

      if (propertyExists(TOC_NODE_ELEMENT)) {
         tocNodeElement.addAll((List)getListValue(TOC_NODE_ELEMENT));
      }

      // Initialize hiararchy toc.  Default is mapped.
      if (propertyExists(HIARARCHY_TOC)) {
         isHiararchyToc = getBooleanValue(HIARARCHY_TOC);
         if (isHiararchyToc) {
            // Starting at -1 lets the first node start raise the level to 0, so list index 0
            // belongs to the outermost node.
            curHeadingLevel = -1;
         }
      }
 
      if (propertyExists(TOC_HIARARCHICAL_NODE)) {
          tocHierarchicalNodeElement.addAll((List)getListValue(TOC_HIARARCHICAL_NODE));     
      }

      
      // Get the heading elements for same source input.
      if (fileType.equalsIgnoreCase(SAME_SOURCE_INPUT)) {
         
         // The external headings resource is only used in same-source mode, to find a parent for
         // level-1 headings; if binding fails, the run goes on without it.
         resourceuri = getStringValue(RESOURCE_NAME);
         // Setup connection to the external resource.
         if (resourceuri != null && !("".equalsIgnoreCase(resourceuri))) {
            try {
               xmlAccesor = new JAXBFactory(resourceuri);
               externalResourceAvailable = true;
            } catch (Exception e) {
               this.logSevere("External Resource binding unsuccessful.", e);
               externalResourceAvailable = false;
            }
         }

         // The map keys are heading XPaths matched against the element stack, and the values name
         // the level after the "heading-level" prefix.
         headingsCompoundParameter = this.CompoundParameterValue(TOC_HEADINGS);
         java.util.List paramGroups = headingsCompoundParameter.getParameterGroups();

         ParameterGroup item = (ParameterGroup)paramGroups.get(0);
         docHeadingsMap = item.getParameterMap();

         // Assumes the configured levels are numbered 1 to N; with three map entries, for example,
         // buffers 0 to 2 are created and level 3 uses index 2.
         headingLevels = docHeadingsMap.size();

         if (docHeadingLevel == 0 ) {
            docHeadingLevel = docHeadingsMap.size(); 
         }

         int i;

         // initialize the heading content buffers.
         for (i = 0; i < headingLevels; i++) {
            StringBuffer contentBuffer = new StringBuffer();
            StringBuffer comparatorBuffer = new StringBuffer();

            headingContentBuffers.add(i, contentBuffer);
            headingComparatorList.add(i, comparatorBuffer);
         }



         // Heading Levels are defined now see if heading ranks are rolled up.
         if (getStringValue(RANK_HEADINGS_STARTING_AT_LEVEL)!= null && getStringValue(RANK_HEADINGS_STARTING_AT_LEVEL).length() >0) {
            // Headings at or above this level get a fresh rank from getRank; lower levels reuse
            // rankList[level-1]. The default 0 sends every heading through getRank.
            tocStartRankLevel = Integer.parseInt(getStringValue(RANK_HEADINGS_STARTING_AT_LEVEL));
         }

         // Initialize active rank buffers.
         Set set = docHeadingsMap.entrySet();
         Iterator iter = set.iterator();
         // Add a level 0 for the doc node.
         parentGuidList.add("1");

         while(iter.hasNext()){
            Map.Entry e = (Map.Entry) iter.next();
            rankList.add("1");
            parentGuidList.add("1");
         }
      } // end same source file
      // Output Toc writer is created to tie to input file.
      if (generateNodes) {
         // The writer is built from the output path and must exist before the n-load start element
         // is written below.
         createTocOutWriter();
         tocOutHandler.startDocument();
      }


      if (fileType.equalsIgnoreCase(DOC_ONLY_INPUT) || fileType.equalsIgnoreCase(SAME_SOURCE_INPUT)) {
         // Config file must specify the document guid and document break element(s).
         docGuidElement = getStringValue(DOC_GUID_ELEMENT);

         // Document and same-source input need document break elements to know where each
         // document's TOC nodes close and where n-tocview is written.
         if (getStringValue(DOC_ELEMENTS)== null || "".equals(getStringValue(DOC_ELEMENTS))) {
            throw new SAXException("SAXNovusWrapperFiler: Must supply document break element(s) in the config file");
         }

         docElements = (List) getListValue(DOC_ELEMENTS);
         // In same-source mode, with no node elements configured, each document element is treated
         // as a TOC node.
         if (fileType.equals(SAME_SOURCE_INPUT) && tocNodeElement.size() ==0 ) {
            tocNodeElement.addAll(docElements);
         }

        // Hierarchy TOCs may omit the document guid element; mapped and same-source TOCs cannot.
        if ((docGuidElement == null || "".equals(docGuidElement)) && !isHiararchyToc) {
            throw new SAXException("SAXNovusWrapperFiler: Must supply document GUID source identifier element in the config file");
         }
      } // end document only or same source file

      // Header and document input read node values from configured elements or attributes;
      // hierarchical node ids are read only for document input.
      if (fileType.equalsIgnoreCase(HEADER_INPUT) || fileType.equalsIgnoreCase(DOC_ONLY_INPUT)) {
         parentGuidMapTocSource = new HashMap(); 
         if (propertyExists(TOC_LABEL_ELEMENT)) {
            tocLabelElement.addAll((List) getListValue(TOC_LABEL_ELEMENT));
         }
         if (propertyExists(TOC_UNIQUE_ID_ELEMENT)) {
            tocUniqueIdElement.addAll((List) getListValue(TOC_UNIQUE_ID_ELEMENT));
         }
         if (propertyExists(TOC_RANK_ELEMENT)) {
            tocRankElement.addAll((List) getListValue(TOC_RANK_ELEMENT));
         }
         if (propertyExists(TOC_NODE_ID_ELEMENT)) {
            tocNodeIdElement.addAll((List) getListValue(TOC_NODE_ID_ELEMENT));
         }
         if (propertyExists(TOC_PARENT_NODE_ID_ELEMENT)) {
            tocParentNodeIdElement.addAll((List) getListValue(TOC_PARENT_NODE_ID_ELEMENT));
         }
         if (fileType.equalsIgnoreCase(DOC_ONLY_INPUT)){
            if (propertyExists(TOC_HIERARCHICAL_NODE_ID)) {
               tocHierarchicalNodeIdElement.addAll((List) getListValue(TOC_HIERARCHICAL_NODE_ID));
            }
         }
         if (propertyExists(TOC_NODE_GUID_ATTR_NAME)) {
             tocNodeGUIDAttrName.addAll((List)getListValue(TOC_NODE_GUID_ATTR_NAME));
         }
      }

      if (propertyExists(TOC_DESC_ELEMENT)) {
         tocDescriptionElement.addAll((List) getListValue(TOC_DESC_ELEMENT));   
      }

      
      
      // Initialize GenericAuthority if registering Toc Nodes.
      if(registerTocNodes && domain!= null && 
		  !domain.equals("")	) {

         List identifierTypes = null;
         try {
         	ga = GenericAuthorityProvider.getGenericAuthority(
         		false);
         } catch (GAException e) {
            super.logSevere("Exception occurred while creating Generic Authority " +
               "instance.\n" + e.getMessage());
				throw new SAXException(e);
			}
         try {
            identifierTypes = ga.getIdentifierTypes();
         } catch (GAException e) {
            super.logSevere("Exception occurred while getting identifier types " +
				"in Generic Authority.\n" + e.getMessage());
			throw new SAXException(e);
		}

		// if the domain is not found in the list of existing
		// identifier types, add it.
         if (!identifierTypes.contains(domain)) {
           Properties oProps = new Properties();
           oProps.setProperty("name", domain.toString());	
           try {
        	  ga.newIdentifierType(oProps);
        	  ga.commitTxn();
           }catch (GAException e) {
        	  String errorMessage = e.getMessage();
        	  if (!errorMessage.matches(IDENTIFIER_TYPE_ALREADY_EXISTS)) {
                 super.logSevere("Exception occurred while creating new identifier " +
                    "type in Generic Authority.\n" + e.getMessage());
                 throw new SAXException(e);
      		  }
              else {
                 super.logInfo("Exception occurred while creating new identifier " +
                    "type in Generic Authority.\n" + e.getMessage());
              }	
      	   } catch (SQLException e) {
               super.logSevere("Exception occurred while creating new identifier " +
            	  "type in Generic Authority.\n" + e.getMessage());
               throw new SAXException(e);
           }
		}
	}

   try{		      
      // Created for every document before super.startDocument; a failure stops the run before any
      // document events pass downstream.
      uuidFactory = new UUIDFactory();
   } 
   catch(Exception e) {
      super.logSevere("Exception occurred while creating UUID Factory.\n" + e.getMessage());
      throw new SAXException(e);
   }
   
   super.startDocument();
   
   // Metadata events are kept rather than passed on, so they appear only inside n-toc-metadata in
   // the TOC output.
   metadataBuffer.setBuffering(true);
   metadataBuffer.setPassEvents(false);
   
   if (generateNodes) {
      // The n-load root carries a lang attribute only when languageAttribute is non-empty; it
      // stays open until endDocument closes it.
      languageAttr = (String) getStringValue(LANGUAGE_ATTRIBUTE);
      if (languageAttr != null && languageAttr.length()>0) {
         AttributesImpl myAtts = new AttributesImpl();
         myAtts.addAttribute("","lang","lang","",languageAttr);
         tocOutHandler.startElement("",NOVUS_LOAD_ELEMENT, NOVUS_LOAD_ELEMENT,myAtts);
      }
      else {
         tocOutHandler.startElement("",NOVUS_LOAD_ELEMENT, NOVUS_LOAD_ELEMENT,emptyAtts);
      }
   }
   
   }


   public void startElement(String uri,
         String localName,
         String qName,
         Attributes atts)
   throws SAXException {

      curElementStack.push(qName);
      String currentElementContext = curElementStack.toXPathString();
      
      // Check for Control Attribute and value 
      int matchingAttrIndex = Element.getMatchingAttrIndex(controlAttOrElement, currentElementContext, atts);
      
      if (matchingAttrIndex >= 0) {
         if (atts.getValue(matchingAttrIndex).equalsIgnoreCase("delete")) {
            controlValue = "DELETE";
         }
         
      }
      else if (controlAttOrElement.hasEntrySubstring(currentElementContext)) {
         getTocContent =true;
      }
      
      
      // Metadata collection starts at a metadata element inside a node and stays on for its
      // children until endElement sees the metadata element end.
      if (tocMetadataElement.hasEntrySubstringElemOnly(currentElementContext) && inNode) {
         getMetadataContent = true;
      }
      
      if (getMetadataContent) {
         metadataBuffer.startElement(uri,localName,qName,atts);
      }
      
      //If input is a doc, buffer everything within toc nodes.  
      if (tocNodeElement.hasEntrySubstringElemOnly(currentElementContext)) {
         // Document-only input holds the node's events so the guid attribute can be added to its
         // first start element before they pass on. Header input clears the mapped values at each
         // new node. A hierarchy parent still waiting is written first, with its own values.
         if (isHiararchyToc && afterFirstNodeInHiararchy) {
             processMappedOrHiararchyToc (qName, currentElementContext);
             
             // The guid attribute name is taken from tocNodeGUIDAttrName at the same index as the
             // matched node pattern; a missing entry becomes "x", which means no attribute is
             // added.
             int gmli = tocNodeElement.getMatchedListIndex(currentElementContext);
             String attrName = null;
             try {
                 attrName = ((String) tocNodeGUIDAttrName.get(gmli));
             }
             catch (Exception e) {
                 attrName = "x";
             }
             
             if (!attrName.equalsIgnoreCase("x") && attrName != null) {
                 embeddedNodeBuffer.addFirstStartElementAttribute("", attrName, attrName, "", nNodeGuid);
             }

             // The previous node's buffered events go to the downstream handler, and the buffer is
             // cleared before this node starts to fill it.
             embeddedNodeBuffer.dumpEvents(this.getContentHandler());
             embeddedNodeBuffer.clearEvents();
         }
         inNode = true;
         // From here until the node ends, document-mode events go into embeddedNodeBuffer instead
         // of downstream.
         if(fileType.equalsIgnoreCase(DOC_ONLY_INPUT)) {
            bufferEmbeddedNodes = true;
            embeddedNodeBuffer.setBuffering(true);
            embeddedNodeBuffer.setPassEvents(false);
         }
         else if(fileType.equalsIgnoreCase(HEADER_INPUT)) {
            // Header input resets the mapped values at each node start, so a node without a label
            // or id element does not inherit the previous node's values.
            tocMappedLabel = "";
            tocMappedUniqueId = "";
            tocMappedNodeId = "";
            tocMappedParentNodeId = "";
         }
      }
      if (fileType.equalsIgnoreCase(DOC_ONLY_INPUT) || fileType.equalsIgnoreCase(SAME_SOURCE_INPUT)){
         if (docElements.contains(qName)) {
            foundDocLevel = true;
         }
         // Starting a new doc guid element discards any earlier text; characters appends to it
         // until the element ends.
         if (qName.equalsIgnoreCase(docGuidElement)) {
            currDocGuid = "";
            getDocGuid = true;
         }

         // Now lets focus on the heading elements
         // get the heading level of the current element from the config
         // file.
         if (fileType.equalsIgnoreCase(SAME_SOURCE_INPUT) && docHeadingsMap.containsKey(curElementStack.toXPathString())){
            String hLevel = (String) docHeadingsMap.get(curElementStack.toXPathString());
            // For example a value of "heading-level2" gives curHeadingLevel 2.
            curHeadingLevel = Integer.parseInt(hLevel.substring(HEADING_LEVEL_TEXT.length(), hLevel.length()));

            // if the current heading level is within the scope of the rank
            // lets write the rank otherwise reuse the rank of that level.
            if (curHeadingLevel >= tocStartRankLevel) {
               // get current rank from rank list.
               curRank = getRank(curElementStack.toXPathString());
            }
            else {
               // Levels below tocStartRankLevel repeat the last rank stored for that level without
               // advancing it.
               curRank = ((String)rankList.get(curHeadingLevel-1)).toString();
            }

            // The current heading elements local name.
            currentInHeadingElement = qName;
            currentInHeadingGuid = atts.getValue(SAME_SOURCE_UUID_ATTR);
            inHeading = true;

            // Prepare the buffers by deleting the same or lower level currentcontentBuffer.
            int j;
            // Clearing from this level down keeps text of deeper, older headings out of the key.
            // At level 2 of 4, for example, indexes 1, 2 and 3 are emptied while index 0 keeps its
            // parent heading.
            for(j = curHeadingLevel-1; j < headingLevels; j++) {
               StringBuffer contentBuffer = (StringBuffer) headingContentBuffers.get(j);
               contentBuffer.delete(0, contentBuffer.length());
            }
         }
      }// DOC Only or SAMESOURCE.
      if (fileType.equalsIgnoreCase(HEADER_INPUT) || fileType.equalsIgnoreCase(DOC_ONLY_INPUT)) {
         
         
         // Text of any mapped rank, label, id or parent element is collected into
         // currentTocContent, and endElement assigns it by pattern.
         if (tocRankElement.hasEntrySubstringElemOnly(currentElementContext) 
            || tocLabelElement.hasEntrySubstringElemOnly(currentElementContext)
            || tocNodeIdElement.hasEntrySubstringElemOnly(currentElementContext)
            || tocParentNodeIdElement.hasEntrySubstringElemOnly(currentElementContext)
            || tocUniqueIdElement.hasEntrySubstringElemOnly(currentElementContext)
            || tocHierarchicalNodeIdElement.hasEntrySubstringElemOnly(currentElementContext)
            ) {
            getTocContent =true;
         }

         
         // A matching attribute supplies the value directly; element text, if also configured,
         // replaces it when the element ends.
         matchingAttrIndex = Element.getMatchingAttrIndex(tocNodeIdElement, currentElementContext, atts);
         if (matchingAttrIndex >= 0) {
            tocMappedNodeId = atts.getValue(matchingAttrIndex);
         }
         
         matchingAttrIndex = Element.getMatchingAttrIndex(tocParentNodeIdElement, currentElementContext, atts);
         if (matchingAttrIndex >= 0) {
            tocMappedParentNodeId = atts.getValue(matchingAttrIndex);
         }
         
         matchingAttrIndex = Element.getMatchingAttrIndex(tocLabelElement, currentElementContext, atts);
         if (matchingAttrIndex >= 0) {
            tocMappedLabel = atts.getValue(matchingAttrIndex);
         }
         
         matchingAttrIndex = Element.getMatchingAttrIndex(tocUniqueIdElement, currentElementContext, atts);
         if (matchingAttrIndex >= 0) {
            tocMappedUniqueId = atts.getValue(matchingAttrIndex);
         }
            
         // For mapped TOCs take the rank from a matching attribute.
         if (!isHiararchyToc) {
            matchingAttrIndex = Element.getMatchingAttrIndex(tocRankElement, currentElementContext, atts);
            if (matchingAttrIndex >= 0) {
               tocMappedRank = atts.getValue(matchingAttrIndex);
            }
         }
            
         if(tocNodeElement.hasEntrySubstringElemOnly(currentElementContext)) {
            if (isHiararchyToc) {
               // In a hierarchy TOC a node is written when its first child node starts (at the
               // node's start tag above), because the parent's label and rank are complete by then.
               // Its buffered content passes downstream with the guid attribute added.
               // curHeadingLevel starts at -1 in hierarchy mode, so the first node is at level 0.
               curHeadingLevel++;
   
               // The lists only grow, and the size-1 test keeps at least one entry beyond
               // curHeadingLevel, so the set calls for this level never go out of range.
               if (curHeadingLevel >= labelsList.size()-1) {
                  labelsList.add("");
               }
               if(curHeadingLevel >= parentGuidList.size()-1) {
                  parentGuidList.add("");
               }
               if(curHeadingLevel >= rankList.size()-1) {
                  rankList.add("1");
               }
               afterFirstNodeInHiararchy = true;
               processLastNodeInHiararchy = true;;
            }
   
            // check for a rank node in the header template.
            matchingAttrIndex = Element.getMatchingAttrIndex(tocRankElement, currentElementContext, atts);
            // A rank attribute on the node element itself is recorded for this level so the
            // hierarchy rank lookup sees it.
            if (matchingAttrIndex >= 0) {
               tocMappedRank = atts.getValue(matchingAttrIndex);
               if (curHeadingLevel >= 0 && curHeadingLevel < rankList.size()) {
                  rankList.set(curHeadingLevel, tocMappedRank);
               }
            }
         } // end of toc node.
      }
      
      // Header input never passes elements downstream; the other two modes buffer inside
      // document-mode nodes and pass everything else on.
      if (fileType.equalsIgnoreCase(DOC_ONLY_INPUT) || fileType.equalsIgnoreCase(SAME_SOURCE_INPUT)){
         // Buffer the element inside TOC nodes, otherwise pass it on.
         if (bufferEmbeddedNodes) {
            embeddedNodeBuffer.startElement(uri,localName,qName,atts);
         } else {super.startElement(uri,localName,qName,atts);}
      }
      // Description text is collected in every mode and becomes the prefix of mapped keys and part
      // of same-source heading keys.
      if (tocDescriptionElement.hasEntrySubstringElemOnly(currentElementContext)) {
         getTocContent =true;
      }  
   }



   public void characters(char[] ch,int start,int length)
   throws SAXException {

      // charlength is the exclusive end index of the slice in ch.
      int charlength = start + length;
      if (fileType.equalsIgnoreCase(DOC_ONLY_INPUT) || fileType.equalsIgnoreCase(SAME_SOURCE_INPUT)){

         // The parser may split text over several calls, so the doc guid is built up across them.
         if (getDocGuid) {
            int i;
            for ( i = start; i < charlength; i++ ){
               currDocGuid  = currDocGuid  + ch[i];
            }
         }

         if (fileType.equalsIgnoreCase(SAME_SOURCE_INPUT) && inHeading ) {
            // Heading text goes to the buffer of the current level, which startElement emptied at
            // the heading's start.
            StringBuffer headingContentBuffer = (StringBuffer) headingContentBuffers.get(curHeadingLevel-1);
            int i;

            for(i = start; i < charlength; i++){
               headingContentBuffer = headingContentBuffer.append(ch[i]);
            }       
         }
         if (bufferEmbeddedNodes) {
            embeddedNodeBuffer.characters(ch,start,length);
         } else {super.characters(ch,start,length);}
      }
      // Collected in every mode while the flag is on; header and document modes trim it at each
      // element end.
      if (getTocContent) {
         int i;

         for(i = start; i < charlength; i++){
            currentTocContent = currentTocContent + ch[i];
         }
      }
      if (getMetadataContent && inNode) {
         metadataBuffer.characters(ch,start,length);
      }
   }


   /**
    * A SAXException stops the parse; any other exception is printed and parsing goes on after it.
    */
   public void endElement(String uri, String localName, String qName)
      throws SAXException {
      
      // A SAXException stops the parse; other exceptions are printed and the element stack is not
      // popped for this element.
      try {
      
         boolean bufferthislevel = false;
         char[] contentAtThisLevel = new char[0];
         String currentElementContext = curElementStack.toXPathString();
         
         // Check the control element content for delete.
         if (controlAttOrElement.hasEntrySubstringElemOnly(currentElementContext)) {
            if (currentTocContent.equalsIgnoreCase("delete")) {
               controlValue = "DELETE";
            }
            getTocContent =false;
            currentTocContent = "";
         }
         else if (tocDescriptionElement.hasEntrySubstringElemOnly(currentElementContext)){
            // The description persists and is used as the key prefix for every later node until
            // another description element ends.
            tocMappedDesc = currentTocContent;
            getTocContent =false;
            currentTocContent = "";
         }
         
         // The metadata element's own end event is recorded before its flag is cleared, so the
         // buffered metadata stays well formed.
         if (getMetadataContent && inNode) {
            metadataBuffer.endElement(uri, localName, qName);
         }
         
         if (tocMetadataElement.hasEntrySubstringElemOnly(currentElementContext)) {
            getMetadataContent = false;
         }
         
         
         if ((fileType.equalsIgnoreCase(SAME_SOURCE_INPUT) || fileType.equalsIgnoreCase(DOC_ONLY_INPUT)) && qName.equalsIgnoreCase(docGuidElement)) {
            getDocGuid = false;
         }
   
         
         
         // If we find a heading we need to process it.
         if (fileType.equalsIgnoreCase(SAME_SOURCE_INPUT) && inHeading && currentInHeadingElement.equalsIgnoreCase(qName)) {
            
            // is content different than that of last set.
            int j;
            // The heading is new when the normalized text differs from the comparator at this
            // level or any higher one. For example, heading "B" under a changed level-1 heading
            // "A2" (comparator "A1") is written again.
            for (j = curHeadingLevel-1; j >= 0; j--) {
               if(!((String) Normalizer((StringBuffer) headingComparatorList.get(j)).toString()).equals(((String) (Normalizer((StringBuffer) headingContentBuffers.get(j)).toString())))){
                  bufferthislevel = true;
               }
            }
   
            // An unchanged heading path, for example the same heading repeated in the next
            // document, writes no node and keeps its earlier guid in parentGuidList.
            if (bufferthislevel) {
   
               // Current heading content.
               StringBuffer currentContent = (StringBuffer) headingContentBuffers.get(curHeadingLevel-1);
   
               
               // reset comparators.
               for (j = curHeadingLevel-1; j < headingLevels; j++) {
                  // Comparators of this and deeper levels are emptied, and the matching parent
                  // slots (index j+1) lose their guids, so a later deeper heading cannot pick up a
                  // stale parent.
                  StringBuffer contentBuffer = (StringBuffer) headingComparatorList.get(j);
                  contentBuffer.delete(0, contentBuffer.length());
   
                  // also reset current parent. (i.e. for subheadings 3- 4  5)
                  // This will prevent reporting same parent when parent has heading level
                  // Greater than label but not equal to it.
                  parentGuidList.set(j+1, "");
               }
   
               // current content into comparator.
               StringBuffer copyContent = new StringBuffer();
               // A copy is stored because the content buffer is emptied in place when the next
               // heading at this level starts.
               copyContent.append(currentContent);
               headingComparatorList.set(curHeadingLevel-1, copyContent);
   
   
               // Convert to char[].  This handles the problem where two
   			// headings can have sub-headings with the same text that are
   			// missing out of document elements.
               // Promote to new buffer for Label output.
               int contentLength = currentContent.length();
               // The label uses only this level's text, while the guid key below joins every
               // level's text.
               contentAtThisLevel = new char[contentLength];
               currentContent.getChars(0, contentLength, contentAtThisLevel, 0);
   
   
               StringBuffer headingContent = new StringBuffer();
   			  // build heading content to include all lower heading headingbuffers too.
               for (j = 0;  j < headingLevels; j++) {
                  headingContent = headingContent.append((StringBuffer) headingContentBuffers.get(j));
               }

            
               // Add mapped description if there is one.
               if (!(tocMappedDesc.equalsIgnoreCase(""))) {
                  headingContent.append(tocMappedDesc);
               }
   			  
               try{
                  // The guid is a registered identifier when registering, else the heading's uuid
                  // attribute, else NASPretender.getUUID of the whitespace-free key.
                  if(registerTocNodes){
                     nNodeGuid =  retrieveIdentifier(domain,Normalizer(headingContent));
   
                  } else {
                     if (currentInHeadingGuid != null && !(currentInHeadingGuid.equalsIgnoreCase(""))) {
                        nNodeGuid = currentInHeadingGuid;
                        currentInHeadingGuid = "";
                     }
                     else {
                        nNodeGuid = NASPretender.getUUID(Normalizer(headingContent), "CRC32");
                     }
                  }
               } catch (Exception e) {
                  throw new SAXException("Exception in end element :" + qName, e);
               }
               
               try {
                  
                  //Get parent heading through resource if base of TOC.
                  if (externalResourceAvailable && curHeadingLevel ==1 ) {
                     
                     TransferObjectImpl Toi = xmlAccesor.findByKeyNormalized(currentContent.toString());
                     
                     if (Toi.size() >0) {
                        StringBuffer parentText = Toi.getConcatenatedNamesSortByValue(0);
                        if (registerTocNodes) {
                           parentGuid = retrieveIdentifier(domain,Normalizer(parentText));
                        }
                        else {
                           parentGuid = NASPretender.getUUID(Normalizer(parentText), "CRC32");                     
                        }
                        parentGuidList.set(0,parentGuid);
                     }
                     else {
                        parentGuid = "";
                        parentGuidList.set(0,"");
                        this.logSevere("higher level headings out side input file does not exist. Error text:");
                     }
   
                  }
               } catch (Exception e) {
                  parentGuid = "";
                  this.logSevere("Parent Guid creation error:",e);
               }
   
               // If there is no parentGuid export label w/o parent.
               for(j=curHeadingLevel-1; j >= 0; j--) {
                  parentGuid = ((String)parentGuidList.get(j));
                  if(!("".equals(parentGuid)) && !"1".equals(parentGuid)){break;}
               }
   			  
               // The node's guid fills its own level slot before the level is raised, so deeper
               // headings find it as their parent.
               parentGuidList.set(curHeadingLevel,nNodeGuid);
               curHeadingLevel++;
   			  
               AttributesImpl myAtts = new AttributesImpl();

               // Under DELBRANCH only the first heading node is written; every later heading still
               // updates the guid and comparator state.
               if (!isDelBranch || (isDelBranch && !isDelBranchWritten)){
                  
                  SAXEventBuffer buffer1 = new SAXEventBuffer(); 
   			  
                  buffer1.setBuffering(true);
                  buffer1.setPassEvents(false );

                  myAtts.addAttribute("", NOVUS_REL_GUID_ATT,NOVUS_REL_GUID_ATT, "", nNodeGuid);
                  myAtts.addAttribute("", NOVUS_CONTROL_ATT,NOVUS_CONTROL_ATT, "", controlValue);
                  buffer1.startElement("",N_NODE, N_NODE,myAtts);	

                  
                  // curRank is a rank string from rankList and is written without passing through
                  // getValidRank.
                  writeWellFormedElement("","n-rank","n-rank",emptyAtts,curRank, buffer1);

                  if(!"".equals(parentGuid) && !"1".equals(parentGuid)){
                     writeWellFormedElement("","n-parent-guid","n-parent-guid",emptyAtts,parentGuid, buffer1);
                  }
                  
                  writeWellFormedElement("","n-label","n-label",emptyAtts, contentAtThisLevel, buffer1);
                  
                  // The comparison uses the raised level. With docHeadingLevel 3, for example, a
                  // level-2 heading (now 3) inside a document waits for the doc guid, together
                  // with a copy of the metadata events.
                  if (curHeadingLevel >= docHeadingLevel && (foundDocLevel)) {
                     docLevelTocBufferList.add(buffer1);
                     SAXEventBuffer metaBuffer = new SAXEventBuffer(); 
                     metaBuffer.addEventList(metadataBuffer.getEventList());
                     docLevelMetadataBufferList.add(metaBuffer);

                  }
                  else {
                     // Headings above the document level are written and closed at once, without
                     // an n-doc-guid.
                     buffer1.dumpEvents(tocOutHandler);
                     // dump metadata
                     if (!metadataBuffer.isEmpty()) {
                        tocOutHandler.startElement("","n-toc-metadata","n-toc-metadata",emptyAtts);
                        metadataBuffer.dumpEvents(tocOutHandler);
                        tocOutHandler.endElement("","n-toc-metadata","n-toc-metadata");
                        metadataBuffer.clearEvents();
                     }
                     tocOutHandler.endElement("",N_NODE,N_NODE);  
                     if (!buffer1.isEmpty()) { buffer1.clearEvents();} 
                  }	
                  if (isDelBranch) {
                     isDelBranchWritten=true;
                  }
               }
            } // end of branch change
            inHeading = false; 
         } // end heading info processing.
        
   
         // heading info processing is done at doc level.  If doc level found and doc is processed write heading nodes.
         // or if using same source documents with ToCs.
         if ((fileType.equalsIgnoreCase(DOC_ONLY_INPUT) && !(isHiararchyToc)) || fileType.equalsIgnoreCase(SAME_SOURCE_INPUT)){
            if (docElements.contains(qName)) {
               // buffer contains heading info
               if (fileType.equalsIgnoreCase(SAME_SOURCE_INPUT)) {
                  if (docLevelTocBufferList != null) {
                     int k;
                     for (k = 0; k < docLevelTocBufferList.size(); k++) {
                        // The pending nodes cannot be written without a document guid, so a
                        // missing one stops the run.
                        if ((currDocGuid == null || currDocGuid.equals(""))) {
                           this.logSevere("Document guid was provided for label:\"" + contentAtThisLevel.toString() + "\". Current element  "  + qName);
                           throw new  SAXException ("Document guid was provided for label:\"" + contentAtThisLevel.toString() + "\". Current element  "  + qName);
                        }                  
                        SAXEventBuffer docBuffer = (SAXEventBuffer) docLevelTocBufferList.get(k);
                        docBuffer.dumpEvents(tocOutHandler);
                        
                        if (!docBuffer.isEmpty()) {
                           docBuffer.clearEvents();
                        }
                        
                        SAXEventBuffer metaBuffer = (SAXEventBuffer) docLevelMetadataBufferList.get(k);
                        if (!metaBuffer.isEmpty()) {
                           tocOutHandler.startElement("","n-toc-metadata","n-toc-metadata",emptyAtts);
                           metaBuffer.dumpEvents(tocOutHandler);
                           tocOutHandler.endElement("","n-toc-metadata","n-toc-metadata");
                        }
                        // Each pending node receives the same document guid, after its metadata
                        // and before its n-node end.
                        writeWellFormedElement("", "n-doc-guid","n-doc-guid",emptyAtts,currDocGuid, tocOutHandler);
                        tocOutHandler.endElement("",N_NODE,N_NODE);
                     }
                  }
                  foundDocLevel = false;
                  currDocGuid = "";
                  docLevelTocBufferList.clear();
                  docLevelMetadataBufferList.clear();

               }
               // After the TOC nodes, an n-tocview element listing the collected guids goes
               // downstream.
               writeNTocView(parentGuidList);
               
               // Document only input starts a new parent list for each document.
               if (fileType.equalsIgnoreCase(DOC_ONLY_INPUT)) {
                  // Document input rebuilds the parent list per document, because mapped nodes
                  // append to it.
                  parentGuidList.clear();               
               }
            }
            // The document element's end goes where its start went, keeping the downstream stream
            // well formed.
            if (bufferEmbeddedNodes) {
               embeddedNodeBuffer.endElement(uri,localName,qName);
            } else {super.endElement(uri, localName, qName);}
         }
   
   
   
         if (fileType.equalsIgnoreCase(HEADER_INPUT) || fileType.equalsIgnoreCase(DOC_ONLY_INPUT)){
            currentTocContent = currentTocContent.trim();
            if (!isHiararchyToc) {
               // In mapped mode this runs at every element end; processMappedOrHiararchyToc
               // decides from the context whether a node opens, closes or gets a guid.
               processMappedOrHiararchyToc (qName,currentElementContext);
             
               
               if(tocNodeElement.hasEntrySubstringElemOnly(currentElementContext)) {
                   
                   // At the end of a mapped document-mode node its events are released with the
                   // new guid attribute on the first start element, and buffering stops.
                   int gmli = tocNodeElement.getMatchedListIndex(currentElementContext);
                   String attrName = null;
                   try {
                       attrName = ((String) tocNodeGUIDAttrName.get(gmli));
                   }
                   catch (Exception e) {
                       attrName = "x";
                   }
                   
                   if (!attrName.equalsIgnoreCase("x") && attrName != null) {
                       embeddedNodeBuffer.addFirstStartElementAttribute("", attrName, attrName, "", nNodeGuid);
                   }
   
                   embeddedNodeBuffer.dumpEvents(this.getContentHandler());
                   bufferEmbeddedNodes = false;
                   embeddedNodeBuffer.setBuffering(false);
                   embeddedNodeBuffer.setPassEvents(true);
                   embeddedNodeBuffer.clearEvents();
               } // end of TOC NODE for input doc_only
            }
            // End of a hiararchy toc node: write the last node and step up a level.
            if(tocNodeElement.hasEntrySubstringElemOnly(currentElementContext)) {
               if (isHiararchyToc) {
                  // A leaf node still has this flag set from its own start and is written here. A
                  // parent was already written when its first child started, and that child's end
                  // cleared the flag.
                  if (processLastNodeInHiararchy) {
                     processMappedOrHiararchyToc (qName,currentElementContext);
                     
                     int gmli = tocNodeElement.getMatchedListIndex(currentElementContext);
                     String attrName = null;
                     try {
                         attrName = ((String) tocNodeGUIDAttrName.get(gmli));
                     }
                     catch (Exception e) {
                         attrName = "x";
                     }
                     
                     if (!attrName.equalsIgnoreCase("x") && attrName != null) {
                         embeddedNodeBuffer.addFirstStartElementAttribute("", attrName, attrName, "", nNodeGuid);
                     }
   
                     embeddedNodeBuffer.dumpEvents(this.getContentHandler());
                     bufferEmbeddedNodes = false;
                     embeddedNodeBuffer.setBuffering(false);
                     embeddedNodeBuffer.setPassEvents(true);
                     embeddedNodeBuffer.clearEvents();
                     
                     if (fileType.equalsIgnoreCase(DOC_ONLY_INPUT)) {
                        // Document input keeps the guid chain so n-tocview can be written when the
                        // document ends.
                        parentGuidListForDoc.addAll(parentGuidList);
                     }
                     afterFirstNodeInHiararchy = false;
                     processLastNodeInHiararchy = false;
                  }
   
                  // This level's guid slot is emptied and the level steps up, so the next sibling
                  // does not see the old node as its parent.
                  if(curHeadingLevel >= 0 ) {
                     if(curHeadingLevel < parentGuidList.size()){
                        parentGuidList.set(curHeadingLevel,"");
                     }	  
                     if(curHeadingLevel >= 0) {
                        curHeadingLevel--;
                     }
                  }
               } // end of toc node for hiararchical toc.
               inNode = false;
            }
            
            // check for a rank node in the header template.
            if (tocRankElement.hasEntrySubstringElemOnly(currentElementContext)) {
               tocMappedRank = currentTocContent;
               
               if (curHeadingLevel >= 0 && curHeadingLevel < rankList.size()) {
                  rankList.set(curHeadingLevel, currentTocContent);
               }
            } 
            else if (tocLabelElement.hasEntrySubstringElemOnly(currentElementContext)) {
               tocMappedLabel = currentTocContent;
               if (curHeadingLevel >= 0 && curHeadingLevel < labelsList.size()) {
                  labelsList.set(curHeadingLevel, currentTocContent);		  
               }
            } 
            else if (tocUniqueIdElement.hasEntrySubstringElemOnly(currentElementContext)) {
               tocMappedUniqueId = currentTocContent;
            }
            else if (tocNodeIdElement.hasEntrySubstringElemOnly(currentElementContext)) {
               tocMappedNodeId = currentTocContent;
            }
            else if (tocParentNodeIdElement.hasEntrySubstringElemOnly(currentElementContext)) {
               tocMappedParentNodeId = currentTocContent;
            }
            // Collected text is cleared after every element end, so a value never spans two
            // elements.
            currentTocContent = "";
   
            if (fileType.equalsIgnoreCase(DOC_ONLY_INPUT) && isHiararchyToc){
               if (docElements.contains(qName)) {
                  // For hierarchy document input the n-tocview lists the parent chain saved at
                  // node ends, and it is written before the document element's end goes
                  // downstream.
                  writeNTocView(parentGuidListForDoc);
                  parentGuidListForDoc.clear();
               }
   
   
               if (bufferEmbeddedNodes) {
                  embeddedNodeBuffer.endElement(uri,localName,qName);
               } else {super.endElement(uri, localName, qName);}
            }// End of document only and doc hiararchical toc.
         } // End of document and header.

   
         // At the end of a TOC node drop its buffered metadata.
         if(tocNodeElement.hasEntrySubstringElemOnly(currentElementContext)) {
            // Metadata not yet written by the node's end is dropped, so it cannot be attached to
            // the next node.
            metadataBuffer.clearEvents();
            inNode = false;
            
         }
         
         // Popped last, so every check above saw this element in the XPath context.
         curElementStack.pop();
      
      } catch (SAXException e) {
         throw e;
      } catch (Exception e) {
         e.printStackTrace();
      }
   } // endElement


   /**
    * Any string Double.parseDouble accepts is returned unchanged ("2.5" stays "2.5"); an empty or
    * non-numeric rank becomes "1".
    */
   public String getValidRank(String rank) {
      try {
         Double.parseDouble(rank);
      }
      catch (Exception e) {
         rank = "1";
      }
      return rank;
   }
   
   /**
    * Called at element ends in mapped mode and at node starts and ends in hierarchy mode. It
    * either closes an open node, computes a hierarchical guid, or writes a new node's start, rank,
    * parent and label.
    */
   public void processMappedOrHiararchyToc (String qName, String  currentElementContext) throws SAXException {
      
    //check Mapped Toc
      String uniqueId = "";
      // If a Node is already in the TOC dont print
      boolean printThisNode = generateNodes;
      // Hierarchical node elements are already in the TOC, so their guid is computed but nothing
      // is written for them.
      if (tocHierarchicalNodeElement.hasEntrySubstringElemOnly(currentElementContext)) {
          printThisNode = false;
      }
        try {  
           if (!tocNodeElement.hasEntrySubstringElemOnly(currentElementContext)
                 && !tocHierarchicalNodeElement.hasEntrySubstringElemOnly(currentElementContext)) {

              // Close the node at the end of a document.
              if ((docElements.contains(qName) && fileType.equalsIgnoreCase(DOC_ONLY_INPUT))
                    || (tocNodeElement.hasEntrySubstringElemOnly(currentElementContext)
                    && fileType.equalsIgnoreCase(HEADER_INPUT))) {
                  // The doc guid goes inside the open node before it closes and is then cleared
                  // for the next document.
                  if (currDocGuid != null && !currDocGuid.equals("")) {
                      if (printThisNode) {
                          writeWellFormedElement("","n-doc-guid","n-doc-guid",emptyAtts,currDocGuid,tocOutHandler);
                      }
                      foundDocLevel = false;
                      currDocGuid = "";
                  }
                  if (printThisNode) {
                      tocOutHandler.endElement("",N_NODE,N_NODE);
                  }
                  // The mapped values are reset so the next document's node starts empty.
                  tocMappedRank = "";
                  tocMappedLabel = "";
                  tocMappedUniqueId = "";
                  tocMappedNodeId = "";
                  tocMappedParentNodeId = "";
              }
              else if (tocHierarchicalNodeIdElement.hasEntrySubstringElemOnly(currentElementContext)) {
                  // The hierarchical id with the description forms the key. When registering,
                  // retrieveIdentifier has already created an identifier by the time the flag
                  // shows it was unknown, and the exception then stops the run.
                  tocHierarchicalNodeId = currentTocContent;
                  try {
                      if (registerTocNodes) {
                          nNodeGuid = retrieveIdentifier(domain,Normalizer(new StringBuffer(tocMappedDesc + tocHierarchicalNodeId)));
                          if (legacyIdNotRegistered) {
                              throw new  SAXException ("Hiararchical higher level node's guid was not registered in generic authority for Legacy ID:\"" + tocMappedDesc + tocHierarchicalNodeId+"\"");
                          }
                      }
                      else {
                          nNodeGuid = NASPretender.getUUID(Normalizer(new StringBuffer(tocMappedDesc + tocHierarchicalNodeId)), "CRC32");
                      }
                  }
                  catch (Exception e) {
                      throw new SAXException(e);
                  }
              }
           }
           else {

              try {
                  
                  // With no description element, guidBase becomes the prefix; it is also kept as
                  // the description for later nodes.
                  if ("".equalsIgnoreCase(tocMappedDesc)) {
                      tocMappedDesc = guidBase;
                  }

                  if (guidGenerationType.equalsIgnoreCase("concatLabels")) { 

                      // For example, with labels ["A","B","C"] at level 1 the key is the
                      // description plus "AB".
                      for (int k = 0; k  <= curHeadingLevel && k  < labelsList.size(); k ++) {
                          tocConcatenatedLabels = tocConcatenatedLabels + (String) labelsList.get(k);
                      }
                      
                      uniqueId = tocMappedDesc + tocConcatenatedLabels;
                      tocConcatenatedLabels = "";
                  }
                  // If Mapped Unique Id is empty use Node Id to create identifier.
                  // Unique Id pickes up Legacy Id from Mapped Toc and 
                  // tocUniqueId from Hiararchical.
                  else if (!(tocMappedUniqueId.equalsIgnoreCase(""))) {
                      // A unique id, when present, is the whole key, without the description
                      // prefix.
                      uniqueId = tocMappedUniqueId;
                  }
                  else {
                      // With no unique id, the description plus the node id is the key, and both
                      // empty is an error. A failure anywhere in this block is logged and stops
                      // the run.
                      if((tocMappedDesc + tocMappedNodeId).equalsIgnoreCase("")) {
                          this.logSevere("Mapped Unique id is empty in context:" + currentElementContext);
                          throw new  SAXException("Mapped Unique id is empty in context:" + currentElementContext);                
                      }  
                      uniqueId = tocMappedDesc + tocMappedNodeId;
                  }
                  // All whitespace is removed, so "Part 1" and "Part1" give the same key and guid.
                  uniqueId = Normalizer(new StringBuffer(uniqueId));
                 
                  if (debug)
                       this.logInfo(uniqueId + " :" + curHeadingLevel);

                  if(registerTocNodes){
                      nNodeGuid = retrieveIdentifier(domain,uniqueId);
                  }
                  else {
                      nNodeGuid = NASPretender.getUUID(uniqueId, "CRC32");
                  }
                  
                 // Keys are remembered for header-mode parent lookup, except concatLabels keys,
                 // which no parent id can name.
                 if(!(uniqueId.equalsIgnoreCase("")) && !(guidGenerationType.equalsIgnoreCase("concatLabels"))) {
                     parentGuidMapTocSource.put(uniqueId, nNodeGuid);    
                 }
                  
                  // Hierarchical TOC sets the guid according to level,
                  // mapped TOC appends it.
                 if (isHiararchyToc) {
                     if (curHeadingLevel >= parentGuidList.size()) {
                         parentGuidList.add("");
                     }
                     parentGuidList.set(curHeadingLevel,nNodeGuid);
                 }
                 else {   
                     parentGuidList.add(nNodeGuid);
                 }
                 
              } 
              catch(Exception e) {
                  this.logSevere("guid retrieval failed for :" + uniqueId + "Error:" + e.getMessage());
                  throw new SAXException(e);
              }
              AttributesImpl myAtts = new AttributesImpl(); 
              myAtts.addAttribute("", NOVUS_REL_GUID_ATT,NOVUS_REL_GUID_ATT, "", nNodeGuid);
              myAtts.addAttribute("", NOVUS_CONTROL_ATT,NOVUS_CONTROL_ATT, "", controlValue);
              // In hierarchy mode the rank comes from rankList at this level; either way
              // getValidRank turns a non-numeric rank into "1".
              if (printThisNode) {
                  tocOutHandler.startElement("",N_NODE,N_NODE,myAtts);
                  String currentRank = tocMappedRank;

                  if (isHiararchyToc) {
                      currentRank = rankList.get(curHeadingLevel).toString();
                  }

                  writeWellFormedElement("","n-rank","n-rank",emptyAtts,getValidRank(currentRank),tocOutHandler);     
             }
              
              try {
                  //parent guid tocsource will be null if parents was defined after the descendants
                  if(tocMappedParentNodeId != null && !("".equalsIgnoreCase(tocMappedParentNodeId))){
                     
                      // An explicit parent id is looked up first in header mode. If it is not
                      // found, or in document mode, it is rebuilt from the description plus the
                      // parent id, just as a node without a unique id builds its own key.
                      if (fileType.equalsIgnoreCase(HEADER_INPUT)) {
                          parentGuid =  (String) parentGuidMapTocSource.get( Normalizer(new StringBuffer(tocMappedDesc + tocMappedParentNodeId)));
                      }
                      if (parentGuid == null || fileType.equalsIgnoreCase(DOC_ONLY_INPUT)) {
                      
                          if (registerTocNodes) {
                              parentGuid = retrieveIdentifier(domain,Normalizer(new StringBuffer(tocMappedDesc + tocMappedParentNodeId)));
                              if (legacyIdNotRegistered) {
                                  this.logSevere("Parent guid was not registered in generic authority for Legacy ID:\"" + tocMappedDesc + tocMappedParentNodeId+"\"");
                              }
                          }
                          else {
                              // Because the derivation matches the node side, a parent whose node
                              // id was "10" under description "X" gets the key "X10" in both
                              // places and hence the same guid.
                              parentGuid = NASPretender.getUUID(Normalizer(new StringBuffer(tocMappedDesc + tocMappedParentNodeId)), "CRC32");                     
                          }
                      }
                  }
                  else {
                      // If there is no parentGuid export label w/o parent.
                      if (curHeadingLevel < parentGuidList.size() && curHeadingLevel > 0) {
                          // Without an explicit parent id, the nearest real guid in a lower slot
                          // is used, searched as in endElement.
                          for(int j=curHeadingLevel-1; j >= 0; j--) {
                              parentGuid = ((String)parentGuidList.get(j));
                              if(!("".equals(parentGuid)) && !"1".equals(parentGuid)){break;}
                          }
                      }
                  }
                  if(parentGuid != null && !("1".equalsIgnoreCase(parentGuid)) && !("".equalsIgnoreCase(parentGuid))){
                      if (printThisNode) {
                          writeWellFormedElement("","n-parent-guid","n-parent-guid",emptyAtts,parentGuid, tocOutHandler);
                      }
                      // The parent guid is cleared after writing so the next node does not reuse
                      // it.
                      parentGuid = "";
                      
                  }         
              }catch (Exception e) {
                  throw new  SAXException ("Parent guid creation exception",e);
              }
              
              
              if (printThisNode) {
                  String currentLabel = tocMappedLabel;
                  if (isHiararchyToc) {
                      currentLabel = labelsList.get(curHeadingLevel).toString();
                  }

                  // Header input closes the n-node here, metadata included; document input leaves
                  // it open until the document break element writes the doc guid and closes it.
                  writeWellFormedElement("","n-label","n-label",emptyAtts,currentLabel,tocOutHandler);

                  if (fileType.equalsIgnoreCase(HEADER_INPUT)) {
                      
                      if (!metadataBuffer.isEmpty()) {
                          tocOutHandler.startElement("","n-toc-metadata","n-toc-metadata",emptyAtts);
                          metadataBuffer.dumpEvents(tocOutHandler);
                          tocOutHandler.endElement("","n-toc-metadata","n-toc-metadata");
                          metadataBuffer.clearEvents();
                      }
                      
                      tocOutHandler.endElement("",N_NODE,N_NODE);
                  }
              }
           }  
       } catch (SAXException e) {throw e;} catch (Exception e) {e.printStackTrace();}
   }

   public void endDocument()
   throws SAXException {

      // Downstream ends first; the TOC root is then closed, and the file is flushed, closed and
      // released so the parse methods do not close it again.
      super.endDocument();
      
      metadataBuffer.setBuffering(false);
      metadataBuffer.setPassEvents(true);

      if (generateNodes) {
         tocOutHandler.endElement("",NOVUS_LOAD_ELEMENT,NOVUS_LOAD_ELEMENT);
      }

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



      // Delete the original file.
      if (fileType.equalsIgnoreCase(HEADER_INPUT) && getCascadeContext() != null) {
         // Header input sends no elements downstream, so the main output file is only marked for
         // deletion when the JVM exits, leaving the TOC file as the result.
         File outfile = new File(getCascadeContext().getOutputFilepath());
         outfile.deleteOnExit();
      }
   }


   // MAY NOT BE AN EFFICIENT Xpath implementation
   // keeps track of rank with index == heading level.
   //heading level starts at 1.  rank level significance starts at 0.
   private String getRank(String xPath) throws SAXException {

      
      // Returns the rank held for the heading's level and stores that value plus one. For example,
      // "heading-level2" with rankList[1] = "3" returns "3" and leaves "4".
      String headingLevel = (String) docHeadingsMap.get(xPath);
      // normalize the heading to account for the same level starting
      // hierarchy at different levels.
      String currentRank = headingLevel.substring(HEADING_LEVEL_TEXT.length(), headingLevel.length());
      int index = Integer.parseInt(currentRank)-1;
      try {
         currentRank = (String) rankList.get(index);
      }
      catch (Exception e) {
         // An index outside rankList, such as a level beyond the configured count, is reported as
         // a configuration problem and stops the run.
         super.logSevere("Exception while processing tocheading levels. Check for duplicates.\n" + e.getMessage());
         throw new  SAXException(e);
      }

      int newRank = Integer.parseInt(currentRank);
      newRank++;
      rankList.set(index,String.valueOf(newRank));
      
      return currentRank;
   } 


   // Output file is based on the output file path and the properties TOC_FILE_PREFIX and TOC_FILE_SUFFIX
   private void createTocOutWriter(){

      CascadeContext cascadeContext = getCascadeContext();
      // Defaults give "TOC-" plus the output base name; for example "/out/book.xml" becomes
      // "/out/TOC-book.xml".
      String outPrefix = "TOC-";
      String outSuffix = "";

      if (getStringValue(TOC_FILE_SUFFIX) != null && !"".equals(getStringValue(TOC_FILE_SUFFIX))) {
         outSuffix = getStringValue(TOC_FILE_SUFFIX);
      }
      if (getStringValue(TOC_FILE_PREFIX) != null && !"".equals(getStringValue(TOC_FILE_PREFIX))) {
         outPrefix = getStringValue(TOC_FILE_PREFIX);
      }

      String outFile;


      int beginFileName = 0;
      int beginExtention = 0;

      String outName;

      if (cascadeContext !=  null) {
         outName = cascadeContext.getOutputFilepath();
      }else {
         // Without a context the name is "output", so the TOC file is "TOC-output.xml" in the
         // working directory.
         outName = "output";
      }

      beginFileName = outName.lastIndexOf(fileSeparator);
      beginExtention = outName.lastIndexOf(".");

      // A dot that is missing or directly after the separator (as in ".data") is not an extension,
      // so the whole name is kept.
      if( beginExtention <= beginFileName + 1) {beginExtention = outName.length();}


      String outFilePath = outName.substring(0, beginFileName+1);
      String fileName = outName.substring(beginFileName+1, beginExtention);

      outFile = outFilePath + outPrefix + fileName + outSuffix + ".xml";


      try {
         // The file is written as UTF-8; a failure is only logged and leaves tocOutHandler null.
         tocOutHandler = new EnhancedXMLWriterFilter(
               new BufferedWriter(
                     new OutputStreamWriter(
                           new FileOutputStream(outFile),"utf-8")));

      } catch (Exception e) {
         this.logSevere("Error in bad data file.\n" + e.getMessage());
      }

   }


   /**
    * Sends the element through the superclass methods, so it goes downstream without passing this
    * filter's own stack, matching or buffering.
    */
   public void writeWellFormedElementToParent(String uri, String qName, String localName, Attributes atts,String content) throws SAXException {
      super.startElement(uri,qName,localName,atts);
      super.characters(content.toCharArray(),0,content.length());
      super.endElement(uri, qName, localName) ;
   }

   /**
    * Writes a start element, its text and its end element to the given target, either the TOC
    * writer or an event buffer.
    */
   public void writeWellFormedElement(String uri, String qName, String localName, Attributes atts, String content, TLRFilterBase outputSource) throws SAXException{
      writeWellFormedElement(uri,qName,localName,atts,content.toCharArray(), outputSource);
   }
   public void writeWellFormedElement(String uri, String qName, String localName, Attributes atts, char[] content, TLRFilterBase outputSource) throws SAXException{
      outputSource.startElement(uri,qName,localName,atts);
      outputSource.characters(content,0,content.length);
      outputSource.endElement(uri, qName, localName) ;
   }

   /**
    * Joins the non-empty entries with two spaces. Placeholder "1" entries are skipped, so ["1", "",
    * "g2"] gives "g2". If every entry is empty, nothing is written.
    */
   public void writeNTocView(List guidList) throws SAXException { 


      String parentGuidStr = "";
      int k;
      for (k = 0;k < guidList.size(); k++) {
         if (!((String) guidList.get(k)).equalsIgnoreCase("") && !"1".equals(guidList.get(k))) {
            parentGuidStr = parentGuidStr + "  " + (String) guidList.get(k);
         }
         // Trimming on every pass removes the two leading spaces of the first guid, so ["g1","g2"]
         // gives "g1  g2".
         parentGuidStr = parentGuidStr.trim();
      }

      if (!parentGuidStr.equalsIgnoreCase("")) {
         writeWellFormedElementToParent("", "n-tocview","n-tocview",emptyAtts,parentGuidStr);

      }
   }

   /**
    * The pattern \s* matches every run of whitespace, so the result is the input with all
    * whitespace removed; the pattern is compiled anew on each call.
    */
   private String Normalizer(StringBuffer content) {    
      String patternStr = "\\s*";
      String replacementStr = "";
      Pattern pattern = Pattern.compile(patternStr);
      Matcher matcher = pattern.matcher(content);
      return matcher.replaceAll(replacementStr);  
   }

   /**
    * Looks the legacy id up under the domain. If it is found, its uuid is returned and the flag
    * cleared. If not, a new uuid is registered under domain + ":" + legacy id and committed, the
    * flag is set and the new uuid is returned. Any failure stops the run.
    */
   private String retrieveIdentifier(String domain, String legacyId) throws SAXException{

      UUID uuid = null;
      try {
         uuid = ga.getUUID(Identifier.createIdentifier(domain,legacyId));
         legacyIdNotRegistered = false;
         return  uuid.toString();
      }

      catch (DataNotFoundException e) {
         uuid = uuidFactory.getUUID();
         legacyIdNotRegistered = true;
         try {
            UUID[] uuidArray = {uuid}; Identifier[] identifierArray;
            identifierArray = new Identifier[] {Identifier.createIdentifier(domain+":"+legacyId)};
            String[] metadataArray ={""};
            ga.newIdentifier(uuidArray, identifierArray, metadataArray);
            ga.commitTxn();
         }
         catch (IdentifierFactoryException ex) {
            this.logSevere("Exception occured while creating an Identifier for Generic Authority.\n" + ex.getMessage() );
            throw new SAXException(ex);
         }

         catch (GAException ex) {
            this.logSevere("Exception occured while interacting with Generic Authority.\n" + ex.getMessage());
            throw new SAXException(ex);
         }
         catch (SQLException ex) {
            this.logSevere("Exception occured while commiting transaction in Generic Authority.\n" + ex.getMessage());
            throw new SAXException(ex);
         }
         return uuid.toString();
      }

      catch (IdentifierFactoryException ex) {
         this.logSevere("Exception occured while creating an Identifier for Generic Authority.\n" + ex.getMessage() );
         throw new SAXException(ex);
      }

      catch (GAException ex) {
         this.logSevere("Exception occured while interacting with Generic Authority.\n" + ex.getMessage());
         throw new SAXException(ex);
      }
   }
}
