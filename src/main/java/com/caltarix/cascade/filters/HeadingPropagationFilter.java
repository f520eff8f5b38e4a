/*
 * Rewrites a SAX event stream so that heading elements, recognized by the value of a configured
 * attribute, are held back in one DOM document per level and replayed in front of the caption that
 * follows a beginning-of-document marker. startElement builds each heading element through
 * processAttributes, characters collects its text, and endElement attaches that text and finishes
 * the heading. Dom2Sax later copies the buffered trees downstream through an identity transformer.
 * A heading of one level drops the buffered headings of every deeper level, so the caption is
 * preceded by the current chain of enclosing headings. When the TOC switch is "Y", headings and
 * the caption also get depth, rank and guid attributes from counters shared across these methods,
 * and the caption gets a wlserial attribute; startDocument must run first, since it reads the
 * configuration that startElement relies on.
 */
package com.caltarix.cascade.filters;

import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * All parsing state lives in instance fields, so one instance handles one event stream at a time;
 * startDocument sets only switchYes, headingLevel and, with numbering on, startRank and rank1, so
 * other counters and flags keep their values into a later parse.
 */
public class HeadingPropagationFilter extends TLRFilterBase {

    /**
     * Property keys: the value of HEADING_ATTRIBUTE names the attribute to inspect, and the values
     * of BEGINNING_OF_DOCUMENT, CAPTION and the ORDERED_LIST_OF_HEADINGS entries are compared with
     * that attribute's value.
     */
    public static final String BEGINNING_OF_DOCUMENT = "beginningOfDocument";
    public static final String HEADING_ATTRIBUTE = "headingAttribute";
    public static final String ORDERED_LIST_OF_HEADINGS = "orderedListOfHeadings";
    public static final String CAPTION = "caption";

    /**
     * Heading attribute values from ORDERED_LIST_OF_HEADINGS, outermost level first; startElement
     * checks at most the first six entries, indexed by LEVEL1 to LEVEL6.
     */
    private Object[] headingLevel;

    // Private constants
    private static final int LEVEL1 = 0;
    private static final int LEVEL2 = 1;
    private static final int LEVEL3 = 2;
    private static final int LEVEL4 = 3;
    private static final int LEVEL5 = 4;
    private static final int LEVEL6 = 5;

    // Private variables
    private Document headLevel1;
    /**
     * Together with headLevel1, these six documents each hold the most recently closed heading of
     * their level until a caption replays them; a heading start replaces its own document and
     * every deeper one with an empty document.
     */
    private Document headLevel2;
    private Document headLevel3;
    private Document headLevel4;
    private Document headLevel5;
    private Document headLevel6;

    /**
     * Root element of the heading being built at each level, created in startElement with the
     * copied attributes and appended to its level's document in endElement.
     */
    private Element h1Element;
    private Element h2Element;
    private Element h3Element;
    private Element h4Element;
    private Element h5Element;
    private Element h6Element;

    // character data
    private StringBuffer h1Characters = new StringBuffer();
    /**
     * Text of the open heading at each level; text of the heading's child elements lands in the
     * same buffer, and endElement turns it into a single text node.
     */
    private StringBuffer h2Characters = new StringBuffer();
    private StringBuffer h3Characters = new StringBuffer();
    private StringBuffer h4Characters = new StringBuffer();
    private StringBuffer h5Characters = new StringBuffer();
    private StringBuffer h6Characters = new StringBuffer();

    // flags
    boolean begDocFlag = false;
    /**
     * head1Flag to head6Flag are set from a heading's start tag to its end tag; while any is set,
     * child tags are swallowed and text is buffered. begDocFlag is set by a beginning-of-document
     * marker and cleared by the caption that follows it.
     */
    boolean head1Flag = false;
    boolean head2Flag = false;
    boolean head3Flag = false;
    boolean head4Flag = false;
    boolean head5Flag = false;
    boolean head6Flag = false;
    /**
     * Set when a level-1 heading starts and cleared by the next numbered caption, which then
     * starts rankT at 1 instead of incrementing it.
     */
    boolean flagH1 = false;
    // elements open inside a buffered heading, whose tags are not passed on
    int headChildDepth = 0;

