/*
 * Checks that JarReader, built from a jar path and an optional prolog string, reads a jar as one
 * XML text. The jar element is the root and holds a file element for each entry and a folder
 * element for each directory entry; each of these carries a name attribute, and each file element
 * wraps that entry's own content. The first test feeds the reader to a SAX parser and records
 * element names, name attributes and text in order. The second test reads the raw characters to
 * check escaping and an empty entry.
 */
package com.caltarix.cascade.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class JarReaderStreamTest {

    @TempDir
    File dir;

    @Test
    void presentsTheJarAsOneXmlDocument() throws Exception {
        File jar = new File(dir, "docs.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("a.xml"));
            zip.write("<?xml version=\"1.0\"?>\n<a>one</a>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("sub/"));
            zip.putNextEntry(new ZipEntry("sub/b.xml"));
            zip.write("<b x=\"1\">two</b>".getBytes(StandardCharsets.UTF_8));
        }
        List<String> seen = new ArrayList<>();
        SAXParserFactory.newInstance().newSAXParser().parse(
                new InputSource(new JarReader(jar.getPath(), "<?xml version=\"1.0\"?>")), new DefaultHandler() {
                    public void startElement(String uri, String localName, String qName, Attributes atts) {
                        // Records qName:name when the element has a name attribute and the bare
                        // qName otherwise, so the list mixes entry elements with the entries' own
                        // elements and text.
                        seen.add(atts.getValue("name") == null ? qName : qName + ":" + atts.getValue("name"));
                    }
                    public void characters(char[] ch, int start, int length) {
                        seen.add(new String(ch, start, length));
                    }
                });
        // The parse succeeds although a.xml begins with its own XML declaration. The folder sub/
        // appears before sub/b.xml, and the attribute x of b is absent from the list because only
        // the name attribute is read.
        assertEquals(List.of("jar:" + jar.getPath(), "file:a.xml", "a", "one", "folder:sub/", "file:sub/b.xml", "b", "two"), seen);
    }

    @Test
    void anEntryWithoutElementsAndANameWithMarkupCharactersStayWellFormed() throws Exception {
        File jar = new File(dir, "docs.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            // No bytes are written for this entry, so it is empty.
            zip.putNextEntry(new ZipEntry("empty.xml"));
            zip.putNextEntry(new ZipEntry("a&b.xml"));
            zip.write("<a>one</a>".getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder text = new StringBuilder();
        // A null prolog is accepted, and the text then starts directly at the jar element.
        try (JarReader reader = new JarReader(jar.getPath(), null)) {
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf, 0, buf.length)) != -1; ) {
                text.append(buf, 0, n);
            }
        }
        // The empty entry still gets a closed file element, and the & in a&b.xml is written as
        // &amp; in the name attribute.
        assertTrue(text.toString().matches("<jar [^>]*><file [^>]*name=\"empty.xml\"[^>]*></file>"
                + "<file [^>]*name=\"a&amp;b.xml\"[^>]*><a>one</a></file></jar>"), text.toString());
    }
}
