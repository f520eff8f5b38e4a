package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.CharArrayWriter;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

class EnhancedXMLWriterFilterTest {

    private static String write(boolean docDec, boolean escaped) throws Exception {
        CharArrayWriter out = new CharArrayWriter();
        EnhancedXMLWriterFilter writer = new EnhancedXMLWriterFilter(out);
        writer.setEncoding("ISO-8859-1");
        writer.setDocDec(docDec);
        writer.setEscaped(escaped);
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "t", "t", "CDATA", "\"a\" & <b>");
        writer.startDocument();
        writer.startPrefixMapping("x", "urn:x");
        writer.startElement("urn:x", "r", "x:r", atts);
        char[] text = "1 < 2 & \"q\"".toCharArray();
        writer.characters(text, 0, text.length);
        writer.endElement("urn:x", "r", "x:r");
        writer.endDocument();
        return out.toString();
    }

    @Test
    void escapesTextAndAttributesAndWritesTheDeclaration() throws Exception {
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + System.lineSeparator()
                + "<x:r t=\"&quot;a&quot; &amp; &lt;b&gt;\" xmlns:x=\"urn:x\">1 &lt; 2 &amp; \"q\"</x:r>", write(true, true));
    }

    @Test
    void unescapedWithoutDeclaration() throws Exception {
        assertEquals("<x:r t=\"&quot;a&quot; &amp; &lt;b&gt;\" xmlns:x=\"urn:x\">1 < 2 & \"q\"</x:r>", write(false, false));
    }
}