    // Variables for the document builder
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    /**
     * Creates the per-level documents; init leaves it null if the parser cannot be configured.
     */
    DocumentBuilder db = null;

    // identity transformer used to copy the buffered heading trees
    // into the SAX output
    TransformerFactory xformFactory = TransformerFactory.newInstance();
    /**
     * Stays null if init cannot create the transformer.
     */
    Transformer idTransform = null;

    public static final String TOC_SWITCH = "tocswitch";
    public static final String RANK_START = "rankstart";

    /**
     * Set when a caption start tag is passed on, so endElement passes the next end tag it reaches
     * straight through.
     */
    boolean capFlag = false;
    /**
     * True only when TOC_SWITCH is exactly "Y"; it enables the depth, rank, guid and wlserial
     * attributes.
     */
    boolean switchYes = false;
    boolean switchNo = false;

    String startRank;
    /**
     * Set by each numbered caption to headCount + 1; processAttributes compares it with a
     * heading's level to decide whether that heading continues the caption's rank sequence.
     */
    String depthT;
    /**
     * Level of the last numbered heading plus one, as a string; it becomes the caption's depth,
     * and is null until a numbered heading has been seen.
     */
    String titleDepth;
    String myCaption;
    String myCapAtt;

    /**
     * Level, 2 to 6, of the last numbered heading below level 1; a level-1 heading leaves it
     * unchanged, so it is 0 only before the first such heading.
     */
    int headCount = 0;
    int depthNum = 0;
    /**
     * rank1 to rank6 number the headings of each level within their parent, and a heading resets
     * every deeper counter. rank1 starts at RANK_START minus one, so with RANK_START 5 the first
     * level-1 heading gets rank 5.
     */
    int rank1;
    int rank2;
    int rank3;
    int rank4;
    int rank5;
    int rank6;
    /**
     * Running rank shared by captions and by headings that follow a caption at the same depth;
     * every numbered heading sets it back to 0.
     */
    int rankT;

    // Counters for the individual headers
    int h1Count = 0;
    int h2Count = 0;
    int h3Count = 0;
    int h4Count = 0;
    int h5Count = 0;
    int h6Count = 0;

    /**
     * Source of the guid values; if creating it fails, the constructors only print the stack trace
     * and the field stays null.
     */
    private com.westgroup.publishingservices.uuidgenerator.UUIDFactory uuidFactory;

