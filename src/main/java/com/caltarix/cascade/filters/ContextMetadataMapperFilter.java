package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.SAXEventBuffer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class ContextMetadataMapperFilter extends ContextAwareBaseFilter {

    /**
     * ***** Block Configuration Properties *****
     */
    public static final String METADATA_BLOCK_ELEMENT = "metadataBlockElement";
    public static final String DOC_ELEMENTS = "docElements";
    public static final String METADATA_MAPPING_FILE = "mappingFile";
    public static final String STOP_ON_ERROR = "stopOnError";
    private static final String DEFAULT_SIBLING_RULE = "all";
    private static final String LAST_SIBLING_RULE = "last";

    /**
     * ***** Block Metadata Mapping Table ****
     */
    private Hashtable metadataMappingTable;
    /** ** Contains all the Sibling Rules for Metadata Mappings ** */
    private Hashtable siblingRuleTable;
    /** **Contains Rules to remove children for false Flag *** */
    private Hashtable propagateChildrenTable;
    /** ** propagate children boolean. Default is true **** */
    private boolean propagateChildren = true;
    /** ** Contains all the External Mappings ***** */
    private Hashtable externalMappingTable;

    /**
     * ***** Block Instance Parameters ******
     */
    private String metadataBlockElement = "metadata.block";
    private CascadeArrayList docElements = new CascadeArrayList();
    private CascadeArrayList sourceMetadataList = new CascadeArrayList();
    private boolean stopOnError;

    /**
     * ***** Block Instance state Variables ******* Data members used to
     * maintain state of filter as it processes: *
     */
    private boolean isInDocument = false;
    private boolean isBufferingMetadata = false;
    private StringBuffer metadataBuffer;
    private StringBuffer metadataCharacterBuffer;
    private String targetElementFullPath;
    private String targetElementName;
    private ArrayList metadataBufferList = new ArrayList();
    private ArrayList metadataTargetList = new ArrayList();
    private Document metadataDoc = null; //dom document
    private static int errorCount = 0;
    private EnhancedXMLWriterFilter errorFileWriter = null;

    /**
     * *****************************************************************************************
     * SAX Event Buffer for the document element. This buffer is used to hold
     * document element SAX events till the end of the element is reached. The
     * element's SAX events are then passed on to the parent filter/client.
     * *****************************************************************************************
     */
    private SAXEventBuffer documentBuffer = new SAXEventBuffer();

    /**
     * *****************************************************************************************
     * SAX Event Buffer for the document element. This buffer is used to hold
     * the start Element SAX events. These SAXEvents are then passed on to the
     * parent filter/client when end Element is reached.
     * *****************************************************************************************
     */
    private SAXEventBuffer startElementBuffer = new SAXEventBuffer();

    /**
     * ******** Constructors *******
     */
    public ContextMetadataMapperFilter() {
        super();
        init();
    }

    public ContextMetadataMapperFilter(XMLReader parent) {
        super(parent);
        init();
    }

    /**
     * ******** Custom Initialization Processing *******
     */
    private void init() {
        setRecognizedProperty(METADATA_BLOCK_ELEMENT);
        setRecognizedProperty(DOC_ELEMENTS);
        setRecognizedProperty(METADATA_MAPPING_FILE);
        setRecognizedProperty(STOP_ON_ERROR);
    }

    /**
     * Loads the metadata mapping file and the configuration values.
     */
    public void startDocument() throws SAXException {
        super.startDocument();
        String fileName = this.getStringValue(METADATA_MAPPING_FILE);

        // A mapping file is required; without it no document can be processed.
        if (fileName == null || "".equals(fileName)) {
            throw new SAXException("Error--config file is missing the Metadata Mapping File for the 'ContextMetadataMapperFilter'");

        }
        try {
            //create BufferedReader to pick up the file with context mapping info
            InputSource inputSource = new InputSource(
                    new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                    "UTF-8")));
            //obtain XMLReader
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The mapping file is read namespace-aware, but the reader matches on qName.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            //tell reader that we will be handling xpaths to hashtable
            MetadataMappingFileReader hashtableFilter = new MetadataMappingFileReader(this, reader);
            hashtableFilter.parse(inputSource); //process the file
            //set hashtables
            metadataMappingTable = hashtableFilter.getMetadataMappingTable();
            //copy keyset to source elements arraylist
            Enumeration keys = metadataMappingTable.keys();
            while (keys.hasMoreElements()) {
                String temp = (String) keys.nextElement();
                // check to see if this is an attribute
                if (temp.indexOf("@") > 0) {
                    /*
                     * remove attribute from source element list since we do not check for attributes
                     * while reading source element events.  This will prevent duplicates in the metadata block.
                     */
                    int tempAttCounter = 0;
                    // Mapping keys for attributes have the form "path@attr". Only the element part
                    // is kept, because source elements are matched by element path alone. For
                    // example, "doc/meta@id" becomes "doc/meta". The same element path may
                    // therefore be added more than once.
                    tempAttCounter = temp.indexOf("@"); // pick up starting point for @ symbol.                           
                    temp = temp.substring(0, tempAttCounter); // trim the attribute part of the string. 
                }
                sourceMetadataList.add(temp);
            }
            externalMappingTable = hashtableFilter.getExternalMappingTable();
            siblingRuleTable = hashtableFilter.getSiblingRuleTable();
            propagateChildrenTable = hashtableFilter.getPropagateChildrenTable();
        } catch (Exception e) {
            throw new SAXException(e);
        }
        /*
        Store configuration parameter values.																					
         */
        if (propertyExists(METADATA_BLOCK_ELEMENT) && !"".

                equals(this.getStringValue(METADATA_BLOCK_ELEMENT))) {
            metadataBlockElement = this.getStringValue(METADATA_BLOCK_ELEMENT);
        }

        // When stopOnError is not configured, a bad document is written to an error file and
        // processing continues.
        stopOnError = getBooleanValue(STOP_ON_ERROR, false); // set the stopOnError config param. 

        if (propertyExists(DOC_ELEMENTS)) {
            docElements.addAll(
                    this.getListValue(DOC_ELEMENTS));
        } else {
            // Without a docElements setting, "document" is the only document element.
            docElements.add("document"); //default is document element
        }
    }

    /**
     * Buffers the content of the document element. The outer element is
     * buffered so that the metadata block can be added to the document just
     * before the ending document element.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        //children of the previous metadata element are not propagated, so stop buffering them
        if (!propagateChildren) {
            // A mapped element whose target has propagatechildren="false" stops the buffering at
            // the very next start tag, so its child elements never reach the metadata block. The
            // flag is reset so it applies only once.
            isBufferingMetadata = false;
            propagateChildren = true; //reset to true
        }
        addElementContext(qName);
        String fullContext = getFullContext();
        // Text collected so far inside a mapped element is moved into the metadata buffer,
        // escaped, before the next child tag is appended. This keeps text and child tags in
        // document order.
        if (isBufferingMetadata && !sourceMetadataList.hasEntrySubstring(fullContext)) {
            metadataBuffer.append(escapeEntities(metadataCharacterBuffer.toString()));
            metadataCharacterBuffer = new StringBuffer();
        }
        //if the context of the element matches one of the doc Elements
        if (docElements.hasEntrySubstring(fullContext)) {
            //build the external mapping elements first
            if (externalMappingTable != null && externalMappingTable.size() > 0) {
                for (int i = 0; i < externalMappingTable.size(); i++) {
                    // The reader stores external mappings under the Integer keys 0..n-1 in file
                    // order, so indexing by counter keeps that order.
                    ExternalMapping em = (ExternalMapping) externalMappingTable.get(new Integer(i));
                    String targetPath = em.getTargetPath();
                    StringBuffer xml = new StringBuffer();
                    xml.append(em.getTargetXML());

                    try {
                        addMetadataElement(null, targetPath, xml);
                    } catch (Exception e) {
                        throw new SAXException(e);
                    }
                }
            }
            //do not pass event on to parent filter, but fill the buffer instead
            documentBuffer.setPassEvents(false);
            documentBuffer.setBuffering(true);
            isInDocument = true;

            //storing all start Element events till the end of the start element is reached. 
            startElementBuffer.setBuffering(true);
            startElementBuffer.setPassEvents(false);
            startElementBuffer.startElement(uri, localName, qName, atts);
        } else if (isInDocument) {
            documentBuffer.startElement(uri, localName, qName, atts);
        } else {
            //pass this event on to parent filter 
            documentBuffer.setPassEvents(true);
            documentBuffer.setBuffering(false);
            super.startElement(uri, localName, qName, atts);
        }
        if (isInDocument && (sourceMetadataList.hasEntrySubstring(fullContext))) {
            //String matchvalue is our source element - this is how we retrieve our target elements.. 
            //Matchedlistcontent gets the relevant source metadata element that matches our full context
            String matchValue = sourceMetadataList.getMatchedListContent(fullContext);
            targetElementFullPath = (String) metadataMappingTable.get(matchValue);

            //if there exists an entry in the mapping file
            if (targetElementFullPath != null && !targetElementFullPath.equals("")) {
                //first check to see if we should propagate children
                targetElementName = targetElementFullPath.substring(targetElementFullPath.lastIndexOf("/") + 1);
                // The key has the same "source:target" form as the one the reader builds, with
                // matchValue being the configured source path.
                Boolean propFlag = (Boolean) propagateChildrenTable.get(new StringBuffer().append(matchValue).append(":").append(targetElementFullPath).toString());
                propagateChildren = (propFlag).booleanValue();
            }

            //else ignore 
            metadataCharacterBuffer = new StringBuffer();
            metadataBuffer = new StringBuffer();
            // Each attribute that has its own mapping ("source@attr") becomes a separate element
            // and is added to the block straight away. The first attribute without its own mapping
            // makes the element itself be built instead, carrying that attribute and all later
            // ones; the loop then stops. For example, with a@x mapped and a@y not, <a x="1" y="2">
            // yields one mapped element for x and a copy of a that carries only y="2".
            if (atts != null && atts.getLength() > 0) {
                //start building block for the attributes
                //first check to see if the matchFullPath exists in Hash table
                String matchFullXPath;
                for (int i = 0; i < atts.getLength(); i++) {
                    matchFullXPath = new StringBuffer().append(matchValue).append("@").append(atts.getQName(i)).toString();
                    if (metadataMappingTable.containsKey(matchFullXPath)) {
                        // The buffer is set to null after each attribute-mapped element, so it has
                        // to be recreated for the next mapped attribute.
                        if (metadataBuffer == null) {
                            metadataBuffer = new StringBuffer();
                        }
                        targetElementFullPath = (String) metadataMappingTable.get(matchFullXPath);
                        targetElementName = targetElementFullPath.substring(targetElementFullPath.lastIndexOf("/") + 1);

                        metadataBuffer.append(new StringBuffer("<").append(targetElementName).append(">").toString());
                        metadataBuffer.append(escapeEntities(atts.getValue(i))); //make safe for xml			
                        metadataBuffer.append(new StringBuffer("</").append(targetElementName).append(">").toString());
                        try {
                            addMetadataElement(null, targetElementFullPath, metadataBuffer);
                        } catch (Exception e) {
                            throw new SAXException(e);
                        }
                        metadataBuffer = null;
                        matchFullXPath = "";
                        isBufferingMetadata = false;
                    } else { //there is at least one attribute path that does not map to a target element
                        //this parent element might map to a particular child. 
                        //start sending characters to the buffer
                        targetElementFullPath = (String) metadataMappingTable.get(matchValue);
                        if (targetElementFullPath != null) {
                            targetElementName = targetElementFullPath.substring(targetElementFullPath.lastIndexOf("/") + 1);
                            if (metadataBuffer == null) {
                                metadataBuffer = new StringBuffer();
                            }
                            //add this element
                            metadataBuffer.append(new StringBuffer("<").append(targetElementName).append(" ").toString());
                            //add the attributes to this metadata string
                            for (int i1 = i; i1 < atts.getLength(); i1++) {
                                metadataBuffer.append(new StringBuffer(atts.getQName(i1)).append("=\"").append(escapeEntities(atts.getValue(i1))).append("\"").toString());
                                if (i1 != (atts.getLength() - 1)) {
                                    metadataBuffer.append(" ");
                                }
                            }
                            metadataBuffer.append(">");
                            isBufferingMetadata = true;
                            break;
                        }
                    }

                }//end attribute for loop
            } else { //metadata element has no attributes
                metadataBuffer.append(new StringBuffer("<").append(targetElementName).append(">").toString());
                isBufferingMetadata = true;
            }
        }

        // Unmapped elements nested inside a mapped element are copied into the buffer under their
        // own names, with their attribute values escaped.
        if (isBufferingMetadata && !(sourceMetadataList.hasEntrySubstring(fullContext))) { // within metadata element and current element is not a metadata element that needs to be mapped to the metadata block
            //buffering so this element will be added simply
            if (atts != null && atts.getLength() > 0) {
                metadataBuffer.append(new StringBuffer("<").append(qName).append(" ").toString());
                //add the attributes to this metadata string
                for (int i = 0; i < atts.getLength(); i++) {
                    metadataBuffer.append(new StringBuffer(atts.getQName(i)).append("=\"").append(escapeEntities(atts.getValue(i))).append("\"").toString());
                    if (i != (atts.getLength() - 1)) {
                        metadataBuffer.append(" ");
                    }
                }
                metadataBuffer.append(">");
            } else {
                //no attributes
                metadataBuffer.append(new StringBuffer("<").append(qName).append(">").toString());
            }
        }
    }

    /**
     * if within the document, sends the pipeline of characters in buffer to
     * document element event buffer, else passes the characters on to the
     * parent filter.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (isInDocument) {
            if (isBufferingMetadata) {
                // Characters inside a mapped element are kept in the document and also copied into
                // the metadata buffer. The mapping copies content; it does not move it.
                metadataCharacterBuffer.append(ch, start, length);
                documentBuffer.characters(ch, start, length);
            } else {
                documentBuffer.characters(ch, start, length);
            }
        } else {
            super.characters(ch, start, length);
        }
    }

    /**
     * Adds metadata block to the end of the document element.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        boolean isInError = false;
        String fullContext = getFullContext();
        if (docElements.hasEntrySubstring(fullContext)) {
            //end of document element reached
            //First we will build the metadata block that will contain 
            //all the metadata elements.  Generate it as Dom obj.
            for (int i = 0; i < metadataBufferList.size(); i++) {
                try {
                    String metadataMapValue = (String) metadataTargetList.get(i);
                    // Entries have the form "actualPath:targetPath", as built below. The first
                    // part is resolved back to its configured source path to look up the sibling
                    // rule.
                    String[] metadataMapList = metadataMapValue.split(":");
                    String sourceMapValue = metadataMapList[0];
                    String targetMapValue = metadataMapList[1];
                    // Buffered source elements are added only here, at the end of the document
                    // element. External mappings were added when the element started, so they come
                    // first in the block.
                    addMetadataElement(sourceMapValue, targetMapValue, (StringBuffer) metadataBufferList.get(i));
                } catch (Exception e) {
                    super.logSevere("Error building metadata block: " + e.getMessage());
                    throw new SAXException("Error building metadata block: " + e.getMessage());

                }
            }//end for
            //Now, write the metadata block dom obj to the Sax outputstream
            try {
                // The document element's own start tag was held back in startElementBuffer. It is
                // written here, before the metadata block, so the block becomes the first child of
                // the document element and the buffered body follows after it. The block is parsed
                // into its own buffer first, so a failure sends nothing of the document downstream.
                SAXEventBuffer blockBuffer = new SAXEventBuffer();
                blockBuffer.setBuffering(true);
                blockBuffer.setPassEvents(false);
                //parse the metadata block; a document that got no metadata has none
                if (metadataDoc != null)
                    Dom2Sax(metadataDoc, blockBuffer);
                //write the start element first. 
                startElementBuffer.dumpEvents(getContentHandler());
                //clear start element event buffer
                startElementBuffer.clearEvents();
                blockBuffer.dumpEvents(getContentHandler());
                metadataTargetList.clear();
                metadataBufferList.clear();
                // The block document is cleared so that each matching document element in one
                // input gets its own metadata block.
                metadataDoc = null; // reset to null again in case of single document multi-block nodes (such as front matter). 
            } //try

            //this catch block operates when there is an error on a single document. 
            //the file gets exported to the proper filepath.
            catch (Exception te) {
                //send error to logger
                logInfo("\tThe Config File docElemnts does not match with docElements in ContextMappingFile.  \n\tIt still processed rest of the files. \n\tPlease check the output error file(s) for the bad documents.");

                if (stopOnError) {
                    logSevere("Error occured and you choose to stop the program.  Please look at the LOG File. \nTo Continue processing, please set the parameter value of stopOnError to TRUE.");
                    throw new SAXException("Error writing metatdata document: " + te.getMessage());
                } else {// continue processing other files,  writing bad documents to error files
                    metadataTargetList.clear();
                    metadataBufferList.clear();
                    metadataDoc = null;
                    CascadeContext cascadeContext = getCascadeContext();
                    String outName;
                    if (cascadeContext != null) {
                        outName = cascadeContext.getOutputFilepath();
                    } else {
                        outName = "output";
                    }
                    // errorCount is static, so it is shared by every instance in the JVM. Error
                    // files are numbered in sequence across documents, for example output-err0.xml
                    // and then output-err1.xml.
                    String outFile = outName + "-" + "err" + errorCount + ".xml";
                    try {

                        errorFileWriter = new EnhancedXMLWriterFilter(
                                new BufferedWriter(
                                new OutputStreamWriter(
                                new FileOutputStream(outFile),
                                "UTF-8")));

                        errorFileWriter.startDocument();
                        // The end tag is added to the buffer before dumping, so the error file
                        // holds a complete element. isInError then stops the same events from also
                        // being sent downstream.
                        documentBuffer.endElement(uri, localName, qName); //write end element
                        startElementBuffer.dumpEvents(errorFileWriter); //write the start element first.
                        startElementBuffer.clearEvents(); //clear start element event buffer						
                        documentBuffer.dumpEvents(errorFileWriter); //write out the Document dump
                        isInError = true;
                        documentBuffer.clearEvents(); //clear document event buffer
                        // The writer is flushed and closed after every error document, so each
                        // error file is complete on its own.
                        errorFileWriter.flush();
                        errorFileWriter.close();
                        errorCount++;

                    } catch (IOException e) {
                        try {
                            throw new FilterException(e);
                        } catch (com.caltarix.cascade.filters.FilterException e1) {
                            e1.printStackTrace();
                        }
                        throw new SAXException(e);
                    }

                }
            }//catch			
            //send rest of end document element events to parent filter			
            if (!isInError) {
                documentBuffer.endElement(uri, localName, qName); //write end element
                documentBuffer.dumpEvents(getContentHandler()); //write out the Document dump
                documentBuffer.clearEvents(); //clear document event buffer
            }
            // Events after the document element are passed on directly again.
            isInDocument = false;
        } else if (isInDocument) {
            //end of some other element within document
            documentBuffer.endElement(uri, localName, qName);
        } else {
            super.endElement(uri, localName, qName);
        }
        //if still processing elements from metadata block, continue
        //populating the metadata block				
        if (isBufferingMetadata && !(sourceMetadataList.hasEntrySubstring(fullContext))) {
            //buffering so simply add element to metadata block buffer
            metadataBuffer.append(new StringBuffer(escapeEntities(metadataCharacterBuffer.toString())).append("</").append(qName).append(">").toString());
            metadataCharacterBuffer = new StringBuffer();
        }

        //Check to see if fullcontext is an element to be copied 
        //to the metadata block.  If so, write its contents
        //and process its children
        if (sourceMetadataList.hasEntrySubstring(fullContext)) {
            // metadataBuffer is null here when the element's only mapping went through an
            // attribute that was already added, so nothing further is written.
            if (metadataBuffer != null) {
                //for mapping and retrieval from the hashtable of the target element
                //the source element has no attributes so we grab it from the source element List
                String sourceElement = fullContext;
                metadataBuffer.append(escapeEntities(metadataCharacterBuffer.toString()));

                metadataBuffer.append(new StringBuffer("</").append(targetElementName).append(">").toString());
                //add StringBuffer to List to add to the metadata block
                metadataBufferList.add(metadataBuffer);
                // The actual element path is recorded together with the target. This pairs with
                // the buffer added just above, at the same index.
                metadataTargetList.add(new StringBuffer().append(sourceElement).append(":").append(targetElementFullPath).toString());
            } //if metadata != null
            isBufferingMetadata = false;
        }
        // The context pushed at the start of the element is popped only after every use of
        // fullContext in this call.
        removeElementContext();
    } //end element

    public void endDocument() throws SAXException {
        clearContextStack();
        super.endDocument();
    }

    /**
     * Returns "" for null or empty input. "&" is replaced first so the entities added afterwards
     * are not escaped a second time. For example, a<b&c becomes a&lt;b&amp;c.
     */
    private String escapeEntities(String input) {
        if (input != null && input.length() > 0) {
            return input.replaceAll("(&)", "&amp;").
                    replaceAll("(<)", "&lt;").
                    replaceAll("(>)", "&gt;").
                    replaceAll("(\")", "&quot;").
                    replaceAll("(')", "&apos;");
        }
        return "";
    }

    /*
    This method call writes out a dom object as sax events to the given handler
     */
    private void Dom2Sax(Document document, ContentHandler handler) throws Exception {
        try {
            // Use a Transformer for output
            Source source = new DOMSource(document.getDocumentElement());
            // FragmentFilter wraps the given handler so that emitting the block in the middle
            // of the stream adds no second startDocument or endDocument. Only the block's root
            // element and its content are sent.
            Result result = new SAXResult(new FragmentFilter(handler)); //we do not need startDoc and endDoc
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(source, result);
        } catch (TransformerException e) {
            e.printStackTrace();
            super.logSevere("Error occured " + e.getMessage());
            throw new TransformerException(e);
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
            throw new TransformerException("Transformation Exception occured ");
        } catch (Exception e) {
            throw new Exception("Error occured " + e.getMessage());
        }
    }

    public void addMetadataElement(String sourceElementFullPath, String targetElementpath, StringBuffer metadata) throws Exception {
        String siblingRule = DEFAULT_SIBLING_RULE;
        // With no source path, as for external and attribute mappings, the "all" rule applies.
        if (sourceElementFullPath != null) {
            String sourceElementContextPath = sourceMetadataList.getMatchedListContent(sourceElementFullPath);
            siblingRule = (String) siblingRuleTable.get(new StringBuffer().append(sourceElementContextPath).append(":").append(targetElementpath).toString());
        } 
        // The block is created lazily with metadataBlockElement as its root, and it lasts until
        // the end of the document element.
        if (metadataDoc == null) {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            metadataDoc = builder.newDocument();
            metadataDoc.appendChild(metadataDoc.createElement(metadataBlockElement));
        }
        Element curElement = metadataDoc.getDocumentElement();
        // Every path segment except the last names a container element. A missing container is
        // created; an existing one is reused, taking the first match anywhere below the current
        // element. For example, "meta/title" makes sure <meta> exists under the block root and
        // then adds the parsed fragment inside it.
        String elements[] = targetElementpath.split("/");
        String targetElementName = elements[elements.length - 1];
        String curElementName = null;
        for (int i = 0; i < elements.length - 1; i++) {
            curElementName = elements[i];
            NodeList list = curElement.getElementsByTagName(curElementName);
            if (list.getLength() == 0) {
                Element newElement = metadataDoc.createElement(curElementName);
                curElement.appendChild(newElement);
                curElement = newElement;
            } //this last else if structure handles the siblings with the same tag name
            else if (curElementName.equals(targetElementName)) {
                Node sibling = curElement.appendChild(metadataDoc.createElement(curElementName));
                curElement.appendChild(sibling);
                curElement = (Element) sibling;
            } else {
                curElement = (Element) list.item(0);
            }
        }
        //Add the metadata node
        if (metadata.toString() != null && metadata.toString().length() > 0) {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The buffer must hold well-formed XML with a single root. It is encoded as UTF-8 to
            // match the encoding the parser reads. The node is imported deeply because it belongs
            // to a different document.
            Document tempDoc = builder.parse(new ByteArrayInputStream(metadata.toString().getBytes("UTF-8")));
            Node tempNode = tempDoc.getDocumentElement();
            Node newNode = metadataDoc.importNode(tempNode, true);
            // The sibling rule decides what happens when the target container already holds an
            // element with the same name. With "all", every occurrence is appended. With "last",
            // the existing element is replaced, so the most recent value wins. With "first", the
            // existing element is kept and the new one is dropped. An element is appended in every
            // case when no element of that name exists yet. Matches are searched among all
            // descendants, not only direct children.
            if (siblingRule.equals(DEFAULT_SIBLING_RULE)) {
                curElement.appendChild(newNode);
            } else {
                NodeList list = curElement.getElementsByTagName(newNode.getNodeName());
                if (list != null && list.getLength() > 0) {
                    if (siblingRule.equals(LAST_SIBLING_RULE)) {
                        Node oldNode = (Node) list.item(0);
                        curElement.replaceChild(newNode, oldNode);
                    }
                } else if (list == null || list.getLength() == 0) {
                    curElement.appendChild(newNode);
                }
            }
        }
    }

    /**
     * *****************************************************************************************
     * This inner class provides the capablity to read the metadata mapping
     * file, which contains the source metadata element to target metadata
     * element mappings. *
     * *****************************************************************************************
     */
    private static class MetadataMappingFileReader extends XMLFilterImpl {

        private Hashtable metadataMappingTable;
        private Hashtable siblingRuleTable;
        private Hashtable externalMappingTable;
        private Hashtable propagateChildrenTable;
        private String siblingMappingRule;
        private String sourceMappingElement;
        private String targetMappingElement;

        private String sourceExternalMappingElement;
        private String targetExternalMappingElement;
        private int externalMappingCounter;
        private StringBuffer mapperCharBuffer;
        private static final String DEFAULT_SIBLING_RULE = "all";
        private boolean isMetadataMappingElement;
        private boolean isExternalMappingElement;
        private boolean propagateChildren;
        private final ContextMetadataMapperFilter outerFilter;

        public MetadataMappingFileReader(ContextMetadataMapperFilter outerFilter, XMLReader parent) throws SAXException {
            super(parent);
            this.outerFilter = outerFilter;
            this.metadataMappingTable = new Hashtable();
            this.siblingRuleTable = new Hashtable();
            this.externalMappingTable = new Hashtable();
            this.propagateChildrenTable = new Hashtable();
            this.siblingMappingRule = null;
            this.externalMappingCounter = 0;
            this.mapperCharBuffer = new StringBuffer("");
            this.isMetadataMappingElement = false;
            this.isExternalMappingElement = false;
            this.propagateChildren = true;
        }

        /**
         * Tracks the mapping sections and records the propagate children flag
         * and the sibling rule of a mapping.
         */
        public void startElement(String namespaceURI,
                String localName,
                String qName,
                Attributes atts) throws SAXException {
            // Flags mark whether the reader is inside a mapping-element or an
            // external-mapping-element section. The text read under them means different things in
            // each section.
            if (qName.equals("mapping-element")) {
                isMetadataMappingElement = true;
            } else if (qName.equals("external-mapping-element")) {
                isExternalMappingElement = true;
            }
            if (isMetadataMappingElement && (qName.equals("target"))) {
                if (atts != null && atts.getLength() > 0) {
                    //process attributes
                    if (atts.getValue("propagatechildren") != null) {
                        // Boolean parsing makes any value other than "true", in any case, count as
                        // false.
                        propagateChildren = (new Boolean(atts.getValue("propagatechildren"))).booleanValue();
                    }
                }
            }
            if (atts != null && atts.getLength() > 0) {
                String attName;
                for (int i = 0; i < atts.getLength(); i++) {
                    attName = atts.getQName(i);
                    // A sibling attribute on any element is recorded, but only the values first,
                    // last and all; any other value is ignored. The rule stays pending until the
                    // next complete mapping is stored.
                    if (attName.equals("sibling")) {
                        String attValue = atts.getValue(i);
                        if (attValue.equals("first")
                                || attValue.equals("last")
                                || attValue.equals("all")) {
                            siblingMappingRule = attValue;
                        }
                    }
                }
            }
        }

        /**
         * If metadata mapping, picks up the mapping values.
         */
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            String chars = String.valueOf(ch, start, length);
            if ((isMetadataMappingElement || isExternalMappingElement)
                    && chars.trim().length() != 0) {
                // Whitespace-only chunks are dropped, so indentation in the mapping file does not
                // end up in paths or values.
                mapperCharBuffer.append(chars.toCharArray(), 0, chars.length());
            }
        }

        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
            if (qName.equals("mapping-element")) {
                isMetadataMappingElement = false;
            } else if (qName.equals("external-mapping-element")) {
                isExternalMappingElement = false;
            }

            // The section flag is already cleared when its own closing tag arrives, so that tag is
            // never treated as source or target.
            if (isMetadataMappingElement) {
                if (qName.equalsIgnoreCase("source")) {
                    sourceMappingElement = mapperCharBuffer.toString();
                    mapperCharBuffer.delete(0, mapperCharBuffer.length());
                }
                if (qName.equalsIgnoreCase("target")) {
                    targetMappingElement = mapperCharBuffer.toString();
                    mapperCharBuffer.delete(0, mapperCharBuffer.length());
                }
                // A mapping is stored once both source and target have been read, in either order.
                // Its pending state is then reset for the next mapping.
                if (sourceMappingElement != null
                        && sourceMappingElement.length() != 0
                        && targetMappingElement != null
                        && targetMappingElement.length() != 0) {
                    // A later mapping with the same source replaces the earlier target in this
                    // table.
                    metadataMappingTable.put(sourceMappingElement, targetMappingElement);
                    if (siblingMappingRule != null) {
                        siblingRuleTable.put(new StringBuffer(sourceMappingElement).append(":").append(targetMappingElement).toString(), siblingMappingRule);
                    } else {
                        siblingRuleTable.put(new StringBuffer(sourceMappingElement).append(":").append(targetMappingElement).toString(), DEFAULT_SIBLING_RULE);
                    }
                    //add propagateChildren flag
                    propagateChildrenTable.put(new StringBuffer(sourceMappingElement).append(":").append(targetMappingElement).toString(), new Boolean(propagateChildren));
                    propagateChildren = true;
                    sourceMappingElement = null;
                    targetMappingElement = null;
                    siblingMappingRule = null;
                }
            } else if (isExternalMappingElement) {
                boolean isExternalTargetAttribute = false;
                if (qName.equalsIgnoreCase("value")) {
                    sourceExternalMappingElement = mapperCharBuffer.toString();
                    mapperCharBuffer.delete(0, mapperCharBuffer.length());
                }
                if (qName.equalsIgnoreCase("target")) {
                    targetExternalMappingElement = mapperCharBuffer.toString();
                    if (targetExternalMappingElement.indexOf("@") > 0) {
                        isExternalTargetAttribute = true;
                    }
                    mapperCharBuffer.delete(0, mapperCharBuffer.length());
                }
                if (sourceExternalMappingElement != null
                        && targetExternalMappingElement != null
                        && (targetExternalMappingElement.length() != 0)) {
                    // Only the last path segment names the generated element. For example, target
                    // "meta/source" with value Feed gives <source>Feed</source>. The value is
                    // escaped before it is inserted.
                    String targetElementName = targetExternalMappingElement.substring(targetExternalMappingElement.lastIndexOf("/") + 1, targetExternalMappingElement.length());
                    //build the xml string
                    String externalMappingElementMinusAtt = "";
                    String targetAttributeName = "";
                    String xml = "";
                    if (isExternalTargetAttribute) {
                        externalMappingElementMinusAtt = targetExternalMappingElement.substring(targetExternalMappingElement.lastIndexOf("/", targetExternalMappingElement.indexOf("@")) + 1, targetExternalMappingElement.indexOf("@"));
                        targetAttributeName = targetExternalMappingElement.substring(targetExternalMappingElement.indexOf("@") + 1);
                        xml = new StringBuffer("<").append(externalMappingElementMinusAtt).append(" ").append(targetAttributeName).append("=\"").append(outerFilter.escapeEntities(sourceExternalMappingElement)).append("\"").append("/>").toString();
                    } else {
                        //not an attribute 
                        xml = new StringBuffer("<").append(targetElementName).append(">").append(outerFilter.escapeEntities(sourceExternalMappingElement)).append("</").append(targetElementName).append(">").toString();
                    }
                    ExternalMapping externalMapping = outerFilter.new ExternalMapping(targetExternalMappingElement, xml);
                    // The counter makes the keys 0..n-1, which is the order the filter relies on
                    // when it iterates.
                    externalMappingTable.put(new Integer(externalMappingCounter), externalMapping);
                    externalMappingCounter++;
                    sourceExternalMappingElement = null;
                    targetExternalMappingElement = null;
                    siblingMappingRule = null;
                }
            }
        }

        public Hashtable getMetadataMappingTable() {
            return metadataMappingTable;
        }

        public Hashtable getExternalMappingTable() {
            return externalMappingTable;
        }

        public Hashtable getSiblingRuleTable() {
            return siblingRuleTable;
        }

        public Hashtable getPropagateChildrenTable() {
            return propagateChildrenTable;
        }
    }

    /**
     * A class to represent an external mapping: the target path and the
     * xml to add to the metadata block.
     */
    private class ExternalMapping {

        private String targetPath = null;
        private String targetXML = null;

        public ExternalMapping(String targetPath, String targetXML) {
            this.targetPath = targetPath;
            this.targetXML = targetXML;
        }

        public String getTargetPath() {
            return targetPath;
        }

        public String getTargetXML() {
            return targetXML;
        }

    }

}
