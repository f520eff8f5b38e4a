/*
 * Tests the element filters, each one configured on its own by a small filter chain config built
 * with the filter, group and p helpers, then run on an inline XML input with the result compared
 * as a string. Most tests go through run, which hands the config and input to
 * FilterChainFilterTest.run in the temporary directory. Tests that expect the XML declaration in
 * the result, or that read a file the filter writes, use drive, which runs DefaultDriver.main in
 * this JVM. Side inputs such as mapping files, marker extracts and DTDs are written into the same
 * directory first, and their paths are put into the config.
 */
package com.caltarix.cascade.filters;

import static com.caltarix.cascade.filters.AttributeFiltersAFTest.filter;
import static com.caltarix.cascade.filters.AttributeFiltersAFTest.group;
import static com.caltarix.cascade.filters.AttributeFiltersAFTest.p;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/** The element filters, each run through FilterChainFilter or DefaultDriver on a config of its own. */
class ElementFiltersAFTest {

    /**
     * Expected prefix of documents written by DefaultDriver and of the files some filters write,
     * such as the extract and the path list; the output of run carries no declaration in these
     * tests.
     */
    static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /**
     * JUnit gives each test a fresh directory, so the fixed names in.xml, chain.cascade and
     * out.xml never clash between tests; repeated calls to drive within one test overwrite them.
     */
    @TempDir
    File dir;

