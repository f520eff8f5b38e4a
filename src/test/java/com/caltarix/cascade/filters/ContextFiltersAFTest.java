/*
 * Exercises the context (path-based) filters and the content report, each configured alone with
 * the filter, group and p helpers imported from AttributeFiltersAFTest. Most tests pass the config
 * and input to FilterChainFilterTest.run and compare the whole output string. Tests that need the
 * XML declaration or the error file use ElementFiltersAFTest.drive instead. The expected strings
 * show that empty elements come back as start and end tag pairs and attributes come back
 * double-quoted, e.g. <c/> becomes <c></c>.
 */
package com.caltarix.cascade.filters;

import static com.caltarix.cascade.filters.AttributeFiltersAFTest.filter;
import static com.caltarix.cascade.filters.AttributeFiltersAFTest.group;
import static com.caltarix.cascade.filters.AttributeFiltersAFTest.p;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/** The context (path) filters and the content report, each run through FilterChainFilter on a config of its own. */
class ContextFiltersAFTest {

    @TempDir
    File dir;

    /**
     * Every run shares this test's temp directory for its config and files.
     */
    String run(String config, String input) throws Exception {
        return FilterChainFilterTest.run(dir, config, input);
    }

    @Test
    void contentAnalysisReportCountsContextsAndCharacters() throws Exception {
        // drive is used here because the report is checked from the XML declaration onwards.
        String out = ElementFiltersAFTest.drive(dir, filter("ContentAnalysisReportFilter", p("output_date", "false")),
                "<doc><p id='1'>Hello</p><p>World</p></doc>");
        assertTrue(out.startsWith(ElementFiltersAFTest.DECL + "<html>"), out);
        assertTrue(out.contains("in.xml</td>"), out);
        // Both p elements sit at /doc/p, hence the count 2.
        assertTrue(out.contains("<td width=\"90%\">/doc/p</td><td width=\"10%\">2</td>"), out);
        assertTrue(out.contains("<td width=\"15%\">p</td><td width=\"15%\"><ul><li>id</li></ul></td><td width=\"70%\"><ul><li>Hello</li><li>World</li></ul>"), out);
        // Only text is counted: "Hello" plus "World" is 10 characters.
        assertTrue(out.contains("Number of Characters:</td><td width=\"75%\">10<"), out);
    }

    @Test
    void contextMetadataMapperBuildsMixedAttributeAndNestedExternalMappings() throws Exception {
        // One attribute source (doc/a@x to md/ax), one element source (doc/a to md/a) and one
        // external value written to an attribute. A&B is escaped as &amp; in both the map file and
        // the output.
        File map = ChildJvm.write(new File(dir, "map.xml"), "<mappings>"
                + "<mapping-element><source>doc/a@x</source><target>md/ax</target></mapping-element>"
                + "<mapping-element><source>doc/a</source><target>md/a</target></mapping-element>"
                + "<external-mapping-element><value>A&amp;B</value><target>md/src@v</target></external-mapping-element></mappings>");
        String cfg = filter("ContextMetadataMapperFilter", p("mappingFile", map.getPath()) + p("docElements", "doc"));
        // The metadata.block goes first inside doc, with the external mapping ahead of the mapped
        // ones, and the original a is kept after it.
        assertEquals("<doc><metadata.block><md><src v=\"A&amp;B\"></src><ax>1</ax><a y=\"2\">t</a></md></metadata.block>"
                + "<a x=\"1\" y=\"2\">t</a></doc>",
                run(cfg, "<doc><a x='1' y='2'>t</a></doc>"));
    }

