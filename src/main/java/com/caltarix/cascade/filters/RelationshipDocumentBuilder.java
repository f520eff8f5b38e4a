package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.SAXEventBuffer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This filter builds a relationship document from the document being parsed.  The output has a
 * 'relationshipDoc' root element holding one 'relationship' element for each relationship block found.
 * Each 'relationship' element holds the 'relationshipBase', 'relationshipID' and 'relationshipTarget' data
 * (taken from element text or a matching attribute) followed by a 'payload' element with the buffered
 * events of the payload path.  A block that is missing required content is logged and dropped.
 * <p>
 * The configuration parameters include:</p> <br> <b>relationshipBasePath</b> - the path to the relationship base
 * data. </br> <br> <b>relationshipTargetPath</b> - the path to the relationship target data. </br> <br>
 * <b>relationshipPayloadPath</b> - the path to the relationship payload. </br> <br> <b>relationshipBlockPath</b>
 * - the path which separates the relationship blocks of the incoming document. </br> <br> <b>relationshipIdPath</b> -
 * the path to the optional relationship id data. </br>
 */
public class RelationshipDocumentBuilder extends ContextAwareBaseFilter
{
    public static final String RELATIONSHIP_ID_PATH = "relationshipIdPath";
    public static final String RELATIONSHIP_BASE_PATH = "relationshipBasePath";
    public static final String RELATIONSHIP_TARGET_PATH = "relationshipTargetPath";
    public static final String RELATIONSHIP_BLOCK_PATH = "relationshipBlockPath";
    public static final String RELATIONSHIP_PAYLOAD_PATH = "relationshipPayloadPath";
    private static final String INTERCHANGE_REL_BLOCK_ELEMENT = "relationship";
    private static final String INTERCHANGE_REL_BASE_ELEMENT = "relationshipBase";
    private static final String INTERCHANGE_REL_ID_ELEMENT = "relationshipID";
    private static final String INTERCHANGE_REL_TARGET_ELEMENT = "relationshipTarget";
    private static final String PAYLOAD_ELEMENT_NAME = "payload";
    private static final String DOC_ROOT_ELEMENT = "relationshipDoc";
    private CascadeArrayList relBasePath = new CascadeArrayList();
    private CascadeArrayList relTargetPath = new CascadeArrayList();
    private CascadeArrayList relIdPath = new CascadeArrayList();
    private CascadeArrayList relBlockSeparator = new CascadeArrayList();
    private CascadeArrayList relationshipPayloadPaths = new CascadeArrayList();
    /**
     * Path of the element that opened the current payload. The payload ends when an element at
     * this same path closes.
     */
    private String payloadTriggerPath = "";
    private boolean isInPayloadPath = false;
    private boolean isInRelationshipBlock = false;
    private boolean isInRelationshipBase = false;
    private boolean isInRelationshipTarget = false;
    private boolean isInRelationshipId = false;
    private boolean isInError = false;
    private AttributesImpl emptyAtts = new AttributesImpl();
    private SAXEventBuffer docBuffer = new SAXEventBuffer();
    private SAXEventBuffer relPayloadBuffer = new SAXEventBuffer();
    /**
     * Text of the base, target or id element currently open. At that element's close it is handed
     * to the matching buffer below.
     */
    private StringBuffer charBuffer;
    private StringBuffer relBaseCharBuffer = new StringBuffer();
    private StringBuffer relTargetCharBuffer = new StringBuffer();
    private StringBuffer relIDPathCharBuffer = new StringBuffer();

    public RelationshipDocumentBuilder()
    {
        init();
    }

    public RelationshipDocumentBuilder(XMLReader parent)
    {
        super(parent);
        init();
    }

    /*
     * Tell the parser which optional properties can
     * be set
     * @return none
     */
    private void init()
    {
        setRecognizedProperty(RELATIONSHIP_BASE_PATH);
        setRecognizedProperty(RELATIONSHIP_TARGET_PATH);
        setRecognizedProperty(RELATIONSHIP_PAYLOAD_PATH);
        setRecognizedProperty(RELATIONSHIP_BLOCK_PATH);
        setRecognizedProperty(RELATIONSHIP_ID_PATH);
    }

