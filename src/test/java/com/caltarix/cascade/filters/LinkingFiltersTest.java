/*
 * Tests the citation-linking filters end to end. Each test builds a filter chain configuration as
 * an XML string from the helpers f, p and linking, and run writes it to a temporary file. run then
 * pushes an input document through the chain and parses the serialised output again, so malformed
 * output fails the test. Results are checked by exact string comparison or by all, which collects
 * the first capture group of every regex match. The three pattern engines are also initialised
 * directly with a rules path that is never written, to check that they fail.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import com.caltarix.cascade.linking.patternengines.JournalPatternEngine;
import com.caltarix.cascade.linking.patternengines.LegislationPatternEngine;
import com.caltarix.cascade.linking.patternengines.TestCasesPatternEngine;

/**
 * The linking filters (cite finding, merge, preparation, resolution) through FilterChainFilter,
 * with the rules files and decoder configuration the project ships.
 */
class LinkingFiltersTest {

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards; it holds the chain
     * configurations, the transit file and the never-created missing rules path.
     */
    @TempDir
    File dir;

    /** A domain of its own for each test, since the Generic Authority registry is shared by the JVM. */
    private final String dom = "l" + System.nanoTime();

    /**
     * Joined to a simple engine name to form the fully qualified class name passed as
     * linkingEnginesToRun.
     */
    private static final String ENGINES = "com.caltarix.cascade.linking.patternengines.";

    /**
     * The parameters are placed between the tags as given, so f("LinkPreparationFilter", "")
     * yields a filter element with that class under com.caltarix.cascade.filters and no
     * parameters.
     */
    private static String f(String filter, String params) {
        return "<filter class='com.caltarix.cascade.filters." + filter + "'>" + params + "</filter>";
    }

    /**
     * The value goes into a single-quoted attribute without escaping, so a value holding an
     * apostrophe would break the configuration XML.
     */
    private static String p(String name, String value) {
        return "<parameter name='" + name + "' value='" + value + "'/>";
    }

    /**
     * The rules path is relative to the working directory; more is appended as is, so callers add
     * parameters such as bypassElements or documentElements, or pass "" for none.
     */
    private static String linking(String engine, String rules, String more) {
        return f("LinkingFilter", p("linkingEnginesToRun", ENGINES + engine)
            + p("rulesFiles", "examples/linking/" + rules) + more);
    }

    /** Runs the input through the chain of filters and checks that the output is well-formed. */
    private String run(String filters, String input) throws Exception {
        // A fresh name per call keeps the configurations of several runs within one test in
        // separate files.
        File cfg = new File(dir, "chain-" + System.nanoTime() + ".cascade");
        Files.writeString(cfg.toPath(), "<filterchain>" + filters + "</filterchain>");
        CharArrayWriter out = new CharArrayWriter();
        // The chain built from the configuration feeds EnhancedXMLWriterFilter, which writes into
        // out; calling parse drives the whole pipeline, and any exception a filter throws leaves
        // run, which the metadata-list test relies on.
        new EnhancedXMLWriterFilter(FilterChainFilterTest.chain(dir, cfg), out).parse(new InputSource(new StringReader(input)));
        String result = out.toString();
        // The parsed document is discarded; parsing only serves to throw if the output is not
        // well-formed.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(result)));
        return result;
    }