    @Test
    void contextElementSplitterKeepsThePrefixOfAnUnsplitElement() throws Exception {
        // Uses the same splitter config as the later splitting test, so only the namespace prefix
        // differs.
        String cfg = filter("ContextElementSplitterFilter", group("elements", p("in-scope-element-paths", "doc/names")
                + p("delimiter", ",") + p("new-element-base-name", "name")));
        // Neither n:names is split: one has no comma and one has an element child. Both come back
        // with their n: prefix, and the declaration stays on doc.
        assertEquals("<doc xmlns:n=\"urn:n\"><n:names>solo</n:names><n:names>a<b>x</b></n:names></doc>",
                run(cfg, "<doc xmlns:n='urn:n'><n:names>solo</n:names><n:names>a<b>x</b></n:names></doc>"));
    }

    @Test
    void contextRunStylesheetCapturesAMatchedElementWithANestedNamesake() throws Exception {
        // The stylesheet wraps the string value of whatever fragment it is given in B.
        File xsl = ChildJvm.write(new File(dir, "b.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><B><xsl:value-of select='.'/></B></xsl:template></xsl:stylesheet>");
        String cfg = filter("ContextRunStylesheetFilter", p("myXSLT", xsl.getPath()) + p("matchAllElements", "b"));
        // The inner b is not matched on its own; the outer b is handed over whole, giving the
        // string value xyz.
        assertEquals("<doc><B>xyz</B><c></c></doc>", run(cfg, "<doc><b>x<b>y</b>z</b><c/></doc>"));
    }

    @Test
    void contextCopyElementCopiesTheFirstMatchWithItsChildren() throws Exception {
        // Copies record/title elements whose text is Foo, giving the copy the text Bar.
        String cfg = filter("ContextCopyElementFilter", p("elementName", "record/title") + p("elementValue", "Foo") + p("newValue", "Bar"));
        // The first record's title has other text and is left alone. In the second record, the
        // copy follows the original, keeps the b child and has Bar after it. The third record's
        // title also reads Foo but gets no copy, since only the first match is copied.
        assertEquals("<doc><record><title>B<i>a</i>z</title></record><record><title>Foo<b>x</b></title><title><b>x</b>Bar</title><x>1</x></record>"
                + "<record><title>Foo</title></record></doc>",
                run(cfg, "<doc><record><title>B<i>a</i>z</title></record><record><title>Foo<b>x</b></title><x>1</x></record>"
                + "<record><title>Foo</title></record></doc>"));
    }

    @Test
    void contextCopyElementMatchesOnlyWholeElementNames() throws Exception {
        String cfg = filter("ContextCopyElementFilter", p("elementName", "title") + p("elementValue", "Foo") + p("newValue", "Bar"));
        // subtitle also holds Foo but is not copied, because only the whole name title matches.
        assertEquals("<doc><subtitle>Foo</subtitle><title>Foo</title><title>Bar</title></doc>",
                run(cfg, "<doc><subtitle>Foo</subtitle><title>Foo</title></doc>"));
    }

    @Test
    void contextElementGenerationClosesEachContainerUnderItsOwnName() throws Exception {
        // All three element groups share these attributes, so every generated element carries
        // type="gen".
        String atts = p("new_attribute_name_list", "type") + p("new_attribute_value_list", "gen");
        // container wraps each unbroken run of matching items, wrapper wraps each match, and
        // sibling adds an element after the match.
        String cfg = filter("ContextElementGenerationFilter", group("elements",
                p("in_scope_element_paths", "doc/item") + p("new_element_name", "list") + p("new_element_type", "container") + atts,
                p("in_scope_element_paths", "doc/q") + p("new_element_name", "w") + p("new_element_type", "wrapper") + atts,
                p("in_scope_element_paths", "doc/p") + p("new_element_name", "note") + p("new_element_type", "sibling")
                + p("new_element_location", "after") + p("new_element_content", "hello") + atts));
        // Items 1 and 2 share one list; q and p break the run, so item 3 gets a list of its own.
        assertEquals("<doc><list type=\"gen\"><item>1</item><item>2</item></list><w type=\"gen\"><q></q></w>"
                + "<p>x</p><note type=\"gen\">hello</note><list type=\"gen\"><item>3</item></list></doc>",
                run(cfg, "<doc><item>1</item><item>2</item><q/><p>x</p><item>3</item></doc>"));
        // A group without in_scope_element_paths is rejected with a SAXException naming the
        // parameter.
        SAXException e = assertThrows(SAXException.class, () -> run(filter("ContextElementGenerationFilter",
                group("elements", p("new_element_name", "list") + p("new_element_type", "container"))), "<doc/>"));
        assertTrue(e.getMessage().contains("'in_scope_element_paths' is required"), e.getMessage());
    }

    @Test
    void contextElementGrabberEmitsTheListedOccurrencesOfThePath() throws Exception {
        // samplelist 0;2 picks occurrences by zero-based index among the elements at recs/rec. The
        // rec under x is not at that path, so the occurrences are a, c and d, and 0 and 2 give a
        // and d inside the sample root.
        String cfg = filter("ContextElementGrabberFilter", p("access", "List") + p("samplelist", "0;2") + p("elementpath", "recs/rec")
                + p("rootelement", "sample"));
        assertEquals("<sample><rec>a</rec><rec>d</rec></sample>",
                run(cfg, "<recs><rec>a</rec><x><rec>b</rec></x><rec>c</rec><rec>d</rec></recs>"));
    }

    @Test
    void contextElementMapperRenamesTheNthOfARunWithBalancedTags() throws Exception {
        // element_sequence 2 renames the a at zero-based position 2, the third one, and carries
        // its id over as key.
        String cfg = filter("ContextElementMapperFilter", group("elements", p("element_source", "r/a") + p("element_target", "A2")
                + p("element_sequence", "2") + p("attribute_list_source", "id") + p("attribute_list_target", "key")));
        // The first a has a b child, and its end tag must not upset the count of a elements.
        assertEquals("<r><a><b></b></a><a>2</a><A2 key=\"3\">3</A2></r>", run(cfg, "<r><a><b/></a><a>2</a><a id='3'>3</a></r>"));
    }

    @Test
    void contextElementSplitterSplitsInScopePathsOnly() throws Exception {
        // The comma-separated text is split into numbered elements named from the base name.
        String cfg = filter("ContextElementSplitterFilter", group("elements", p("in-scope-element-paths", "doc/names")
                + p("delimiter", ",") + p("new-element-base-name", "name")));
        // "a,b, c" becomes name1 to name3 with the space before c dropped. solo has no delimiter
        // and is kept, and x/names is outside the doc/names path.
        assertEquals("<doc><name1>a</name1><name2>b</name2><name3>c</name3><names>solo</names><x><names>p,q</names></x></doc>",
                run(cfg, "<doc><names>a,b, c</names><names>solo</names><x><names>p,q</names></x></doc>"));
    }

    @Test
    void contextElementZapperDropsPathsAndNames() throws Exception {
        // Removes del elements at doc/del, and i elements wherever they occur.
        String cfg = filter("ContextElementZapperFilter", group("context_sensitive_elements", p("element_paths", "doc/del")
                + p("recursive_paths", "true")) + group("match_all_elements", p("elements", "i")));
        // Both del elements directly under doc go with all their content, while s/del stays. The i
        // tag is dropped but its text b stays in the p.
        assertEquals("<doc><s><del>kept</del></s><p>ab</p></doc>",
                run(cfg, "<doc><del>gone<x/></del><s><del>kept</del></s><p>a<i>b</i></p><del>again</del></doc>"));
    }

    @Test
    void contextMetadataMapperKeepsDocumentsWithoutMetadata() throws Exception {
        // The map has one element mapping, so a doc without a title has nothing to map.
        File map = ChildJvm.write(new File(dir, "map.xml"),
                "<mappings><mapping-element><source>doc/title</source><target>md/title</target></mapping-element></mappings>");
        String cfg = filter("ContextMetadataMapperFilter", p("mappingFile", map.getPath()) + p("docElements", "doc"));
        // The second doc has no title and comes out with no metadata block and otherwise
        // unchanged.
        assertEquals("<load><doc><metadata.block><md><title>T</title></md></metadata.block><title>T</title><body>x</body></doc>"
                + "<doc><body>y</body></doc></load>",
                run(cfg, "<load><doc><title>T</title><body>x</body></doc><doc><body>y</body></doc></load>"));
    }

    @Test
    void contextMetadataMapperSendsADocumentWhoseBlockFailsWholeToTheErrorFile() throws Exception {
        // The only mapping is an external value with target md/dc:source; the block built from it
        // fails.
        File map = ChildJvm.write(new File(dir, "map.xml"),
                "<mappings><external-mapping-element><value>Feed</value><target>md/dc:source</target></external-mapping-element></mappings>");
        String out = ElementFiltersAFTest.drive(dir, filter("ContextMetadataMapperFilter", p("mappingFile", map.getPath()) + p("docElements", "doc")),
                "<load><doc><body>x</body></doc></load>");
        // The failing doc is removed from the output, leaving the load root empty.
        assertTrue(out.endsWith("<load></load>"), out);
        // The error file's name starts with the output name, out.xml-err, in the same directory;
        // exactly one is written.
        File[] err = dir.listFiles((d, name) -> name.startsWith("out.xml-err"));
        assertEquals(1, err.length);
        assertTrue(ChildJvm.read(err[0]).endsWith("<doc><body>x</body></doc>"), ChildJvm.read(err[0]));
    }

    @Test
    void contextReportWritesSortedUniquePaths() throws Exception {
        File paths = new File(dir, "paths.xml");
        // The paths go to a file of their own, and the document itself passes through unchanged.
        String cfg = filter("ContextReportFilter", p("unique_output", "true") + p("sort_output", "true") + p("output_filename", paths.getPath()));
        assertEquals("<doc><p>x</p><s><p>y</p></s><p>z</p></doc>", run(cfg, "<doc><p>x</p><s><p>y</p></s><p>z</p></doc>"));
        // Unique output lists /doc/p once for its two occurrences, and sorting puts /doc/s after
        // /doc/p.
        assertTrue(ChildJvm.read(paths).contains("<path_list sort_output=\"true\" unique_output=\"true\">\n<path>/doc</path>\n"
                + "<path>/doc/p</path>\n<path>/doc/s</path>\n<path>/doc/s/p</path>\n</path_list>"), ChildJvm.read(paths));
    }

    @Test
    void contextRunStylesheetReplacesMatchedElements() throws Exception {
        File xsl = ChildJvm.write(new File(dir, "b.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><xsl:apply-templates select='*/*'/></xsl:template>"
                + "<xsl:template match='b'><B><xsl:value-of select='.'/></B></xsl:template></xsl:stylesheet>");
        // matchContextElements takes a path, so only b elements directly under doc are replaced.
        String cfg = filter("ContextRunStylesheetFilter", p("myXSLT", xsl.getPath()) + p("matchContextElements", "doc/b"));
        // The b inside s is outside doc/b and is left as it was.
        assertEquals("<doc><B>x</B><c></c><s><b>y</b></s><B>z</B></doc>", run(cfg, "<doc><b>x</b><c/><s><b>y</b></s><b>z</b></doc>"));
    }

    @Test
    void contextTextGenerationWrapsTheTextOfMatchedPaths() throws Exception {
        // before-content and after-content wrap the text of each matching element.
        String cfg = filter("ContextTextGenerationFilter", group("elements", p("element-match", "doc/title")
                + p("before-content", "[") + p("after-content", "]")));
        // Only titles directly under doc are wrapped; the one under s is left as it was.
        assertEquals("<doc><title>[X]</title><s><title>Y</title></s><title>[Z]</title></doc>",
                run(cfg, "<doc><title>X</title><s><title>Y</title></s><title>Z</title></doc>"));
    }
}
