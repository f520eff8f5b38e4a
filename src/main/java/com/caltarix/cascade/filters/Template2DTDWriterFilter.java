package com.caltarix.cascade.filters;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Turns a template of elementClassification records into DTD ATTLIST declarations on the output
 * writer. No element, text or document events are passed downstream; the writer is the only
 * output.
 */
public class Template2DTDWriterFilter extends TLRFilterBase {

	/**
	 * Holds the declaration being built for the current elementClassification.
	 */
	private StringBuffer curText = new StringBuffer();
	/**
	 * When true, character data is appended to curText. endElement resets it after every element,
	 * so text between elements is dropped.
	 */
	boolean outputChars = false;
    /** Output writer. */
    private Writer output;
    private boolean systemOutput = false;

    //
    // Constructors
    //

    /**
     * Constructs a DTD writer.  Output will be written, by default,
     * to <code>System.out</code>; it may be changed using the
     * {@link #setOutput} method.
     */
    public Template2DTDWriterFilter() {
       init(null);        
    }

    /**
     * Constructs a DTD writer that writes to the specified writer.
     * If the writer is <code>null</code>, then output is sent to
     * <code>System.out</code>.
     * 
     * @param writer The output writer.
     */
    public Template2DTDWriterFilter(Writer writer) {
        init(writer);        
    }

    /**
     * Creates a DTD writer with the specified parent.  Output will
     * be written, by default, to <code>System.out</code>; it may be
     * changed using the {@link #setOutput} method.
     */
    public Template2DTDWriterFilter(XMLReader parent) {
        super(parent);        
        init(null);        
    }

    /** 
     * Creates a DTD writer with the specified parent. If the writer 
     * is <code>null</code>, then output is sent to 
     * <code>System.out</code>.
     * 
     * @param parent The parent of this filter.
     * @param writer The output writer.
     */
    public Template2DTDWriterFilter(XMLReader parent, Writer writer) {
        super(parent);
        init(writer);               
    }
    
    private void init(Writer writer){
    	setOutput(writer);
    }

    /**
     * Closes as well as flushes, so nothing can be written after endDocument. The default writer
     * on System.out is only flushed.
     */
    public void flush() throws IOException {
        output.flush();
        if (!systemOutput) {
            output.close();
        }
    }
    public void setOutput(Writer writer) {
        if (writer == null) {
            // Uses the platform default encoding.
            this.output = new BufferedWriter (new OutputStreamWriter(System.out));
            systemOutput = true;
        } else {
            this.output = writer;
            systemOutput = false;
        }
    }

    public void startDocument() throws SAXException {
    }
    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void startElement(String uri, String localName,
                             String qName, Attributes atts)
    throws SAXException {
    	
    	// Matching is on localName, which a parser that is not namespace-aware may report as
    	// empty, in which case no element matches.
    	if(localName.compareTo("elementClassification")== 0){
    		this.curText.delete(0,this.curText.length());
    		// With name "para", web2-class "x" and tlr-class "y" in that order, the finished line
    		// is <!ATTLIST para web2-class CDATA #FIXED "x" tlr-class CDATA #FIXED "y">.
    		this.curText.append("<!ATTLIST ");
    	}else{
    		if(localName.compareTo("web2-class")==0){
    			this.curText.append(" web2-class CDATA #FIXED "+"\"");
    			this.outputChars = true;
    		}else{
    			if(localName.compareTo("tlr-class")==0){
    				this.curText.append("\" tlr-class CDATA #FIXED "+"\"");
    				this.outputChars = true;
    			}else{
    				// explanation text never goes into the declaration.
    				if(localName.compareTo("explanation")==0)
    					this.outputChars = false;
    				else
    					if(localName.compareTo("name")==0) 
    						this.outputChars = true;
    			}
    		}
    	}
    }

    
    public void characters(char ch[], int start, int length) throws SAXException {
        if(this.outputChars) this.curText.append(ch, start, length);
    }
    

    
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
    	if(localName.compareTo("elementClassification")== 0){
			this.curText.append("\""+">");
			this.write(this.curText.toString());
			this.curText.delete(0,this.curText.length());
			// Each declaration ends with CR LF, whatever the platform.
			this.write((char)13);
			this.write((char)10);
		}			        
    	this.outputChars = false;
    }
    public void endDocument() throws SAXException {  
        try {
            flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    //
    // Private methods
    //

    /** Write a character. */
    private void write(char c) throws SAXException {

        try {
            this.output.write(c);
        } catch (IOException e) {
            throw new SAXException(e);
        }

    } // write(char)

    /** Write a string. */
    private void write(String s) throws SAXException {

        try {
            this.output.write(s);
        } catch (IOException e) {
            throw new SAXException(e);
        }

    } // write(String)
    

}
