/*
 * Replaces each n-docbody element in the passed-through stream with an empty n-blobref element,
 * and writes the body's content to its own HTML file named from the guid of the enclosing
 * n-document. startElement records the guid, sends n-blobref in place of n-docbody, and switches
 * the inherited SAXEventBuffer state to buffering with event passing off. endElement turns passing
 * back on, closes n-blobref, replays the collected events into a new EnhancedXMLWriterFilter, then
 * clears them. All other elements go to the parent class unchanged.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.SAXEventBuffer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Takes pipeline data, strips out the 'n-docbody' component, rewrites it as an html file and links it to the parent file.
 *
 */
public class XMLToHTMLTableImageFileFilter extends SAXEventBuffer {

	/**
	 * Set from each n-document's guid attribute. It is null when that attribute is absent, and the
	 * n-docbody branch rejects that case.
	 */
	String uuid = "";
	
    /**
     * Constructs an XMLToHTMLTableImageFileFilter with no parent.
     */
    public XMLToHTMLTableImageFileFilter() {
        init();
    }

    /**
     * Constructs an XMLToHTMLTableImageFileFilter with the specified parent.
     */
    public XMLToHTMLTableImageFileFilter(XMLReader parent) {
        super(parent);
        init();
    }

    private void init()
    {

    }
    
    public void startDocument() throws SAXException
    {
    	// Each document starts with events passed through and not buffered, whatever state an
    	// earlier document left.
    	this.setBuffering(false);
    	this.setPassEvents(true);
    	super.startDocument();
    }
    
    public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) throws SAXException
    {
        if (qName.equals("n-document"))
        {
        	uuid = attributes.getValue("guid");
        	super.startElement(uri, localName, qName, attributes);
        }
        else if (qName.equals("n-docbody"))
        {
        	if (uuid == null) {
        		logSevere("n-document has no guid to name the HTML table output file.");
        		throw new SAXException("n-document has no guid to name the HTML table output file.");
        	}
        	// For guid "abc" the reference gets filename "abc.html" and type "text/html". The
        	// n-docbody tag itself is never forwarded.
        	AttributesImpl atts = new AttributesImpl();
        	atts.addAttribute("", "filename", "filename", "", uuid.toString() + ".html");
        	atts.addAttribute("", "type", "type", "", "text/html");
        	super.startElement("", "n-blobref", "n-blobref", atts);
        	this.setBuffering(true);
        	this.setPassEvents(false);     	
        }
        else
        {
        	super.startElement(uri, localName, qName, attributes);
        }
    }

    public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) throws SAXException
    {
        if (qName.equals("n-docbody"))
        {
            // Passing is turned back on before the closing n-blobref is sent, the same state in
            // which its start tag was sent.
            this.setBuffering(false);
            this.setPassEvents(true);
            super.endElement("", "n-blobref", "n-blobref");
           
        	try {
        		String outFile = uuid + ".html";
	            // The file is written as UTF-8 inside the working directory, and setDocDec(false)
	            // is applied before startDocument.
	            EnhancedXMLWriterFilter xmlFile = new EnhancedXMLWriterFilter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resolveOutputFile(outFile)), "utf-8")));
	            xmlFile.setDocDec(false);
	            xmlFile.startDocument();
	            dumpEvents(xmlFile);
	            xmlFile.endDocument();
	        }
	        catch (UnsupportedEncodingException e) {
	            logSevere("Exception occured while trying to open HTML table output file.\n" + e.getMessage());
	            throw new SAXException(e);
	        } catch (FileNotFoundException e) {
	            logSevere("Exception occured while trying to open HTML table output file.\n" + e.getMessage());
	            throw new SAXException(e);
	        }            
            clearEvents();
        }
        else
        	super.endElement(uri, localName, qName);
    }

    /**
     * Canonicalizes the working directory and the named file, and rejects a name that resolves to
     * the directory itself or to anywhere outside it. For example, "../t.html" is rejected, while
     * "abc.html" returns a file directly under the working directory. IO failures during
     * canonicalization become a SAXException.
     */
    private File resolveOutputFile(String name) throws SAXException
    {
        try {
            File base = new File("").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
                logSevere("HTML table output file name '" + name + "' resolves outside the working directory.");
                throw new SAXException("HTML table output file name '" + name + "' resolves outside the working directory.");
            }
            return target;
        } catch (IOException e) {
            logSevere("Exception occured while trying to open HTML table output file.\n" + e.getMessage());
            throw new SAXException(e);
        }
    }
}