    /*
     * This method sets the values for each of the required filter parameters, intializes the payload buffer
     * and document buffer.
     * @throws SAXException if any of the required filter paramater values is not set in the filter config.
     * @return none
     */
    public void startDocument() throws SAXException
    {
        // The id path is read only when a base path is configured, and the target path only when a
        // block path is configured. Both are optional.
        if (propertyExists(RELATIONSHIP_BASE_PATH))
        {
            relBasePath.addAll(getListValue(RELATIONSHIP_BASE_PATH));

            //the relationship ID path is optional
            if (propertyExists(RELATIONSHIP_ID_PATH))
            {
                relIdPath.addAll(getListValue(RELATIONSHIP_ID_PATH));
            }
        }
        else
        {
            logSevere(
                "Parameter value missing for relationshipBase.  " + "Please look at the log file.");
            throw new SAXException(
                "Missing parameter in the configuration file for"
                + " 'RelationshipDocumentBuilder' filter: " + RELATIONSHIP_BASE_PATH);
        }

        if (propertyExists(RELATIONSHIP_BLOCK_PATH))
        {
            relBlockSeparator.addAll(getListValue(RELATIONSHIP_BLOCK_PATH));

            if (propertyExists(RELATIONSHIP_TARGET_PATH))
            {
                relTargetPath.addAll(getListValue(RELATIONSHIP_TARGET_PATH));
            }
        }
        else
        {
            logSevere(
                "Parameter value missing for relationshipBlock.  " +
                "Please look at the log file.");
            throw new SAXException(
                "Missing parameter in the configuration file for " +
                "'RelationshipDocumentBuilder' filter: " + RELATIONSHIP_BLOCK_PATH);
        }

        if (propertyExists(RELATIONSHIP_PAYLOAD_PATH))
        {
            relationshipPayloadPaths.addAll(getListValue(RELATIONSHIP_PAYLOAD_PATH));

            super.startDocument();
            // the output document gets a single root element around all relationship blocks
            super.startElement("", DOC_ROOT_ELEMENT, DOC_ROOT_ELEMENT, emptyAtts);

            //turns the sax events buffering on.
            relPayloadBuffer.setBuffering(true);
            // Nothing reaches the output through these buffers until a relationship block closes
            // without missing content.
            docBuffer.setBuffering(true);
        }
        else
        {
            logSevere(
                "Parameter value missing for relationshipPayload.  " +
                "Please look at the log file.");
            throw new SAXException(
                "Missing parameter in the configuration file for" +
                " the 'RelationshipDocumentBuilder' filter: " + RELATIONSHIP_PAYLOAD_PATH);
        }
    }