    /**
     * Matches are returned in document order, and the list is empty when nothing matches; the
     * regex needs at least one capture group, since group(1) is read for every match.
     */
    private static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    @Test
    void journalEngineTagsCitesWithVolumeIssueAndPageInEachRecord() throws Exception {
        // Because title is bypassed, the "12 LQR 34" in it stays untagged and only the three cites
        // in the paragraphs are expected.
        String out = run(linking("JournalPatternEngine", "journals.xml", p("bypassElements", "title")),
            "<d><title>12 LQR 34</title><p>In 12 L.Q.R. 34 and 101 LQR 7.</p><p>See 60(3) M.L.R. 401.</p></d>");
        assertEquals(List.of("12 L.Q.R. 34", "101 LQR 7", "60(3) M.L.R. 401"), all("<cascade.cite [^>]*>([^<]*)</cascade.cite>", out));
        assertTrue(out.contains("<title>12 LQR 34</title>"), out);
        // The issue "3" comes from the parenthesised part of "60(3)", and the publication name is
        // looked up from the rules file.
        assertTrue(out.contains("pubid=\"MLR\" pubname=\"Modern Law Review\" vol=\"60\" page=\"401\" issue=\"3\""), out);
        // The two cites of the first paragraph share record 1 and the cite of the second paragraph
        // gets record 2, so each paragraph is expected to count as one record.
        assertEquals(List.of("1", "1", "2"), all("recordnumber=\"(\\d+)\"", out));
    }

    @Test
    void bypassLastsUntilTheBypassElementItselfCloses() throws Exception {
        // Bypass element names are separated by a semicolon; note opens and closes inside title,
        // and "101 LQR 7" after it must still be skipped because title has not yet closed.
        String out = run(linking("JournalPatternEngine", "journals.xml", p("bypassElements", "title;note")),
            "<d><title>12 LQR 34 <note>and</note> 101 LQR 7</title><p>60(3) M.L.R. 401</p></d>");
        assertEquals(List.of("60(3) M.L.R. 401"), all("<cascade.cite [^>]*>([^<]*)</cascade.cite>", out));
        assertTrue(out.contains("<title>12 LQR 34 <note>and</note> 101 LQR 7</title>"), out);
    }

    @Test
    void legislationEngineFindsAnArticleCiteRightAfterAnother() throws Exception {
        // "Leyart. 25" has no space between the two article cites, so the second match must start
        // exactly where the first one ends.
        String out = run(linking("LegislationPatternEngine", "legislation.xml", p("documentElements", "doc")),
            "<r><doc><p>Conforme a la LEC, el art. 24 de la Leyart. 25 de la Ley.</p></doc></r>");
        assertEquals(List.of("LEC", "art. 24 de la Ley", "art. 25 de la Ley"), all("<cascade.cite [^>]*>([^<]*)</cascade.cite>", out));
    }

    @Test
    void testCasesEngineFindsACiteThatStartsRightAfterTheLastOne() throws Exception {
        // As in the legislation test, "[2004] WLR 1" starts immediately after "562", with no
        // separator.
        String out = run(linking("TestCasesPatternEngine", "cases.xml", ""), "<d><p>[1932] AC 562[2004] WLR 1</p></d>");
        assertEquals(List.of("[1932] AC 562", "[2004] WLR 1"), all("<cascade.cite [^>]*>([^<]*)</cascade.cite>", out));
    }

    @Test
    void testCasesEngineTagsCaseReports() throws Exception {
        String out = run(linking("TestCasesPatternEngine", "cases.xml", ""),
            "<d><p>Following [1932] AC 562 and [2004] WLR 1.</p><p>Also [1932] AC 562</p></d>");
        assertEquals(List.of("[1932] AC 562", "[2004] WLR 1", "[1932] AC 562"), all("<cascade.cite [^>]*>([^<]*)</cascade.cite>", out));
        assertTrue(out.contains("pubid=\"WLR\" pubname=\"Weekly Law Reports\" vol=\"2004\" page=\"1\""), out);
    }

