/*
 * Converts a SAX stream into the toc-interchange format and never forwards the input's own
 * elements or text. Each element that carries the configured heading attribute becomes a toc-node
 * with parentID, rank, depth, referencedDocID and label children, all inside one toc root.
 * startDocument checks the configuration and opens the root, and startElement opens a node but
 * leaves its label open, marked by flag. characters buffers text while hold is set, and either
 * endElement or the next startElement (through closeOpenNode) writes that text as the label and
 * closes the node. idLevel maps each heading level digit to the guid last seen at that level, so
 * later headings can find their parent.
 */
package com.caltarix.cascade.filters;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
* This class takes valid XML as input and outputs XML in the toc-interchange
* document format which is used to import TOC files.
*/
public class ToTocInterchangeFilter extends TLRFilterBase {

    public static final String BEGINNING_OF_DOCUMENT = "beginningOfDocument";
    public static final String HEADING_ATTRIBUTE = "headingAttribute";
    public static final String TTYPE = "ttype";
    public static final String PUBID = "pubid";

    /**
     * Text collected since the most recent start tag, later used as the label of the open node.
     */
    private StringBuffer tagContents = new StringBuffer();
    /**
     * Keys are single level digits such as "2"; values are the guid of the heading currently open
     * at that level.
     */
    HashMap idLevel = new HashMap();
    String attrName;
    String attrValue;
    String key = null;
    String guid = null;
    /**
     * True between a start tag and the next end tag; only then is text buffered.
     */
    private boolean hold = false;
    private boolean firstTime = true;
    /**
     * True while a toc-node and its label element are open in the output and still need closing.
     */
    private boolean flag = false;
    /**
     * Guid of the most recent heading node, used as parentID for document entries that follow it.
     */
    String pdocGuid;
    /**
     * rankRec and depthRec keep the last values seen, so an element without rank or depth reuses
     * an earlier one; one must have appeared before the first node is written, or toCharArray
     * fails on null.
     */
    String rankRec;
    String depthRec;
    String currentGuid;
    String myTtype;
    String myPubid;

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = null;

    TransformerFactory xformFactory = TransformerFactory.newInstance();
    Transformer idTransform = null;

    /**
    * Creates a new <code>ToTocInterchangeFilter</code> instance.
    *
    * @exception SAXException if an error occurs
    */
    public ToTocInterchangeFilter() throws SAXException {
        init();
    }

    /**
    * Creates a new <code>ToTocInterchangeFilter</code> instance.
    *
    * @param parent a <code>XMLReader</code> value
    * @exception SAXException if an error occurs
    */
    public ToTocInterchangeFilter(XMLReader parent) throws SAXException {
        super(parent);
        init();
    }

    private void init() {
        try {
            db = dbf.newDocumentBuilder();
            idTransform = xformFactory.newTransformer();
        } catch(ParserConfigurationException pce) {
        } catch(TransformerConfigurationException tce) {
        }
        // Registers the four keys read in startDocument.
        setRecognizedProperty(BEGINNING_OF_DOCUMENT);
        setRecognizedProperty(HEADING_ATTRIBUTE);
        setRecognizedProperty(TTYPE);
        setRecognizedProperty(PUBID);
    }