    /*
     * This method checks to see if each element path matches one of the paths set in the filter config.
     * If a match is found for any of the paths then for the element buffering is set equal to true and the
     * element is started.
     * @param uri - the Namespace URI, or the empty string if the element has no Namespace URI or if Namespace
     * processing is not selected.
     * @param localName - the local name (without prefix), or the empty string if Namespace processing is not
     * being performed.
     * @param qName - the qualified name (with prefix), or the empty string if qualified names are not available.
     * @param Attributes - the attributes attached to the element.  If there are no attributes, it shall be an
     * empty Attributes object.
     * @throws SAXException - any SAX exception, possibly wrapping another exception.
     * @return none
     */
    public void startElement(
        String uri,
        String localName,
        String qName,
        Attributes atts)
        throws SAXException
    {
        addElementContext(qName);

        String currentPath = getFullContext();

        /**
         * Here is the section where the beginning of the new relationship block occurs.  The character
         * buffers and both event buffers are cleared and a new relationship element is started.
         */
        if (relBlockSeparator.hasEntrySubstring(currentPath))
        {
            // All these flags are reset so a base, target or payload left open in an earlier block
            // does not carry into this one.
            isInRelationshipBlock = true;
            isInRelationshipBase = false;
            isInRelationshipTarget = false;
            isInPayloadPath = false;

            // The buffer is emptied, or recreated when an earlier block left it null. A block whose
            // base element never appears keeps a non-null empty buffer and is not flagged as missing content.
            if (relBaseCharBuffer == null)
            {
                relBaseCharBuffer = new StringBuffer();
            }

            if ((relBaseCharBuffer != null) && (relBaseCharBuffer.length() != 0))
            {
                relBaseCharBuffer.delete(0, relBaseCharBuffer.length());
            }

            if ((relTargetCharBuffer != null) && (relTargetCharBuffer.length() != 0))
            {
                relTargetCharBuffer.delete(0, relTargetCharBuffer.length());
            }

            if ((relIDPathCharBuffer != null) && (relIDPathCharBuffer.length() != 0))
            {
                relIDPathCharBuffer.delete(0, relIDPathCharBuffer.length());
            }

            // Events from a block that never reached its end are discarded here. The relationship
            // start is buffered, not sent; its matching end is sent directly when the block
            // closes.
            docBuffer.clearEvents();
            relPayloadBuffer.clearEvents();
            docBuffer.startElement("", INTERCHANGE_REL_BLOCK_ELEMENT,
                INTERCHANGE_REL_BLOCK_ELEMENT, emptyAtts);
        }

        if (isInRelationshipBlock)
        {
            if (relBasePath.hasEntrySubstring(currentPath))
            {
                isInRelationshipBase = true;
                docBuffer.startElement("", INTERCHANGE_REL_BASE_ELEMENT,
                    INTERCHANGE_REL_BASE_ELEMENT, emptyAtts);

                int relBaseAttrIndex = Element.getMatchingAttrIndex(relBasePath, currentPath, atts);

                // With a non-negative attribute index, the attribute value becomes the element
                // text and the element is closed at once. Clearing the flag stops endElement from
                // closing it a second time and leaves relBaseCharBuffer as it was.
                if (relBaseAttrIndex >= 0)
                {
                    char[] relBaseValue = atts.getValue(relBaseAttrIndex).toCharArray();
                    docBuffer.characters(relBaseValue, 0, relBaseValue.length);
                    docBuffer.endElement("", INTERCHANGE_REL_BASE_ELEMENT,
                        INTERCHANGE_REL_BASE_ELEMENT);
                    isInRelationshipBase = false;
                }
            }

            if ((relIdPath.size() > 0) && relIdPath.hasEntrySubstring(currentPath))
            {
                isInRelationshipId = true;
                docBuffer.startElement("", INTERCHANGE_REL_ID_ELEMENT, INTERCHANGE_REL_ID_ELEMENT,
                    emptyAtts);

                int relIdPathIndex = Element.getMatchingAttrIndex(relIdPath, currentPath, atts);

                if (relIdPathIndex >= 0)
                {
                    char[] relIdValue = atts.getValue(relIdPathIndex).toCharArray();
                    docBuffer.characters(relIdValue, 0, relIdValue.length);
                    docBuffer.endElement("", INTERCHANGE_REL_ID_ELEMENT, INTERCHANGE_REL_ID_ELEMENT);
                    isInRelationshipId = false;
                }
            }

            if (relTargetPath.hasEntrySubstring(currentPath))
            {
                isInRelationshipTarget = true;
                docBuffer.startElement("", INTERCHANGE_REL_TARGET_ELEMENT,
                    INTERCHANGE_REL_TARGET_ELEMENT, emptyAtts);

                int relTargetAttrIndex = Element.getMatchingAttrIndex(relTargetPath, currentPath, atts);

                if (relTargetAttrIndex >= 0)
                {
                    char[] relTargetValue = atts.getValue(relTargetAttrIndex).toCharArray();
                    docBuffer.characters(relTargetValue, 0, relTargetValue.length);
                    docBuffer.endElement("", INTERCHANGE_REL_TARGET_ELEMENT,
                        INTERCHANGE_REL_TARGET_ELEMENT);
                    isInRelationshipTarget = false;
                }
            }

            // A matching element starts the payload. Every nested element is buffered until the
            // element at the recorded path closes.
            if (relationshipPayloadPaths.hasEntrySubstring(currentPath))
            {
                isInPayloadPath = true;
                payloadTriggerPath = currentPath;
            }

            if (isInPayloadPath)
            {
                // Source elements are never forwarded directly. Only events buffered here and in
                // docBuffer reach the content handler, and only at a block's end.
                relPayloadBuffer.startElement(uri, localName, qName, atts);
            }
        }
    }

    /*
     * This method buffers the characters of the payload path as sax events and collects the
     * characters of the relationship base, target and id elements.
     * @param ch[] - The characters.
     * @param int start - The start position in the character array.
     * @param int length - The number of characters to use from the chracter array.
     * @throws SAXException - Any SAX exception, possibly wrapping another exception.
     * @return Nothing
     */
    public void characters(
        char[] ch,
        int start,
        int length)
        throws SAXException
    {
        // Payload text is buffered as-is. Base, target and id text goes to charBuffer and is
        // written when its element closes. Source text is never forwarded directly.
        if (isInPayloadPath)
        {
            relPayloadBuffer.characters(ch, start, length);
        }

        if (isInRelationshipId || isInRelationshipTarget || isInRelationshipBase)
        {
            if (charBuffer == null)
            {
                charBuffer = new StringBuffer();
            }

            charBuffer.append(ch, start, length);
        }
    }