    /**
     * LEC holds the abbreviation EC too, an overlapping candidate that must be dropped; an article
     * takes its title from the same or an earlier record, also across a document whose records
     * had no legislation cite at all (the cache is cleared while empty).
     */
    @Test
    void legislationEngineTagsTitlesAndArticlesAcrossRecordsAndDocuments() throws Exception {
        String out = run(linking("LegislationPatternEngine", "legislation.xml", p("documentElements", "doc")),
            "<r><doc><p>Nothing here.</p>\n</doc><doc><p>Conforme a la LEC, el art. 24 de la Ley.</p>"
            + "<p>Y el art. 25 de la Ley.</p>\n</doc><doc><p>Luego el art. 26 de la Ley.</p></doc></r>");
        assertEquals(List.of("LEC", "art. 24 de la Ley", "art. 25 de la Ley", "art. 26 de la Ley"),
            all("<cascade.cite [^>]*>([^<]*)</cascade.cite>", out));
        // Four matches mean that each of the four cites carries the title, including art. 26 in
        // the third doc.
        assertEquals(4, all("(title=\"Ley de Enjuiciamiento Civil\")", out).size(), out);
        // Legislation cites are expected to carry no volume attribute, unlike the journal and case
        // cites.
        assertFalse(out.contains("vol="), out);
        // art. 24 sits in the same record as LEC (distance 0), and art. 25 in the next paragraph
        // gives 1.
        assertEquals(List.of("0", "1"), all("distfromtitle=\"(\\d+)\"", out).subList(0, 2));
    }

    /**
     * The rulesFile key is read by the engines' initialize method directly; the file is never
     * created, so opening it must fail.
     */
    private Properties missingRules() {
        Properties props = new Properties();
        props.setProperty("rulesFile", new File(dir, "missing.xml").getPath());
        return props;
    }

    @Test
    void journalEngineFailsToInitializeWithoutItsRulesFile() {
        // assertThrows also passes for any subclass of FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new JournalPatternEngine().initialize(missingRules()));
    }

    @Test
    void legislationEngineFailsToInitializeWithoutItsRulesFile() {
        assertThrows(FileNotFoundException.class, () -> new LegislationPatternEngine().initialize(missingRules()));
    }

    @Test
    void testCasesEngineFailsToInitializeWithoutItsRulesFile() {
        assertThrows(FileNotFoundException.class, () -> new TestCasesPatternEngine().initialize(missingRules()));
    }

    @Test
    void linkMergeFilterInsertsTheRelationshipsBlockOfTheTransitFile() throws Exception {
        // The transit file holds two relationships.block elements among other content that is not
        // expected to be copied.
        File transit = new File(dir, "transit.xml");
        Files.writeString(transit.toPath(), "<t><x>skipped</x><relationships.block><relationship rel.ID=\"c1\"/></relationships.block>"
            + "<x>skipped</x><relationships.block><relationship rel.ID=\"c2\"/></relationships.block></t>");
        String out = run(f("LinkMergeFilter", p("linkingFileName", transit.getPath())),
            "<n-load><n-document><body>text</body></n-document><n-document>2</n-document><n-document>3</n-document></n-load>");
        // The first two n-document elements get the blocks in file order, each as the first child,
        // and the third gets none because the blocks are used up; the writer renders the
        // self-closing relationship with an explicit end tag. Cutting at "<n-load>" drops whatever
        // the writer puts before the root.
        assertEquals("<n-load><n-document><relationships.block><relationship rel.ID=\"c1\"></relationship></relationships.block><body>text</body></n-document>"
            + "<n-document><relationships.block><relationship rel.ID=\"c2\"></relationship></relationships.block>2</n-document>"
            + "<n-document>3</n-document></n-load>", out.substring(out.indexOf("<n-load>")));
    }

