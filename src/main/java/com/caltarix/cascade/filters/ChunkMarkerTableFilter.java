package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.Element;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * <p>
 * Title:ChunkMarkerTableFilter.java
 * </p>
 * 
 * <p>
 * Description: This class will add chunk marker table to the provided document position (before/after start/end tags).
 * </p>
 * 
 * <p>
 * Properties:
 * <ul>
 * <li>Chunk_Extract_File</li>
 * <li>Document_Id_Path</li>
 * <li>Table_Location_Path</li>
 * <li>Table_Location_Qualifier</li>
 * <li>Table_Name</li>
 * <li>Table_Entry_Name</li>
 * <li>Table_Refid_Name</li>
 * <li>Table_Chunk_Name</li>
 * <li>Doc_Break_Element</li>
 * </ul>
 * </p>
 */
public class ChunkMarkerTableFilter extends ContextAwareBaseFilter {

    public static final String CHUNK_EXTRACT_FILE = "Chunk_Extract_File";

    public static final String DOCUMENT_ID_PATH = "Document_Id_Path";

    public static final String TABLE_LOCATION_PATH = "Table_Location_Path";

    public static final String TABLE_LOCATION_QUALIFIER = "Table_Location_Qualifier";

    public static final String TABLE_NAME = "Table_Name";

    public static final String TABLE_ENTRY_NAME = "Table_Entry_Name";

    public static final String TABLE_REFID_NAME = "Table_Refid_Name";

    public static final String TABLE_CHUNK_NAME = "Table_Chunk_Name";

    public static final String DOC_BREAK_ELEMENT = "Doc_Break_Element";

    private String fileName = "";

    private CascadeArrayList documentIdPath = new CascadeArrayList();

    private CascadeArrayList tableLocationPathList = new CascadeArrayList();

    private String tableLocationQualifier = null;

    private String tableName = null;

    private String tableEntryName = null;

    private String tableRefidName = null;

    private String tableChunkName = null;

    private CascadeArrayList documentBreakList = new CascadeArrayList();

    public static final String TABLE_LOC_QUANTIFIER_AFTER_START = "after_start";

    public static final String TABLE_LOC_QUANTIFIER_AFTER_END = "after_end";

    public static final String TABLE_LOC_QUANTIFIER_BEFORE_START = "before_start";

    public static final String TABLE_LOC_QUANTIFIER_BEFORE_END = "before_end";

    public static final String DEFAULT_TABLE_LOC_QUANTIFIER = "after_end";

    public static final String DEFAULT_CHUNK_MARKER = "chunk_marker";

    public static final String DEFAULT_TABLE_ENTRY_NAME = "ncmd.chunk";

    public static final String DEFAULT_TABLE_REFID_NAME = "refid";

    public static final String DEFAULT_CHUNK_NAME = "chunk";

    public static final String DEFAULT_DOCUMENT_BREAK = "n-document";

    private String tableLocationPath = null;

    private String documentIdPathValue = null;

    private StringBuffer charBuffer = null;

    private CascadeArrayList docIdValueList = new CascadeArrayList();

    private CascadeArrayList refIdValueList = new CascadeArrayList();

    private CascadeArrayList chunkSequenceValueList = new CascadeArrayList();

    private boolean isInDocument = false;

    private boolean isDocIdFound = false;

    private boolean isTableAlreadyWritten = false;

    public ChunkMarkerTableFilter() {
        super();
        init();
    }

    /**
     * This initializes the Chunk Marker Table Filter object with the given parser as parent.
     * 
     * @param parent the parent parser
     */
    public ChunkMarkerTableFilter(XMLReader parent) {
        super(parent);
        init();
    }