    /*
     * This method closes the buffered base, target and id elements.  At the end of a relationship block
     * the buffered relationship events and the payload are passed to the content handler, unless required
     * content is missing, in which case the block is logged and its buffers are cleared.
     * @param uri - The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace
     * processing is not selected.
     * @param localName - The local name (without prefix), or empty string if Namespace
     * processing is not being performed.
     * @param qName - The qualified name (with prefix), or the empty string if qualified names are not available.
     * @throws SAXException - Any SAX Exception, possibly wrapping another exception.
     * @return Nothing
     */
    public void endElement(
        String uri,
        String localName,
        String qName)
        throws SAXException
    {
        // Read before removeElementContext(), so the path still names the closing element.
        String currentPath = getFullContext();

        // The end event is buffered before the trigger-path check below. The payload therefore
        // includes the closing tag of the element that opened it.
        if (isInPayloadPath)
        {
            relPayloadBuffer.endElement(uri, localName, qName);
        }

        if (currentPath.equals(payloadTriggerPath))
        {
            isInPayloadPath = false;
        }

        if (relBlockSeparator.hasEntrySubstring(currentPath))
        {
            //the isInError trigger decides whether the buffered events are passed on.
            isInRelationshipBlock = false;
            isInError = false;

            // A field counts as missing only when its configured element closed with no text,
            // leaving its buffer null.
            if (
                !relBasePath.equals("") && (relBasePath.size() != 0) &&
                    (relBaseCharBuffer == null))
            {
                isInError = true;
            }

            if (
                !relTargetPath.equals("") && (relTargetPath.size() != 0) &&
                    (relTargetCharBuffer == null))
            {
                isInError = true;
            }

            if (!relIdPath.equals("") && (relIdPath.size() != 0) && (relIDPathCharBuffer == null))
            {
                isInError = true;
            }

            // Output order per block is the relationship start, then base, id and target in
            // document order, then a payload element wrapping the buffered payload events, then
            // the relationship end.
            if (!isInError)
            {
                docBuffer.dumpEvents(getContentHandler());
                docBuffer.clearEvents();

                // send <payload> tag
                super.startElement("", PAYLOAD_ELEMENT_NAME, PAYLOAD_ELEMENT_NAME, emptyAtts);

                relPayloadBuffer.dumpEvents(getContentHandler());
                relPayloadBuffer.clearEvents();
                // send </payload> tag
                super.endElement("", PAYLOAD_ELEMENT_NAME, PAYLOAD_ELEMENT_NAME);

                super.endElement("", INTERCHANGE_REL_BLOCK_ELEMENT,
                    INTERCHANGE_REL_BLOCK_ELEMENT);
            }
            else
            {
                // On error nothing from the block is emitted, including the relationship start
                // already buffered.
                logInfo(
                    new StringBuffer()
                    .append("Norm pay load was not created for this document.\n")
                    .append(" Required content is missing. ")
                    .append("Either Base:").append(relBaseCharBuffer).append(" ")
                    .append("or Target path: ").append(relTargetCharBuffer).append(" ")
                    .append("or RelationshipIDpath: ").append(relIDPathCharBuffer).append(" ")
                    .append("is missing.").toString());

                // reset error trigger & clear all buffers
                isInError = false;
                docBuffer.clearEvents();
                relPayloadBuffer.clearEvents();
            }
        }

        // charBuffer is handed over, not copied. If no text arrived it is null and the element is
        // left open in docBuffer. The null buffer then marks the block as missing content, so the
        // block is dropped at its end.
        if (isInRelationshipBase)
        {
            relBaseCharBuffer = charBuffer;

            // reset buffer only when it has data
            if (charBuffer != null)
            {
                char[] ch = charBuffer.toString().toCharArray();
                docBuffer.characters(ch, 0, ch.length);
                charBuffer = null;

                docBuffer.endElement("", INTERCHANGE_REL_BASE_ELEMENT, INTERCHANGE_REL_BASE_ELEMENT);
            }

            isInRelationshipBase = false;
        }

        if (isInRelationshipTarget)
        {
            relTargetCharBuffer = charBuffer;

            // reset buffer only when it has data
            if (charBuffer != null)
            {
                char[] ch = charBuffer.toString().toCharArray();
                docBuffer.characters(ch, 0, ch.length);
                charBuffer = null;

                docBuffer.endElement("", INTERCHANGE_REL_TARGET_ELEMENT,
                    INTERCHANGE_REL_TARGET_ELEMENT);
            }

            isInRelationshipTarget = false;
        }

        if (isInRelationshipId)
        {
            relIDPathCharBuffer = charBuffer;

            if (charBuffer != null)
            {
                char[] ch = charBuffer.toString().toCharArray();
                docBuffer.characters(ch, 0, ch.length);
                charBuffer = null;

                docBuffer.endElement("", INTERCHANGE_REL_ID_ELEMENT, INTERCHANGE_REL_ID_ELEMENT);
            }

            isInRelationshipId = false;
        }

        removeElementContext();
    }

    /*
    	 * Closes the document root element and ends the document.
    	 * @throws SAXException - Any SAX exception, possibly wrapping another exception.
    	 * @return Nothing
    	 */
    public void endDocument()
        throws SAXException
    {        
        // Closes the root element opened in startDocument. Every relationship block has been
        // forwarded or dropped by this point.
        super.endElement("", DOC_ROOT_ELEMENT, DOC_ROOT_ELEMENT);
        super.endDocument();
    }
}
