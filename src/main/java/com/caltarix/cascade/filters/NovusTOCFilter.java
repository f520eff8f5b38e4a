package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.LangValidator;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Special filter for the Novus TOC format. Converts the TLR TOC interchange root
 * element ('toc') to the Novus root element ('n-load') on the fly. Elements and
 * attributes are renamed per the Novus source and target formats.
 * 
 * <pre>
 * Configuration file elements:
 * cascade:filter parameters
 * 
 * Property - lang
 *     Default = "en"
 *     Optional
 *     Overrides the language for the entire document. Should be a language code, i.e. 2 lower case alphabetic characters.
 * </pre>
 */
  
public class NovusTOCFilter extends TLRFilterBase {

	public static final String LANG = "lang";
	
	/**
    * The 2 letter ISO code for the language. 
    */
	private String lang = "en";
    
    /**
     * Keep track of all the elements. Popped on an end element.
     */
    private Stack elementStack = new Stack();
    
    /**
     * Turn on buffering to create a complete string before processing.
     */
    private boolean bufferOn = false;
    
    /**
     * toc-node metadata toggle.
     */
    private boolean inMetadata = false;
    
    /**
     * Buffered String for character content.
     */
    private String curContent = "";

    /**
     * True only inside metadata. Outside metadata and the buffered elements, character data is
     * dropped.
     */
    private boolean outputChars = false;
    private boolean foundRoot = false;
    private boolean foundNode = false;
    
    // compile regex patterns for efficiency
    private Pattern numbPattern = Pattern.compile("^\\d+$");
    /**
     * A valid id is "I" followed by exactly 32 hex digits, 33 characters in all. A mismatch is
     * only logged; the value is passed through unchanged.
     */
    private Pattern uuidPattern = Pattern.compile("^I[a-fA-F0-9]{32}$");

	/**
	 * Constructor for parser.
	 */
	public NovusTOCFilter() throws org.xml.sax.SAXException {
		super();
		init();
	}

	/**
	 * Constructor for chaining the filter to an XML reader.
	 * 
     * @param parent	The parent reader.
	 */
	public NovusTOCFilter(XMLReader parent) throws org.xml.sax.SAXException {
		super(parent);
		init();
	}
    
   /**
    * The basic routine called by both constructors rather than repeating the same code.
    * Registers the config file properties recognized by this filter.
    * 
    */
    private void init() {

    	setRecognizedProperty(LANG);
    }

	/**
	 * Receive notification of the beginning of a document.
	 * 
	 * @throws org.xml.sax.SAXException 	Any SAX exception.
	 */
	public void startDocument() throws org.xml.sax.SAXException {
	    // An empty lang value falls back to "en". Any other value failing LangValidator is
	    // replaced by "en" with a warning.
	    if (super.propertyExists(LANG)) {
            this.lang = super.getStringValue(LANG);
            if (this.lang.equals("")) {
                this.lang = "en";
            }
        }
        
        if (this.lang.length() > 0 && !LangValidator.isLangValid(this.lang)) {
            super.logWarning("The '" + LANG + "' config file parameter value should be 2 lowercase characters, using \"en\" instead of \"" + this.lang + "\"");
            this.lang = "en";
        }
        
        super.startDocument();
	}
    
