/*
 * Calls the main methods of converter drivers on small inputs in the temp dir and checks their
 * output. XML2AmpexDriver runs a four-filter chain that maps classes and metadata to mnemonic
 * lines. DTD2SchemaTemplateDriver writes a schema beside the DTD and lists the declared elements,
 * with and without a filter config. Template2DTDDriver turns classifications into ATTLIST lines,
 * and BatchingDriver runs in a child JVM so that its exit code can be read.
 */
package com.caltarix.cascade.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterDriversTest {

    @TempDir
    File dir;

    @Test
    void xml2AmpexDriverWritesOneLinePerMnemonic() throws Exception {
        // title and para map to MNEMONIC lines TI and TX, while bold maps to the PERCENT code BF
        // for inline use.
        File classMap = ChildJvm.write(new File(dir, "classmap.xml"), "<m>"
                + "<classMap web2-class='title' ampexType='MNEMONIC' ampexName='TI'/>"
                + "<classMap web2-class='para' ampexType='MNEMONIC' ampexName='TX'/>"
                + "<classMap web2-class='bold' ampexType='PERCENT' ampexName='BF'/></m>");
        File mdMap = ChildJvm.write(new File(dir, "mdmap.xml"),
                "<m><classMap element='md.title' ampexName='HT'/></m>");
        // Four filters run in this order: metadata, percent codes, the document element, then
        // mnemonics, and both mapping filters read the same class map.
        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain>"
                + "<filter class='com.caltarix.cascade.filters.MetadataToXAmpexFilter'>"
                + "<parameter name='metadataMappingFilename' value='" + mdMap + "'/>"
                + "<parameter name='orderedListofHeaderMnemonics' value='HT'/></filter>"
                + "<filter class='com.caltarix.cascade.filters.PercentAmpexMappingFilter'>"
                + "<parameter name='ampexMappingFilename' value='" + classMap + "'/></filter>"
                + "<filter class='com.caltarix.cascade.filters.CentAmpexMappingFilter'>"
                + "<parameter name='documentElement' value='doc'/></filter>"
                + "<filter class='com.caltarix.cascade.filters.MnemonicAmpexMappingFilter'>"
                + "<parameter name='ampexMappingFilename' value='" + classMap + "'/></filter></filterchain>");
        // The final p has no web2-class, so nothing maps it, and it is missing from the expected
        // output.
        File in = ChildJvm.write(new File(dir, "in.xml"), "<doc><metadata.block><md.title>News</md.title></metadata.block>"
                + "<title web2-class='title'>Hello <b web2-class='bold'>big</b> world</title>"
                + "<p web2-class='para'>Some\ttext</p><p>dropped</p></doc>");
        File out = new File(dir, "out.amp");
        XML2AmpexDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        String nl = System.lineSeparator();
        // A CS line comes first, then HT from the metadata; the bold text is wrapped in lower-case
        // %bf, the tab is removed, giving Sometext, and the file ends with a bare \n after the
        // last line separator.
        assertEquals("CS%9C" + nl + "HT%9CNews" + nl + "TI%9CHello %bfbig%bf world" + nl + "TX%9CSometext" + nl + "\n",
                ChildJvm.read(out));
    }

    @Test
    void dtd2SchemaTemplateDriverWritesTheSchemaBesideADtdWithoutExtension() throws Exception {
        // The DTD has no extension and sits in a folder whose name has a dot, v1.0.
        File dtd = ChildJvm.write(new File(dir, "v1.0/book"), "<!ELEMENT book (para*)><!ELEMENT para (#PCDATA)>");
        DTD2SchemaTemplateDriver.main(new String[] {dtd.getPath(), new File(dir, "book.template").getPath()});
        // The schema lands beside the DTD as book.xsd, so the dot in v1.0 is not taken as the
        // start of an extension.
        assertTrue(new File(dir, "v1.0/book.xsd").exists());
        assertTrue(!new File(dir, "v1.xsd").exists());
    }

    @Test
    void template2DtdDriverWritesOneAttlistPerClassification() throws Exception {
        File in = ChildJvm.write(new File(dir, "t.template"), "<contentAnalysis><elementClassification>"
                + "<name>para</name><web2-class>text</web2-class><tlr-class>body</tlr-class><explanation>x</explanation>"
                + "</elementClassification></contentAnalysis>");
        File out = new File(dir, "out.dtd");
        Template2DTDDriver.main(new String[] {in.getPath(), out.getPath()});
        // Both classes go on one ATTLIST line ending in CRLF.
        assertEquals("<!ATTLIST para web2-class CDATA #FIXED \"text\" tlr-class CDATA #FIXED \"body\">\r\n", ChildJvm.read(out));
    }

    @Test
    void dtd2SchemaTemplateDriverListsTheDeclaredElements() throws Exception {
        // Four elements are declared, and one attribute on para, which must not show up as a
        // classification.
        File dtd = ChildJvm.write(new File(dir, "doc.dtd"), "<!ELEMENT doc (metadata.block, para*)>"
                + "<!ELEMENT metadata.block (md.title)><!ELEMENT md.title (#PCDATA)>"
                + "<!ELEMENT para (#PCDATA)><!ATTLIST para id CDATA #IMPLIED>");
        File out = new File(dir, "doc.template");
        DTD2SchemaTemplateDriver.main(new String[] {dtd.getPath(), out.getPath()});
        assertTrue(new File(dir, "doc.xsd").exists());
        String template = ChildJvm.read(out);
        assertTrue(template.contains("<contentAnalysis"), template);
        // There is one classification per element, in declaration order, so doc comes before
        // md.title.
        assertEquals(4, template.split("<elementClassification>").length - 1, template);
        assertTrue(template.indexOf("<name>doc</name>") < template.indexOf("<name>md.title</name>"), template);
        assertTrue(!template.contains("<name>id</name>"), template);

        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain>"
                + "<filter class='com.caltarix.cascade.filters.Schema2TemplateFilter'>"
                + "<parameter name='output_metadata_block' value='false'/></filter></filterchain>");
        // The same DTD goes through again with output_metadata_block false, which leaves out
        // metadata.block and md.title.
        DTD2SchemaTemplateDriver.main(new String[] {dtd.getPath(), out.getPath(), config.getPath()});
        template = ChildJvm.read(out);
        assertEquals(2, template.split("<elementClassification>").length - 1, template);
        assertTrue(template.contains("<name>para</name>"), template);
    }

    @Test
    void batchingDriverSplitsXmlGzipAndZipInputs() throws Exception {
        // The three inputs are plain XML with two docs, a gzip file with one and a zip whose c.xml
        // entry holds one.
        ChildJvm.write(new File(dir, "in/a.xml"), "<docs><doc>1</doc><doc>2</doc></docs>");
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(dir, "in/b.gzip")))) {
            gz.write("<docs><doc>3</doc></docs>".getBytes(StandardCharsets.UTF_8));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "in/c.zip")))) {
            zip.putNextEntry(new ZipEntry("c.xml"));
            zip.write("<docs><doc>4</doc></docs>".getBytes(StandardCharsets.UTF_8));
        }
        // With -md 3, the assertions expect three doc elements in part1.xml, the fourth in
        // part2.xml and no part3.xml.
        ChildJvm run = ChildJvm.run(dir, null, BatchingDriver.class.getName(),
                "-id", "in", "-od", "out", "-de", "doc", "-md", "3", "-bn", "part", "-sf", ".xml");
        // The child's stdout is the failure message, so a nonzero exit shows what the driver
        // printed.
        assertEquals(0, run.exitCode, run.out);
        String all = ChildJvm.read(new File(dir, "out/part1.xml")) + ChildJvm.read(new File(dir, "out/part2.xml"));
        assertEquals(4, all.split("<doc>").length - 1, all);
        assertEquals(3, ChildJvm.read(new File(dir, "out/part1.xml")).split("<doc>").length - 1);
        assertTrue(all.contains("<doc>3</doc>") && all.contains("<doc>4</doc>"), all);
        assertTrue(!new File(dir, "out/part3.xml").exists());
    }
}
