package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.Element;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes an extract file with one marker element per ref id found. Each marker records the current
 * document id, the ref id and the chunk number. The chunk number counts processing instructions
 * named by the chunk marker name since the last document break.
 */
public class ChunkMarkerExtractFilter extends ContextAwareBaseFilter {

    // Parameter constant names
    public static final String CHUNK_EXTRACT_FILE_PREFIX = "Chunk_Extract_File_Prefix";
    public static final String DOCUMENT_ID_PATH = "Document_Id_Path";
    public static final String REF_ID_CONTENT_PATH = "Ref_Id_Content_Path";
    public static final String DOCUMENT_BREAK = "Document_Break";
    public static final String CHUNK_MARKER_NAME = "Chunk_Marker_Name";

    // Parameter data
    private String extractFilePrefix = null;

    private CascadeArrayList documentIdPath = new CascadeArrayList();
    private CascadeArrayList documentBreak = new CascadeArrayList();
    private CascadeArrayList refIdContentPath = new CascadeArrayList();
    private String chunkMarkerName = null;

    // XML writer output filter
    private EnhancedXMLWriterFilter extractHandler = null;

    // Misc

    private CascadeContext cascadeContext = null;
    private String currentPath = "";

    // Metadata buffered elements must be collected as character events
    private StringBuffer documentIdBuffer = null;
    private StringBuffer refIdContentBuffer = null;

    // Field values
    private String documentId = null;
    private String refIdContent = null;

    // Processing values
    private int chunkCounter = 1;
    private String outputFileName = null; // place to write

    // Useful variables
    private static final String fileSeparator = System.getProperty("file.separator");

    // Buffering flags
    private boolean bufferDocumentId = false;
    private boolean bufferRefIdContent = false;

    // XML Markup constants
    public static final String chunkMarkersElement = "chunk_markers";
    public static final String chunkMarkerElement = "marker";
    public static final String chunkDocAttribute = "doc";
    public static final String chunkRefidAttribute = "refid";
    public static final String chunkSequenceAttribute = "chunk";


    /**
     * Default Constructor
     */
    public ChunkMarkerExtractFilter() {
        init();
    }

    /**
     * Constructor with a parent XMLREader
     *
     * @param parent
     */
    public ChunkMarkerExtractFilter(XMLReader parent) {
        super(parent);
        init();
    }

    /**
     * Called from the constructors to automatically set the properties
     */
    public void init() {
        setRecognizedProperty(CHUNK_EXTRACT_FILE_PREFIX);
        setRecognizedProperty(DOCUMENT_ID_PATH);
        setRecognizedProperty(REF_ID_CONTENT_PATH);
        setRecognizedProperty(DOCUMENT_BREAK);
        setRecognizedProperty(CHUNK_MARKER_NAME);
    }