    /**
     * init's SAXException is printed and swallowed here, so the filter is still constructed when
     * the UUID factory cannot be created; the parent-reader constructor below does the same.
     */
    public HeadingPropagationFilter() {
        // Call the superclass constructor
        super();
        try {
            this.init();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
    public HeadingPropagationFilter(XMLReader parent) {
        super(parent);
        try {
            this.init();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
    /**
     * Creates the DOM builder and identity transformer, registers the six property keys with the
     * base class, then creates the UUID factory; only the factory failure is reported, logged and
     * rethrown as a SAXException.
     */
    private void init() throws SAXException {
        try {
            db = dbf.newDocumentBuilder();
            idTransform = xformFactory.newTransformer();
        } catch (ParserConfigurationException e) {
            // ignored; db stays null
        } catch (TransformerConfigurationException e) {
            // ignored; idTransform stays null
        }

        this.setRecognizedProperty(BEGINNING_OF_DOCUMENT);
        this.setRecognizedProperty(HEADING_ATTRIBUTE);
        this.setRecognizedProperty(ORDERED_LIST_OF_HEADINGS);
        this.setRecognizedProperty(CAPTION);
        this.setRecognizedProperty(TOC_SWITCH);
        this.setRecognizedProperty(RANK_START);

        // Gets the UUID Factory
        try {
            uuidFactory = new com.westgroup.publishingservices.uuidgenerator.UUIDFactory();
        } catch (Exception e) {
            this
                    .logSevere("Error creating UUIDFactory: "
                            + e.getMessage());
            throw new SAXException(e);
        }
    }
    /**
     * @throws SAXException
     */
    public void startDocument() throws SAXException {
        // Check the required configuration parameters and throw an
        // exception if the document is not configured correctly
        if (this.propertyExists(BEGINNING_OF_DOCUMENT) == false) {
            throw new SAXException(
                    "The config file is missing the required parameter BEGINNING OF DOCUMENT. Fix the Config file and rerun");
        }
        if (this.propertyExists(HEADING_ATTRIBUTE) == false) {
            throw new SAXException(
                    "The config file is missing the required parameter HEADING_ATTRIBUTE. Fix the Config file and rerun");
        }
        if (this.propertyExists(CAPTION) == false) {
            throw new SAXException(
                    "The config file is missing the required parameter CAPTION. Fix the Config file and rerun");
        }
        if (this.propertyExists(TOC_SWITCH) == false) {
            throw new SAXException(
                    "The config file is missing the required parameter TOC_SWITCH. Fix the Config file and rerun");
        }
        // If TOC_SWITCH is Y, RANK_START is required as well.
        if (this.getStringValue(TOC_SWITCH).equals("Y")) {
            if (this.propertyExists(RANK_START) == false) {
                throw new SAXException(
                        "When TOC_SWITCH is set to &quot;Y&quot;, The config file should "
                                + "contain the parameter RANK_START. Add RANK_START to the Config file and rerun");
            }

            // if tocswitch and rankstart supplied set boolean to true.
            switchYes = true;

            startRank = this.getStringValue(RANK_START);
            // Integer.parseInt throws NumberFormatException if RANK_START is not an integer; rank1
            // is set one below it because processAttributes increments it before use.
            rank1 = Integer.parseInt(startRank);
            rank1--;
        } else {
            // Case for TOC_SWITCH set to N or random other value.

            switchYes = false;
        }

        if (this.propertyExists(ORDERED_LIST_OF_HEADINGS) == false) {
            throw new SAXException(
                    "The config file is missing the required parameter ORDERED_LIST_OF_HEADINGS. Fix the Config file and rerun");
        }

        // A list with fewer than six entries disables the missing deeper levels, since
        // startElement checks each level only when the array is long enough.
        headingLevel = this.getListValue(ORDERED_LIST_OF_HEADINGS).toArray();

        // The property checks run before the base class sees the document start, so a missing
        // property stops the parse at this point.
        super.startDocument();
    }
    /**
     * @throws SAXException
     */
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    public void startElement(String uri, String lName, String qName,
            Attributes attrs) throws SAXException {

        String eName = lName;

        // A marker element is not suppressed; it only arms the caption handling below and is
        // passed on by the final branch unless it lies inside a buffered heading.
        if ((attrs.getValue(this.getStringValue(HEADING_ATTRIBUTE)) != null)
                && (attrs
                        .getValue(this.getStringValue(HEADING_ATTRIBUTE))
                        .equals(this.getStringValue(BEGINNING_OF_DOCUMENT)))) {
            begDocFlag = true;
        }

        // The level checks run in order and are not exclusive; each match clears its own and every
        // deeper document and text buffer, so headings buffered for outer levels survive while
        // deeper ones are dropped.
        if (headingLevel.length >= 1) {
            if ((attrs.getValue(this.getStringValue(HEADING_ATTRIBUTE)) != null)
                    && (attrs.getValue(
                            this.getStringValue(HEADING_ATTRIBUTE)).equals(
                            headingLevel[LEVEL1]))) {
                head1Flag = true;
                flagH1 = true;
                // A level-1 heading starts afresh: all six documents and text buffers are emptied.
                headLevel1 = db.newDocument();
                headLevel2 = db.newDocument();
                headLevel3 = db.newDocument();
                headLevel4 = db.newDocument();
                headLevel5 = db.newDocument();
                headLevel6 = db.newDocument();
                this.clearHeadingCharacters(h1Characters);
                this.clearHeadingCharacters(h2Characters);
                this.clearHeadingCharacters(h3Characters);
                this.clearHeadingCharacters(h4Characters);
                this.clearHeadingCharacters(h5Characters);
                this.clearHeadingCharacters(h6Characters);
                // processAttributes also assigns the numbering attributes when switchYes is set,
                // so the rank counters advance at the heading's start tag, not at its end tag.
                h1Element = this.processAttributes(headLevel1.createElement(qName),
                        attrs);
                eName = "";
                qName = "";
            }
        }
        if (headingLevel.length >= 2) {
            if ((attrs.getValue(this.getStringValue(HEADING_ATTRIBUTE)) != null)
                    && (attrs.getValue(
                            this.getStringValue(HEADING_ATTRIBUTE)).equals(
                            headingLevel[LEVEL2]))) {
                head2Flag = true;
                headLevel2 = db.newDocument();
                headLevel3 = db.newDocument();
                headLevel4 = db.newDocument();
                headLevel5 = db.newDocument();
                headLevel6 = db.newDocument();
                this.clearHeadingCharacters(h2Characters);
                this.clearHeadingCharacters(h3Characters);
                this.clearHeadingCharacters(h4Characters);
                this.clearHeadingCharacters(h5Characters);
                this.clearHeadingCharacters(h6Characters);
                h2Element = this.processAttributes(headLevel2.createElement(qName),
                        attrs);
                eName = "";
            }
        }
        if (headingLevel.length >= 3) {
            if ((attrs.getValue(this.getStringValue(HEADING_ATTRIBUTE)) != null)
                    && (attrs.getValue(
                            this.getStringValue(HEADING_ATTRIBUTE)).equals(
                            headingLevel[LEVEL3]))) {
                head3Flag = true;
                headLevel3 = db.newDocument();
                headLevel4 = db.newDocument();
                headLevel5 = db.newDocument();
                headLevel6 = db.newDocument();
                this.clearHeadingCharacters(h3Characters);
                this.clearHeadingCharacters(h4Characters);
                this.clearHeadingCharacters(h5Characters);
                this.clearHeadingCharacters(h6Characters);
                h3Element = this.processAttributes(headLevel3.createElement(qName),
                        attrs);
                eName = "";
            }
        }
        if (headingLevel.length >= 4) {
            if ((attrs.getValue(this.getStringValue(HEADING_ATTRIBUTE)) != null)
                    && (attrs.getValue(
                            this.getStringValue(HEADING_ATTRIBUTE)).equals(
                            headingLevel[LEVEL4]))) {
                head4Flag = true;
                headLevel4 = db.newDocument();
                headLevel5 = db.newDocument();
                headLevel6 = db.newDocument();
                this.clearHeadingCharacters(h4Characters);
                this.clearHeadingCharacters(h5Characters);
                this.clearHeadingCharacters(h6Characters);
                h4Element = this.processAttributes(headLevel4.createElement(qName),
                        attrs);
                eName = "";
            }
        }
        if (headingLevel.length >= 5) {
            if ((attrs.getValue(this.getStringValue(HEADING_ATTRIBUTE)) != null)
                    && (attrs.getValue(
                            this.getStringValue(HEADING_ATTRIBUTE)).equals(
                            headingLevel[LEVEL5]))) {
                head5Flag = true;
                headLevel5 = db.newDocument();
                headLevel6 = db.newDocument();
                this.clearHeadingCharacters(h5Characters);
                this.clearHeadingCharacters(h6Characters);
                h5Element = this.processAttributes(headLevel5.createElement(qName),
                        attrs);
                eName = "";
            }
        }
        if (headingLevel.length >= 6) {
            if ((attrs.getValue(this.getStringValue(HEADING_ATTRIBUTE)) != null)
                    && (attrs.getValue(
                            this.getStringValue(HEADING_ATTRIBUTE)).equals(
                            headingLevel[LEVEL6]))) {
                head6Flag = true;
                headLevel6 = db.newDocument();
                this.clearHeadingCharacters(h6Characters);
                h6Element = this.processAttributes(headLevel6.createElement(qName),
                        attrs);
                eName = "";
            }
        }

    // The caption is handled only while begDocFlag is set, so only the first caption after each
    // marker receives the buffered headings and the numbering attributes.
    if ((attrs.getValue(this.getStringValue(HEADING_ATTRIBUTE)) != null)
        && (attrs.getValue(this.getStringValue(HEADING_ATTRIBUTE))
            .equals(this.getStringValue(CAPTION)) & begDocFlag
        )) {
        // Caption element: emit all the buffered headings before it.
        capFlag = true;

        // Replays the buffered heading trees in level order ahead of the caption's own start tag;
        // documents reset by a later outer heading hold no element.
        Dom2Sax(headLevel1);
        Dom2Sax(headLevel2);
        Dom2Sax(headLevel3);
        Dom2Sax(headLevel4);
        Dom2Sax(headLevel5);
        Dom2Sax(headLevel6);

        // After this, a second caption before the next marker goes through the final branch as an
        // ordinary element.
        begDocFlag = false;



        // The caption gets extra attributes, so they are added to a copy rather than to the
        // incoming Attributes.
        AttributesImpl atts = new AttributesImpl(attrs);

        if (switchYes) {

            // The first caption after a level-1 heading sets rankT to 1; otherwise rankT is
            // incremented, and since every numbered heading leaves it at 0 this also yields 1 when
            // a heading came just before.
            if (flagH1) {
                rankT = 1;
                flagH1 = false;
            } else {
                rankT++;
            }
            // For processAttributes, depthT records headCount + 1: with a level-3 heading last,
            // headCount is 3 and depthT is "4".
            depthNum = headCount + 1;
            depthT = Integer.toString(depthNum);
            String rankCRec = Integer.toString(rankT);

            // attribute Gen for caption
            String guidTI = uuidFactory.getUUID().toString();
            // Characters 3 to 12 of the UUID string form a ten-character serial in which the
            // letters a to j are then replaced with the digits 1 to 9 and 0.
            String wlserial = (String) guidTI.substring(3, 13);

            String serialNum = wlserial.replaceAll("a", "1");
            serialNum = serialNum.replaceAll("b", "2");
            serialNum = serialNum.replaceAll("c", "3");
            serialNum = serialNum.replaceAll("d", "4");
            serialNum = serialNum.replaceAll("e", "5");
            serialNum = serialNum.replaceAll("f", "6");
            serialNum = serialNum.replaceAll("g", "7");
            serialNum = serialNum.replaceAll("h", "8");
            serialNum = serialNum.replaceAll("i", "9");
            serialNum = serialNum.replaceAll("j", "0");
            myCaption = attrs.getValue(this
                    .getStringValue(HEADING_ATTRIBUTE));
            myCapAtt = this.getStringValue(HEADING_ATTRIBUTE);

            // titleDepth is set by every heading level. Before any heading it is null, and the
            // computed depthT is used instead.
            atts.addAttribute(uri, "depth", "depth", "depth",
                    titleDepth != null ? titleDepth : depthT);
            atts.addAttribute(uri, "rank", "rank", "rank", rankCRec);
            atts.addAttribute(uri, "guid", "guid", "guid", guidTI);
            atts.addAttribute(uri, "wlserial", "wlserial",
                    "wlserial", serialNum);
            super.startElement(uri, lName, eName, atts);
        } else {
            super.startElement(uri, lName, eName, attrs);
        }
        eName = "TITLE";
    }

        // An empty element name marks a heading that is buffered instead of
        // passed on; "TITLE" marks a caption that was already passed on.
        if (("".equals(eName) == false) && (eName.equals("TITLE") == false)) {
            // An element inside a buffered heading is not passed on; only its text is kept, as
            // part of the heading text.
            if (head1Flag || head2Flag || head3Flag || head4Flag || head5Flag || head6Flag) {
                // Counting these lets endElement swallow the matching end tags and still recognize
                // the heading's own end tag once the count is back at 0.
                headChildDepth++;
            } else {
                // Ordinary elements outside any buffered heading pass through unchanged.
                super.startElement(uri, lName, eName, attrs);
            }
        }

        }

/**
 * @param element
 * @param attrs
 * @return
 */
private Element processAttributes(Element element, Attributes attrs) {

    // Copies every attribute onto the DOM element, using the qualified name when the local name is
    // empty, and returns the same element; a null attrs leaves it untouched. With numbering on,
    // each attribute value is compared with the fixed strings heading-level1 to heading-level6,
    // independent of ORDERED_LIST_OF_HEADINGS, and a match adds depth, rank and guid and updates
    // the shared counters.
    if (attrs != null) {
        for ( int i = 0; i < attrs.getLength(); i++ ) {
            String aName = attrs.getLocalName(i); // Attr name
            String aValue = attrs.getValue(i);

            if ("".equals(aName))
                aName = attrs.getQName(i);
            element.setAttribute(aName, attrs.getValue(i));
            // Six UUIDs are drawn for every attribute, whichever branch runs, and at most one of
            // them is used.
            if (switchYes) {
                String guidH1 = uuidFactory.getUUID().toString();
                String guidH2 = uuidFactory.getUUID().toString();
                String guidH3 = uuidFactory.getUUID().toString();
                String guidH4 = uuidFactory.getUUID().toString();
                String guidH5 = uuidFactory.getUUID().toString();
                String guidH6 = uuidFactory.getUUID().toString();

                // A level-1 heading opens a new numbering block: its rank comes from rank1, every
                // deeper rank and rankT return to 0, its depth is "1", and the caption that
                // follows will get depth "2".
                if (aValue.equals("heading-level1")) {
                    h1Count++;
                    rank1++;
                    rank2 = 0;
                    rank3 = 0;
                    rank4 = 0;
                    rank5 = 0;
                    rank6 = 0;
                    rankT = 0;
                    String rankRec = Integer.toString(rank1);
                    titleDepth = Integer.toString(2);
                    depthNum = 1;
                    String depth1 = Integer.toString(depthNum);
                    element.setAttribute("depth", depth1);
                    element.setAttribute("rank", rankRec);
                    element.setAttribute("guid", guidH1);
                } else if (aValue.equals("heading-level2")) {
                    // rank 2
                    titleDepth = Integer.toString(3);
                    headCount = 2;
                    // headCount holds the current heading level

                    h2Count++;
                    if (h2Count > 1) {
                        h3Count = 0;
                        h4Count = 0;
                        h5Count = 0;
                        h6Count = 0;
                    }
                    depthNum++;
                    rank2++;
                    rank3 = 0;
                    rank4 = 0;
                    rank5 = 0;
                    rank6 = 0;
                    String depth2 = Integer.toString(headCount);
                    // If the last caption was numbered at this heading's depth, the heading
                    // continues the caption's sequence and takes rankT + 1 as its rank in place of
                    // its own counter.
                    if (depthT != null) {
                        if (depthT.equals(depth2)) {
                            rankT++;
                            rank2 = rankT;
                        } else {
                            rankT = 0;
                        }
                    }
                    String rankRec = Integer.toString(rank2);
                    // Levels 2 to 6 use setAttributeNS with an empty namespace, level 1 plain
                    // setAttribute; the depth written is the level number itself.
                    element.setAttributeNS("", "depth", depth2);
                    element.setAttributeNS("", "rank", rankRec);
                    element.setAttributeNS("", "guid", guidH2);
                    // Zeroing rankT after every numbered heading makes the next caption start its
                    // rank at 1.
                    rankT = 0;

                } else if (aValue.equals("heading-level3")) {
                    // rank 3
                    titleDepth = Integer.toString(4);
                    headCount = 3;

                    h3Count++;
                    if (h3Count > 1) {
                        h4Count = 0;
                        h5Count = 0;
                        h6Count = 0;
                    }
                    depthNum++;
                    rank3++;
                    rank4 = 0;
                    rank5 = 0;
                    rank6 = 0;
                    String depth3 = Integer.toString(headCount);
                    // Example: a level-2 heading leaves rankT at 0 and rank3 at 0; a caption then
                    // sets rankT to 1 and depthT to "3"; a following level-3 heading increments
                    // rank3 to 1, then matches depthT, so rankT becomes 2 and the heading's rank
                    // is 2.
                    if (depthT != null) {
                        if (depthT.equals(depth3)) {
                            rankT++;
                            rank3 = rankT;
                        } else {
                            rankT = 0;
                        }
                    }
                    String rankRec = Integer.toString(rank3);
                    element.setAttributeNS("", "depth", depth3);
                    element.setAttributeNS("", "rank", rankRec);
                    element.setAttributeNS("", "guid", guidH3);
                    rankT = 0;

                } else if (aValue.equals("heading-level4")) {
                    // rank 4
                    titleDepth = Integer.toString(5);
                    headCount = 4;

                    h4Count++;
                    if (h4Count > 1) {
                        h5Count = 0;
                        h6Count = 0;
                    }
                    depthNum++;
                    rank4++;
                    rank5 = 0;
                    rank6 = 0;
                    String depth4 = Integer.toString(headCount);
                    if (depthT != null) {

                        if (depthT.equals(depth4)) {
                            rankT++;
                            rank4 = rankT;
                        } else {
                            rankT = 0;
                        }
                    }
                    String rankRec = Integer.toString(rank4);
                    element.setAttributeNS("", "depth", depth4);
                    element.setAttributeNS("", "rank", rankRec);
                    element.setAttributeNS("", "guid", guidH4);
                    rankT = 0;

                } else if (aValue.equals("heading-level5")) {
                    // rank 5
                    titleDepth = Integer.toString(6);
                    headCount = 5;

                    h5Count++;
                    if (h5Count > 1) {
                        h6Count = 0;
                    }
                    depthNum++;
                    rank5++;
                    rank6 = 0;
                    String depth5 = Integer.toString(headCount);
                    if (depthT != null) {
                        if (depthT.equals(depth5)) {
                            rankT++;
                            rank5 = rankT;
                        } else {
                            rankT = 0;
                        }
                    }
                    String rankRec = Integer.toString(rank5);
                    element.setAttributeNS("", "depth", depth5);
                    element.setAttributeNS("", "rank", rankRec);
                    element.setAttributeNS("", "guid", guidH5);
                    rankT = 0;

                } else if (aValue.equals("heading-level6")) {
                    // rank 6
                    titleDepth = Integer.toString(7);
                    // Level 6 has no deeper counters to reset.
                    headCount = 6;

                    h6Count++;
                    if (h6Count > 1) {
                    }
                    depthNum++;
                    rank6++;
                    String depth6 = Integer.toString(headCount);
                    if (depthT != null) {
                        if (depthT.equals(depth6)) {
                            rankT++;
                            rank6 = rankT;
                        } else {
                            rankT = 0;
                        }
                    }
                    String rankRec = Integer.toString(rank6);
                    element.setAttributeNS("", "depth", depth6);
                    element.setAttributeNS("", "rank", rankRec);
                    element.setAttributeNS("", "guid", guidH6);
                    rankT = 0;

                }

            }
        }
    }

    return element;
}

/**
 * Empties the buffer in place, so the field keeps the same StringBuffer; an already empty buffer
 * is left untouched.
 */
private void clearHeadingCharacters(StringBuffer buffer) {
    if (buffer.length() > 0) {
        buffer.delete(0, buffer.length());
    }
}

/**
 * The end tag of a buffered heading closes every open heading. End tags of elements inside the
 * heading are not passed on, like their start tags.
 */
public void endElement(String uri, String sName, String qName)
        throws SAXException {
    // Returning early keeps the heading flags set until the heading's own end tag arrives.
    if (headChildDepth > 0) {
        headChildDepth--;
        return;
    }
    // Every set flag is closed here, so with nested headings a single end tag closes all of them;
    // each element gets its collected text as one text node and becomes its document's root
    // element.
    if (head1Flag == true) {
        head1Flag = false;
        if (h1Element != null) {
            Node text = headLevel1.createTextNode(h1Characters.toString());
            this.h1Element.appendChild(text);
            this.headLevel1.appendChild(h1Element);
            // "heading" serves only as a marker telling the final check not to pass this end tag
            // on.
            sName = "heading";
        }
    }
    if (head2Flag == true) {
        head2Flag = false;
        if (h2Element != null) {
            Node text = headLevel2.createTextNode(h2Characters.toString());
            this.h2Element.appendChild(text);
            this.headLevel2.appendChild(h2Element);
            sName = "heading";
        }
    }
    if (head3Flag == true) {
        head3Flag = false;
        if (h3Element != null) {
            Node text = headLevel3.createTextNode(h3Characters.toString());
            this.h3Element.appendChild(text);
            this.headLevel3.appendChild(h3Element);
            sName = "heading";
        }
    }
    if (head4Flag == true) {
        head4Flag = false;
        if (h4Element != null) {
            Node text = headLevel4.createTextNode(h4Characters.toString());
            this.h4Element.appendChild(text);
            this.headLevel4.appendChild(h4Element);
            sName = "heading";
        }
    }
    if (head5Flag == true) {
        head5Flag = false;
        if (h5Element != null) {
            Node text = headLevel5.createTextNode(h5Characters.toString());
            this.h5Element.appendChild(text);
            this.headLevel5.appendChild(h5Element);
            sName = "heading";
        }
    }
    if (head6Flag == true) {
        head6Flag = false;
        if (h6Element != null) {
            Node text = headLevel6.createTextNode(h6Characters.toString());
            this.h6Element.appendChild(text);
            this.headLevel6.appendChild(h6Element);
            sName = "heading";
        }
    }


    // The first end tag reached after a caption start is passed on here; renaming sName keeps the
    // final check from passing it a second time.
    if (capFlag == true) {
        capFlag = false;
        super.endElement(uri, sName, qName);
        sName="heading";
    }


    // "heading" marks an end tag that was buffered or already passed on
    if (sName.equals("heading") == false)
        super.endElement(uri, sName, qName);
}

/**
 * Text goes to the buffer of the lowest-numbered open heading level and reaches the downstream
 * handler only when no heading is open.
 */
public void characters(char[] ch, int start, int length)
        throws SAXException {
    if (head1Flag) {
        h1Characters.append(ch, start, length);

    } else if (head2Flag) {
        h2Characters.append(ch, start, length);
    } else if (head3Flag) {
        h3Characters.append(ch, start, length);
    } else if (head4Flag) {
        h4Characters.append(ch, start, length);
    } else if (head5Flag) {
        h5Characters.append(ch, start, length);
    } else if (head6Flag) {
        h6Characters.append(ch, start, length);
    } else {
        super.characters(ch, start, length);
    }
}

private void Dom2Sax(Node document) throws SAXException {

    // Send the buffered heading tree to the downstream content handler
    Source input = new DOMSource(document);
    // Built on each call, so the FragmentFilter wraps whatever content handler is set at that
    // moment.
    Result output = new SAXResult(new FragmentFilter(
            this.getContentHandler()));

    try {
        // Only the message of a TransformerException is carried into the SAXException; the cause
        // is not attached.
        idTransform.transform(input, output);
    } catch (TransformerException e) {
        throw new SAXException(e.getMessage());
    }
}

}