    /** Runs DefaultDriver in this JVM, for filters that write beside the output file; returns the output. */
    static String drive(File dir, String config, String input) throws Exception {
        File in = ChildJvm.write(new File(dir, "in.xml"), input);
        File cfg = ChildJvm.write(new File(dir, "chain.cascade"), config);
        File out = new File(dir, "out.xml");
        // The arguments are input, output and config, in that order; the output file is read back
        // only after main returns.
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), cfg.getPath()});
        return ChildJvm.read(out);
    }

    String run(String config, String input) throws Exception {
        return FilterChainFilterTest.run(dir, config, input);
    }

    @Test
    void characterMapperReplacesMappedCharacters() throws Exception {
        File map = ChildJvm.write(new File(dir, "map.xml"),
                "<characters><character inHexValue='e9' outValue='eacute'/><character inHexValue='a0' outValue=' '/></characters>");
        // é (hex e9) becomes the text eacute and the non-breaking space written as &#xA0; becomes
        // a plain space, while every other character passes unchanged.
        assertEquals("<doc><p>cafeacute</p><p>a b</p></doc>",
                run(filter("CharacterMapperFilter", p("mappingFile", map.getPath())), "<doc><p>caf\u00e9</p><p>a&#xA0;b</p></doc>"));
    }

    @Test
    void checksumCountsTheParentTextAfterAnExcludedElement() throws Exception {
        String cfg = filter("ChecksumFilter", p("document_element_list", "doc") + p("checksum_element_name", "sum")
                + p("checksum_exclude_list", "x"));
        // The first document's sum also covers the root's start tag, so the compared ones come after it.
        String[] sums = run(cfg, "<docs><doc/><doc><t>a<x>skip</x>b</t></doc><doc><t>a<x>skip</x>c</t></doc><doc><t>a<x>other</x>b</t></doc></docs>")
                .replaceAll(".*?<sum>(\\d+)</sum>", "$1 ").replaceAll("</doc></docs>$", "").trim().split(" ");
        // The first replaceAll turns each stretch of text up to and including a sum into its
        // digits and a space, and the second strips the closing tags left after the last sum, so
        // four docs give four numbers.
        assertEquals(4, sums.length);
        // Docs 2 and 3 differ only in b versus c after the x element, so their sums differ only if
        // text after an excluded child still counts.
        assertNotEquals(sums[1], sums[2], "the text after the excluded element counts");
        // Docs 2 and 4 differ only inside x, so equal sums show that the excluded text is skipped.
        assertEquals(sums[1], sums[3], "the excluded text does not count");
    }

    @Test
    void copyElementTextOnlyKeepsAllTheText() throws Exception {
        String cfg = filter("CopyElementFilter", p("elementToCopy", "doc/title") + p("newElementName", "shorttitle") + p("copyTextOnly", "true"));
        // The copy keeps the text of the nested b and the escaped ampersand, but drops the
        // attribute a and the b markup.
        assertEquals("<doc><title a=\"1\">Hello <b>World</b> &amp; more</title><shorttitle>Hello World &amp; more</shorttitle></doc>",
                run(cfg, "<doc><title a='1'>Hello <b>World</b> &amp; more</title></doc>"));
    }

    @Test
    void elementMapperPassesAnElementWithoutTargetUnchanged() throws Exception {
        String cfg = filter("ElementMapperFilter", group("elements", p("element-source", "p")));
        // With an element-source and no element-target, p keeps both its name and its id
        // attribute.
        assertEquals("<doc><p id=\"1\">a</p></doc>", run(cfg, "<doc><p id='1'>a</p></doc>"));
    }

    @Test
    void checksumIsWrittenAndResetPerDocumentElement() throws Exception {
        String cfg = filter("ChecksumFilter", p("document_element_list", "doc") + p("checksum_element_name", "checksum"));
        // The sum element is appended as the last child of each doc, after the doc's own content.
        assertEquals("<docs><doc id=\"1\"><t>hello</t><checksum>2986603534</checksum></doc>"
                + "<doc id=\"2\"><t>world</t><checksum>4250328410</checksum></doc></docs>",
                run(cfg, "<docs><doc id='1'><t>hello</t></doc><doc id='2'><t>world</t></doc></docs>"));
    }

    @Test
    void chunkMarkerExtractWritesMarkersWithTheirDocument() throws Exception {
        String cfg = filter("ChunkMarkerExtractFilter", p("Document_Id_Path", "n-document/id")
                + p("Ref_Id_Content_Path", "p@refid") + p("Document_Break", "n-document"));
        String input = "<docs><n-document><id><b>D1</b></id><p refid=\"r1\">a</p><?n-chunk?><p refid=\"r2\">b</p></n-document>"
                + "<n-document><id>D2</id><p refid=\"r3\">c</p></n-document></docs>";
        // The main output is the input unchanged; the markers go to Extract_out.xml in the same
        // directory.
        assertEquals(DECL + input, drive(dir, cfg, input));
        // Chunk numbers start at 1 in each n-document and rise after each n-chunk processing
        // instruction; D1 is taken from the text inside the nested b.
        assertEquals(DECL + "<chunk_markers><marker doc=\"D1\" refid=\"r1\" chunk=\"1\"></marker><marker doc=\"D1\" refid=\"r2\" chunk=\"2\"></marker>"
                + "<marker doc=\"D2\" refid=\"r3\" chunk=\"1\"></marker></chunk_markers>", ChildJvm.read(new File(dir, "Extract_out.xml")));
    }

    @Test
    void chunkMarkerTableWritesEachDocumentsMarkers() throws Exception {
        File extract = ChildJvm.write(new File(dir, "extract.xml"), "<chunk_markers><marker doc='D1' refid='r1' chunk='1'/>"
                + "<marker doc='D1' refid='r2' chunk='2'/><marker doc='D2' refid='r3' chunk='1'/></chunk_markers>");
        String cfg = filter("ChunkMarkerTableFilter", p("Chunk_Extract_File", extract.getPath())
                + p("Document_Id_Path", "n-document/id") + p("Table_Location_Path", "n-document/id"));
        // Each document gets only its own markers from the extract, as a chunk_marker table placed
        // right after its id element, the element that Table_Location_Path names.
        assertEquals("<docs><n-document><id>D1</id><chunk_marker><ncmd.chunk refid=\"r1\" chunk=\"1\"></ncmd.chunk><ncmd.chunk refid=\"r2\" chunk=\"2\"></ncmd.chunk></chunk_marker>"
                + "<p>a</p></n-document><n-document><id>D2</id><chunk_marker><ncmd.chunk refid=\"r3\" chunk=\"1\"></ncmd.chunk></chunk_marker></n-document></docs>",
                run(cfg, "<docs><n-document><id>D1</id><p>a</p></n-document><n-document><id>D2</id></n-document></docs>"));
    }

    @Test
    void chunkMarkerTableReadsAnIdHeldInAChildElement() throws Exception {
        File extract = ChildJvm.write(new File(dir, "extract.xml"), "<chunk_markers><marker doc='D1' refid='r1' chunk='1'/></chunk_markers>");
        String cfg = filter("ChunkMarkerTableFilter", p("Chunk_Extract_File", extract.getPath())
                + p("Document_Id_Path", "n-document/id") + p("Table_Location_Path", "n-document/id"));
        // The table still goes after the closing id tag, even though the id text sits inside a
        // child b.
        assertEquals("<docs><n-document><id><b>D1</b></id><chunk_marker><ncmd.chunk refid=\"r1\" chunk=\"1\"></ncmd.chunk></chunk_marker>"
                + "</n-document></docs>", run(cfg, "<docs><n-document><id><b>D1</b></id></n-document></docs>"));
    }

    @Test
    void copyElementCopiesEachMatchUnderTheNewName() throws Exception {
        String cfg = filter("CopyElementFilter", p("elementToCopy", "doc/title") + p("newElementName", "shorttitle"));
        // Both titles are copied, each placed right after its original with its attributes and
        // markup, and the p between them is untouched.
        assertEquals("<doc><title a=\"1\">Hello <b>World</b></title><shorttitle a=\"1\">Hello <b>World</b></shorttitle><p>x</p>"
                + "<title>Two</title><shorttitle>Two</shorttitle></doc>",
                run(cfg, "<doc><title a='1'>Hello <b>World</b></title><p>x</p><title>Two</title></doc>"));
    }

    @Test
    void crossReferenceIndexAddsNormalizedCopiesAndKeepsOnlyThoseDocuments() throws Exception {
        String cfg = filter("CrossReferenceIndexFilter", p("scanElements", "title") + p("characterCategories", "1")
                + p("diacriticList", "default"));
        // Only g1 is kept: its title holds an accented letter, so a copy without the accent is
        // added beside it, while g2, whose plain title needs no copy, is dropped.
        assertEquals("<n-load><n-document guid=\"g1\"><n-metadata><title>Caf\u00e9</title><title>Cafe</title></n-metadata>"
                + "<body>x</body></n-document></n-load>",
                run(cfg, "<n-load><n-document guid='g1'><n-metadata><title>Caf\u00e9</title></n-metadata><body>x</body></n-document>"
                + "<n-document guid='g2'><n-metadata><title>abc</title></n-metadata></n-document></n-load>"));
    }

    @Test
    void doctypeInsertAndReplaceMakeTheParserReadTheDtd() throws Exception {
        File dtd = ChildJvm.write(new File(dir, "doc.dtd"), "<!ELEMENT doc (p*)><!ELEMENT p (#PCDATA)><!ATTLIST p type CDATA 'dflt'>");
        String cfg = filter("DoctypeFilter", p("action", "insert") + p("identifier", "doc") + p("systemId", dtd.toURI().toString()));
        // The validation feature is set as a JVM-wide system property, so the finally block clears
        // it to keep it out of later tests.
        System.setProperty("http://xml.org/sax/features/validation", "true");
        try {
            // The default type dflt can appear only if the parser read the DTD, so its presence
            // shows that the inserted doctype took effect.
            assertEquals(DECL + "<doc><p type=\"dflt\">x</p><p type=\"dflt\">y</p></doc>",
                    drive(dir, cfg, "<?xml version=\"1.0\"?><doc><p>x</p><p>y</p></doc>"));
            // replace works for every document of the JVM, not only the first
            String replace = filter("DoctypeFilter", p("action", "replace") + p("systemId", dtd.toURI().toString()));
            // The system id missing.dtd names a file that is never written, so each run passes
            // only if replace swapped in the real DTD.
            for (String v : new String[] {"1", "2"}) {
                assertEquals(DECL + "<doc><p type=\"dflt\">" + v + "</p></doc>",
                        drive(dir, replace, "<?xml version=\"1.0\"?><!DOCTYPE doc SYSTEM \"missing.dtd\"><doc><p>" + v + "</p></doc>"));
            }
        } finally {
            System.clearProperty("http://xml.org/sax/features/validation");
        }
    }

    @Test
    void elementMapperDropsUnmappedAttributesWhenAsked() throws Exception {
        String cfg = filter("ElementMapperFilter", group("elements", p("element-source", "p") + p("element-target", "para")
                + p("attributelist-source", "id") + p("attributelist-target", "key") + p("keep-unmapped-attributes", "false")));
        // id is mapped to key and cls, which has no mapping, is dropped; the nested p is renamed
        // as well.
        assertEquals("<doc><para key=\"1\">a</para><s><para>b</para></s></doc>",
                run(cfg, "<doc><p id='1' cls='x'>a</p><s><p>b</p></s></doc>"));
    }

    @Test
    void elementMapperMatchAttrsRenamesByAttributeValue() throws Exception {
        String cfg = filter("ElementMapperMatchAttrsFilter", p("in-scope-elements", "div") + group("attributes",
                p("attribute-match", "class") + p("attribute-value-list", "note;warn") + p("element-new-name-list", "note;warning")));
        // The value list and the new-name list pair up by position, so warn gives warning and note
        // gives note; the nested div is renamed too, and a div with an unlisted value keeps its
        // name.
        assertEquals("<doc><warning class=\"warn\">a<note class=\"note\">n</note></warning><div class=\"other\">b</div></doc>",
                run(cfg, "<doc><div class='warn'>a<div class='note'>n</div></div><div class='other'>b</div></doc>"));
    }

    @Test
    void elementSplitterSplitsAtTheDelimiter() throws Exception {
        String cfg = filter("ElementSplitterFilter", group("elements", p("in-scope-elements", "names")
                + p("delimiter", ",") + p("new-element-base-name", "name")));
        // The parts are trimmed, numbered from 1 after the base name, and each keeps the source
        // attributes; an element with no delimiter is left as it is.
        assertEquals("<doc><name1 a=\"1\">x</name1><name2 a=\"1\">y</name2><name3 a=\"1\">z</name3><names>solo</names></doc>",
                run(cfg, "<doc><names a='1'>x, y,z</names><names>solo</names></doc>"));
    }

    @Test
    void elementZapperRemovesWholeSubtreesWhenRecursive() throws Exception {
        String cfg = filter("ElementZapperFilter", p("elements", "del") + p("recursive", "true"));
        // Removing recursively drops del together with its text and its x child, and drops the
        // empty del too.
        assertEquals("<doc><keep>a</keep><keep>d</keep></doc>", run(cfg, "<doc><keep>a</keep><del>b<x>c</x></del><keep>d</keep><del/></doc>"));
    }

    @Test
    void footnoteNumbersRestartPerDocument() throws Exception {
        String cfg = filter("FootnoteNumberFilter", p("docElements", "doc") + p("footnoteElements", "fn") + p("numberAttribute", "n"));
        // Numbering restarts at 1 in the second doc, and n is added after any attributes the
        // element already has.
        assertEquals("<docs><doc><fn n=\"1\">a</fn><fn k=\"x\" n=\"2\">b</fn></doc><doc><fn n=\"1\">c</fn></doc></docs>",
                run(cfg, "<docs><doc><fn>a</fn><fn k='x'>b</fn></doc><doc><fn>c</fn></doc></docs>"));
        // Without footnoteElements the chain fails even on an empty document, with exactly this
        // message.
        SAXException e = assertThrows(SAXException.class,
                () -> run(filter("FootnoteNumberFilter", p("docElements", "doc") + p("numberAttribute", "n")), "<docs/>"));
        assertEquals("Empty or Missing FOOTNOTE_ELEMENT", e.getMessage());
    }

    @Test
    void forkSendsTheEventsThroughASecondChain() throws Exception {
        File paths = new File(dir, "paths.xml");
        File fork = ChildJvm.write(new File(dir, "fork.cascade"), "<filterchain>"
                + "<filter class='com.caltarix.cascade.filters.ElementZapperFilter'>" + p("elements", "s") + "</filter>"
                + "<filter class='com.caltarix.cascade.filters.ContextReportFilter'>" + p("output_filename", paths.getPath()) + "</filter>"
                + "</filterchain>");
        String cfg = "<filterchain><filter class='com.caltarix.cascade.filters.ForkFilter'>" + p("forkChainConfig", fork.getPath())
                + "</filter><filter class='com.caltarix.cascade.filters.ElementZapperFilter'>" + p("elements", "q") + "</filter></filterchain>";
        // The main chain zaps only q, so s survives in the main output even though the fork
        // removes it.
        assertEquals("<doc><p>x</p><s><p>y</p></s></doc>", run(cfg, "<doc><p>x</p><s><p>y</p></s><q/></doc>"));
        // The second /doc/p is the p from inside s: without recursive, the fork's zapper drops the
        // s tags but keeps the child, which the report then sees directly under doc; /doc/q shows
        // the fork receives the events before the main chain's zapper.
        assertEquals(DECL + "<path_list sort_output=\"false\" unique_output=\"false\">\n<path>/doc</path>\n<path>/doc/p</path>\n"
                + "<path>/doc/p</path>\n<path>/doc/q</path>\n</path_list>", ChildJvm.read(paths).trim());
    }
}