    /**
     * The checks throw before super.startDocument, so a bad configuration produces no output at
     * all.
     */
    public void startDocument() throws SAXException {
        // Let's test that we have the required parameters in the config
        // file: the beginning of document name, the heading attribute,
        // the ttype and the pubid.
        if (!propertyExists(BEGINNING_OF_DOCUMENT))
            throw new SAXException("The config file is missing the required parameter BEGINNING OF DOCUMENT. Fix the Config file and rerun");
        if (!propertyExists(HEADING_ATTRIBUTE))
            throw new SAXException("The config file is missing the required parameter HEADING ATTRIBUTE. Fix the Config file and rerun");
        if(propertyExists(TTYPE))
            myTtype = getStringValue(TTYPE);
        else
            throw new SAXException("The config file is missing the TTYPE. Fix the Config file and rerun");
        if(propertyExists(PUBID))
            myPubid = getStringValue(PUBID);
        else
            throw new SAXException("The config file is missing the PUBID. Fix the Config file and rerun");

        super.startDocument();

        AttributesImpl att = new AttributesImpl();
        att.addAttribute("", "uuid", "uuid", "uuid", "");
        att.clear();
        // The toc root is closed in endDocument; every toc-node is written inside it.
        super.startElement("", "toc", "toc", att);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // This text belongs to the node that is still open, if any; closeOpenNode writes it as
        // that node's label before a new node starts.
        String pending = tagContents.toString();
        tagContents.delete(0,tagContents.length());
        hold = true;

        int length = atts.getLength();
        for (int i=0; i<length; i++){

            attrName = atts.getQName(i);
            attrValue = atts.getValue(i);
            if (attrName.equals("rank"))
                rankRec = attrValue;
            if (attrName.equals("depth"))
                depthRec = attrValue;
        }
        if (attrName != null && attrValue != null) {
            // Make sure the heading attribute value is not the 'beginningOfDocument' field
            // and make sure there is an attribute with this as its name
            // that signifies a heading.
            if (atts.getValue(getStringValue(HEADING_ATTRIBUTE)) != null) {
                // Example: a heading value "sect2" ends in a digit and gives key "2", while a
                // value such as "doc" ends in no digit and becomes a document entry below.
                if (!atts.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(getStringValue(BEGINNING_OF_DOCUMENT))){
                    String anyHead = atts.getValue(getStringValue(HEADING_ATTRIBUTE));
                    int headLen = anyHead.length();
                    String headLev = anyHead.substring(headLen-1);
                    String patternStr = "([0-9])";
                    Pattern pattern = Pattern.compile(patternStr);
                    CharSequence inputStr = headLev;
                    Matcher matcher = pattern.matcher(inputStr);
                    boolean matchFound = matcher.matches();
                    if (matchFound) {
                        int levelNum = anyHead.length();
                        key = anyHead.substring(levelNum-1);
                        guid = atts.getValue("guid");
                        // The first heading always gets an empty parentID, whatever its depth, and
                        // seeds the parent and document guids.
                        if (firstTime) {
                            flag = true;
                            firstTime = false;
                            idLevel.put(key, guid);
                            currentGuid = guid;
                            pdocGuid = guid;
                            AttributesImpl uuidAtts = new AttributesImpl();
                            uuidAtts.addAttribute(uri, "uuid", "uuid", "uuid", guid);
                            super.startElement(uri, "toc-node", "toc-node", uuidAtts);
                            uuidAtts.clear();
                            super.startElement(uri, "parentID", "parentID", uuidAtts);
                            super.endElement(uri, "parentID", "parentID");

                            super.startElement(uri, "rank", "rank", uuidAtts);
                            super.characters(rankRec.toCharArray(), 0, rankRec.length());
                            super.endElement(uri, "rank", "rank");
                            super.startElement(uri, "depth", "depth", uuidAtts);
                            super.characters(depthRec.toCharArray(), 0, depthRec.length());
                            super.endElement(uri, "depth", "depth");
                            super.startElement(uri, "referencedDocID", "referencedDocID", uuidAtts);
                            super.endElement(uri, "referencedDocID", "referencedDocID");
                            // The label stays open; its text is written when endElement or
                            // closeOpenNode runs.
                            super.startElement(uri, "label", "label", uuidAtts);
                        } else if (!idLevel.containsKey(key) || !guid.equals(idLevel.get(key))) {
                            closeOpenNode(uri, pending);
                            flag = true;
                            idLevel.put(key,guid);
                            // The deeper levels of the previous branch no longer enclose anything.
                            for (int d = Integer.parseInt(key) + 1; d < 10; d++) {
                                idLevel.remove(Integer.toString(d));
                            }
                            // Document entries after this point take this heading as their parent.
                            pdocGuid = guid;

                            AttributesImpl uuidAtts = new AttributesImpl();
                            uuidAtts.addAttribute(uri, "uuid", "uuid", "uuid", guid);
                            super.startElement(uri, "toc-node", "toc-node", uuidAtts);

                            // The parent is the guid stored one level up. Key "3" looks up "2",
                            // or "1" when this branch has no level 2. Key "1" gives 0, which leaves
                            // currentGuid as it was. No level above gives an empty parent.
                            if (key.length() > 0) {
                                int pKey = Integer.valueOf(key).intValue();
                                pKey--;
                                while (pKey > 1 && idLevel.get(Integer.toString(pKey)) == null) {
                                    pKey--;
                                }
                                if (pKey > 0) {
                                    String prevKey = Integer.toString(pKey);
                                    Object par = idLevel.get(prevKey);
                                    if (par != null) {
                                        currentGuid = par.toString();
                                    } else {
                                        currentGuid = "";
                                    }
                                }
                            }
                            uuidAtts.clear();
                            super.startElement(uri, "parentID", "parentID", uuidAtts);
                            // Depth "1" nodes are top level and get an empty parentID whatever
                            // currentGuid holds.
                            if (!depthRec.equals("1")){
                                super.characters(currentGuid.toCharArray(), 0, currentGuid.length());
                            }
                            super.endElement(uri, "parentID", "parentID");
                            super.startElement(uri, "rank", "rank", uuidAtts);
                            super.characters(rankRec.toCharArray(), 0, rankRec.length());
                            super.endElement(uri, "rank", "rank");
                            super.startElement(uri, "depth", "depth", uuidAtts);
                            super.characters(depthRec.toCharArray(), 0, depthRec.length());
                            super.endElement(uri, "depth", "depth");
                            super.startElement(uri, "referencedDocID", "referencedDocID", uuidAtts);
                            super.endElement(uri, "referencedDocID", "referencedDocID");
                            super.startElement(uri, "label", "label", uuidAtts);
                        }
                    }
                    // A heading value that ends in no digit is written as a leaf that points at a
                    // document rather than as a heading.
                    if (!matchFound) {
                        closeOpenNode(uri, pending);
                        flag=true;
                        String tguid = atts.getValue("guid");
                        AttributesImpl uuidAtts = new AttributesImpl();
                        uuidAtts.addAttribute(uri, "uuid", "uuid", "uuid", "0");
                        uuidAtts.clear();
                        super.startElement(uri, "toc-node", "toc-node", uuidAtts);
                        super.startElement(uri, "parentID", "parentID", uuidAtts);
                        // pdocGuid is still null when no heading has come before, which leaves
                        // parentID empty.
                        if (pdocGuid != null) {
                            super.characters(pdocGuid.toCharArray(), 0, pdocGuid.length());
                        }
                        super.endElement(uri, "parentID", "parentID");
                        super.startElement(uri, "rank", "rank", uuidAtts);
                        super.characters(rankRec.toCharArray(), 0, rankRec.length());
                        super.endElement(uri, "rank", "rank");
                        super.startElement(uri, "depth", "depth", uuidAtts);
                        super.characters(depthRec.toCharArray(), 0, depthRec.length());
                        super.endElement(uri, "depth", "depth");

                        // The referenced document carries its guid, the serial number
                        // taken from the guid, the ttype and the pubid.
                        AttributesImpl tAtts = new AttributesImpl();
                        tAtts.addAttribute(uri, "tuuid", "tuuid", "tuuid", tguid);
                        // The serial number is the guid's characters at indexes 3 through 12, so
                        // the guid must have at least 13 characters or substring throws.
                        String serialNum = tguid.substring(3,13); // (serial #)
                        tAtts.addAttribute(uri, "wlserial", "wlserial", "wlserial", serialNum);
                        tAtts.addAttribute(uri, TTYPE, TTYPE, TTYPE, myTtype);
                        tAtts.addAttribute(uri, PUBID, PUBID, PUBID, myPubid);
                        super.startElement(uri, "referencedDocID", "referencedDocID", tAtts);
                        super.endElement(uri, "referencedDocID", "referencedDocID");
                        super.startElement(uri, "label", "label", uuidAtts);
                        attrValue=null;
                    }
                }
            }
        }
    }

    /**
     * Text outside a start and end tag pair, such as text after an end tag, is dropped, and input
     * text is never passed through.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (hold) {
            tagContents.append(ch, start, length);
        }
    }

    /**
     * Any end tag, whether or not it matches the heading element, closes the open node, using the
     * text buffered since the latest start tag as its label.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(flag) {
            String cont = tagContents.toString();
            super.characters(cont.toCharArray(), 0, cont.length());
            super.endElement(uri, "label", "label");
            super.endElement(uri, "toc-node", "toc-node");
            flag=false;
        }
        tagContents.delete(0,tagContents.length());
        hold = false;
    }

    /**
     * Closes a node whose label is still open because a new start tag arrived before any end tag,
     * using the text gathered before that start tag.
     */
    private void closeOpenNode(String uri, String text) throws SAXException {
        if (flag) {
            super.characters(text.toCharArray(), 0, text.length());
            super.endElement(uri, "label", "label");
            super.endElement(uri, "toc-node", "toc-node");
            flag = false;
        }
    }

    /**
     * Closes the toc root opened in startDocument.
     */
    public void endDocument() throws SAXException {
        super.endElement("", "toc", "toc");
        super.endDocument();
    }

}