    /**
     * Receive notification of the start of a document.
     * <p>
     * Determines the extract file name and reads the required parameters.
     * </p>
     *
     * @throws SAXException Any SAX exception, possibly wrapping another
     *                      exception.
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    public void startDocument() throws SAXException {
        int beginFileName = 0;
        String outputFilePath = null;
        String outputPath = null;

        cascadeContext = this.getCascadeContext();
        if (cascadeContext != null) {
            outputFilePath = cascadeContext.getOutputFilepath();
            // When no separator is present, lastIndexOf gives -1, so the name becomes the whole
            // path and the directory is empty. For "/out/a.xml" the default extract file is
            // "/out/Extract_a.xml".
            beginFileName = outputFilePath.lastIndexOf(ChunkMarkerExtractFilter.fileSeparator);
            outputFileName = outputFilePath.substring(beginFileName + 1); // we want the file name only.
            outputPath = outputFilePath.substring(0, beginFileName + 1); // we need the full path.
            if (this.propertyExists(CHUNK_EXTRACT_FILE_PREFIX)) {
                extractFilePrefix = this.getStringValue(CHUNK_EXTRACT_FILE_PREFIX);
            }
            if (extractFilePrefix != null && !"".equals(extractFilePrefix)) {
                outputFileName = outputPath + extractFilePrefix + outputFileName; // write extracted data to output path with the configured prefix in front of file name.
            } else {
                outputFileName = outputPath + "Extract_" + outputFileName; // write extracted data to output path with "Extract_" in front of file name.
            }
        } else {
            // With no cascade context, the extract is written under this name, relative to the
            // working directory.
            outputFileName = "ChunkMarkerExtractFilter.xml";
        }

        if (this.propertyExists(DOCUMENT_ID_PATH)) {
            // Entries are added to the existing list, so they accumulate if the same instance
            // handles more documents.
            documentIdPath.addAll(getListValue(DOCUMENT_ID_PATH));
        }
        if ((documentIdPath.size() == 0) || (documentIdPath.isEmpty())) {
            super.logSevere("ChunkMarkerExtractFilter - The parameter 'document_Id_Path' is required.");
            throw new SAXException("ChunkMarkerExtractFilter - configuration severe error");

        }
        if (this.propertyExists(REF_ID_CONTENT_PATH)) {
            refIdContentPath.addAll(getListValue(REF_ID_CONTENT_PATH));
        }
        if ((refIdContentPath.size() == 0) || (refIdContentPath.isEmpty())) {
            super.logSevere("ChunkMarkerExtractFilter - The parameter 'ref_id_content_path' is required.");
            throw new SAXException("ChunkMarkerExtractFilter - configuration severe error");

        }
        if (this.propertyExists(DOCUMENT_BREAK)) {
            documentBreak.addAll(this.getListValue(DOCUMENT_BREAK));
        }
        if ((documentBreak.size() == 0) || (documentBreak.isEmpty())) {
            super.logSevere("ChunkMarkerExtractFilter - The parameter 'document_break' is required.");
            throw new SAXException("ChunkMarkerExtractFilter - configuration severe error");

        }
        if (this.propertyExists(CHUNK_MARKER_NAME)) {
            chunkMarkerName = this.getStringValue(CHUNK_MARKER_NAME);
        }
        if (chunkMarkerName == null || "".equals(chunkMarkerName)) {
            // This is the processing instruction target counted when none is configured.
            chunkMarkerName = "n-chunk"; // default value
        }

        super.startDocument();
    }

    /**
     * Start element.
     * <p>
     * Tracks document breaks and collects the document id and ref id content.
     * </p>
     *
     * @param uri       The element's Namespace URI.
     * @param localName The element's local name.
     * @param qName     The element's qualified name.
     * @param atts      The element's attributes.
     * @throws SAXException Any SAX exception, possibly wrapping another
     *                      exception.
     * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {

        // The context is built from qName, so configured paths must include any namespace
        // prefixes.
        this.addElementContext(qName);
        currentPath = this.getFullContext();

        // A document break restarts chunk numbering at 1 and clears the metadata, so values never
        // carry over into the next document.
        if (this.documentBreak.hasEntrySubstring(currentPath)) {
            // Reset basic values
            this.chunkCounter = 1;

            documentIdBuffer = null;
            refIdContentBuffer = null;
            this.documentId = null;
            this.refIdContent = null;

        }
        if (this.documentIdPath.hasEntrySubstring(currentPath)) {
            // An index of zero or more means the configured path named an attribute. Otherwise the
            // element's text is collected until its end tag.
            int matchingAttrIndex = Element.getMatchingAttrIndex(documentIdPath, currentPath, atts);
            if (matchingAttrIndex >= 0) {  // the document path term was an attribute.
                documentId = atts.getValue(matchingAttrIndex);
            } else {
                bufferDocumentId = true;
            }
        }

        if (this.refIdContentPath.hasEntrySubstring(currentPath)) {

            int matchingAttrIndex = Element.getMatchingAttrIndex(refIdContentPath, currentPath, atts);
            if ( matchingAttrIndex >= 0) {
                refIdContent = atts.getValue(matchingAttrIndex);

                if (refIdContent != null && !"".equals(refIdContent)) {
                    // An attribute ref id writes its marker immediately at the start tag. It uses
                    // whatever document id is known at that point.
                    this.processFileRequest();
                }

            } else {
                // A text ref id gets its marker at the end tag, once the text is complete.
                bufferRefIdContent = true;
            }
        }

        super.startElement(uri, localName, qName, atts);
    }

    /**
     * Character data.
     * <p>
     * Buffers the text of document id and ref id content elements.
     * </p>
     *
     * @param ch     The characters.
     * @param start  The start position in the character array.
     * @param length The number of characters to use from the character array.
     * @throws SAXException Any SAX exception, possibly wrapping another
     *                      exception.
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length)
      throws SAXException {


            // Every character event is collected while a flag is set, including text inside child
            // elements.
            if (this.bufferDocumentId) {
                if (documentIdBuffer == null) {
                    documentIdBuffer = new StringBuffer();
                }
                documentIdBuffer.append(ch, start, length);
            }
            if (this.bufferRefIdContent) {
                if (refIdContentBuffer == null) {
                    refIdContentBuffer = new StringBuffer();
                }
                refIdContentBuffer.append(ch, start, length);
            }

        super.characters(ch, start, length);
    }

    /**
     * Receive notification of a processing instruction.
     * <p>
     * Counts the chunk marker processing instructions.
     * </p>
     *
     * @param target The processing instruction target.
     * @param data   The processing instruction data, or null if none is
     *               supplied.
     * @throws SAXException Any SAX exception, possibly wrapping another
     *                      exception.
     * @see org.xml.sax.ContentHandler#processingInstruction(String, String)
     */
    public void processingInstruction(String target, String data)
      throws SAXException {

        // Do the work to manage the marker target
       if (target.equals(this.chunkMarkerName)) {
            // The counter starts at 1, so content before the first marker belongs to chunk 1.
            chunkCounter++;
        }

        // Pass on the marker undisturbed
        super.processingInstruction(target, data);
    }

