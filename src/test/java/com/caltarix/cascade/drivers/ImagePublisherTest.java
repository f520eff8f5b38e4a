/*
 * Runs ImagePublisher over a folder of generated files and checks both the load file it writes and
 * the identifiers it registers through GenericAuthority. folder() creates the same five files for
 * each test. documents() indexes the load file's n-document elements by their n-blobref filename,
 * and text() reads the first descendant with a given tag. The tests that query
 * GenericAuthorityProvider.getGenericAuthority call closeGenericAuthority in a finally block, so
 * it is closed even when an assertion fails.
 */
package com.caltarix.cascade.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.genericauthority.DataNotFoundException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ImagePublisherTest {

    @TempDir
    File dir;

    /** Writes a 30x20 PNG, a 16x40 JPEG, a two-page PDF, an RTF and a text file that is skipped. */
    private File folder(String name) throws Exception {
        // Each call builds its folder inside the fresh temporary directory, so the names never
        // clash with an earlier run.
        File images = new File(dir, name);
        images.mkdir();
        // The two images have different aspect ratios, 30x20 and 16x40, so swapping height and
        // width would fail the assertions.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(images, "1234_2_spa.png"));
        ImageIO.write(new BufferedImage(16, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(images, "1234_a7_1_eng.jpg"));
        // An iText document with a page break between the two paragraphs gives a PDF of two pages,
        // which the page count metadata must report.
        Document pdf = new Document();
        PdfWriter.getInstance(pdf, new FileOutputStream(new File(images, "55_3_spa.pdf")));
        pdf.open();
        pdf.add(new Paragraph("one"));
        pdf.newPage();
        pdf.add(new Paragraph("two"));
        pdf.close();
        ChildJvm.write(new File(images, "notes.rtf"), "{\\rtf1\\ansi notes}");
        ChildJvm.write(new File(images, "readme.txt"), "not an image");
        return images;
    }

    /** The n-documents of the load file by their n-blobref filename. */
    private static Map documents(File loadFile) throws Exception {
        // The default DocumentBuilderFactory is not namespace-aware, so tag names such as
        // n-document match exactly as written.
        NodeList docs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(loadFile)
                .getElementsByTagName("n-document");
        Map byName = new HashMap();
        for (int i = 0; i < docs.getLength(); i++) {
            Element doc = (Element) docs.item(i);
            // Only the first n-blobref of each document is used as the key. A later document with
            // the same filename would replace the earlier one in the map.
            byName.put(((Element) doc.getElementsByTagName("n-blobref").item(0)).getAttribute("filename"), doc);
        }
        return byName;
    }

    private static String text(Element doc, String name) {
        NodeList list = doc.getElementsByTagName(name);
        // This returns null when the tag is absent, so a missing field fails assertEquals with a
        // null value instead of throwing.
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    @Test
    void registersTheFolderAndFindsItsIdentifiersOnASecondRun() throws Exception {
        File images = folder("images");
        File first = new File(dir, "first.xml");
        File second = new File(dir, "second.xml");
        // Both runs use the same domain ipt.run. The second adds -a DELETE and must find the guids
        // the first run registered instead of creating new ones.
        ImagePublisher.main(new String[] { "-d", "ipt.run", "-p", images.getPath(), "-o", first.getPath() });
        ImagePublisher.main(new String[] { "-d", "ipt.run", "-p", images.getPath(), "-o", second.getPath(), "-a", "DELETE" });

        Map docs = documents(first);
        // Four of the five files are listed; readme.txt has no entry.
        assertEquals(4, docs.size());
        Element png = (Element) docs.get("1234_2_spa.png");
        // The PNG was built 30 wide and 20 high, so height reads 20 and width 30.
        assertEquals("20", text(png, "md.image.height"));
        assertEquals("30", text(png, "md.image.width"));
        assertEquals("image/png", ((Element) png.getElementsByTagName("n-blobref").item(0)).getAttribute("type"));
        Element jpg = (Element) docs.get("1234_a7_1_eng.jpg");
        assertEquals("40", text(jpg, "md.image.height"));
        assertEquals("16", text(jpg, "md.image.width"));
        assertEquals("image/jpeg", text(jpg, "md.image.format"));
        Element pdf = (Element) docs.get("55_3_spa.pdf");
        // The PDF gets its own img.md.* fields. These are an app version of 4, the two pages built
        // in folder(), and its byte length as measured on disk.
        assertEquals("4", text(pdf, "img.md.app.version"));
        assertEquals("2", text(pdf, "img.md.image.pages"));
        assertEquals(Long.toString(new File(images, "55_3_spa.pdf").length()), text(pdf, "img.md.image.bytes"));
        Element rtf = (Element) docs.get("notes.rtf");
        assertEquals("application/rtf", ((Element) rtf.getElementsByTagName("n-blobref").item(0)).getAttribute("type"));
        // The RTF gets a MIME type on its blob reference but no n-metadata element at all.
        assertEquals(0, rtf.getElementsByTagName("n-metadata").getLength());

        Map again = documents(second);
        GenericAuthority ga = GenericAuthorityProvider.getGenericAuthority();
        try {
            // Each filename is paired with the name its identifier is registered under, which is
            // the filename without its extension.
            String[][] names = { { "1234_2_spa.png", "1234_2_spa" }, { "1234_a7_1_eng.jpg", "1234_a7_1_eng" },
                    { "55_3_spa.pdf", "55_3_spa" }, { "notes.rtf", "notes" } };
            for (int i = 0; i < names.length; i++) {
                String guid = ((Element) docs.get(names[i][0])).getAttribute("guid");
                Element next = (Element) again.get(names[i][0]);
                // For every file, the first run's guid must equal four things. These are the
                // authority's UUID for the domain and base name, the second run's guid, that run's
                // blobref.uuid, and a control of DELETE.
                assertEquals(guid, ga.getUUID(Identifier.createIdentifier("ipt.run", names[i][1])).toString());
                assertEquals(guid, next.getAttribute("guid"));
                assertEquals(guid, text(next, "blobref.uuid"));
                assertEquals("DELETE", next.getAttribute("control"));
            }
        } finally {
            GenericAuthorityProvider.closeGenericAuthority();
        }
    }

    @Test
    void decodedNamesBecomeIndexedMetadataOfTheImagesOnly() throws Exception {
        // The decoder file path is relative, so it resolves against the working directory of the
        // test run, not the temporary directory.
        File config = ChildJvm.write(new File(dir, "config.xml"), "<c>"
                + "<parameter name='decoderConfigFile' value='src/main/resources/com/caltarix/cascade/util/namedecoder.xml'/>"
                + "<parameter name='outputIndexedMetadata' value='true'/></c>");
        File images = folder("images");
        File documents = new File(dir, "documents");
        documents.mkdir();
        // the PDF and the RTF are registered in a run after the images'
        new File(images, "55_3_spa.pdf").renameTo(new File(documents, "55_3_spa.pdf"));
        new File(images, "notes.rtf").renameTo(new File(documents, "notes.rtf"));
        File out = new File(dir, "out.xml");
        ImagePublisher.main(new String[] { "-d", "ipt.idx", "-p", images.getPath(), "-o", out.getPath(), "-c", config.getPath() });
        // The JPEG entry is taken from the first run's output now, because the second run writes
        // to the same out.xml and replaces it.
        Element jpg = (Element) documents(out).get("1234_a7_1_eng.jpg");
        ImagePublisher.main(new String[] { "-d", "ipt.idx", "-p", documents.getPath(), "-o", out.getPath(), "-c", config.getPath() });

        // The name 1234_a7_1_eng decodes, under the configured namedecoder.xml, to marginal number
        // 1234, article id 7, image number 1 and language eng.
        assertEquals("1234", text(jpg, "marginal.number"));
        assertEquals("7", text(jpg, "article.id"));
        assertEquals("1", text(jpg, "image.number"));
        assertEquals("eng", text(jpg, "language"));
        GenericAuthority ga = GenericAuthorityProvider.getGenericAuthority();
        try {
            List indexed = ga.getIndexedMetadata(ga.getUUID(Identifier.createIdentifier("ipt.idx", "1234_a7_1_eng")), "ipt.idx");
            // The indexed entries come back in decoding order, each as domain:field:value.
            assertEquals("[ipt.idx:marginal.number:1234, ipt.idx:article.id:7, ipt.idx:image.number:1, ipt.idx:language:eng]",
                    indexed.toString());
            // The PDF and the RTF were registered with the same config, yet they have no indexed
            // metadata, so the lookup throws DataNotFoundException.
            assertThrows(DataNotFoundException.class, () -> ga.getIndexedMetadata(
                    ga.getUUID(Identifier.createIdentifier("ipt.idx", "55_3_spa")), "ipt.idx"));
            assertThrows(DataNotFoundException.class, () -> ga.getIndexedMetadata(
                    ga.getUUID(Identifier.createIdentifier("ipt.idx", "notes")), "ipt.idx"));
        } finally {
            GenericAuthorityProvider.closeGenericAuthority();
        }
    }

    @Test
    void withoutADomainPrintsTheUsageAndExitsWithOne() throws Exception {
        // Only -p is given and no -d domain. The run must exit 1 with its usage and write no
        // imageDoc.xml into the folder.
        ChildJvm run = ChildJvm.run(dir, "", "com.caltarix.cascade.drivers.ImagePublisher", "-p", dir.getPath());
        assertEquals(1, run.exitCode);
        assertTrue(run.out.contains("Usage:"), run.out);
        assertTrue(!new File(dir, "imageDoc.xml").exists());
    }
}
