package com.caltarix.cascade.filters;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This filter accepts Ampex mnemonics along with their content and
 * writes each one as a line, prefixed by its Ampex name, to the output writer
 * or to the file named by the 'outputFile' property.
 */
public class XML2AmpexWriterFilter extends TLRFilterBase {

    private String mnemonic;
    private String currentElement;
    private StringBuffer valueContent = new StringBuffer();
    private boolean mnemonicFlag = false;
    private Writer output = null;
    private boolean systemOutput = false;
    /**
     * When this property is set, startDocument replaces the current writer with a UTF-8 file of
     * that name.
     */
    private static String OUTPUT_FILE = "outputFile";

    /**
     * Constructs an XML2AmpexWriter filter with no parent.
     */
     public XML2AmpexWriterFilter() throws SAXException {
     	 init(null);     
     }
     
    /**
     * Constructs an XML2AmpexWriter filter with the specified parent.
     * @param parent the parent reader
     */
    public XML2AmpexWriterFilter(XMLReader parent)
            throws SAXException {
        super(parent);
        init(null);
    }

    /**
     * Constructs an XML2AmpexWriter filter with no parent and the specified output writer.
     */
    public XML2AmpexWriterFilter(Writer writer) {
        init(writer);
    }

    /**
     * Constructs an XML2AmpexWriter filter with the specified parent and the specified output writer
     */
    public XML2AmpexWriterFilter(XMLReader xmlreader, Writer writer) {
        super(xmlreader);
        init(writer);
    }

    /**
     * Initialize the filter.
     */
    private void init(Writer writer) {
        setOutput(writer);
        setRecognizedProperty(OUTPUT_FILE);
    }

    /**
     * Flushes the file or stream.
     */
    public void flush() throws IOException {
        output.flush();
    }

    /**
     * Closes the file.
     */
    public void close() throws IOException {
        output.close();
    }

    /**
     * Sets the writer where characters will be sent.
     *
     * <p>If no writer is given then System.out will be used.
     */
    public void setOutput(Writer writer) {
        if (writer == null) {
            output = new BufferedWriter(new OutputStreamWriter(System.out));
            systemOutput = true;
        } else {
            this.output = writer;
            systemOutput = false;
        }
    }

    /**
     * Start document.
     */
    public void startDocument()
            throws SAXException {
        if (propertyExists(OUTPUT_FILE)) {
            try {
                // Replaces the writer given to the constructor for this document. The file is
                // opened before the event is passed on.
                setOutput(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getStringValue(OUTPUT_FILE)), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                logSevere("Exception occured while creating output file.", e);
                throw new SAXException(e);
            } catch (FileNotFoundException e) {
                logSevere("Exception occured while creating output file.", e);
                throw new SAXException(e);
            }
        }
        super.startDocument();
    }
    
    /**
     * End document.
     */
    public void endDocument() throws SAXException {
        super.endDocument();
        try {
        	// Writes a final line feed, then flushes and closes unless writing to standard
        	// output. After a close the filter cannot write another document.
        	output.write(10);
            flush();
            if (!systemOutput) {
                close();
            }
        } catch (IOException e) {
            logSevere("Exception occured while closing output file.", e);
            throw new SAXException(e);
        }
    }
    public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, org.xml.sax.Attributes attributes) throws SAXException {
    	currentElement = qName;
    	// When ampexName is absent, mnemonic is null and the written line starts with the text
    	// null.
    	if(currentElement.equals("mnemonic")){
    		mnemonicFlag = true;
    		mnemonic = attributes.getValue("ampexName");
    		if(mnemonic != null)
    			mnemonic = mnemonic + "%9C";
    	}
    	super.startElement(uri, localName, qName, attributes);
    }
   
    public void characters(char[] ch, int start, int length) throws SAXException {
    	// Text of nested elements inside a mnemonic is collected as well.
    	if(mnemonicFlag) {
    		valueContent.append(ch,  start, length);
    	}
    	
    	super.characters(ch, start, length);
    }
    
    public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) throws SAXException {
    	// The line is written at the first end tag after a mnemonic start, which may be a child's.
    	// The flag is then cleared.
    	if(mnemonicFlag) {
    		String content = valueContent.toString().trim();
    		// Only newlines and tabs are removed after trimming, so "  a\n\tb " becomes "ab".
    		// Carriage returns are kept.
    		content = content.replaceAll("\n", "");
    		content = content.replaceAll("\t", "");
	    	valueContent.replace(0, valueContent.length(), content);
	    	valueContent.insert(0, mnemonic);
	        valueContent.append(lineSeparator);		    	
	    		
			try {
				output.write((valueContent.toString()).toCharArray(), 0, valueContent.length());
			} catch (IOException e) {
				logSevere("Error in writing contents to output file in XML2AmpexWriterFilter", e);
	            throw new SAXException("Error in writing contents to output file in XML2AmpexWriterFilter");
			}
			mnemonicFlag = false;
    	}

		// Cleared at every end tag, so text outside mnemonics never reaches a later line.
		valueContent.delete(0, valueContent.length());		
    	super.endElement(uri, localName, qName);
    }
}
