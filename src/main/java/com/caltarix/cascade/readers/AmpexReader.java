package com.caltarix.cascade.readers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX Reader for Ampex Files
 */
public class AmpexReader implements XMLReader {

    private Map featureMap = new HashMap();
    private Map propertyMap = new HashMap();

    private EntityResolver entityResolver;
    private DTDHandler dtdHandler;
    private ContentHandler contentHandler;
    private ErrorHandler errorHandler;
    
    // SAX 2 Helper class - contains no attributes
    private static final Attributes EMPTY_ATTR = new AttributesImpl();

    /**
     * True until the first cs/CS line has opened a doc element; after that, each cs line closes
     * the open doc before opening the next.
     */
    private boolean firstCS = true;

    public void parse(InputSource input) throws IOException, SAXException {
        ContentHandler ch = getContentHandler();
        String curLine = null;
        BufferedReader br = null;
        boolean ownsStream = false;
        
        // Without a content handler nothing would receive events, so the input is not even opened.
        if (ch == null) {
            return;
        } // end of if ()
        
        // A character stream wins over a byte stream, which wins over the system id.
        if (input.getCharacterStream() != null) {
            // Create new BufferedReader from existing character stream
            br = new BufferedReader(input.getCharacterStream());
        } else if (input.getByteStream() != null) {
            // Create new BufferedReader from raw byte stream
            br = new BufferedReader(new InputStreamReader(input.getByteStream()));
        } else if (input.getSystemId() != null) {
            // Open the system ID as a URL
            URL url = new URL(input.getSystemId());
            // Bytes here and from a byte stream are decoded with the platform default charset; the
            // InputSource encoding is not consulted.
            br = new BufferedReader(new InputStreamReader(url.openStream()));
            ownsStream = true;
        } else {
            throw new SAXException("Invalid InputSource object");
        } // end of else    

        firstCS = true;
        try {
            /* Fire off the start document/element events */
            ch.startDocument();
            // ampexfile stays open until after the last doc is closed, so every doc nests inside it.
            ch.startElement("", "", "ampexfile", EMPTY_ATTR);
            
            /* Read the file line by line and parse each line accordingly */
            while ((curLine = br.readLine()) != null) {
                // Trimmed first so the checks below ignore surrounding whitespace.
                curLine = curLine.trim();
                /* Check for the end of file or one-line element definitions */
                if (((curLine.length() > 0) && '\032' == curLine.charAt(curLine.length() - 1))
                    || (curLine.length() <= 0)) {
                    // Blank lines and lines ending in the \032 control character produce no events.
                    continue;
                } // end of if ()
                /* AMPEX elements end ALWAYS with a DOUBLE $. In other words,  $$. */
                if (curLine.endsWith("$$")) {
                    // Lines not ending in "$$" are dropped silently, so an element cannot span lines.
                    this.parseLine(curLine, ch);
                } // end of if ()
            }       
            /* Fire off the end document/element events */
            if (!firstCS) {
                ch.endElement("", "doc", "doc");
            }
            // ampexfile must close after the doc closed just before it, to keep the events nested.
            ch.endElement("", "ampexfile", "ampexfile");
            ch.endDocument();
        } finally {
            if (ownsStream) {
                br.close();
            }
        }
    }

    /**
     * Lines with no "@@", or with "@@" at position 0 (an empty name), produce no events.
     */
    private void parseLine(String curLine, ContentHandler ch) 
        throws IOException, SAXException {
        String startToken = null;
        String characterToken = null;
        int atIndex = -1;
        int endIndex = -1;
        
        /* Locate the end of the element name ( aka '@@' ) */
        atIndex = this.locateFirstDelimiter(curLine);
        
        /* Locate the end of the character data ( aka '$$' ) */   
        endIndex = this.locateEndDelimiter(curLine);

        /* Make sure there is something to parse */
        if (atIndex > -1) {
            /* Parse out the element */
            startToken = curLine.substring(0, atIndex).trim();
            /* Parse out the characters */
            characterToken = curLine.substring(atIndex+2, endIndex).trim();
            
            /* Depending on the type of element, fire different events */
            if (("cs".equals(startToken) || "CS".equals(startToken)) && firstCS) {
                // Only the first cs opens a doc without closing one, since none is open yet.
                firstCS = false;
                /* Fire off an event for what's being begun */
                ch.startElement("", "doc", "doc", EMPTY_ATTR);
            } else if ("cs".equals(startToken) || "CS".equals(startToken)) {
                // Closing before reopening keeps doc elements as siblings instead of nesting them.
                ch.endElement("", "doc", "doc");
                /* Fire off an event for what's being begun */
                ch.startElement("", "doc", "doc", EMPTY_ATTR);
            } // end of if ()
            
            /* Fire off an event for what's being begun */
            ch.startElement("", startToken.toString(), startToken.toString(), 
                EMPTY_ATTR);
            /* Fire off an event for characters */
            /* NOTE: this is done BEFORE what's being ended */
            ch.characters(characterToken.toCharArray(), 0, characterToken.length());
            /* Fire off an event for what's being ended */
            ch.endElement("", startToken.toString(), startToken.toString());
        } // end of if ()
    }

    /**
     * Returns -1 for a match at index 0 as well as for no match, so an empty element name counts
     * as no delimiter.
     */
    private int locateFirstDelimiter(String curLine) {
        if (curLine.indexOf("@@") > 0) {
            return curLine.indexOf("@@");
        } else {
            return -1;
        } // end of else
    }

    /**
     * As above, a "$$" at index 0 counts as absent.
     */
    private int locateEndDelimiter(String curLine) {
        if (curLine.indexOf("$$") > 0) {
            return curLine.indexOf("$$");
        } else {
            return -1;
        } // end of else
    }

    public boolean getFeature(String name) 
        throws SAXNotRecognizedException, SAXNotSupportedException {
        Boolean featureValue = (Boolean)featureMap.get(name);        
        // Any name is accepted; a feature never set reads as false rather than raising
        // SAXNotRecognizedException.
        if (featureValue == null) {
            return false;
        } // end of if ()
        return featureValue.booleanValue();

    }

    public void setFeature(String name, boolean value) 
        throws SAXNotRecognizedException, SAXNotSupportedException {
        featureMap.put(name, new Boolean(value));
    }

    public Object getProperty(String name) 
        throws SAXNotRecognizedException, SAXNotSupportedException {
        return propertyMap.get(name);
    }

    public void setProperty(String name, Object value) 
        throws SAXNotRecognizedException, SAXNotSupportedException {
        propertyMap.put(name, value);
    }

    public void setEntityResolver(EntityResolver entityResolver) {
        this.entityResolver = entityResolver;

    }

    public EntityResolver getEntityResolver() {
        return entityResolver;

    }

    public void setDTDHandler(DTDHandler dtdHandler) {
        this.dtdHandler = dtdHandler;

    }

    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    public void setContentHandler(ContentHandler contentHandler) {
        this.contentHandler = contentHandler;

    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;

    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Wraps the id so that parse opens it through the URL branch.
     */
    public void parse(String systemId) throws IOException, SAXException {
        parse(new InputSource(systemId));

    }

}