    @Test
    void linkPreparationFilterTurnsCitesIntoLinksAnchorsAndErrors() throws Exception {
        // One relationship per case: links with and without a publication number, an error and an
        // anchor with summary IDs, a citation with neither, a dynamic image link, and two
        // relationships of another type.
        String block = "<relationships.block>"
            + rel("c1", "citation", "t1", md("create-link", "yes") + md("type", "static") + md("target", "I1") + md("pub-num", "LQR"))
            + rel("c2", "citation_error", "t2", md("create-link", "no") + md("summaryID", "S7"))
            + rel("c3", "citation", "t3", md("create-link", "no") + md("summaryID", "S8"))
            + rel("c4", "citation", "t4", md("create-link", "no"))
            + rel("i1", "citation", "t5", md("create-link", "yes") + md("type", "dynamic") + md("target", "I5"))
            + rel("c5", "citation", "t6", md("create-link", "yes") + md("type", "static") + md("target", "I6"))
            + rel("c6", "other", "t7", md("create-link", "no") + md("summaryID", "S9"))
            + rel("c7", "other", "t8", md("create-link", "yes") + md("type", "static") + md("target", "I8") + md("pub-num", "LQR"))
            + "</relationships.block>";
        String out = run(f("LinkPreparationFilter", ""), "<n-document>" + block + "<p><cite ID=\"c1\">a</cite>"
            + "<cite ID=\"c2\">b</cite><subcite ID=\"c2\">b2</subcite><cite ID=\"c3\">c</cite><cite ID=\"c4\">d</cite><image ID=\"i1\"/>"
            + "<cite ID=\"c5\">e</cite><subcite ID=\"c5\">e2</subcite><cite ID=\"c6\">f</cite><subcite ID=\"c6\">f2</subcite><subcite ID=\"c7\">g</subcite></p></n-document>");
        // Expected mapping: create-link yes with a static target gives a .link with tuuid and, if
        // pub-num is present, pubid; citation_error gives .error; a citation with only a summaryID
        // gives .anchor; a dynamic target gives image.link with logical. A citation with neither,
        // and both "other" relationships, stay unchanged. A subcite sharing its cite's ID is
        // treated the same way, and the relationships block itself is dropped from the output.
        assertEquals("<n-document><p><cite.link tuuid=\"I1\" pubid=\"LQR\" ID=\"c1\">a</cite.link>"
            + "<cite.error summaryID=\"S7\" ID=\"c2\">b</cite.error><subcite.error summaryID=\"S7\" ID=\"c2\">b2</subcite.error>"
            + "<cite.anchor summaryID=\"S8\" ID=\"c3\">c</cite.anchor><cite ID=\"c4\">d</cite>"
            + "<image.link logical=\"I5\" ID=\"i1\"></image.link><cite.link tuuid=\"I6\" ID=\"c5\">e</cite.link><subcite.link tuuid=\"I6\" ID=\"c5\">e2</subcite.link>"
            + "<cite ID=\"c6\">f</cite><subcite ID=\"c6\">f2</subcite><subcite ID=\"c7\">g</subcite></p></n-document>", out.substring(out.indexOf("<n-document>")));

        // A block without link metadata leaves each element as it is.
        out = run(f("LinkPreparationFilter", ""), "<n-document><relationships.block><relationship rel.ID=\"c1\" relationship.type=\"citation\">"
            + "<resource role=\"target\" ID=\"t1\"/></relationship></relationships.block><p><cite ID=\"c1\">a</cite><subcite ID=\"c1\">b</subcite><image ID=\"c1\"/></p></n-document>");
        assertEquals("<n-document><p><cite ID=\"c1\">a</cite><subcite ID=\"c1\">b</subcite><image ID=\"c1\"></image></p></n-document>",
            out.substring(out.indexOf("<n-document>")));
    }

    /**
     * The target resource and the metadata block both use the target ID, with the block's owner
     * set to it; values are not escaped.
     */
    private static String rel(String id, String type, String target, String mds) {
        return "<relationship rel.ID=\"" + id + "\" relationship.type=\"" + type + "\"><resource role=\"target\" ID=\"" + target
            + "\"/><lnk.md.b owner=\"" + target + "\">" + mds + "</lnk.md.b></relationship>";
    }

    /**
     * One metadata field with a single value element.
     */
    private static String md(String field, String value) {
        return "<md f=\"" + field + "\"><v>" + value + "</v></md>";
    }

