/*
 * Checks that RSARptGenDriver turns Ampex-format input into an XSLT text report. It is driven once
 * by file path through main and once by an input stream through the constructor, and AmpexReader's
 * doc boundaries are also checked directly. twentyDocs() builds the input, chain() writes a
 * one-filter chain that counts doc elements, and xsl() writes a stylesheet printing the doc count
 * and the first title. The expected report 20:Title 1 therefore shows that all twenty docs reached
 * the stylesheet in order.
 */
package com.caltarix.cascade.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.readers.AmpexReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class RSARptGenDriverTest {

    @TempDir
    File dir;

    /** Twenty Ampex documents, cs 1 to 20 with titles "Title 1" to "Title 20". */
    private static String twentyDocs() {
        StringBuilder amp = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            // Each record is two lines: cs@@n$$ and then ti@@Title n$$. The cs line is what opens
            // a new doc, as the last test shows.
            amp.append("cs@@").append(i).append("$$\nti@@Title ").append(i).append("$$\n");
        }
        return amp.toString();
    }

    private File chain() throws Exception {
        return ChildJvm.write(new File(dir, "count.cascade"), "<filterchain>"
                + "<filter class='com.caltarix.cascade.filters.ElementCounterFilter'>"
                + "<parameter name='elements' value='doc'/></filter></filterchain>");
    }

    /** A text report of the sample: its document count, a colon and the first title. */
    private File xsl() throws Exception {
        return ChildJvm.write(new File(dir, "report.xsl"),
                "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/><xsl:template match='/'>"
                + "<xsl:value-of select='count(ampexfile/doc)'/>:<xsl:value-of select='ampexfile/doc[1]/ti'/>"
                + "</xsl:template></xsl:stylesheet>");
    }

    @Test
    void reportOfTheSampleGoesToTheOutputFile() throws Exception {
        File in = ChildJvm.write(new File(dir, "in.amp"), twentyDocs());
        File out = new File(dir, "report.txt");
        RSARptGenDriver.main(new String[] {in.getPath(), out.getPath(), chain().getPath(), xsl().getPath()});
        assertEquals("20:Title 1", ChildJvm.read(out));
    }

    @Test
    void streamInputIsReadForBothPasses() throws Exception {
        File out = new File(dir, "report.txt");
        // A stream can be read only once. The report must still count all twenty docs and find the
        // first title, which is the behaviour the test's name attributes to both passes.
        new RSARptGenDriver(new ByteArrayInputStream(twentyDocs().getBytes("UTF-8")), out.getPath(),
                chain().getPath(), xsl().getPath(), "95", "", out.getPath());
        assertEquals("20:Title 1", ChildJvm.read(out));
    }

    @Test
    void ampexReaderOpensADocOnlyAtACsLineOnEveryParse() throws Exception {
        // The same reader is parsed twice, and the second parse must again open a doc at its cs
        // line instead of carrying state over. A fresh reader given no cs line leaves ti directly
        // under ampexfile.
        AmpexReader reader = new AmpexReader();
        assertEquals("<ampexfile><doc><cs>1</cs></doc></ampexfile>", xml(reader, "cs@@1$$\n"));
        assertEquals("<ampexfile><doc><cs>2</cs></doc></ampexfile>", xml(reader, "cs@@2$$\n"));
        assertEquals("<ampexfile><ti>x</ti></ampexfile>", xml(new AmpexReader(), "ti@@x$$\n"));
    }

    private static String xml(AmpexReader reader, String amp) throws Exception {
        StringWriter out = new StringWriter();
        // An identity transform over the reader's SAX events serializes them. The declaration is
        // omitted so the string compares exactly.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new SAXSource(reader, new InputSource(new StringReader(amp))), new StreamResult(out));
        return out.toString();
    }
}
