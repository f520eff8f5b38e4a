/*
 * Checks two filters that prepare documents for loading. The chunk filter inserts n-chunk
 * processing instructions, either before every named element or once the text since the last
 * marker is long enough. The wrapper filter applies a stylesheet to each document element and
 * collects the results under an n-load root. Each test passes an input string and one filter
 * element to ChildJvm.runChain and compares only the end of the output.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NovusWrappingFiltersTest {

    /**
     * Package prefix that completes the class attribute of each filter element.
     */
    static final String F = "com.caltarix.cascade.filters.";

    @TempDir
    File dir;

    private String run(String input, String chain) throws Exception {
        return ChildJvm.runChain(dir, input, chain);
    }

    @Test
    void chunkMarkersGoBeforeAutomaticAndSizeBasedElements() throws Exception {
        // Automatic mode: a marker goes before every section, including the first one in each
        // docbody and in both documents.
        String out = run("<n-load><n-document><n-docbody><section>a</section><section>b</section></n-docbody></n-document>"
                + "<n-document><n-docbody><section>c</section></n-docbody></n-document></n-load>",
                "<filter class='" + F + "NovusDocumentChunkFilter'><parameter name='automaticChunkElement' value='section'/></filter>");
        assertTrue(out.endsWith("<n-load><n-document><n-docbody><?n-chunk?><section>a</section><?n-chunk?><section>b</section>"
                + "</n-docbody></n-document><n-document><n-docbody><?n-chunk?><section>c</section></n-docbody></n-document></n-load>"), out);

        // Size-based mode with trigger 10. After a (10 chars) the count reaches 10, so b gets a
        // marker. After b (12), c gets one. c adds only 1, so d gets none. chunkData becomes the
        // instruction's data.
        out = run("<n-document><n-docbody><para>aaaaaaaaaa</para><para>bbbbbbbbbbbb</para><para>c</para><para>d</para>"
                + "</n-docbody></n-document>", "<filter class='" + F + "NovusDocumentChunkFilter'>"
                + "<parameter name='sizeBasedChunkElement' value='para'/><parameter name='chunkSizeTriggerValue' value='10'/>"
                + "<parameter name='chunkData' value='x=1'/></filter>");
        assertTrue(out.endsWith("<n-document><n-docbody><para>aaaaaaaaaa</para><?n-chunk x=1?><para>bbbbbbbbbbbb</para>"
                + "<?n-chunk x=1?><para>c</para><para>d</para></n-docbody></n-document>"), out);
    }

    @Test
    void wrapperStylesheetWrapsEachDocument() throws Exception {
        File xsl = ChildJvm.write(new File(dir, "w.xsl"),
                "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
                + "<n-document guid='{//id}'><n-docbody><xsl:copy-of select='*/*'/></n-docbody></n-document>"
                + "</xsl:template></xsl:stylesheet>");
        String out = run("<root><doc><id>A</id><p>x</p></doc><doc><id>B</id><p>y</p></doc></root>",
                "<filter class='" + F + "NovusWrapperFilter'><parameter name='wrapperXSLT' value='" + xsl.getPath()
                + "'/><parameter name='docElements' value='doc'/></filter>");
        // The filter supplies the n-load root and its default data-id, and wraps each doc element
        // in its own n-document.
        assertTrue(out.endsWith("<n-load data-id=\"NOVUS_PREP_DEFAULT_DATA_ID\"><n-document guid=\"A\"><n-docbody>"
                + "<doc><id>A</id><p>x</p></doc></n-docbody></n-document><n-document guid=\"B\"><n-docbody>"
                + "<doc><id>B</id><p>y</p></doc></n-docbody></n-document></n-load>"), out);
    }
}
