/*
 * Checks the TOC builder, TOC generation, TOC scan, heading propagation and interchange filters
 * in-process. Each test builds a FilterChainFilter from a config, either an example under
 * examples/toc or a one-filter config written to the temp folder. It puts an
 * EnhancedXMLWriterFilter over the chain and parses a string or a file through it. The main output
 * comes back as text. Filters that build a TOC write TOC-out.xml into the temp folder, and the
 * tests read it back with regexes: node finds one n-node by its label, and guid, parent and rank
 * read that node's fields. Several assertions compare guids with NASPretender.getUUID results to
 * pin down how ids are derived.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.util.NASPretender;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** The TOC and heading filters, run through FilterChainFilter with the configs of examples/toc. */
class TocHeadingFiltersTest {

    @TempDir
    File dir;

    /**
     * A relative path, so these tests expect to run with the project root as the working folder.
     */
    private static final String EX = "examples/toc/";

    /**
     * The value goes inside single quotes without escaping, so it must not contain a quote.
     */
    private static String p(String name, String value) {
        return "<parameter name='" + name + "' value='" + value + "'/>";
    }

    /** A chain of one filter of the given class and parameters. */
    private File cfg(String filter, String params) throws Exception {
        // nanoTime in the file name gives each config its own file, so one test can build several
        // chains.
        return ChildJvm.write(new File(dir, "c" + System.nanoTime() + ".cascade"),
                "<filterchain><filter class='com.caltarix.cascade.filters." + filter + "'>" + params + "</filter></filterchain>");
    }

    private FilterChainFilter chain(File cfg) throws Exception {
        // Uses the chain setup of FilterChainFilterTest with this test's folder.
        return FilterChainFilterTest.chain(dir, cfg);
    }

    /** Runs the input through the chain; the main output file named to the filters is dir/out.xml. */
    private String run(File cfg, String input) throws Exception {
        CharArrayWriter out = new CharArrayWriter();
        // The writer is the outermost stage: parse on it drives the whole chain, and the
        // serialized result collects in memory.
        new EnhancedXMLWriterFilter(chain(cfg), out).parse(new InputSource(new StringReader(input)));
        return out.toString();
    }

    private String runFile(String cfg, String input) throws Exception {
        // Both the config and the input are read from examples/toc.
        return run(new File(EX + cfg), ChildJvm.read(new File(EX + input)));
    }

    private String tocFile() throws Exception {
        // Always this name in the temp folder; tests that run twice read it right after the run it
        // belongs to.
        return ChildJvm.read(new File(dir, "TOC-out.xml"));
    }

