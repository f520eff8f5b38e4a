/*
 * Runs TransformerFilter end to end: each test writes an input and a one-filter chain config into
 * the temp folder, runs DefaultDriver and checks the output text. The config's 'transformers'
 * compound parameter holds one group naming a target and a transformer. The tests check that only
 * target elements change, that a group without a target is rejected, and that one test, calling
 * TransformerIOUtils directly, chains two groups.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;
import com.caltarix.cascade.transformer.TransformerIOUtils;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class TransformerFilterTransformersTest {

    @TempDir
    File dir;

    /**
     * Target, transformer and params are pasted unescaped into single-quoted attributes, so params
     * must be whole parameter elements or empty. The file names are fixed, so each call overwrites
     * the previous files.
     */
    private String run(String input, String target, String transformer, String params) throws Exception {
        File in = ChildJvm.write(new File(dir, "in.xml"), input);
        File config = ChildJvm.write(new File(dir, "chain.cascade"),
                "<filterchain><filter class='com.caltarix.cascade.filters.TransformerFilter'>"
                + "<compound-parameter name='transformers'><parameter-group>"
                + "<parameter name='target' value='" + target + "'/>"
                + "<parameter name='transformerName' value='" + transformer + "'/>" + params
                + "</parameter-group></compound-parameter></filter></filterchain>");
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        return ChildJvm.read(out);
    }

    @Test
    void paddingTransformerPadsTheTargetText() throws Exception {
        // x holds the same 42 but is not the target, so it stays unpadded. With finalLength 5 and
        // padding at the start, 42 becomes 00042 and 7 becomes 00007.
        String out = run("<r><num>42</num><x>42</x><num>7</num></r>", "num", "ElementTextPadderTransformer",
                "<parameter name='paddingChars' value='0'/><parameter name='finalLength' value='5'/>"
                + "<parameter name='position' value='start'/>");
        // endsWith leaves whatever precedes the root, such as a declaration, unchecked.
        assertTrue(out.endsWith("<r><num>00042</num><x>42</x><num>00007</num></r>"), out);
    }

    @Test
    void textBeforeAChildElementIsTransformedNotDropped() throws Exception {
        // The text 42 comes before the child b and must still be padded when the child starts.
        String out = run("<r><num>42<b>x</b></num></r>", "num", "ElementTextPadderTransformer",
                "<parameter name='paddingChars' value='0'/><parameter name='finalLength' value='5'/>"
                + "<parameter name='position' value='start'/>");
        assertTrue(out.contains("<r><num>00042<b>"), out);
    }

    @Test
    void aGroupWithoutTargetIsReported() throws Exception {
        // Written by hand because run always adds a target parameter.
        String cfg = "<filterchain><filter class='com.caltarix.cascade.filters.TransformerFilter'><compound-parameter name='transformers'>"
                + "<parameter-group><parameter name='transformerName' value='DateTransformer'/></parameter-group></compound-parameter></filter></filterchain>";
        SAXException e = assertThrows(SAXException.class, () -> FilterChainFilterTest.run(dir, cfg, "<r/>"));
        assertEquals("The parameter 'target' is required in the config file for TransformerFilter", e.getMessage());
    }

    @Test
    void dateTransformerReordersTheDateAndAddsTheCentury() throws Exception {
        // 990415 is read as YYMMDD and written as DDMMYYYY, with century 20 prefixed to the
        // two-digit year: 15042099. Likewise 071231 becomes 31122007.
        String out = run("<r><date>990415</date><x>990415</x><date>071231</date></r>", "date", "DateTransformer",
                "<parameter name='inputFormat' value='YYMMDD'/><parameter name='outputFormat' value='DDMMYYYY'/>"
                + "<parameter name='defaultCentury' value='20'/>");
        assertTrue(out.endsWith("<r><date>15042099</date><x>990415</x><date>31122007</date></r>"), out);
    }

    @Test
    void chainedDateTransformersKeepTheirOwnFormats() throws Exception {
        ParameterGroup first = new ParameterGroup();
        first.add("transformerName", "DateTransformer");
        first.add("inputFormat", "YYMMDD");
        first.add("outputFormat", "YYYYMMDD");
        first.add("defaultCentury", "20");
        ParameterGroup second = new ParameterGroup();
        second.add("transformerName", "DateTransformer");
        second.add("inputFormat", "YYYYMMDD");
        second.add("outputFormat", "DDMMYYYY");
        CompoundParameter cp = new CompoundParameter("transformer");
        cp.add(first);
        cp.add(second);
        // The first group turns 990415 into 20990415, which the second group reads as YYYYMMDD and
        // writes as 15042099. This works only if each group keeps its own formats.
        TransformerIOUtils.setup(cp, "UTF-8");
        assertEquals("15042099", TransformerIOUtils.transform("990415"));
    }

    @Test
    void japaneseDateTransformerConvertsEraDatesInTextAndAttributes() throws Exception {
        // The semicolon separates two targets: the text of d and the attribute a on d. The
        // transformer is named by its full class name and takes no parameters.
        String out = run("<r><d>平成5年3月1日</d><d>昭和64年1月7日</d><d a='2001年2月3日'>x</d></r>", "d;d@a",
                "com.caltarix.cascade.transformer.JapaneseDateTransformer", "");
        // Both era dates and the attribute's date come out as yyyy-MM-dd, while the text x is
        // untouched.
        assertTrue(out.endsWith("<r><d>1993-03-01</d><d>1989-01-07</d><d a=\"2001-02-03\">x</d></r>"), out);
    }
}