    /** New cites are registered and found again, in the same run and in a later one that registers nothing. */
    @Test
    void cascadeLinkResolverRegistersNewTargetsAndFindsThemAgain() throws Exception {
        // The LinkingFilter tags the cites first; the resolver then uses each cite's
        // normalizedcite attribute as the legacy ID and registers a target for any ID it does not
        // yet know.
        String chain = linking("JournalPatternEngine", "journals.xml", "") + f("LinkResolutionFilter",
            p("domain", dom) + p("legacyIDAttributeName", "normalizedcite") + p("registerTargets", "true"));
        String out = run(chain, "<d><p>In 12 L.Q.R. 34 and 101 LQR 7.</p><p>Again 12 L.Q.R. 34.</p></d>");
        List<String> uuids = all("tuuid=\"(\\w+)\"", out);
        assertEquals(3, uuids.size(), out);
        // The repeated "12 L.Q.R. 34" is expected to resolve to the same target as its first
        // occurrence, and "101 LQR 7" to a different one.
        assertEquals(uuids.get(0), uuids.get(2));
        assertNotEquals(uuids.get(0), uuids.get(1));

        // The same domain makes the first run's registrations visible. Without registerTargets,
        // "101 LQR 7" should resolve to the uuid registered before, while the unknown "9 LQR 9"
        // gets no tuuid.
        String again = run(f("LinkResolutionFilter", p("domain", dom)),
            "<d><a tlr-class=\"hypertext-ref\" wlserial=\"101 LQR 7\">x</a><a tlr-class=\"hypertext-ref\" wlserial=\"9 LQR 9\">y</a></d>");
        assertEquals(List.of(uuids.get(1)), all("tuuid=\"(\\w+)\"", again));
    }

    @Test
    void linkResolutionRefusesAMetadataListWithoutDocumentScope() {
        // Exception.class accepts any exception type, so only the exact message identifies the
        // expected failure.
        Exception e = assertThrows(Exception.class, () -> run(f("LinkResolutionFilter", p("domain", dom)
            + p("metadataList", "d/idioma")), "<d><idioma>eng</idioma></d>"));
        assertEquals("Missing document scope when metadata list was specified.", e.getMessage());
    }

    /** A link holding an element is closed under its new name, inside its link block. */
    @Test
    void resolvedLinkWithAChildElementClosesBeforeItsBlock() throws Exception {
        // The a element is renamed link and wrapped in an lb block; it contains a b child, yet it
        // must close before lb does, leaving " after" outside the block.
        String out = run(f("LinkResolutionFilter", p("domain", dom) + p("registerTargets", "true")
                + p("linkBlockName", "lb") + p("linkElementName", "link")),
            "<d><a tlr-class=\"hypertext-ref\" wlserial=\"R1\">see <b>this</b> one</a> after</d>");
        // (?s) lets .* cross any line breaks the writer puts before <d>.
        assertTrue(out.matches("(?s).*<d><lb><link tlr-class=\"hypertext-ref\" wlserial=\"R1\" tuuid=\"\\w+\">see <b>this</b> one</link></lb> after</d>"), out);
    }

    /**
     * Two records share marginal number 1234 and image number 2 and differ only in language; the
     * third adds article.id 7. md.uuid starts empty, and uuidOf later reads a value from it, so
     * registration is expected to fill it.
     */
    private static final String IMAGES = "<image.record><metadata.block><md.uuid/><md.legacy.id>1234_2_spa.jpg</md.legacy.id>"
        + "<marginal.number>1234</marginal.number><image.number>2</image.number><language>spa</language></metadata.block></image.record>"
        + "<image.record><metadata.block><md.uuid/><md.legacy.id>1234_2_eng.jpg</md.legacy.id>"
        + "<marginal.number>1234</marginal.number><image.number>2</image.number><language>eng</language></metadata.block></image.record>"
        + "<image.record><metadata.block><md.uuid/><md.legacy.id>1234_a7_1_spa.jpg</md.legacy.id><marginal.number>1234</marginal.number>"
        + "<article.id>7</article.id><image.number>1</image.number><language>spa</language></metadata.block></image.record>";