    /**
     * Each property has to be registered before the configuration is read, or it will not be
     * recognized.
     */
    private void init() {
        setRecognizedProperty(CHUNK_EXTRACT_FILE);
        setRecognizedProperty(DOCUMENT_ID_PATH);
        setRecognizedProperty(TABLE_LOCATION_PATH);
        setRecognizedProperty(TABLE_LOCATION_QUALIFIER);
        setRecognizedProperty(TABLE_NAME);
        setRecognizedProperty(TABLE_ENTRY_NAME);
        setRecognizedProperty(TABLE_REFID_NAME);
        setRecognizedProperty(TABLE_CHUNK_NAME);
        setRecognizedProperty(DOC_BREAK_ELEMENT);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.XMLFilterImpl#startDocument()
     */
    public void startDocument() throws SAXException {
        // Obtain the path of the chunk extract table
        if (propertyExists(CHUNK_EXTRACT_FILE)) {
            fileName = getStringValue(CHUNK_EXTRACT_FILE);
        }
        // The extract file is mandatory. There is no default path.
        if (fileName == null || "".equals(fileName)) {
            logSevere("Error--config file is missing the Chunk Extract File for the \'ChunkMarkerTableFilter\'\n");
            throw new SAXException(
                    "Error--config file is missing the Chunk Extract Table File for the \'ChunkMarkerTableFilter\'");
        } else {
            try {
                // Read the chunk extract table input file
                InputSource inputSource = new InputSource(new BufferedReader(
                        new InputStreamReader(new FileInputStream(fileName), "UTF-8")));
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                // Do not resolve external entities in the chunk extract file
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                ChunkExtractFileReader chunkExtractorListTable = new ChunkExtractFileReader(this, reader);
                chunkExtractorListTable.parse(inputSource);
                // Obtain the lists that will be used to write the new ChunkMarkerTableFilter
                docIdValueList = chunkExtractorListTable.getDocIdValueList();
                refIdValueList = chunkExtractorListTable.getRefIdValueList();
                chunkSequenceValueList = chunkExtractorListTable.getChunkSequenceValueList();
            } catch (Exception e) {
                // A missing or unreadable file, or a malformed one, aborts the parse here. In that
                // case startDocument is never passed downstream.
                throw new SAXException(e);
            }
        }
        // Obtain the XML path of the document id value
        if (propertyExists(DOCUMENT_ID_PATH)) {
            documentIdPath.addAll(getListValue(DOCUMENT_ID_PATH));
        }
        // A document id path is required. Without it no table could ever be tied to its entries.
        if (documentIdPath.size() == 0 || documentIdPath.isEmpty()) {
            logSevere("Error-- " + "Document_Id_Path"
                    + " is missing for the \'ChunkMarkerTableFilter\'\n");
            throw new SAXException("Error--" + "Document_Id_Path"
                    + " is missing for the \'ChunkMarkerTableFilter\'");
        }
        // Obtain the XML path to determine where to include the ChunMarkerTable
        if (propertyExists(TABLE_LOCATION_PATH)) {
            // The single string is used only in error messages. Matching uses the list.
            tableLocationPath = getStringValue(TABLE_LOCATION_PATH);
            tableLocationPathList.addAll(getListValue(TABLE_LOCATION_PATH));
        }
        // A table location path is required, because it is the only place the table can be
        // written.
        if (tableLocationPathList.size() == 0 || tableLocationPathList.isEmpty()) {
            logSevere("Error--" + "Table_Location_Path"
                    + " is missing for the \'ChunkMarkerTableFilter\'\n");
            throw new SAXException("Error--" + "Table_Location_Path"
                    + " is missing for the \'ChunkMarkerTableFilter\'");
        }
        // Obtain the qualifier for the case when the table location is visited
        // If the table location is reached during the start element then
        // use before_start or after_start

        if (propertyExists(TABLE_LOCATION_QUALIFIER)) {
            tableLocationQualifier = getStringValue(TABLE_LOCATION_QUALIFIER);
            // The value is matched ignoring case and then replaced by the constant. This lets
            // later code compare it with plain equals().
            if (tableLocationQualifier.equalsIgnoreCase(TABLE_LOC_QUANTIFIER_AFTER_START)) {
                tableLocationQualifier = TABLE_LOC_QUANTIFIER_AFTER_START;
            } else if (tableLocationQualifier.equalsIgnoreCase(TABLE_LOC_QUANTIFIER_AFTER_END)) {
                tableLocationQualifier = TABLE_LOC_QUANTIFIER_AFTER_END;
            } else if (tableLocationQualifier.equalsIgnoreCase(TABLE_LOC_QUANTIFIER_BEFORE_START)) {
                tableLocationQualifier = TABLE_LOC_QUANTIFIER_BEFORE_START;
            } else if (tableLocationQualifier.equalsIgnoreCase(TABLE_LOC_QUANTIFIER_BEFORE_END)){
                tableLocationQualifier = TABLE_LOC_QUANTIFIER_BEFORE_END;
            } else {
              logSevere("Error--" + TABLE_LOCATION_QUALIFIER + " has to be \'before_start\', \'after_start\', before_end\' or \'after_end\'"
                      + " for the \'ChunkMarkerTableFilter\'\n");
              throw new SAXException("Error--" + TABLE_LOCATION_QUALIFIER + " has to be \'before_start\', \'after_start\', before_end\' or \'after_end\'"
                      + " for the \'ChunkMarkerTableFilter\'");
            }
        }
        
        // If no qualifier is configured, the table is placed after the end tag of the location.
        if (tableLocationQualifier == null || "".equals(tableLocationQualifier)) {
            tableLocationQualifier = DEFAULT_TABLE_LOC_QUANTIFIER;
        }
        
        
        // Obtain the table name
        if (propertyExists(TABLE_NAME)) {
            tableName = getStringValue(TABLE_NAME);
        }
        if (tableName == null || "".equals(tableName)) {
            tableName = DEFAULT_CHUNK_MARKER;
        }
        // Obtain the table entry name
        if (propertyExists(TABLE_ENTRY_NAME)) {
            tableEntryName = getStringValue(TABLE_ENTRY_NAME);
        }
        if (tableEntryName == null || "".equals(tableEntryName)) {
            tableEntryName = DEFAULT_TABLE_ENTRY_NAME;
        }
        // Obtain the table refId name
        if (propertyExists(TABLE_REFID_NAME)) {
            tableRefidName = getStringValue(TABLE_REFID_NAME);
        }
        if (tableRefidName == null || "".equals(tableRefidName)) {
            tableRefidName = DEFAULT_TABLE_REFID_NAME;
        }
        // Obtain the table chunck name
        if (propertyExists(TABLE_CHUNK_NAME)) {
            tableChunkName = getStringValue(TABLE_CHUNK_NAME);
        }
        if (tableChunkName == null || "".equals(tableChunkName)) {
            tableChunkName = DEFAULT_CHUNK_NAME;
        }
        // Obtain the paths of the doc break in a list
        if (propertyExists(DOC_BREAK_ELEMENT)) {
            documentBreakList.addAll(getListValue(DOC_BREAK_ELEMENT));
        }
        if (documentBreakList.size() == 0 || documentBreakList.isEmpty()) {
            // If no break is configured, each n-document element starts a document.
            documentBreakList.add(new String(DEFAULT_DOCUMENT_BREAK));
        }
        super.startDocument();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String,
     * org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // The context is pushed before it is read, so paths are matched including the current
        // element.
        addElementContext(qName);
        String fullContext = getFullContext();
        // If there is a document break path in the XML document then we are dealing with a new document
        if (documentBreakList.hasEntrySubstring(fullContext)) {
            isInDocument = true;
        }
        /* To write out the Chunk Marker Table
         * 1) the documentIdPath, tableLocationPath and tableLocqualifier needs to be defined
         * 2) the tableLocationPath comes after the docuementIdPath
         * 3) the docuementId Value needs to be retrieved
         */
        // Get the attribute value from the attribute object.
        int matchingAttrIndex = Element.getMatchingAttrIndex(documentIdPath, fullContext, atts);
        // An id carried in an attribute is taken at the start tag. An id held in element text is
        // only known at the end tag.
        if (matchingAttrIndex >= 0) {
            documentIdPathValue = atts.getValue(matchingAttrIndex);
        }
        // If there is a documentIdPath in the XML document then a document id has been found
        // The buffer starts anew here, so it holds all the text of the id element, child
        // elements included. For example, <id>12<b>34</b></id> yields "1234".
        if (documentIdPath.hasEntrySubstring(fullContext)) {
            isDocIdFound = true;
            charBuffer = null;
        }        
        // If there is a tableLoc XML path then the chunk marker table location has been found
        if (isInDocument && tableLocationPathList.hasEntrySubstring(fullContext)) {
            // Write out the chunk marker table before or after the start tag. The document id
            // value must already be known at this point.
          if (tableLocationQualifier.equals(TABLE_LOC_QUANTIFIER_BEFORE_START) || 
              tableLocationQualifier.equals(TABLE_LOC_QUANTIFIER_AFTER_START)){ 
            // The start qualifiers write the table at a start tag, so the id must already be known
            // by then. Otherwise the whole parse fails.
            if (documentIdPathValue == null) {
                logSevere("ChunkMarkerTableFilter - The" + " Document_Id_Path" + " value must precede the location: \"" + tableLocationPath
                        + "\" where the table will be added.\n");
                throw new SAXException("ChunkMarkerTableFilter - The" + " Document_Id_Path" + " value must precede the location: \""
                        + tableLocationPath + "\" where the table will be added.\n");
            }
            if (tableLocationQualifier.equals(TABLE_LOC_QUANTIFIER_BEFORE_START)) {
                writeOutTable(documentIdPathValue);                
                isTableAlreadyWritten = true;
                super.startElement(uri, localName, qName, atts);
            } else if (tableLocationQualifier.equals(TABLE_LOC_QUANTIFIER_AFTER_START)) {
                super.startElement(uri, localName, qName, atts);
                writeOutTable(documentIdPathValue);
                isTableAlreadyWritten = true;
            }
          } else {
              // before_end and after_end write nothing at the start tag. They wait for the
              // matching end tag.
              super.startElement(uri, localName, qName, atts);              
            }
        } else {
            super.startElement(uri, localName, qName, atts);
        }    
    } // startElement

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length) throws SAXException {        
        //	      Obtain the id value. It could be in a format like
        //     <element>
        //         <subElement>333</subElement>
        //     </element>

        if (isInDocument && isDocIdFound) {
            // Text is buffered only after a document id path has been entered inside a document.
            if (charBuffer == null) {
                charBuffer = new StringBuffer();
            }
            charBuffer.append(ch, start, length);
        }
        super.characters(ch, start, length);        
    } // characters

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.XMLFilterImpl#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String fullContext = getFullContext();
        // Take the document id value from the collected text of the document id path
        if (documentIdPathValue == null && charBuffer != null && documentIdPath.hasEntrySubstring(fullContext)) {
            documentIdPathValue = charBuffer.toString();
        }
        // If there is a tableLoc XML path then the chunk marker table location has been found
        if (isInDocument && tableLocationPathList.hasEntrySubstring(fullContext) && !isTableAlreadyWritten) {
            if (documentIdPathValue == null) {
                logSevere("ChunkMarkerTableFilter - The" + " DocumentIDPath" + " value must precede the location: \"" + tableLocationPath
                        + "\" where the table will be added.\n");
                throw new SAXException("ChunkMarkerTableFilter - The" + " DocumentIDPath" + " value must precede the location: \"" + tableLocationPath
                        + "\" where the table will be added.\n");
            }
            // Write out the chunk marker table before or after the end tag.
            if (tableLocationQualifier.equals(TABLE_LOC_QUANTIFIER_BEFORE_END)) {
                // before_end puts the table as the last child of the located element. after_end
                // puts it as the next sibling.
                writeOutTable(documentIdPathValue);                                
                super.endElement(uri, localName, qName);                
            } else if (tableLocationQualifier.equals(TABLE_LOC_QUANTIFIER_AFTER_END)) {
                super.endElement(uri, localName, qName);
                writeOutTable(documentIdPathValue);                
            }
        } else {
            super.endElement(uri, localName, qName);
        }
        // The context is popped only after matching, so the end-tag checks see the path that
        // includes the closing element.
        removeElementContext();
    } // endElement

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endDocument()
     */
    public void endDocument() throws SAXException {
        // The stack is emptied so leftover context cannot carry into a later parse.
        clearContextStack();
        super.endDocument();
    } // endDocument
    
    private void writeOutTable(String documentIdPathValue) throws SAXException {
        // Write out the table
    AttributesImpl emptyAtts = new AttributesImpl();
      // The table element has no namespace. It goes straight to super, so it bypasses this
      // filter's own startElement and endElement: it pushes no context and is never matched
      // against the configured paths.
      super.startElement("", tableName, tableName, emptyAtts);
      
        // Write out the ChunkMarker Table Documents info
        // Look forward in the lists to gather the document id value, refid and sequence number and write out those values
        while (docIdValueList.size() > 0 && documentIdPathValue.equalsIgnoreCase(docIdValueList.get(0).toString())) {
            // The chunk extract file must list its markers in the same document order as the
            // input. Only entries at the head of the lists are consumed, and only while their doc
            // id equals the current id, ignoring case. Entries for an id that is not at the head
            // are never written, and they block every later id.
            super.startElement("", tableEntryName, tableEntryName, getAttributes(0));
            super.endElement("", tableEntryName, tableEntryName);
            // The three lists are parallel, so all three heads must be removed together.
            // getAttributes(0) always reads the current head.
            docIdValueList.remove(0);
            refIdValueList.remove(0);
            chunkSequenceValueList.remove(0);
        }
        // Clearing these forces the next document to hit its own document break and supply its own
        // id before another table can be written.
        this.documentIdPathValue = null;        
        isInDocument = false;
        isDocIdFound = false;
        super.endElement("", tableName, tableName);
        
    }

    /**
     * Each entry gets the refid and chunk sequence from the given index under the configured
     * attribute names.
     */
    private Attributes getAttributes(int index) {
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", tableRefidName, tableRefidName, "", refIdValueList.get(index).toString());
        atts.addAttribute("", tableChunkName, tableChunkName, "", chunkSequenceValueList.get(index).toString());
        return atts;
    }

    // This inner class is used to read the chunk extract table file and obtain
    // the list_1, list_2 and list_3 to write the list table
    private static class ChunkExtractFileReader extends XMLFilterImpl {

        private CascadeArrayList firstAttValueList;

        private CascadeArrayList secondAttValueList;

        private CascadeArrayList thirdAttValueList;

        private boolean isChunkMappingElement;

        private final ChunkMarkerTableFilter filter;

        /**
         * This initializes the chunk extract file reader with the given parser as parent.
         * 
         * @param parent the parent parser
         */
        public ChunkExtractFileReader(ChunkMarkerTableFilter filter, XMLReader parent) throws SAXException {
            super(parent);
            this.filter = filter;
            firstAttValueList = new CascadeArrayList();
            secondAttValueList = new CascadeArrayList();
            thirdAttValueList = new CascadeArrayList();
            isChunkMappingElement = false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.XMLFilterImpl#startElement (java.lang.String, java.lang.String, java.lang.String,
         * org.xml.sax.Attributes)
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
                throws SAXException {
            // This flag is never cleared. Every marker after the first chunk_markers start tag is
            // collected, including markers outside that element.
            if (qName.equals("chunk_markers")) {
                isChunkMappingElement = true;
            }
            if (isChunkMappingElement && qName.equals("marker")) {
                try {
                    // Markers are recorded only when they have exactly three attributes; any other
                    // count is skipped silently. Values are taken by position, so the attributes
                    // must appear as doc id, refid, chunk sequence.
                    if (atts != null && atts.getLength() == 3) {
                        firstAttValueList.add(atts.getValue(0));
                        secondAttValueList.add(atts.getValue(1));
                        thirdAttValueList.add(atts.getValue(2));
                    }
                } catch (Exception e) {
                    filter.logSevere("ChunkMarkerTableFilter - Does not have proper number of attribute"
                            + " in the ChunkExtractFile file.\n", e);
                    throw new SAXException("ChunkMarkerTableFilter - Does not have proper number of attributes"
                            + " in the ChunkExtractFile file.\n", e);
                }
            }
        }

        public CascadeArrayList getDocIdValueList() {
            return firstAttValueList;
        }

        public CascadeArrayList getRefIdValueList() {
            return secondAttValueList;
        }

        public CascadeArrayList getChunkSequenceValueList() {
            return thirdAttValueList;
        }

    } // ChunkExtractFileReader class  

}
