package com.caltarix.cascade.filters;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 
 * Checksum Filter to perform checksum at document and element levels.
 * 
 */
public class ChecksumFilter extends ContextAwareBaseFilter {

    /**
     * Created fresh in every startDocument, so it is null until the first document starts.
     */
    private Checksum checksum;
    /**
     * getChecksum reads this flag. It is set by endDocument and cleared by reset.
     */
    private boolean endDocument = false;
    private List checksumExcludeList = new ArrayList();
    private List documentElementList = new ArrayList();
    private boolean processDocElements = false;
    private boolean inExcludedText = false;
    private List excludedStateStack = new ArrayList();
    private boolean ignoreWhitespace = false;
    
    public static String CHECKSUM_CLASS = "checksum-class"; // class to be used for checksum, default is CRC32.
    public static String CHECKSUM_EXCLUDE_LIST = "checksum_exclude_list"; // xpaths excluded from checksum.
    public static String DOC_ELEMENT_LIST = "document_element_list"; // xpaths that we want checksum at document-element level.
    public static String CHECKSUM_ELEMENT = "checksum_element_name"; // element in output that contains the value of computed checksum.
    public static String IGNORE_WHITESPACE = "ingnore_whitespace"; //ignore white space when computing checksum.

    private String currentElementPath = "";
    private String checksumElement;

    private AttributesImpl emptyAtts = new AttributesImpl();
    
    /**
     * Default Constructor
     */
    public ChecksumFilter() {
        init();
    }
    /**
     * Constructor with a parent XMLREader
     * @param parent
     */
    public ChecksumFilter(XMLReader parent) {
        super(parent);
        init();
    }
    
    /**
     * Called from the constructors to automatically set the properties
     */
    private void init(){        
        setRecognizedProperty(CHECKSUM_CLASS);
        setRecognizedProperty(CHECKSUM_EXCLUDE_LIST);
        setRecognizedProperty(DOC_ELEMENT_LIST);
        setRecognizedProperty(CHECKSUM_ELEMENT);
        setRecognizedProperty(IGNORE_WHITESPACE);
    }

    /**
     * Receive notification of the start of a document.
     * 
     * <p>
     * Creates the checksum implementation and reads the filter properties.
     * </p>
     * 
     * @throws SAXException
     *             Any SAX exception, possibly wrapping another exception.
     * @see ContentHandler#startDocument()
     */
    public void startDocument() throws SAXException {      
        String checksumClassName = getStringValue(CHECKSUM_CLASS);
        checksumElement = getStringValue(CHECKSUM_ELEMENT);    
        
        // The value is first tried as a class name. Only if no such class exists are "crc32" and
        // "adler32" accepted as short names, in any case.
        if (checksumClassName != null && checksumClassName.length() > 0){
            try {
                Class checksumClass;   
                checksumClass=Class.forName(checksumClassName);
                // The class must implement Checksum and have a public no-argument constructor. Any
                // other failure here is wrapped in a SAXException by the catch below.
                checksum = (Checksum) checksumClass.newInstance();
            } catch (ClassNotFoundException e) {
                if (checksumClassName.equalsIgnoreCase("crc32")){
                    checksum = new CRC32();   
                } else if (checksumClassName.equalsIgnoreCase("adler32")){
                    checksum = new Adler32();
                } else {
                    throw new SAXException(e);
                }
            } catch (Exception e) {
                // all other errors throw an exception
                throw new SAXException(e);
            }
        }else{
            // With no class configured, CRC32 is used.
            checksum = new CRC32();
        }

        // get the list of element or attributes to excluded from checksum
        if (getStringValue(CHECKSUM_EXCLUDE_LIST) != null && !"".equals(getStringValue(CHECKSUM_EXCLUDE_LIST))){
            // The list is only replaced when the property is non-empty, so an instance reused for
            // another document keeps its earlier list.
            checksumExcludeList = getListValue(CHECKSUM_EXCLUDE_LIST);
        }
        
        // get the list of element for which we want to compute checksums at document level
        // elements can be path names or element names.
        if (getStringValue(DOC_ELEMENT_LIST) != null && !"".equals(getStringValue(DOC_ELEMENT_LIST))){
            documentElementList = getListValue(DOC_ELEMENT_LIST);
            processDocElements = true;
        }    
        
        // specifies if whitespace should be ignored when computing checksum.
        if (getStringValue(IGNORE_WHITESPACE) != null && !"".equals(getStringValue(IGNORE_WHITESPACE))){
            // Boolean parsing gives true only for "true" in any case. Any other text turns
            // whitespace stripping off.
            ignoreWhitespace = new Boolean(getStringValue(IGNORE_WHITESPACE)).booleanValue();
        }

        super.startDocument();
    }

    /**
     * Receive notification of the end of a document.
     * 
     * <p>
     * Marks the document as complete so that the checksum can be read.
     * </p>
     * 
     * @throws SAXException
     *             Any SAX exception, possibly wrapping another exception.
     * @see ContentHandler#endDocument()
     */
    public void endDocument() throws SAXException {
        endDocument = true;
        super.endDocument();
    }

