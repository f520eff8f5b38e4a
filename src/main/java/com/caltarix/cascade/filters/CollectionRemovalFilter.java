/*
 * A SAX filter that drops, from the event stream, each CS_COLLECTION, COLLECTION_RANK_KEYS,
 * CSC_INDEX_WHEEL or CSC_DUP_OPTION block whose COLLECTION_NAME child equals the collection-name
 * property. Each such block is buffered from its start tag, then discarded or replayed at its end
 * tag once the name has been compared. Text is collected in characters and forwarded only at the
 * next end tag. A report and a status are built while parsing and read afterwards through
 * getProcessingReport and getStatus.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.BatchFilterReporter;
import com.caltarix.cascade.util.SAXEventBuffer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This Filter will remove a single Collection from a Collection Set
 */
public class CollectionRemovalFilter extends TLRFilterBase implements BatchFilterReporter {
    /**
     * Collection Name to remove from Index Wheel.
     */
    public static final String COLLECTION_NAME = "collection-name";

    /**
     * Property that selects exact matching; it defaults to true when absent, and false switches to
     * equalsIgnoreCase.
     */
    public static final String CASE_SENSITIVE = "case-sensitive";

    private String collectionNameValue;

    private SAXEventBuffer elementBuffer;

    private String indexWheelName;

    private String rankOptionName;

    private String dupOptionName;

    private String content;

    private boolean caseSensitiveFlag;

    /**
     * True between a matching COLLECTION_NAME and the end of the enclosing block, which is then
     * dropped and the flag cleared.
     */
    private boolean collectionMatchFlag;

    /**
     * Set by any match and cleared only in startDocument; COLLECTION_SET checks it to report a
     * collection that is absent.
     */
    private boolean collectionExistsFlag;

    private String processingReport;

    /**
     * Empty until a block ends, then "OK" once any block has been removed, otherwise "FAILED".
     */
    private String processingStatus;

    /**
     * Creates a new instance of CollectionRemovalFilter
     */
    public CollectionRemovalFilter() {
        super();
        init();
    }

    /**
     * Creates a new instance of CollectionRemovalFilter
     */
    public CollectionRemovalFilter(final XMLReader parent){
        super(parent);
        init();
    }

    private void init(){
        setRecognizedProperty(COLLECTION_NAME);
        setRecognizedProperty(CASE_SENSITIVE);
    }

    public void startDocument() throws SAXException {
        // A missing collection-name aborts the parse; all state is reset here so that one instance
        // can process several documents.
        if (propertyExists(COLLECTION_NAME)){
            collectionNameValue = getStringValue(COLLECTION_NAME);
            caseSensitiveFlag = getBooleanValue(CASE_SENSITIVE, true);
            elementBuffer = new SAXEventBuffer();
            indexWheelName = "";
            rankOptionName = "";
            dupOptionName = "";
            content = "";
            collectionMatchFlag = false;
            collectionExistsFlag = false;
            processingReport = "";
            processingStatus = "";

            super.startDocument();
        } else {
            throw new SAXException("The " + COLLECTION_NAME + " parameter is missing for CollectionRemovalFilter.");
        }
    }

    public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
        content = "";

        if (qName.equals("CS_COLLECTION") || qName.equals("COLLECTION_RANK_KEYS")
                || qName.equals("CSC_INDEX_WHEEL") || qName.equals("CSC_DUP_OPTION")) {
            // From here on, events are captured rather than forwarded, because whether the block
            // is kept is known only at its end tag.
            elementBuffer.setPassEvents(false);
            elementBuffer.setBuffering(true);
        }