    /**
     * End element.
     * <p>
     * Completes buffered values and writes a marker for buffered ref id content.
     * </p>
     *
     * @param uri       The element's Namespace URI.
     * @param localName The element's local name.
     * @param qName     The element's qualified name.
     * @throws SAXException Any SAX exception, possibly wrapping another
     *                      exception.
     * @see org.xml.sax.ContentHandler#endElement(String, String, String)
     */
    public void endElement(String uri, String localName, String qName)
      throws SAXException {

        currentPath = this.getFullContext();
        if (this.documentIdPath.hasEntrySubstring(currentPath)) {
            if (bufferDocumentId) {
                bufferDocumentId = false;

                // An empty document id is treated as a content error and stops parsing.
                if (documentIdBuffer == null || documentIdBuffer.length() <= 0) {
                    // The string content was not assigned a value
                    super.logSevere("ChunkMarkerExtractFilter - The document Id value was missing.");
                    throw new SAXException("ChunkMarkerExtractFilter - content severe error");
                } else {
                    documentId = documentIdBuffer.toString();
                }
            }
        }
        if (this.refIdContentPath.hasEntrySubstring(currentPath)) {
            if (bufferRefIdContent) {
                bufferRefIdContent = false;
                if (refIdContentBuffer == null || refIdContentBuffer.length() <= 0) {
                    // The string content was not assigned a value
                    super.logSevere("ChunkMarkerExtractFilter - The ref Id Content value was missing.");
                    throw new SAXException("ChunkMarkerExtractFilter - content severe error");
                } else {

                    refIdContent = refIdContentBuffer.toString();

                }
                // Write the marker
                this.processFileRequest();

                // Cleared so that the next ref id text starts from an empty buffer.
                refIdContentBuffer = null;
            }
        }

        super.endElement(uri, localName, qName);
        // The context is popped after passing the event on, so the path remains current for
        // downstream handlers.
        removeElementContext();
    }

    public void endDocument()
      throws SAXException {
        // The extract file exists only if at least one marker was written. Only then is the root
        // closed.
        if (extractHandler != null) {
            extractHandler.endElement("","chunk_markers","chunk_markers");
            extractHandler.endDocument();
        }
        this.clearContextStack();
        super.endDocument();
    }

    public void processFileRequest()
      throws SAXException {

        // The extract file is opened lazily on the first marker. A document with no ref ids
        // produces no file.
        if (extractHandler == null) {
            try {
                extractHandler = new EnhancedXMLWriterFilter(new BufferedWriter(
                  new OutputStreamWriter(
                    new FileOutputStream(
                      outputFileName
                    ), "utf-8")));
            } catch (Exception e) {
                super.logSevere("ChunkMarkerExtractFilter Error, problem creating output file.\n" + e.getMessage());
                throw new SAXException("ChunkMarkerExtractFilter - problem creating output file", e);
            }
            extractHandler.startDocument();

            AttributesImpl myAtts = new AttributesImpl();
            // The root element is opened once per file and closed in endDocument.
            extractHandler.startElement("", chunkMarkersElement ,chunkMarkersElement, myAtts);
        }
        // Building the markup
        AttributesImpl myAtts = new AttributesImpl();
        // Empty document and ref id values are left out rather than written as empty attributes.
        if (documentId != null && documentId.length() > 0) {
            myAtts.addAttribute("",this.chunkDocAttribute,this.chunkDocAttribute,"",documentId);
        }
        if (refIdContent != null && refIdContent.length() > 0) {
            myAtts.addAttribute("",this.chunkRefidAttribute,this.chunkRefidAttribute,"",refIdContent);
        }
        String counter = Integer.toString(chunkCounter);
        // The counter string is never empty, so the chunk attribute is always present.
        if (counter != null && counter.length() > 0) {
            myAtts.addAttribute("",this.chunkSequenceAttribute,this.chunkSequenceAttribute,"",counter);
        }
        // Each marker is an empty element that carries only its attributes.
        extractHandler.startElement("",this.chunkMarkerElement,this.chunkMarkerElement,myAtts);
        extractHandler.endElement("",this.chunkMarkerElement,this.chunkMarkerElement);
    }
}