    /**
     * Returns every match: the whole match when the regex has no group, otherwise only group 1.
     */
    private static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            found.add(m.groupCount() == 0 ? m.group() : m.group(1));
        }
        return found;
    }

    /** The n-node of the TOC file that has the label, from its start tag to its end. */
    private static String node(String toc, String label) {
        Matcher m = Pattern.compile("<n-node guid=\"(I\\w{32})\"[^>]*>((?:(?!</n-node>).)*<n-label>" + label + "</n-label>.*?)</n-node>").matcher(toc);
        assertTrue(m.find(), label + " in " + toc);
        return m.group();
    }

    private static String guid(String node) {
        // The node's own guid, since its start tag comes before any guid inside it.
        return all("guid=\"(I\\w{32})\"", node).get(0);
    }

    private static String parent(String node) {
        List<String> p = all("<n-parent-guid>([^<]*)</n-parent-guid>", node);
        // Null when the node has no n-parent-guid, which is how a top-level node appears.
        return p.isEmpty() ? null : p.get(0);
    }

    private static String rank(String node) {
        // get(0) throws when the node has no n-rank.
        return all("<n-rank>([^<]*)</n-rank>", node).get(0);
    }

    @Test
    void tocBuilderWritesNodesBesideTheOutputAndTocviewsIntoIt() throws Exception {
        String out = runFile("toc-builder.cascade", "toc.xml");
        String toc = tocFile();
        String code = node(toc, "Sample Code"), one = node(toc, "Part One"), two = node(toc, "Part Two");
        String s1 = node(toc, "Section 1"), s2 = node(toc, "Section 2"), s3 = node(toc, "Section 3");
        // Sample Code, two parts and three sections make six of these seven nodes, while the
        // repeated heading is written only once.
        assertEquals(7, all("<n-node ", toc).size(), "a repeated heading is written once: " + toc);
        // Expected tree: Sample Code at the top; Part One and Part Two under it; Section 2 under
        // Part One; Section 3 under Part Two.
        assertEquals(null, parent(code));
        assertEquals(guid(code), parent(one));
        assertEquals(guid(code), parent(two));
        assertEquals(guid(one), parent(s2));
        assertEquals(guid(two), parent(s3));
        // Ranks restart under each parent: Part One is 1 and Part Two is 2, Sections 1 and 2 under
        // Part One are 1 and 2, and Section 3 is 1 again under Part Two.
        assertEquals(List.of("1", "1", "2", "1", "2"), List.of(rank(code), rank(one), rank(two), rank(s1), rank(s2)), "siblings count from 1 under each parent");
        assertEquals("1", rank(s3));
        assertFalse(one.contains("n-doc-guid"), "document guids start at level 3");
        // A level-3 node carries the guid of the document it opens.
        assertTrue(s1.contains("<n-doc-guid>I00000000000000000000000000000d01</n-doc-guid>"), s1);
        // A tocview lists the ancestor guids and then the node's own, separated by two spaces. The
        // first and third tocviews in the output belong to Section 1 and Section 3.
        assertEquals(List.of(guid(code) + "  " + guid(one) + "  " + guid(s1), guid(code) + "  " + guid(two) + "  " + guid(s3)),
                List.of(all("<n-tocview>([^<]*)</n-tocview>", out).get(0), all("<n-tocview>([^<]*)</n-tocview>", out).get(2)));
    }

    @Test
    void headingPropKeepsThePrefixOfElementNames() throws Exception {
        String out = run(new File(EX + "headingprop.cascade"), "<book xmlns:x='urn:x'><x:p class='body'>t</x:p></book>");
        // Matching by local name must not strip x: from x:p, so the document comes out unchanged.
        assertTrue(out.endsWith("<book xmlns:x=\"urn:x\"><x:p class=\"body\">t</x:p></book>"), out);
    }

    @Test
    void tocBuilderKeepsMetadataTextBeforeAChildElement() throws Exception {
        // The metadata path doc/md points at an element that mixes text, a child element and more
        // text.
        run(cfg("NovusTOCBuilderFilter", p("beginDocElements", "doc") + p("docGuidElement", "guid")
                + "<compound-parameter name='tocHeadings'><parameter-group>" + p("headingLevel", "1") + p("nLabel", "doc/a")
                + p("nTocMetadata", "doc/md") + "</parameter-group></compound-parameter>"),
                "<t><doc><a>A</a><md>before <b>bold</b> after</md><guid>D1</guid></doc></t>");
        // The md element is copied whole, including the text before b.
        assertTrue(tocFile().contains("<n-toc-metadata><md>before <b>bold</b> after</md></n-toc-metadata>"), tocFile());
    }

    @Test
    void novusHeadingPropagationKeepsANestedDocumentWhole() throws Exception {
        // The second doc sits inside the first, between its paragraphs.
        String out = run(new File(EX + "novus-headings.cascade"), "<book><part><title>P1</title><doc><metadata><guid>g1</guid></metadata>"
                + "<p>a</p><doc><metadata><guid>g2</guid></metadata><p>b</p></doc><p>c</p></doc></part></book>");
        // The nested doc stays inside its parent, between a and c, instead of being split off.
        assertTrue(out.contains("<p>a</p><doc><metadata><guid>g2</guid></metadata><p>b</p></doc><p>c</p></doc>"), out);
    }

    @Test
    void toTocInterchangeClosesEachNodeBeforeANestedHeading() throws Exception {
        // The level-2 sec lies inside the level-1 sec.
        String out = run(cfg("ToTocInterchangeFilter", p("beginningOfDocument", "document") + p("headingAttribute", "class")
                + p("ttype", "BOOK") + p("pubid", "101")), "<book><sec class='heading-level1' guid='G1' rank='1' depth='1'>Part One"
                + "<sec class='heading-level2' guid='G2' rank='1' depth='2'>Chapter 1</sec></sec></book>");
        // Part One's toc-node closes right after its label, and Chapter 1 follows as its own
        // toc-node, linked back through parentID G1.
        assertTrue(out.endsWith("<label>Part One</label></toc-node><toc-node uuid=\"G2\"><parentID>G1</parentID><rank>1</rank>"
                + "<depth>2</depth><referencedDocID></referencedDocID><label>Chapter 1</label></toc-node></toc>"), out);
    }

    @Test
    void tocBuilderLeavesLevelsNotWrittenOutOfParentsAndTocview() throws Exception {
        // No prefix or suffix: the TOC file must not take the main output's name.
        File cfg = cfg("NovusTOCBuilderFilter", p("beginDocElements", "doc") + p("docGuidElement", "guid")
                + "<compound-parameter name='tocHeadings'>"
                + "<parameter-group>" + p("headingLevel", "1") + p("nLabel", "doc/a") + "</parameter-group>"
                + "<parameter-group>" + p("headingLevel", "2") + p("nLabel", "doc/b") + "</parameter-group>"
                + "<parameter-group>" + p("headingLevel", "3") + p("nLabel", "doc/c") + "</parameter-group>"
                + "</compound-parameter>");
        // Seeded so the check below shows the builder never wrote to the main output's path.
        ChildJvm.write(new File(dir, "out.xml"), "main");
        // The first doc has levels 1 and 2, the second only level 2, and no doc has a level 3.
        String out = run(cfg, "<t><doc><a>A</a><b>B</b><guid>D1</guid></doc><doc><b>B2</b><guid>D2</guid></doc></t>");
        assertEquals("main", ChildJvm.read(new File(dir, "out.xml")));
        String toc = tocFile();
        String a = node(toc, "A"), b = node(toc, "B"), b2 = node(toc, "B2");
        List<String> views = all("<n-tocview>([^<]*)</n-tocview>", out);
        assertEquals(guid(a) + "  " + guid(b), views.get(0), "the third level, never written, is left out");
        assertEquals(guid(a), parent(b));
        // In the second doc level 1 is blank, so B2 has no parent and its tocview holds only its
        // own guid.
        assertEquals(null, parent(b2), "a level above that is blank gives no parent: " + b2);
        assertEquals(guid(b2), views.get(1));
    }

    @Test
    void tocBuilderTakesEachDocumentsControlFromItsElement() throws Exception {
        // control is a path to each doc's action element.
        run(cfg("NovusTOCBuilderFilter", p("beginDocElements", "doc") + p("docGuidElement", "guid") + p("control", "doc/action")
                + "<compound-parameter name='tocHeadings'><parameter-group>" + p("headingLevel", "1") + p("nLabel", "doc/a")
                + "</parameter-group></compound-parameter>"),
                "<t><doc><action>ADD</action><a>A</a><guid>D1</guid></doc><doc><action>DELETE</action><a>B</a><guid>D2</guid></doc></t>");
        // Each node's control attribute follows its own document, in document order.
        assertEquals(List.of("ADD", "DELETE"), all("control=\"(\\w*)\"", tocFile()));
    }

    @Test
    void tocGenerationAllModeTakesTopParentFromHeadingsFile() throws Exception {
        // This config reads a table of top-level headings, and Part One's parent is the CRC32 uuid
        // of the key SampleCode.
        String out = runFile("toc-generation.cascade", "book.xml");
        String toc = tocFile();
        String top = NASPretender.getUUID("SampleCode", "CRC32");
        String one = node(toc, "Part One"), ch1 = node(toc, "Chapter 1"), s1 = node(toc, "Section 1"), s2 = node(toc, "Section 2");
        assertEquals(top, parent(one));
        assertEquals(top, parent(node(toc, "Part Two")));
        assertEquals(guid(one), parent(ch1));
        assertEquals(guid(ch1), parent(s1));
        // Sections 1 and 2 rank 1 and 2 under Chapter 1, which has no document of its own, so no
        // doc guid.
        assertEquals(List.of("1", "2"), List.of(rank(s1), rank(s2)));
        assertFalse(ch1.contains("n-doc-guid"), ch1);
        assertTrue(s2.contains("<n-doc-guid>I00000000000000000000000000000d02</n-doc-guid>"), s2);
        assertEquals(top + "  " + guid(one) + "  " + guid(ch1) + "  " + guid(s1), all("<n-tocview>([^<]*)</n-tocview>", out).get(0));
        // The tocview is written after Section 1's title and first paragraph.
        assertTrue(out.contains("<title>Section 1</title><p>First section.</p><n-tocview>"), out);

        // A level-1 heading the table does not list has no parent; a document without guid stops the run.
        run(new File(EX + "toc-generation.cascade"), "<book><part><title>Part One</title></part><part><title>Title Z</title></part></book>");
        // Title Z is missing from the table, so its node has no parent.
        assertEquals(null, parent(node(tocFile(), "Title Z")));
        // The doc here has no guid element, so the parse throws SAXException.
        assertThrows(SAXException.class, () -> run(new File(EX + "toc-generation.cascade"),
                "<book><part><title>Part One</title><chapter><title>Chapter 1</title><doc><title>Section 1</title></doc></chapter></part></book>"));
    }

    @Test
    void tocGenerationKeepsPlaceholderOutAndRegisteredTopParent() throws Exception {
        // Each heading is a parameter whose name is a path and whose value is the heading class:
        // /b/t is level 1 and /b/doc/t is level 2.
        String headings = p("beginDocElements", "doc") + p("docGuidElement", "guid")
                + "<compound-parameter name='tocHeadings'><parameter-group>" + p("/b/t", "heading-level1") + p("/b/doc/t", "heading-level2")
                + "</parameter-group></compound-parameter>";
        String input = "<b><t>Part</t><doc><guid>D1</guid><t>Sec</t></doc></b>";
        String out = run(cfg("NovusTOCGenerationFilter", headings), input);
        String toc = tocFile();
        assertEquals(guid(node(toc, "Part")) + "  " + guid(node(toc, "Sec")), all("<n-tocview>([^<]*)</n-tocview>", out).get(0));
        // Without a top-level table, Part is a root and the tocview starts with its guid.
        assertEquals(null, parent(node(toc, "Part")));

        // One row keyed Part, with the column Code set to 1.
        File tables = ChildJvm.write(new File(dir, "top.xml"), "<tables><table><tableName>top</tableName><row><rowKey>Part</rowKey>"
                + "<columns><name>Code</name><value>1</value></columns></row></table></tables>");
        // nanoTime makes the domain name unique for each run.
        String dom = "toc" + System.nanoTime();
        out = run(cfg("NovusTOCGenerationFilter", headings + p("topLevelHeadingsFile", tables.getPath())
                + p("registerTocNodes", "true") + p("domain", dom)), input);
        String part = node(tocFile(), "Part");
        assertTrue(parent(part) != null && parent(part).matches("I\\w{32}"), "registered top parent: " + part);
        // With the table given and registration on, Part gets a generated parent guid, and that
        // guid also leads the tocview.
        assertTrue(all("<n-tocview>([^<]*)</n-tocview>", out).get(0).startsWith(parent(part) + "  " + guid(part)), out);
    }

    @Test
    void tocGenerationDocumentAndHeaderModesShareNodeGuids() throws Exception {
        // Both modes write TOC-out.xml, so each result is read before the next run.
        String out = runFile("toc-document.cascade", "docs.xml");
        String docs = tocFile();
        runFile("toc-header.cascade", "header.xml");
        String header = tocFile();
        String s1 = node(docs, "Section 1"), s3 = node(docs, "Section 3");
        String one = node(header, "Part One"), code = node(header, "Sample Code");
        // Section nodes from document mode point at Part nodes from header mode, so both modes
        // derive the same guid for the same heading.
        assertEquals(guid(one), parent(s1));
        assertEquals(guid(node(header, "Part Two")), parent(s3));
        assertEquals(guid(code), parent(one));
        assertEquals(List.of("1", "2"), List.of(rank(one), rank(node(header, "Part Two"))));
        assertTrue(s1.contains("<n-doc-guid>I00000000000000000000000000000d01</n-doc-guid>"), s1);
        // In document mode the main output gets a tocnode element carrying the section's guid, and
        // the tocview holds only that guid.
        assertTrue(out.contains("<tocnode guid=\"" + guid(s1) + "\">"), out);
        assertEquals(guid(s1), all("<n-tocview>([^<]*)</n-tocview>", out).get(0));

        // A hierarchy header: each parent is written with its own id.
        run(cfg("NovusTOCGenerationFilter", p("inputFileType", "header") + p("hiararchyToc", "true") + p("guidBase", "CODE")
                + p("tocNodeElement", "node") + p("tocNodeIdElement", "node/id") + p("tocLabelElement", "node/label")),
                "<toc><node><id>P1</id><label>Part One</label><node><id>S1</id><label>Section 1</label></node></node></toc>");
        one = node(tocFile(), "Part One");
        // The guid is the CRC32 uuid of guidBase joined to the node id, here CODE and P1; the
        // nested node points back to it as its parent.
        assertEquals(NASPretender.getUUID("CODEP1", "CRC32"), guid(one));
        assertEquals(guid(one), parent(node(tocFile(), "Section 1")));
    }

    @Test
    void tocScanTurnsNodesIntoDocumentsWithTheirAncestors() throws Exception {
        // Three nodes chained as A, then B under A, then C under B; B's label contains a newline.
        String out = run(new File(EX + "toc-scan.cascade"), "<n-load><n-node guid='A'><n-label>Code</n-label></n-node>"
                + "<n-node guid='B'><n-parent-guid>A</n-parent-guid><n-label>Part\n One</n-label></n-node>"
                + "<n-node guid='C'><n-parent-guid>B</n-parent-guid><n-label>Sec</n-label></n-node></n-load>");
        // Each node becomes a document. Its tocview lists the guids from the root down, separated
        // by single spaces. Its label is copied into tocinfo with the newline and the following
        // space collapsed to one space.
        assertEquals("<n-load><n-document guid=\"A\"><n-metadata><n-tocview>A</n-tocview></n-metadata><n-docbody><tocinfo>Code</tocinfo></n-docbody></n-document>"
                + "<n-document guid=\"B\"><n-metadata><n-tocview>A B</n-tocview></n-metadata><n-docbody><tocinfo>Part One</tocinfo></n-docbody></n-document>"
                + "<n-document guid=\"C\"><n-metadata><n-tocview>A B C</n-tocview></n-metadata><n-docbody><tocinfo>Sec</tocinfo></n-docbody></n-document></n-load>",
                out.substring(out.indexOf("<n-load>")));

        // A second root, and a top parent outside the file.
        out = run(new File(EX + "toc-scan.cascade"), "<n-load><n-node guid='A'><n-label>Code</n-label></n-node>"
                + "<n-node guid='B'><n-label>Code 2</n-label></n-node><n-node guid='C'><n-parent-guid>B</n-parent-guid><n-label>Sec</n-label></n-node>"
                + "<n-node guid='D'><n-parent-guid>X</n-parent-guid><n-label>Part</n-label></n-node></n-load>");
        // B starts a second root path. D's parent X is not in the file, but it still leads D's
        // tocview.
        assertEquals(List.of("A", "B", "B C", "X D"), all("<n-tocview>([^<]*)</n-tocview>", out), out);
    }

    @Test
    void headingPropagationCopiesHeadingsWithRanksIntoEachDocument() throws Exception {
        // headings.xml holds four documents.
        String out = runFile("headings.cascade", "headings.xml");
        List<String> docs = all("<doc class=\"document\">(.*?)</doc>", out);
        assertEquals(4, docs.size(), out);
        // In the second document the level-1 and level-2 headings are copied in with depth, guid
        // and rank. The caption then gets depth 3, rank 2 and a ten-character wlserial.
        assertTrue(docs.get(1).matches("<head class=\"heading-level1\" depth=\"1\" guid=\"I\\w{32}\" rank=\"1\">Part One</head>"
                + "<head class=\"heading-level2\" depth=\"2\" guid=\"I\\w{32}\" rank=\"1\">Chapter 1</head>"
                + "<caption class=\"caption\" depth=\"3\" rank=\"2\" guid=\"I\\w{32}\" wlserial=\"\\w{10}\">Section 2</caption><p>Second section.</p>"), docs.get(1));
        // Chapter 2 is ranked 2, and the caption ranking restarts at 1 under it.
        assertTrue(docs.get(2).contains("rank=\"2\">Chapter 2</head><caption class=\"caption\" depth=\"3\" rank=\"1\""), docs.get(2));
        // Part Two ranks 2. Its caption has no level-2 heading above it, so it gets depth 2.
        assertTrue(docs.get(3).matches("<head class=\"heading-level1\" depth=\"1\" guid=\"I\\w{32}\" rank=\"2\">Part Two</head>"
                + "<caption class=\"caption\" depth=\"2\" rank=\"1\".*"), docs.get(3));
    }

    @Test
    void contextHeadingPropagationRanksCaptionsUnderALevelOneHeading() throws Exception {
        String out = runFile("context-headings.cascade", "headings.xml");
        List<String> captions = all("<caption class=\"caption\" depth=\"(\\d\" rank=\"\\d)\"", out);
        // The depth and rank of each caption in turn: depth 3 under a chapter, depth 2 directly
        // under Part Two.
        assertEquals(List.of("3\" rank=\"1", "3\" rank=\"2", "3\" rank=\"1", "2\" rank=\"1"), captions, out);
        assertTrue(out.contains("rank=\"2\">Part Two</head><caption"), out);

        // A heading element outside the context passes through.
        out = run(new File(EX + "context-headings.cascade"), "<book><head class='heading-level1'>Part One</head><box><h class='heading-level1'>Boxed</h><p>after</p></box>"
                + "<doc class='document'><caption class='caption'>Section 1</caption></doc></book>");
        // The h inside box is outside the context, so it passes unchanged and the following
        // caption still ranks under Part One.
        assertTrue(out.contains("<box><h class=\"heading-level1\">Boxed</h><p>after</p></box>"), out);
        assertTrue(out.contains("rank=\"1\">Part One</head><caption"), out);
    }

    @Test
    void headingPropagationHoldsAnInlineChildWithItsHeading() throws Exception {
        String out = run(cfg("HeadingPropagationFilter", p("beginningOfDocument", "document") + p("headingAttribute", "class")
                + p("orderedListOfHeadings", "heading-level1") + p("caption", "caption") + p("tocswitch", "N")),
                "<book><head class='heading-level1'>A <b>bold</b> text</head><doc class='document'><caption class='caption'>S</caption></doc></book>");
        // The heading moves into the document, and the text of its inline b stays within the
        // heading's text.
        assertTrue(out.endsWith("<book><doc class=\"document\"><head class=\"heading-level1\">A bold text</head>"
                + "<caption class=\"caption\">S</caption></doc></book>"), out);
    }

    @Test
    void headingPropRepeatsHigherHeadingsBeforeDeeperOnesAndCaptions() throws Exception {
        String out = runFile("headingprop.cascade", "headings.xml");
        // Part One is repeated before the deeper Chapter 2, and Part Two is repeated before a
        // caption that has no level-2 heading above it.
        assertTrue(out.contains("<head class=\"heading-level1\">Part One</head><head class=\"heading-level2\">Chapter 2</head>\n"), out);
        assertTrue(out.contains("<doc class=\"document\"><head class=\"heading-level1\">Part Two</head><caption class=\"caption\">Section 4</caption>"), out);
    }

    @Test
    void novusHeadingPropagationInsertsHeadingBlockAfterMetadata() throws Exception {
        String out = runFile("novus-headings.cascade", "book.xml");
        // The heading block follows the metadata directly. Each title uuid is the CRC32 uuid of
        // the heading texts so far, joined without spaces, such as PartOne and PartOneChapter2.
        assertTrue(out.contains("<guid>I00000000000000000000000000000d03</guid></metadata><tlr.headings tlr-class=\"heading-block\">"
                + "<title uuid=\"" + NASPretender.getUUID("PartOne", "CRC32") + "\">Part One</title>"
                + "<title uuid=\"" + NASPretender.getUUID("PartOneChapter2", "CRC32") + "\">Chapter 2</title></tlr.headings><title>Section 3</title>"), out);
        // Each of the four documents gets its own heading block.
        assertEquals(4, all("<tlr.headings ", out).size());
    }

    @Test
    void toTocInterchangeAndNovusTocBuildTheTreeFromPropagatedHeadings() throws Exception {
        String inter = runFile("interchange.cascade", "headings.xml");
        List<String> nodes = all("<toc-node[^>]*>(.*?)</toc-node>", inter);
        // Eight toc-nodes in all, four of them sections.
        assertEquals(8, nodes.size(), inter);
        String partOne = all("<toc-node uuid=\"(I\\w{32})\"><parentID></parentID><rank>1</rank><depth>1</depth>", inter).get(0);
        String ch1 = all("<toc-node uuid=\"(I\\w{32})\"><parentID>" + partOne + "</parentID><rank>1</rank><depth>2</depth>", inter).get(0);
        // A section node has no uuid attribute, and its referencedDocID carries a tuuid starting
        // with I.
        assertTrue(inter.contains("<toc-node><parentID>" + ch1 + "</parentID><rank>2</rank><depth>3</depth><referencedDocID tuuid=\"I"), inter);
        // ttype and pubid from the config become attributes of referencedDocID.
        assertTrue(nodes.get(2).matches(".*ttype=\"BOOK\" pubid=\"101\"></referencedDocID><label>Section 1</label>"), nodes.get(2));

        // A heading that skips a level hangs under its own branch, not under the previous one's level.
        File three = ChildJvm.write(new File(dir, "three.cascade"),
                ChildJvm.read(new File(EX + "interchange.cascade")).replace("heading-level2\"", "heading-level2;heading-level3\""));
        String skip = run(three, "<book><head class='heading-level1'>Vol 1</head><head class='heading-level2'>Part A</head><doc class='document'><caption class='caption'>S1</caption></doc>"
                + "<head class='heading-level1'>Vol 2</head><head class='heading-level3'>Chap</head><doc class='document'><caption class='caption'>S2</caption></doc></book>");
        String vol2 = all("<toc-node uuid=\"(I\\w{32})\"><parentID></parentID><rank>2</rank>", skip).get(0);
        // Chap is level 3 after a level 1 with no level 2, so it hangs under Vol 2 at depth 3,
        // ranked 1.
        assertTrue(skip.contains("<parentID>" + vol2 + "</parentID><rank>1</rank><depth>3</depth><referencedDocID></referencedDocID><label>Chap</label>"), skip);

        String novus = runFile("novus-toc.cascade", "headings.xml");
        // The n-load root carries control and lang attributes.
        assertTrue(novus.contains("<n-load control=\"ADD\" lang=\"en\"><n-node guid=\"I"), novus);
        // Four section nodes give a doc guid immediately before their label.
        assertEquals(4, all("<n-doc-guid>I\\w{32}</n-doc-guid><n-label>Section \\d</n-label>", novus).size(), novus);
        assertEquals(8, all("<n-node", novus).size());
    }

    @Test
    void tocPublisherWritesNodesWithNamedAttributes() throws Exception {
        // Records name=type for every attribute on every start tag the handler sees.
        List<String> atts = new ArrayList<>();
        FilterChainFilter chain = chain(new File(EX + "publisher.cascade"));
        ContentHandler h = new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes a) {
                for (int i = 0; i < a.getLength(); i++) {
                    atts.add(a.getLocalName(i) + "=" + a.getType(i));
                }
            }
        };
        CharArrayWriter out = new CharArrayWriter();
        EnhancedXMLWriterFilter writer = new EnhancedXMLWriterFilter(chain, out);
        // Attribute events pass the writer and reach this handler, so the serialized text and the
        // attribute types can both be checked.
        writer.setContentHandler(h);
        try {
            writer.parse(new InputSource(new File(EX + "publisher.xml").toURI().toString()));
        } finally {
            // Timer.txt in the working folder is deleted whether or not the parse throws.
            new File("Timer.txt").delete();
        }
        // Two nodes, each with control and guid attributes, all of type CDATA.
        assertEquals(List.of("control=CDATA", "guid=CDATA", "control=CDATA", "guid=CDATA"), atts);
        // The node guid comes from TOC-CODE-P1-DOC2, its parent's from TOC-CODE-P1, and the doc
        // guid from DOC2 alone.
        String node = "<n-node control=\"ADD\" guid=\"" + NASPretender.getUUID("TOC-CODE-P1-DOC2") + "\"><n-rank>2</n-rank>"
                + "<n-parent-guid>" + NASPretender.getUUID("TOC-CODE-P1") + "</n-parent-guid><n-doc-guid>" + NASPretender.getUUID("DOC2")
                + "</n-doc-guid><n-label>Section 2</n-label></n-node>";
        assertTrue(out.toString().contains(node), out.toString());
    }
}
