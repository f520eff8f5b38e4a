/*
 * Copies each outermost HTML table into a side filter chain as its own document and marks the
 * table's place in the main stream. startDocument builds the side chain from the config_file
 * property and opens an n-load element whose dataid is the novus_dataid property. Each outermost
 * table gets a fresh GUID: the side chain opens n-document and n-docbody, and the main stream
 * receives an empty img element that carries the GUID. Inside a table, elements and text are
 * copied unchanged to the side chain, while the main stream's copy has its marker attributes
 * forced.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.drivers.FilterChain;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class HTMLTablesToImagesFilter extends TLRFilterBase {

    public static final String NOVUS_DATAID = "novus_dataid";
    public static final String CONFIG_FILE  = "config_file";
    
    private boolean inTableFlag = false;
    /**
     * Number of table elements now open; only the changes from 0 to 1 and from 1 to 0 open and
     * close a side-chain document.
     */
    private int tableDepth = 0;
    
    /**
     * Static, so every instance shares one factory, which is replaced each time any instance
     * starts a document.
     */
    private static UUIDFactory uuidFactory;
    
    private FilterChain filterChain = null;
    private XMLFilterImpl headOfFilterChain = null;
    
    public HTMLTablesToImagesFilter() throws SAXException {
        super();
        init();
    }

    public HTMLTablesToImagesFilter(XMLReader parent) throws SAXException {
        super(parent);
        init();
    }

    private void init() {
        setRecognizedProperty(NOVUS_DATAID);
        setRecognizedProperty(CONFIG_FILE);
    }


    public void startDocument() throws SAXException {
        
        if (!propertyExists(NOVUS_DATAID)) {
            logSevere("Configuration properties for HTMLTablesToImagesFilter must have a parameter for \"" + NOVUS_DATAID + "\".\n");
            throw new SAXException("Configuration properties for HTMLTablesToImagesFilter must have a parameter for \"" + NOVUS_DATAID + "\".");
        }
        
        if (!propertyExists(CONFIG_FILE)) {
            logSevere("Configuration properties for HTMLTablesToImagesFilter must have a parameter for \"" + CONFIG_FILE + "\".\n");
            throw new SAXException("Configuration properties for HTMLTablesToImagesFilter must have a parameter for \"" + CONFIG_FILE + "\".");
        }
        
        try {
            filterChain = new FilterChain(getStringValue(CONFIG_FILE), context);
        } catch (Exception e) {
            logSevere("Error creating FilterChain.\n" + e.getMessage());
            throw new SAXException("Error creating FilterChain.\n" + e.getMessage()); 
        }
        
        // Get the head of the pipeline
        headOfFilterChain = (XMLFilterImpl)filterChain.getFilterChain();
        // Climbs to the topmost ancestor, where events must enter; the links between filters are
        // left as the chain built them.
        while(headOfFilterChain.getParent() != null) {
            headOfFilterChain = (XMLFilterImpl)headOfFilterChain.getParent();
        }
        
        headOfFilterChain.startDocument();

        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "dataid", "dataid", "", getStringValue(NOVUS_DATAID));
        // n-load wraps every table document taken from this input and is closed in endDocument.
        headOfFilterChain.startElement("","n-load","n-load",atts);
        
        try {
            uuidFactory = new UUIDFactory();
        } catch (Exception e) {
            logSevere("Error creating UUIDFactory.\n" + e.getMessage());
            throw new SAXException(e);
        }
        
        super.startDocument();
    }
    
    public void endDocument() throws SAXException {
        headOfFilterChain.endElement("","n-load","n-load");
        headOfFilterChain.endDocument();
        super.endDocument();
    }
    
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        
        AttributesImpl myAtts = new AttributesImpl(atts);
        
        // The increment runs only for elements named exactly table; for a nested table the depth
        // goes from 0 to 1 on the outer one, which starts a document, and from 1 to 2 on the inner
        // one, which is only copied.
        if(qName.compareTo("table")==0 && tableDepth++ == 0) {
            inTableFlag = true;
            
            String curGUID = uuidFactory.getUUID().toString();
            
            AttributesImpl nDocAtts = new AttributesImpl();
            nDocAtts.addAttribute("","guid","guid","",curGUID);
            nDocAtts.addAttribute("","control","control","","ADD");
            headOfFilterChain.startElement("","n-document","n-document",nDocAtts);
            headOfFilterChain.startElement("","n-docbody","n-docbody",new AttributesImpl());
            
            AttributesImpl imgAtts = new AttributesImpl();
            imgAtts.addAttribute("","web2-class","web2-class","","MNEMONIC-HTMLID");
            imgAtts.addAttribute("","ampexType","ampexType","","mnemonic");
            imgAtts.addAttribute("","ampexName","ampexName","","HTMLID");
            imgAtts.addAttribute("","guid","guid","",curGUID);
            // The placeholder is closed at once and written before the table's own start tag, so
            // it becomes an empty sibling ahead of the table.
            super.startElement("", "img", "img", imgAtts);
            super.endElement("","img","img");
        }
        
        if(inTableFlag) {
            // The side chain gets the original attributes and an empty namespace URI; the marker
            // changes below touch only the main stream's copy.
            headOfFilterChain.startElement("",localName,qName,atts);
            
            // Each marker is added when absent and overwritten when present, so web2-class="x"
            // becomes web2-class="MNEMONIC-CELL".
            if(myAtts.getIndex("web2-class")==-1) {
                myAtts.addAttribute("","web2-class","web2-class","","MNEMONIC-CELL");
            } else {
                myAtts.setValue(myAtts.getIndex("web2-class"),"MNEMONIC-CELL");
            }

            if(myAtts.getIndex("ampexType")==-1) {
                myAtts.addAttribute("","ampexType","ampexType","","mnemonic");
            } else {
                myAtts.setValue(myAtts.getIndex("ampexType"),"mnemonic");
            }

            if(myAtts.getIndex("ampexName")==-1) {
                myAtts.addAttribute("","ampexName","ampexName","","CELL");
            } else {
                myAtts.setValue(myAtts.getIndex("ampexName"),"CELL");
            }
        }
        
        super.startElement(uri,localName,qName,myAtts);
        
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException {
        
        if(inTableFlag) {
            headOfFilterChain.characters(ch,start,length);
        }
        
        super.characters(ch, start, length);
        
    }
    
    public void endElement(String uri, String localName, String qName) throws SAXException {
        
        if(inTableFlag) {
            // The closing table tag reaches the side chain before n-docbody and n-document close,
            // so the side document stays properly nested.
            headOfFilterChain.endElement("",localName,qName);
        }
        
        // The decrement runs only for table tags; the outer table's end takes the depth from 1 to
        // 0, which closes the side document and stops the copying.
        if(qName.compareTo("table")==0 && --tableDepth == 0) {
            headOfFilterChain.endElement("","n-docbody","n-docbody");
            headOfFilterChain.endElement("","n-document","n-document");
            inTableFlag = false;
        }
        
        super.endElement(uri,localName,qName);
        
    }
}