    /**
     * The image records come before doc, so they are registered before any reference is resolved;
     * more is appended to the resolution filter's parameters, and the language is read from the
     * idioma path inside each doc.
     */
    private String aranzadi(String more, String doc) throws Exception {
        return run(f("AuthorityRegistrationFilter", p("domain", dom) + p("subDocElements", "image.record")
                + p("indexedMetadataElements", "marginal.number;article.id;image.number;language"))
            + f("LinkResolutionFilter", p("domain", dom)
                + p("resolverName", "com.caltarix.cascade.linking.resolver.AranzadiImageLinkResolution")
                + p("decoderFilePath", "src/main/resources/com/caltarix/cascade/util/namedecoder.xml")
                + p("documentScope", "doc") + p("metadataList", "r/doc/metadata.block/idioma") + more),
            "<r>" + IMAGES + doc + "</r>");
    }

    /**
     * The trailing "<" makes the legacy ID match up to the end of the element; get(0) throws if
     * the record is not in the output.
     */
    private static String uuidOf(String out, String legacyId) {
        return all("<md.uuid>(\\w+)</md.uuid><md.legacy.id>" + legacyId + "<", out).get(0);
    }

    /** Decoded references pick the image in the document's language, else the Spanish one. */
    @Test
    void aranzadiResolutionDecodesReferencesAndPicksTheDocumentLanguage() throws Exception {
        String out = aranzadi("", "<doc><metadata.block><idioma>eng</idioma></metadata.block><p>"
            + "<i tlr-class=\"hypertext-ref\" wlserial=\"1234_2\">f</i><i tlr-class=\"hypertext-ref\" wlserial=\"1234_a7_1\">g</i>"
            + "<i tlr-class=\"hypertext-ref\" wlserial=\"1234_2_spa.jpg\">h</i></p></doc>");
        // 1234_2 in an English document picks the _eng image; 1234_a7_1 exists only in Spanish and
        // falls back to it; the full legacy ID 1234_2_spa.jpg picks exactly that record.
        assertEquals(List.of(uuidOf(out, "1234_2_eng.jpg"), uuidOf(out, "1234_a7_1_spa.jpg"), uuidOf(out, "1234_2_spa.jpg")),
            all("<i [^>]*tuuid=\"(\\w+)\"", out));
    }

    /** A first candidate without language metadata does not keep the one in the document's language from being picked. */
    @Test
    void aranzadiResolutionReadsEachCandidatesOwnLanguage() throws Exception {
        // This record has no language element at all.
        String image = "<image.record><metadata.block><md.uuid/><md.legacy.id>5678_3_x.jpg</md.legacy.id><marginal.number>5678</marginal.number>"
            + "<image.number>3</image.number></metadata.block></image.record>";
        // The copy gets the _eng legacy ID and a language element inserted right after
        // image.number, so it is the second candidate for 5678_3.
        String out = aranzadi("", image + image.replace("_x.jpg", "_eng.jpg").replace("</image.number>", "</image.number><language>eng</language>")
            + "<doc><metadata.block><idioma>eng</idioma></metadata.block><p><i tlr-class=\"hypertext-ref\" wlserial=\"5678_3\">f</i></p></doc>");
        assertEquals(List.of(uuidOf(out, "5678_3_eng.jpg")), all("<i [^>]*tuuid=\"(\\w+)\"", out));
    }

    /** The filter's settings reach the inner resolver: here it matches the reference as a metadata value. */
    @Test
    void aranzadiResolutionHandsItsConfigurationToTheGenericResolver() throws Exception {
        // With useLegacyIdAs set to indexedMetadata, the reference "7" is matched against the
        // indexed values, and only the third record has 7 as a value, in article.id.
        String out = aranzadi(p("useLegacyIdAs", "indexedMetadata"),
            "<doc><p><i tlr-class=\"hypertext-ref\" wlserial=\"7\">g</i></p></doc>");
        assertEquals(List.of(uuidOf(out, "1234_a7_1_spa.jpg")), all("<i [^>]*tuuid=\"(\\w+)\"", out));
    }
}