    /**
     * Receive notification of an Start Element event. 
     * 
     * @param uri		 	The Namespace URI, or the empty string if the element has no Namespace URI.
     * @param localName	    The local name (without prefix), or the empty string if Namespace processing is not being performed.
     * @param qName		    The qualified XML 1.0 name (with prefix), or the empty string if qualified names are not available.
     * @param atts			The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
     * 
     * @exception org.xml.sax.SAXException
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)   throws org.xml.sax.SAXException {
        
        String myName = qName;
        // Copied so attributes can be added or renamed without changing the parser's Attributes.
        AttributesImpl myAtts = new AttributesImpl(atts);
        
        // Reset at every start tag, so a buffered element's text is collected only from its own
        // start.
        curContent = "";
        if (myName.equals("toc")) {
            foundRoot = true;
            myName = "n-load";
            
            // A missing control attribute defaults to ADD. Values other than ADD, DEL and
            // DELBRANCH are warned about but still written.
            String control = myAtts.getValue("control");
            if (control == null) {
                myAtts.addAttribute("", "control", "control", "CDATA", "ADD");
            } else if (!control.equals("ADD") && !control.equals("DEL") && !control.equals("DELBRANCH")){
                super.logWarning("control attribute '" + control + "' is invalid, accepted values are 'ADD', 'DEL', and 'DELBRANCH'");
            }
            // lang always comes from configuration, replacing any lang attribute from the input.
            int langIndex = myAtts.getIndex("lang");
            if (langIndex != -1) {
                myAtts.setValue(langIndex, lang);
            } else {
                myAtts.addAttribute("", "lang", "lang", "CDATA", lang);
            }
            
            super.startElement(uri, myName, myName, myAtts);
            
        } else if (myName.equals("toc-node")) {
            foundNode = true;
            myName = "n-node";
            
            // Only the attribute name changes to guid. An empty uuid is passed through without a
            // warning.
            int index = myAtts.getIndex("uuid");
            if (index != -1) {
                String uuid = myAtts.getValue(index);
                Matcher m = this.uuidPattern.matcher(uuid);
                if (!uuid.equals("") && !m.matches()) {
                    super.logWarning("<toc-node> 'uuid' attribute value '" + uuid + "' is invalid, should be 'I' plus 32 hex characters");
                }
                myAtts.setQName(index, "guid");
                myAtts.setLocalName(index, "guid");
            }
            super.startElement(uri, myName, myName, myAtts);
            
        } else if (myName.equals("parentID")) {
            bufferOn = true;
            myName = "n-parent-guid";
            super.startElement(uri, myName, myName, myAtts);
            
        } else if (myName.equals("hierarchyIDs") || myName.equals("hierarchyID")) {
            // These elements stop the whole parse rather than being dropped.
            throw new SAXException("<hierarchyIDs> and <hierarchyID> element functionality has not been implemented yet");
            
        } else if (myName.equals("metadata")) {
            outputChars = true;
            myName = "n-toc-metadata";
            inMetadata = true;
            super.startElement(uri, myName, myName, myAtts);
            
        } else if (myName.equals("rank")) {
            myName = "n-rank";
            bufferOn = true;
            super.startElement(uri, myName, myName, myAtts);

        } else if (myName.equals("referencedDocID")) {
            // referencedDocID itself is not written. Each non-empty tuuid or tanchor becomes its
            // own complete child element under the current parent.
            String tuuid = myAtts.getValue("tuuid");
            if (tuuid != null && !tuuid.equals("")) {
                Matcher m = this.uuidPattern.matcher(tuuid);
                if (!m.matches()) {
                    super.logWarning("<referencedDocID> 'tuuid' attribute value '" + tuuid + "' is invalid, should be 'I' plus 32 hex characters");
                }
                myName = "n-doc-guid";
                super.startElement("", myName, myName, new AttributesImpl());
                super.characters(tuuid.toCharArray(), 0, tuuid.length());
                super.endElement("", myName, myName);
            }
                
            String tanchor = myAtts.getValue("tanchor");
            if (tanchor != null && !tanchor.equals("")) {
                Matcher m = this.uuidPattern.matcher(tanchor);
                if (!m.matches()) {
                    super.logWarning("<referencedDocID> 'tanchor' attribute value '" + tanchor + "' is invalid, should be 'I' plus 32 hex characters");
                }
                myName = "n-anchor-guid";
                super.startElement("", myName, myName, new AttributesImpl());
                super.characters(tanchor.toCharArray(), 0, tanchor.length());
                super.endElement("", myName, myName);
            }

        } else if (myName.equals("label")) {
            myName = "n-label";
            bufferOn = true;
            super.startElement(uri, myName, myName, myAtts);
            
        } else if (myName.equals("app_name")) {
            myName = "n-name";
            bufferOn = true;
            super.startElement(uri, myName, myName, myAtts);
            
        } else if (myName.equals("app_value")) {
            myName = "n-value";
            bufferOn = true;
            super.startElement(uri, myName, myName, myAtts);
        
        } else if (this.inMetadata) {
            super.startElement(uri, myName, myName, myAtts);
        }
        // Every start tag pushes, so each end tag pops the output name of its own element.
        // endElement relies on this stack, not on qName.
        this.elementStack.push(myName);
    }

    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
        // SAX may deliver one text node in several chunks, so they are joined before trimming and
        // output.
        if (this.bufferOn) {
            this.curContent = this.curContent + new String(ch, start, length);
        } else if (this.outputChars) {
            super.characters(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException {
        String myName = (String)elementStack.pop();
        
        if (myName.equals("n-load") || myName.equals("n-node")) {
            super.endElement(uri, myName, myName);
            
        } else if (myName.equals("n-toc-metadata")) {
            this.outputChars = false;
            this.inMetadata = false;
            super.endElement(uri, myName, myName);
            
        } else if (this.bufferOn) {
            if (myName.equals("n-parent-guid")) {
                Matcher m = uuidPattern.matcher(curContent);
                if (!this.curContent.equals("") && !m.matches()) {
                    super.logWarning("<parentID> content '" + curContent + "' is invalid, should be 'I' plus 32 hex characters");
                }
                
            } else if (myName.equals("n-label")) {
                // Limits count Java chars. A 250-character app_value keeps its first 200, and the
                // full original text goes to the warning.
                if (this.curContent.length() > 598) {
                    String oldContent = this.curContent;
                    this.curContent = this.curContent.substring(0, 598);
                    super.logWarning("<label> content is restricted to 598 characters, \"" + oldContent + "\" was trimmed to \"" + curContent + "\"");
                }
                
            } else if (myName.equals("n-name")) {
                if (this.curContent.length() > 20) {
                    String oldContent = this.curContent;
                    this.curContent = this.curContent.substring(0, 20);
                    super.logWarning("<app_name> content is restricted to 20 characters, \"" + oldContent + "\" was trimmed to \"" + curContent + "\"");
                }
                
            } else if (myName.equals("n-value")){
                if (this.curContent.length() > 200) {
                    String oldContent = this.curContent;
                    this.curContent = this.curContent.substring(0, 200);
                    super.logWarning("<app_value> content is restricted to 200 characters, \"" + oldContent + "\" was trimmed to \"" + curContent + "\"");
                }
            }
            
            // n-rank and n-parent-guid are flushed without any length limit. Buffered text is
            // written only here, after trimming, so the limits hold in the output.
            if (myName.equals("n-rank") || myName.equals("n-label") || myName.equals("n-name") || myName.equals("n-value") || myName.equals("n-parent-guid")) {
                this.bufferOn = false;
                super.characters(this.curContent.toCharArray(), 0, this.curContent.length() );
                super.endElement(uri, myName, myName);
            }
            
        } else if (this.inMetadata) {
            super.endElement(uri, myName, myName);
        }
    }
    
    /**
     * Receive notification of the end of a document.
     *
     * <p>If no 'toc' root element was found, writes an empty 'n-load'
     * element; warns if no 'toc-node' elements were found.</p>
     *
     *
     * @exception SAXException Any SAX exception, possibly
     *            wrapping another exception.
     * @see org.xml.sax.ContentHandler#endDocument
    */
	public void endDocument() throws org.xml.sax.SAXException{
        // Writes an empty n-load with control ADD and the configured lang, so the output still has
        // the expected root element.
        if (!foundRoot) {
            super.logWarning("Expected root element 'toc' was not found, input may not be in expect format (TLR TOC Interchange model)");
            
            AttributesImpl myAtts = new AttributesImpl();
            myAtts.addAttribute("", "control", "control", "CDATA", "ADD");
            myAtts.addAttribute("", "lang", "lang", "CDATA", lang);
            
            super.startElement("", "n-load", "n-load", myAtts);
            super.endElement("", "n-load", "n-load");
            
        } else if (!foundNode) {
            super.logWarning("No 'toc-node' elements were found--TOC is empty, input may not be in expect format (TLR TOC Interchange model)");
        }
        
	    super.endDocument();
	}

}
