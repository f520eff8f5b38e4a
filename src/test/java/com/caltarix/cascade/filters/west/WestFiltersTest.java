/*
 * Checks three west filters by running each one as a filter chain over a small XML input and
 * comparing the text that comes back. Before running, the transpose test writes a mapping file
 * into the temporary folder and passes its path as the mappingFile parameter. The two publish
 * tests set subDocElements, legacyIdElements and writeLegacyIdElement. Most assertions match only
 * the start, the end or a part of the output, so text outside the checked part does not affect
 * them.
 */
package com.caltarix.cascade.filters.west;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WestFiltersTest {

    /**
     * Package prefix that is joined to a simple class name to form each filter element's class
     * attribute, e.g. W + "TransposeCharactersFilter".
     */
    static final String W = "com.caltarix.cascade.filters.west.";

    @TempDir
    File dir;

    /**
     * Every test goes through this helper, so each chain runs with the folder that JUnit creates
     * for that test in dir.
     */
    private String run(String input, String chain) throws Exception {
        return ChildJvm.runChain(dir, input, chain);
    }

    @Test
    void modifiersJoinTheirBaseLetters() throws Exception {
        File map = ChildJvm.write(new File(dir, "map.xml"), "<map><sequence dchexValue='0301' bcletter='e' outhexValue='e9'/>"
                + "<sequence dchexValue='0308' bcletter='u' outhexValue='fc'/></map>");
        String out = run("<r><p>&#x301;e x</p><p>&#x308;u &#x301;q</p></r>", "<filter class='" + W
                + "TransposeCharactersFilter'><parameter name='mappingFile' value='" + map.getPath() + "'/></filter>");
        // The acute before e and the diaeresis before u are replaced by the mapped letters é and
        // ü. The map has no entry for q, so the acute before q is kept and ends up after the q.
        assertTrue(out.endsWith("<r><p>\u00e9 x</p><p>\u00fc q\u0301</p></r>"), out);
    }

    @Test
    void publishedMetadataKeepsAttributesApartAndTheWholeLegacyId() throws Exception {
        String out = run("<doc><ss-metadata><t a='1' b='2'>x</t></ss-metadata><id>A&amp;B</id></doc>", "<filter class='" + W
                + "PublishStylesheetFilter'><parameter name='subDocElements' value='doc'/><parameter name='legacyIdElements' value='id'/>"
                + "<parameter name='writeLegacyIdElement' value='true'/></filter>");
        // Each attribute of t stays a separate attribute in the copied metadata, and the legacy id
        // keeps its whole text A&B, written escaped.
        assertTrue(out.contains("<n-metadata>\n<t a=\"1\" b=\"2\">x</t>\n<LegacyId>A&amp;B</LegacyId>\n</n-metadata>"), out);
    }

    @Test
    void charfillInsideASentenceEndsIt() throws Exception {
        String out = run("<r><p><bos/>a<charfill numchar='4'>&#x2024;</charfill>b<eos/></p>"
                + "<p>c<charfill numchar='4'>&#x2024;</charfill>d</p></r>", "<filter class='" + W + "WestCharfillMarkerFilter'/>");
        // The charfill between bos and eos closes the sentence: an eos and a new bos are put after
        // it, so b starts a second sentence. The second paragraph has no bos and is left as it
        // was.
        assertTrue(out.endsWith("<r><p><bos></bos>a<charfill numchar=\"4\">\u2024</charfill><eos></eos><bos></bos>b<eos></eos></p>"
                + "<p>c<charfill numchar=\"4\">\u2024</charfill>d</p></r>"), out);
    }

    @Test
    void publishedEnvelopeHoldsTheInputWithoutItsDeclarationAndDoctype() throws Exception {
        // Gives the DOCTYPE's doc.dtd reference a file to point at.
        ChildJvm.write(new File(dir, "doc.dtd"), "");
        String out = run("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE doc SYSTEM \"doc.dtd\">\n<doc><ss-metadata><title>T &amp; U</title></ss-metadata>"
                + "<id>123</id><p>x</p></doc>", "<filter class='" + W + "PublishStylesheetFilter'>"
                + "<parameter name='subDocElements' value='doc'/><parameter name='legacyIdElements' value='id'/>"
                + "<parameter name='writeLegacyIdElement' value='true'/></filter>");
        assertTrue(out.startsWith("<n-load data-id=\"NOVUS_PREP_DEFAULT_DATA_ID\">\n<n-document control=\"ADD\" guid=\"I"), out);
        // From n-metadata onward the output must match exactly, and the body holds the doc element
        // without the input's XML declaration and DOCTYPE.
        assertEquals("<n-metadata>\n<title>T &amp; U</title>\n<LegacyId>123</LegacyId>\n</n-metadata>\n<n-docbody>\n\n\n"
                + "<doc><ss-metadata><title>T &amp; U</title></ss-metadata><id>123</id><p>x</p></doc>\n"
                + "</n-docbody>\n</n-document>\n</n-load>", out.substring(out.indexOf("<n-metadata>")), out);
    }
}