        // Descendants of a block are buffered as well, since buffering stays on until the block's
        // own end tag.
        if (elementBuffer.isBuffering()) {
            elementBuffer.startElement(uri, localName, qName, atts);
        } else {
            super.startElement(uri, localName, qName, atts);
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // Appended because a parser may split one text node over several calls.
        content = content + (new String(ch, start, length));
    }

    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (elementBuffer.isBuffering()) {
            // The collected text is replayed as one chunk just before its end tag.
            elementBuffer.characters(content.toCharArray(), 0, content.length());
            elementBuffer.endElement(uri, localName, qName);
            if (qName.equals("CS_COLLECTION") || qName.equals("COLLECTION_RANK_KEYS")
                    || qName.equals("CSC_INDEX_WHEEL") || qName.equals("CSC_DUP_OPTION")) {
                // Example: with collection-name "News" and case-sensitive false, a COLLECTION_NAME
                // of "news" sets the flag, so the whole buffered block is thrown away here.
                if (collectionMatchFlag) {
                    elementBuffer.clearEvents();
                    elementBuffer.setBuffering(false);
                    processingStatus = "OK";

                    // The names in the report come from the most recent INDEX_WHEEL_NAME,
                    // RANK_OPTION_NAME or DUP_OPTION_NAME seen outside a buffered block; a removed
                    // CS_COLLECTION adds no report line.
                    if (qName.equals("CSC_INDEX_WHEEL")) {
                        processingReport = processingReport + "<report>Index Wheel "
                                + escapeXml(indexWheelName) + "</report>";
                    } else if (qName.equals("COLLECTION_RANK_KEYS")) {
                        processingReport = processingReport + "<report>Rank Option "
                                + escapeXml(rankOptionName) + "</report>";
                    } else if (qName.equals("CSC_DUP_OPTION")) {
                        processingReport = processingReport + "<report>Dup Option "
                                + escapeXml(dupOptionName) + "</report>";
                    }
                    collectionMatchFlag = false;
                } else {
                    // No match: the buffered block is replayed to the downstream handler, so it
                    // passes through unchanged.
                    elementBuffer.dumpEvents(getContentHandler());
                    elementBuffer.setPassEvents(true);
                    elementBuffer.clearEvents();
                    elementBuffer.setBuffering(false);

                    // A kept block turns the status into "FAILED" only if nothing has been removed
                    // yet, so an earlier "OK" stands.
                    if (!processingStatus.equals("OK")) {
                        processingStatus = "FAILED";
                    }
                }
            } else if (qName.equals("COLLECTION_NAME")) {
                if (!caseSensitiveFlag) {
                    if (collectionNameValue.equalsIgnoreCase(content)) {
                        collectionMatchFlag = true;
                        collectionExistsFlag = true;
                    }
                } else {
                    if (collectionNameValue.equals(content)) {
                        collectionMatchFlag = true;
                        collectionExistsFlag = true;
                    }
                }

            }
        } else {
            // Outside a block, these names are remembered for later report lines.
            if (qName.equals("INDEX_WHEEL_NAME")) {
                indexWheelName = content;
                super.characters(content.toCharArray(), 0, content.length());
                super.endElement(uri, localName, qName);
            } else if (qName.equals("RANK_OPTION_NAME")) {
                rankOptionName = content;
                super.characters(content.toCharArray(), 0, content.length());
                super.endElement(uri, localName, qName);
            } else if (qName.equals("DUP_OPTION_NAME")) {
                dupOptionName = content;
                super.characters(content.toCharArray(), 0, content.length());
                super.endElement(uri, localName, qName);
            } else if (qName.equals("COLLECTION_SET") && !collectionExistsFlag) {
                super.characters(content.toCharArray(), 0, content.length());
                super.endElement(uri, localName, qName);
                processingReport = processingReport + "<report>ERROR: Collection "
                        + escapeXml(collectionNameValue) + " does not exist in this collection set.</report>";
                processingStatus = "FAILED";
            } else {
                super.characters(content.toCharArray(), 0, content.length());
                super.endElement(uri, localName, qName);
            }
        }

        // Cleared so that text left from this element does not reach the next end tag.
        content = "";
    }

    public String getProcessingReport() {
        return processingReport.toString();
    }

    private static String escapeXml(final String s) {
        // "&" is replaced first; otherwise the ampersands of the entities added by the later
        // replacements would be escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String getStatus() {
        return processingStatus;
    }
}
