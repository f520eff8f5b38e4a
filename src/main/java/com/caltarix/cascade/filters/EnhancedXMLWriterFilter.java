package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.Element;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This filter writes the SAX stream it receives to a writer as XML and passes
 * each event on. The writer is flushed, not closed, at the end of each
 * document, so one filter can write several documents through setOutput.
 */
public class EnhancedXMLWriterFilter extends TLRFilterBase {

    private Writer output = null;
    private String encoding = "UTF-8";
    private boolean docDec = true;
    private boolean escaped = true;
    /**
     * True between the CDATA delimiters that TLRFilterBase and RelationshipResolver send as
     * text; everything in between is written as it comes.
     */
    private boolean inCDATA = false;
    /**
     * Namespace declarations waiting for the next start tag.
     */
    private StringBuffer prefixMappings = new StringBuffer();

    /**
     * Constructs a writer filter with no parent that writes to System.out.
     */
    public EnhancedXMLWriterFilter() {
        setOutput(null);
    }

    /**
     * Constructs a writer filter with no parent and the specified output writer.
     */
    public EnhancedXMLWriterFilter(Writer writer) {
        setOutput(writer);
    }

    /**
     * Constructs a writer filter with the specified parent that writes to System.out.
     */
    public EnhancedXMLWriterFilter(XMLReader parent) {
        super(parent);
        setOutput(null);
    }

    /**
     * Constructs a writer filter with the specified parent and output writer.
     */
    public EnhancedXMLWriterFilter(XMLReader parent, Writer writer) {
        super(parent);
        setOutput(writer);
    }

    /**
     * Sets the writer where the XML will be sent; System.out when null.
     */
    public void setOutput(Writer writer) {
        if (writer == null) {
            output = new BufferedWriter(new OutputStreamWriter(System.out));
        } else {
            output = writer;
        }
    }

    /**
     * Sets the encoding named in the XML declaration.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Switches the XML declaration on or off.
     */
    public void setDocDec(boolean docDec) {
        this.docDec = docDec;
    }

    /**
     * With false, text is written as it comes, without escaping.
     */
    public void setEscaped(boolean escaped) {
        this.escaped = escaped;
    }

    public void flush() throws IOException {
        output.flush();
    }

    public void close() throws IOException {
        output.close();
    }

    private void write(String text) throws SAXException {
        try {
            output.write(text);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void startDocument() throws SAXException {
        prefixMappings.setLength(0);
        if (docDec) {
            write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + lineSeparator);
        }
        super.startDocument();
    }

    public void endDocument() throws SAXException {
        super.endDocument();
        try {
            flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        prefixMappings.append(" xmlns");
        if (prefix != null && prefix.length() > 0) {
            prefixMappings.append(':').append(prefix);
        }
        char[] ch = uri.toCharArray();
        prefixMappings.append("=\"").append(Element.writeEsc(ch, 0, ch.length, true, true)).append('"');
        super.startPrefixMapping(prefix, uri);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        String name = (qName != null && qName.length() > 0) ? qName : localName;
        String tag = Element.getStartElement(name, atts);
        write(tag.substring(0, tag.length() - 1));
        write(prefixMappings.toString());
        write(">");
        prefixMappings.setLength(0);
        super.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = (qName != null && qName.length() > 0) ? qName : localName;
        write("</" + name + ">");
        super.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        String text = new String(ch, start, length);
        inCDATA = inCDATA || text.equals("<![CDATA[");
        write(inCDATA ? text : Element.writeEsc(ch, start, length, false, escaped).toString());
        inCDATA = inCDATA && !text.equals("]]>");
        super.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        write(new String(ch, start, length));
        super.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        write("<?" + target + (data != null && data.length() > 0 ? " " + data : "") + "?>");
        super.processingInstruction(target, data);
    }
}
