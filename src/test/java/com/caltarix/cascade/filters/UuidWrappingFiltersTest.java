package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UuidWrappingFiltersTest {

    /**
     * Package prefix for the short filter class names used in the chain fragments.
     */
    static final String F = "com.caltarix.cascade.filters.";

    @TempDir
    File dir;

    private String run(String input, String chain) throws Exception {
        return ChildJvm.runChain(dir, input, chain);
    }

    @Test
    void eachDocumentIsWrappedWithOnlyItsOwnContent() throws Exception {
        // Two docs, each with content before its metadata and its own md.uuid, so any content
        // leaking from the first document into the second would show.
        String input = "<root><doc><pre>P1</pre><metadata><md.uuid>abc</md.uuid></metadata><p>x</p></doc>"
                + "<doc><pre>P2</pre><metadata><md.uuid>def</md.uuid></metadata><p>y</p></doc></root>";
        String out = run(input, "<filter class='" + F + "SAXNovusWrapperFilter'><parameter name='subDocElements' value='doc'/></filter>");
        // With no dataid parameter, n-load carries a default dataid. Each guid is taken from the
        // document's md.uuid, and by default the metadata is moved out of the body.
        assertTrue(out.endsWith("<n-load dataid=\"NOVUS_PREP_DEFAULT_DATA_ID\"><n-document control=\"ADD\" guid=\"abc\">"
                + "<n-metadata><metadata><md.uuid>abc</md.uuid></metadata></n-metadata><n-docbody><doc><pre>P1</pre><p>x</p>"
                + "</doc></n-docbody></n-document><n-document control=\"ADD\" guid=\"def\"><n-metadata><metadata>"
                + "<md.uuid>def</md.uuid></metadata></n-metadata><n-docbody><doc><pre>P2</pre><p>y</p></doc></n-docbody>"
                + "</n-document></n-load>"), out);

        // The pre elements are dropped and keepMetadataInDocBody is set, so metadata appears both
        // in n-metadata and inside the body.
        out = run(input.replace("<pre>P1</pre>", "").replace("<pre>P2</pre>", ""), "<filter class='" + F
                + "SAXNovusWrapperFilter'><parameter name='subDocElements' value='doc'/>"
                + "<parameter name='keepMetadataInDocBody' value='true'/></filter>");
        assertTrue(out.endsWith("<n-document control=\"ADD\" guid=\"def\"><n-metadata><metadata><md.uuid>def</md.uuid>"
                + "</metadata></n-metadata><n-docbody><doc><metadata><md.uuid>def</md.uuid></metadata><p>y</p></doc>"
                + "</n-docbody></n-document></n-load>"), out);
    }

    @Test
    void generatedGuidsKeepContentBeforeTheMetadataAndTheInputUuid() throws Exception {
        String out = run("<root><doc><pre>P1</pre><metadata><md.uuid>abc</md.uuid></metadata><p>x</p></doc></root>",
                "<filter class='" + F + "SAXNovusWrapperFilter'><parameter name='subDocElements' value='doc'/>"
                + "<parameter name='generateUUID' value='true'/></filter>");
        // The backreference requires the md.uuid in n-metadata to equal the generated guid. The
        // body keeps the input md.uuid abc and the pre element before it.
        Matcher m = Pattern.compile("<n-document control=\"ADD\" guid=\"(I[0-9A-F]{32})\"><n-metadata><metadata><md.uuid>\\1"
                + "</md.uuid></metadata></n-metadata><n-docbody><doc><pre>P1</pre><metadata><md.uuid>abc</md.uuid></metadata>"
                + "<p>x</p></doc></n-docbody></n-document></n-load>$").matcher(out);
        assertTrue(m.find(), out);
    }

    @Test
    void generatedGuidsGoIntoTheMetadataWithThePrismClipdate() throws Exception {
        String out = run("<root><prism-clipdate>20200101</prism-clipdate><doc><metadata><t>1</t></metadata><p>x</p></doc></root>",
                "<filter class='" + F + "SAXNovusWrapperFilter'><parameter name='subDocElements' value='doc'/>"
                + "<parameter name='generateUUID' value='true'/></filter>");
        // prism-clipdate comes from root level, outside any doc, and lands in n-metadata after the
        // generated md.uuid. The doc's own metadata child t stays in the body.
        Matcher m = Pattern.compile("<n-document control=\"ADD\" guid=\"(I[0-9A-F]{32})\"><n-metadata><metadata><md.uuid>\\1"
                + "</md.uuid></metadata><prism-clipdate>20200101</prism-clipdate></n-metadata><n-docbody><doc><metadata>"
                + "<t>1</t></metadata><p>x</p></doc></n-docbody></n-document></n-load>$").matcher(out);
        assertTrue(m.find(), out);
    }

    @Test
    void tablesGoThroughTheSideChainIntoTheirOwnHtmlFiles() throws Exception {
        // The second table has a border attribute, to show that attributes survive both in the
        // main output and in the side file.
        ChildJvm.write(new File(dir, "in.xml"), "<doc><p>a</p><table><tr><td>1</td></tr></table>"
                + "<table border='1'><tr><td>2</td></tr></table></doc>");
        ChildJvm.write(new File(dir, "side.cascade"),
                "<filterchain><filter class='" + F + "XMLToHTMLTableImageFileFilter'/></filterchain>");
        // The side chain config is named only by its file name.
        ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain><filter class='" + F + "HTMLTablesToImagesFilter'>"
                + "<parameter name='novus_dataid' value='D1'/><parameter name='config_file' value='side.cascade'/></filter></filterchain>");
        // the side chain writes <guid>.html to the working folder
        ChildJvm.run(dir, null, "com.caltarix.cascade.drivers.DefaultDriver", "in.xml", "out.xml", "chain.cascade");

        String out = ChildJvm.read(new File(dir, "out.xml"));
        // Every table, tr and td gets these three attributes, added after any it already had, as
        // border shows.
        String cell = " web2-class=\"MNEMONIC-CELL\" ampexType=\"mnemonic\" ampexName=\"CELL\"";
        // Each table is preceded by an img whose guid is captured in groups 1 and 2, in document
        // order.
        Matcher m = Pattern.compile("<doc><p>a</p>"
                + "<img web2-class=\"MNEMONIC-HTMLID\" ampexType=\"mnemonic\" ampexName=\"HTMLID\" guid=\"(I[0-9A-F]{32})\"></img>"
                + "<table" + cell + "><tr" + cell + "><td" + cell + ">1</td></tr></table>"
                + "<img web2-class=\"MNEMONIC-HTMLID\" ampexType=\"mnemonic\" ampexName=\"HTMLID\" guid=\"(I[0-9A-F]{32})\"></img>"
                + "<table border=\"1\"" + cell + "><tr" + cell + "><td" + cell + ">2</td></tr></table></doc>$").matcher(out);
        assertTrue(m.find(), out);
        // The side file holds the table as it came in, without the added attributes and with
        // attribute values in double quotes.
        assertEquals("<table><tr><td>1</td></tr></table>", ChildJvm.read(new File(dir, m.group(1) + ".html")));
        assertEquals("<table border=\"1\"><tr><td>2</td></tr></table>", ChildJvm.read(new File(dir, m.group(2) + ".html")));
    }
}