    /**
     * Start element.
     * 
     * <p>
     * Adds the element names and its non-excluded attributes to the checksum.
     * </p>
     * 
     * @param uri
     *            The element's Namespace URI.
     * @param localName
     *            The element's local name.
     * @param qName
     *            The element's qualified name.
     * @param atts
     *            The element's attributes.
     * @throws SAXException
     *             Any SAX exception, possibly wrapping another exception.
     * @see ContentHandler#startElement(String, String, String, Attributes)
     */
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        
        excludedStateStack.add(Boolean.valueOf(inExcludedText));
        addElementContext(localName);
        currentElementPath = getFullContext();
        // An entry matches either the bare local name or the full context path.
        if (checksumExcludeList.contains(localName) || checksumExcludeList.contains(currentElementPath)){
            inExcludedText = true;
        }else{
            inExcludedText = false;
        }
        // Kept because the attribute loop below reuses inExcludedText for each attribute.
        boolean elementExcluded = inExcludedText;

        // Names are always fed, even for excluded elements. Exclusion only drops the element's
        // text and the listed attributes.
        checksumUpdate(uri);
        checksumUpdate(localName);
        checksumUpdate(qName);
        
        // we need to order attributes for consistency.
        ArrayList attList = new ArrayList(atts.getLength());
        
        for (int i=0;i< atts.getLength();i++){
            attList.add(atts.getQName(i));
        }    
        Collections.sort(attList);
        String att,val;    
        int j;

        for (int i=0;i< attList.size();i++){
            att = (String)attList.get(i);
            j = atts.getIndex(att);
            val = atts.getValue(j);
            
            // if not excluded then do checksum
            if (checksumExcludeList.contains(localName+"@"+att) || checksumExcludeList.contains(currentElementPath+"@"+att)){
                inExcludedText = true;
            }else{
                inExcludedText = false;
            }

            if (!inExcludedText){
                checksumUpdate(att);
                checksumUpdate(val);
            }
        }
        // text exclusion follows the element, not its last attribute
        inExcludedText = elementExcluded;
        
        super.startElement(uri, localName, qName, atts);
    }

    /**
     * End element.
     * 
     * <p>
     * Adds the element names to the checksum and, for document-level elements,
     * writes the checksum element and resets the checksum.
     * </p>
     * 
     * @param uri
     *            The element's Namespace URI.
     * @param localName
     *            The element's local name.
     * @param qName
     *            The element's qualified name.
     * @throws SAXException
     *             Any SAX exception, possibly wrapping another exception.
     * @see ContentHandler#endElement(String, String, String)
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        
        // Closing tag names are fed as well, so the end of an element contributes just as its
        // start does.
        checksumUpdate(uri);
        checksumUpdate(localName);
        checksumUpdate(qName);
        
        // Read before removeElementContext, so the path still ends with this element.
        currentElementPath = getFullContext();
        if (processDocElements && (documentElementList.contains(localName) || documentElementList.contains(currentElementPath))){
            if (checksumElement != null){
                // The checksum is written as a child just before this element's end tag. It uses
                // the same namespace and has no attributes.
                super.startElement(uri, checksumElement, checksumElement, emptyAtts);
                // The value covers everything fed since the previous reset, or since the document
                // started. CRC32 and Adler32 values are non-negative 32-bit numbers written in
                // decimal.
                String checksumStr = Long.toString(checksum.getValue());
                super.characters(checksumStr.toCharArray(), 0, checksumStr.length());
                super.endElement(uri, checksumElement, checksumElement);
            }
            // The checksum is reset even when no checksum element is configured, so every document
            // element always starts a new sum.
            this.reset();
        }            
        
        removeElementContext();
        if (!excludedStateStack.isEmpty()){
            inExcludedText = ((Boolean) excludedStateStack.remove(excludedStateStack.size() - 1)).booleanValue();
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * Character data.
     * 
     * <p>
     * Adds the text to the checksum unless it is excluded.
     * </p>
     * 
     * @param ch
     *            The characters.
     * @param start
     *            The start position in the character array.
     * @param length
     *            The number of characters to use from the character array.
     * @throws SAXException
     *             Any SAX exception, possibly wrapping another exception.
     * @see ContentHandler#characters(char[], int, int)
     */
    public void characters(char ch[], int start, int length)
            throws SAXException {
        
        if (!inExcludedText){
            // Text may arrive in several chunks. Feeding them one after another gives the same sum
            // as feeding the whole text at once. Whitespace-only text between tags also counts
            // unless ignoreWhitespace is set.
            checksumUpdate(new String(ch, start, length));
        }
        super.characters(ch, start, length);
    }
        
    /**
     * Perform checksum
     * 
     * @param checksumString
     * @throws SAXException
     */
    private void checksumUpdate(String checksumString) throws SAXException{   
        try {
        	String temp = checksumString;
        	if (ignoreWhitespace){
        		// All whitespace is removed, not just leading or trailing, so "a b" and "ab" hash
        		// alike.
        		temp = temp.replaceAll("(\\s+)", "");
        	}
            // UTF-8 support is required of every Java platform.
            byte[] bytes = temp.getBytes("UTF-8");
            checksum.update(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
            throw new SAXException(e);
        }
    }    
    
        
    /**
     * Get the checksum for document.
     * 
     * @return
     * @throws FilterException
     */
    public long getChecksum() throws FilterException{
        long checksumValue; 
        
        // The value is available only after endDocument. A document-level reset clears the flag
        // until the next endDocument.
        if (endDocument){
            checksumValue = checksum.getValue();
        }else{
            throw new FilterException ("End of document has not been reached.");
        }
        return checksumValue;
    }
    
    /**
     * Reset the checksum
     */
    public void reset(){
        this.endDocument = false;
        checksum.reset();
    }
}
