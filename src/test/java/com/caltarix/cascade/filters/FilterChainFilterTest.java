package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.PropertyURI;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class FilterChainFilterTest {

    @TempDir
    File dir;

    /**
     * A FilterChainFilter over the config file on a namespace-aware parser, as DefaultDriver joins them; the
     * main output named to the filters is dir/out.xml.
     */
    static FilterChainFilter chain(File dir, File cfg) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        CascadeContext context = new CascadeContext("in.xml", new File(dir, "out.xml").getPath(), cfg.getPath());
        FilterChainFilter chain = new FilterChainFilter(reader, context);
        chain.setProperty(PropertyURI.createURI(FilterChainFilter.class) + FilterChainFilter.CONFIG_FILE_NAME, cfg.getPath());
        return chain;
    }

    /** Runs input through a FilterChainFilter built from the config text, as DefaultDriver joins them. */
    static String run(File dir, String config, String input) throws Exception {
        File cfg = new File(dir, "chain-" + System.nanoTime() + ".cascade");
        Files.writeString(cfg.toPath(), config);
        CharArrayWriter out = new CharArrayWriter();
        EnhancedXMLWriterFilter writer = new EnhancedXMLWriterFilter(chain(dir, cfg), out);
        writer.setDocDec(false);
        writer.parse(new InputSource(new StringReader(input)));
        return out.toString();
    }

    @Test
    void compoundParametersAndSystemPropertiesReachTheFilters() throws Exception {
        System.setProperty("test.zap", "drop");
        String config = "<filterchain><filter class='com.caltarix.cascade.filters.ElementZapperFilter'>"
                + "<parameter name='elements' value='${test.zap}'/></filter>"
                + "<filter class='com.caltarix.cascade.filters.ElementMapperFilter'><compound-parameter name='elements'>"
                + "<parameter-group><parameter name='element-source' value='a'/><parameter name='element-target' value='x'/>"
                + "<parameter name='attributelist-source' value='k'/><parameter name='attributelist-target' value='k'/></parameter-group>"
                + "<parameter-group><parameter name='element-source' value='b'/><parameter name='element-target' value='y'/>"
                + "<parameter name='attributelist-source' value='n'/><parameter name='attributelist-target' value='m'/></parameter-group>"
                + "</compound-parameter></filter></filterchain>";
        assertTrue(run(dir, config, "<r><a/><b n='1'><drop>t</drop></b></r>").equals("<r><x></x><y m=\"1\">t</y></r>"));
    }

    @Test
    void attributeFormIsRead() throws Exception {
        String config = "<filterchain tlr-class='filterchain'><step tlr-class='filter' class='com.caltarix.cascade.filters.ElementZapperFilter'>"
                + "<p tlr-class='parameter' name='elements' value='drop'/></step></filterchain>";
        assertEquals("<r>t</r>", run(dir, config, "<r><drop>t</drop></r>"));
    }

    @Test
    void unrecognisedParameterIsRefused() {
        String config = "<filterchain><filter class='com.caltarix.cascade.filters.ElementZapperFilter'>"
                + "<parameter name='nonsense' value='1'/></filter></filterchain>";
        SAXException e = assertThrows(SAXException.class, () -> run(dir, config, "<r/>"));
        assertTrue(e.getMessage().contains("nonsense not recognized"), e.getMessage());
    }
}
