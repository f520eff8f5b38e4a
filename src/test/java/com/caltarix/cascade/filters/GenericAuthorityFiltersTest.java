package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.util.NASPretender;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** The Generic Authority filters, run through FilterChainFilter against the in-memory registry of the JVM. */
class GenericAuthorityFiltersTest {

    @TempDir
    File dir;

    /** A domain of its own for each test, since the registry is shared by the JVM. */
    private final String dom = "d" + System.nanoTime();

    private static String f(String filter, String params) {
        return "<filter class='com.caltarix.cascade.filters." + filter + "'>" + params + "</filter>";
    }

    private static String p(String name, String value) {
        return "<parameter name='" + name + "' value='" + value + "'/>";
    }

    /** Runs the input through the chain of filters; the main output file is dir/out.xml. */
    private String run(String filters, String input) throws Exception {
        File cfg = new File(dir, "chain-" + System.nanoTime() + ".cascade");
        Files.writeString(cfg.toPath(), "<filterchain>" + filters + "</filterchain>");
        CharArrayWriter out = new CharArrayWriter();
        new EnhancedXMLWriterFilter(FilterChainFilterTest.chain(dir, cfg), out).parse(new InputSource(new StringReader(input)));
        return out.toString();
    }

    private static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    /** The messages the Generic Authority logs for the rows it is given while the runnable runs. */
    private static List<String> gaLog(Callable run) throws Exception {
        List<String> messages = new ArrayList<>();
        Logger log = Logger.getLogger("com.westgroup.publishingservices.genericauthority.GenericAuthority");
        Handler h = new Handler() {
            public void publish(LogRecord r) { messages.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        log.addHandler(h);
        try {
            run.call();
        } finally {
            log.removeHandler(h);
        }
        return messages;
    }

    interface Callable {
        void call() throws Exception;
    }

    private static String doc(String uuid, String legacy, String cite, String checksum) {
        return "<document><metadata.block><md.uuid>" + uuid + "</md.uuid><md.legacy.id>" + legacy + "</md.legacy.id>"
                + "<md.doc.family.uuid/><md.primary.cite>" + cite + "</md.primary.cite>"
                + (checksum == null ? "" : "<md.checksum>" + checksum + "</md.checksum>") + "</metadata.block><body/></document>";
    }

    @Test
    void authorityRegistrationKeepsUuidsAndIndexesMetadata() throws Exception {
        String arf = f("AuthorityRegistrationFilter", p("domain", dom) + p("indexedMetadataElements", "md.checksum"));
        String out = run(arf, "<docs>" + doc("", "L1", "C1", null) + doc("", "L2", "C2", null) + doc("", "L1", "C1", null) + "</docs>");
        List<String> uuids = all("<md.uuid>(I[0-9A-F]{32})</md.uuid>", out);
        assertEquals(3, uuids.size(), out);
        assertEquals(uuids.get(0), uuids.get(2), "an id seen twice keeps its UUID");
        assertNotEquals(uuids.get(0), uuids.get(1), "an unknown id is registered with a new UUID");
        assertEquals(uuids.get(0), all("<md.uuid>(I[0-9A-F]{32})</md.uuid>", run(arf, "<docs>" + doc("", "L1", "C1", null) + "</docs>")).get(0));

        // Both ids given: the doc family UUID is written, and each block's checksum is indexed under its own UUID.
        String u = String.format("I%032X", System.nanoTime());
        out = run(arf, "<docs>" + doc(u, "L4", "C4", "k1") + doc(u, "L4", "C4", "k2") + "</docs>");
        assertEquals(2, all("<md.doc.family.uuid>(" + NASPretender.getUUID("C4", "CRC32") + ")</md.doc.family.uuid>", out).size(), out);
        String clip = f("NovusPrismClipdateFilter", p("domain", dom) + p("uuid", "metadata.block/md.uuid")
                + p("clipdateComparatorPath", "md.checksum") + p("documentElements", "document"));
        assertFalse(run(clip, "<docs>" + doc(u, "L4", "C4", "k2") + "</docs>").contains("prism-clipdate"), "k2 is stored");
        assertTrue(run(clip, "<docs>" + doc(u, "L4", "C4", "k3") + "</docs>").contains("<prism-clipdate>"), "k3 differs");
    }

    @Test
    void authorityRegistrationFindsThePreRegisteredUuidByTextWithAnEntity() throws Exception {
        String u = String.format("I%032X", System.nanoTime());
        run(f("AuthorityRegistrationFilter", p("domain", dom) + p("indexedMetadataElements", "md.pubid")),
                "<docs><document><metadata.block><md.uuid>" + u + "</md.uuid><md.legacy.id>L1</md.legacy.id>"
                + "<md.pubid>A&amp;B</md.pubid></metadata.block></document></docs>");
        String out = run(f("AuthorityRegistrationFilter", p("domain", dom) + p("preRegisteredMetaElem", "md.pubid")
                + p("preRegisteredMetaName", "md.pubid")),
                "<docs><document><metadata.block><md.uuid/><md.legacy.id>L2</md.legacy.id>"
                + "<md.pubid>A&amp;B</md.pubid></metadata.block></document></docs>");
        assertEquals(List.of(u), all("<md.uuid>(I[0-9A-F]{32})</md.uuid>", out), out);
    }

    @Test
    void deleteLooksUpALegacyIdInEveryDomainEvenWhenTheFirstLacksIt() throws Exception {
        String toc = dom + "t";
        String uuid = all("<md.uuid>(I[0-9A-F]{32})</md.uuid>",
                run(f("AuthorityRegistrationFilter", p("domain", toc)), "<docs>" + doc("", "L9", "C9", null) + "</docs>")).get(0);
        run(f("DeleteFilter", p("dataUnitContainer", "document") + p("legacyIdElement", "metadata.block/md.legacy.id")
                + "<compound-parameter name='novusTypeInfoGroup'><parameter-group>" + p("docDomain", dom) + p("fileSuffix", "_doc")
                + "</parameter-group><parameter-group>" + p("tocDomain", toc) + p("fileSuffix", "_toc") + "</parameter-group></compound-parameter>"),
                "<docs>" + doc("", "L9", "C9", null) + "</docs>");
        String tocDeletes = ChildJvm.read(new File(dir, "out_toc.xml"));
        assertTrue(tocDeletes.endsWith("<n-load><n-node guid=\"" + uuid + "\" control=\"DELBRANCH\"></n-node></n-load>"), tocDeletes);
    }

    @Test
    void relationshipTakesTheCiteOfItsOwnDocumentOnly() throws Exception {
        String chain = f("AuthorityRegistrationFilter", p("domain", dom)) + f("RelationshipAddFilter", p("domain", dom)
                + p("document_element", "document") + p("document_type", "case") + p("document_normalized_cite", "md.primary.cite") + p("link_type", "cites"));
        String[] out = new String[1];
        List<String> log = gaLog(() -> out[0] = run(chain, "<docs>" + doc("", "L1", "C1", null)
                + "<document><metadata.block><md.uuid/><md.legacy.id>L2</md.legacy.id><md.primary.cite/></metadata.block>"
                + "<cascade.container id='L1' contenttype='statute'/></document></docs>"));
        List<String> uuids = all("<md.uuid>(I[0-9A-F]{32})</md.uuid>", out[0]);
        assertEquals(List.of("Relationship " + uuids.get(1) + " (case, null, " + dom + ") cites " + uuids.get(0) + " (statute)"), log);
    }

    @Test
    void clipdateForUuidOnTheDocumentElement() throws Exception {
        String clip = f("NovusPrismClipdateFilter", p("domain", dom) + p("uuid", "document@uuid")
                + p("clipdateComparatorPath", "md.checksum") + p("documentElements", "document"));
        String out = run(clip, "<docs><document uuid='I00000000000000000000000000000001'><md.checksum>a</md.checksum></document>"
                + "<document uuid='I00000000000000000000000000000002'><md.checksum>b</md.checksum></document></docs>");
        assertEquals(2, all("<md.checksum>.</md.checksum><prism-clipdate>(\\d{14})</prism-clipdate>", out).size(), out);
    }

    @Test
    void clipdateLooksUpTheOwnTextOfIndentedElements() throws Exception {
        String clip = f("NovusPrismClipdateFilter", p("domain", dom) + p("legacyID", "md.legacy.id")
                + p("clipdateComparatorPath", "md.checksum") + p("documentElements", "document"));
        String out = run(f("AuthorityRegistrationFilter", p("domain", dom) + p("indexedMetadataElements", "md.checksum")) + clip
                + clip.replace("legacyID' value='md.legacy.id", "uuid' value='md.uuid"),
                "<docs>\n <document>\n  <metadata.block>\n   <md.uuid>I11111111111111111111111111111111</md.uuid>\n   <md.legacy.id>A1</md.legacy.id>"
                + "\n   <md.doc.family.uuid/><md.primary.cite>C1</md.primary.cite>\n   <md.checksum>k1</md.checksum>\n  </metadata.block>\n </document>\n</docs>");
        assertFalse(out.contains("prism-clipdate"), out);
    }

    @Test
    void containerRegisteredOnceAndDeletedWhenSeenAgain() throws Exception {
        File in = new File(dir, "in");
        File out = new File(dir, "out");
        String input = "<doc><md><cite>ABC</cite><vol>12</vol><type>statute</type></md><body>x</body></doc>";
        ChildJvm.write(new File(in, "a.xml"), input);
        ChildJvm.write(new File(in, "b.xml"), input);
        File cfg = ChildJvm.write(new File(dir, "crf.cascade"), "<filterchain>" + f("ContainerRegistrationFilter", p("productType", "STAT")
                + "<compound-parameter name='products'><parameter-group>" + p("productKey", "STAT:CURRENT") + p("docTypes", "statute")
                + p("docDomain", dom) + p("docNormalizedCitePath", "md/cite;lit_-;md/vol") + p("docTypePath", "md/type")
                + p("docContainerElement", "doc/body") + "</parameter-group></compound-parameter>") + "</filterchain>");
        ChildJvm.run(dir, null, "com.caltarix.cascade.drivers.DirectoryDriver", "-id", in.getPath(), "-od", out.getPath(), "-cf", cfg.getPath());
        String container = "<cascade.container tlr-class=\"container-ref\" normalizedcite=\"ABC-12\" contenttype=\"statute\" "
                + "relativeversion=\"CURRENT\" uuid=\"(I[0-9A-F]{32})\"></cascade.container><body>";
        List<String> uuids = all(container, ChildJvm.read(new File(out, "a.xml")));
        uuids.addAll(all(container, ChildJvm.read(new File(out, "b.xml"))));
        assertEquals(2, uuids.size());
        assertEquals(uuids.get(0), uuids.get(1));
        String[] deletes = out.list((d, name) -> name.endsWith("_CONTAINER_DELETE.xml"));
        assertEquals(1, deletes.length, "only the second file finds the container registered");
        assertTrue(ChildJvm.read(new File(out, deletes[0])).contains("<deletes contenttype=\"statute\" relativeversion=\"CURRENT\"><delete normalizedcite=\"ABC-12\"></delete></deletes>"));
    }

    @Test
    void containerCiteLeavesOutAMissingPart() throws Exception {
        String out = run(f("ContainerRegistrationFilter", p("productType", "STAT") + "<compound-parameter name='products'><parameter-group>"
                + p("productKey", "STAT:CURRENT") + p("docTypes", "statute") + p("docDomain", dom) + p("docNormalizedCitePath", "md/cite;lit_-;md/page;lit_/;md/vol")
                + p("docTypePath", "md/type") + p("docContainerElement", "doc/body") + "</parameter-group></compound-parameter>"),
                "<doc><md><cite>XYZ</cite><vol>12</vol><type>statute</type></md><body>x</body></doc>");
        assertTrue(out.contains("normalizedcite=\"XYZ-/12\""), out);
    }

    @Test
    void nasRegistrationAddsUuidAfterLegacyId() throws Exception {
        String out = run(f("NASRegistrationFilter", p("legacyIDElement", "legacy")),
                "<docs><doc><legacy>A1</legacy></doc><doc><legacy>B2</legacy></doc></docs>");
        assertTrue(out.endsWith("<docs><doc><legacy>A1</legacy><uuid>" + NASPretender.getUUID("A1") + "</uuid></doc>"
                + "<doc><legacy>B2</legacy><uuid>" + NASPretender.getUUID("B2") + "</uuid></doc></docs>"), out);
    }

    @Test
    void clonedGuidsAreRegistered() throws Exception {
        String clone = f("CloneFilter", p("persistGuids", "true") + p("domain", dom)
                + p("replaceElements", "doc/id") + p("replaceAttributes", "doc/ref@target"));
        String out = run(clone, "<docs><doc><id>abc</id><ref target='t1'/></doc><doc><id>abc</id><ref target='t2'/></doc></docs>");
        List<String> ids = all("<id orig_content=\"abc\">(I[0-9A-F]{32})</id>", out);
        List<String> targets = all("target=\"(I[0-9A-F]{32})\"", out);
        assertEquals(2, ids.size(), out);
        assertEquals(ids.get(0), ids.get(1));
        assertEquals(2, targets.size(), out);
        assertNotEquals(targets.get(0), targets.get(1));
        assertEquals(targets.get(1), all("target=\"(I[0-9A-F]{32})\"", run(clone, "<doc><id>x</id><ref target='t2'/></doc>")).get(0));
    }

    @Test
    void deletesFoundByLegacyIdMetadataAndRelationships() throws Exception {
        String norm = dom + "n";
        String arf = f("AuthorityRegistrationFilter", p("domain", dom) + p("indexedMetadataElements", "md.pubid"));
        String docs = "<docs><document action='DEL'><metadata.block><md.uuid/><md.legacy.id>L1</md.legacy.id><md.pubid>P1</md.pubid></metadata.block></document>"
                + "<document action='ADD'><metadata.block><md.uuid/><md.legacy.id>L2</md.legacy.id><md.pubid>P2</md.pubid></metadata.block></document>"
                + "<document action='DEL'><metadata.block><md.uuid/><md.legacy.id>L3</md.legacy.id><md.pubid>P1</md.pubid></metadata.block></document></docs>";
        List<String> uuids = all("<md.uuid>(I[0-9A-F]{32})</md.uuid>", run(arf, docs));
        String rel = run(f("RelationshipResolver", p("relationshipElement", "rel") + p("relationshipBaseElement", "rel/base")
                + p("relationshipTargetElement", "rel/target") + p("relationshipPayloadElement", "rel/info") + p("relationshipType", "cites")
                + p("registerRelationships", "true") + p("domain", norm)),
                "<r><rel><base>" + uuids.get(0) + "</base><target>T</target><info/></rel></r>");
        String relGuid = all("<n-relationship guid=\"(I[0-9A-F]{32})\"", rel).get(0);

        run(f("DeleteFilter", p("dataUnitContainer", "document") + p("legacyIdElement", "metadata.block/md.legacy.id")
                + p("deleteElemOrAttribute", "document@action") + p("deleteNormUsingDocGuids", "true")
                + "<compound-parameter name='metadataGroup'><parameter-group>" + p("metadata.block/md.pubid", "md.pubid") + "</parameter-group></compound-parameter>"
                + "<compound-parameter name='novusTypeInfoGroup'><parameter-group>" + p("docDomain", dom) + p("fileSuffix", "_doc") + p("dataId", "D1")
                + "</parameter-group><parameter-group>" + p("normDomain", norm) + p("fileSuffix", "_norm") + "</parameter-group></compound-parameter>"), docs);
        String docDeletes = ChildJvm.read(new File(dir, "out_doc.xml"));
        assertTrue(docDeletes.endsWith("<n-load dataid=\"D1\"><n-document guid=\"" + uuids.get(0) + "\" control=\"DEL\"></n-document>"
                + "<n-document guid=\"" + uuids.get(2) + "\" control=\"DEL\"></n-document></n-load>")
                || docDeletes.endsWith("<n-load dataid=\"D1\"><n-document guid=\"" + uuids.get(2) + "\" control=\"DEL\"></n-document>"
                + "<n-document guid=\"" + uuids.get(0) + "\" control=\"DEL\"></n-document></n-load>"), docDeletes);
        assertTrue(ChildJvm.read(new File(dir, "out_norm.xml")).endsWith("<n-load><n-relationship guid=\"" + relGuid + "\" control=\"DEL\"></n-relationship></n-load>"));
    }

    @Test
    void hostLoadedFlagFollowsEachDocumentsControl() throws Exception {
        String input = "<n-load><n-document control='ADD'><md.uuid>I00000000000000000000000000000001</md.uuid></n-document>"
                + "<n-document control='DEL'><md.uuid>I00000000000000000000000000000002</md.uuid></n-document>"
                + "<n-document control='ADD'><md.uuid>I00000000000000000000000000000003</md.uuid></n-document>"
                + "<n-document control='DEL'><md.uuid>I00000000000000000000000000000004</md.uuid></n-document>"
                + "<n-document><md.uuid>I00000000000000000000000000000005</md.uuid></n-document></n-load>";
        List<String> log = gaLog(() -> run(f("HostUpdateFilter", p("name", "h1")), input));
        assertEquals(List.of("Host h1 of I00000000000000000000000000000001: location Novus, loaded true",
                "Host h1 of I00000000000000000000000000000002: location Novus, loaded false",
                "Host h1 of I00000000000000000000000000000003: location Novus, loaded true",
                "Host h1 of I00000000000000000000000000000004: location Novus, loaded false",
                "Host h1 of I00000000000000000000000000000005: location Novus, loaded true"), log);

        // Configured control values, and the UUID in an attribute of the document element: one update per document.
        log = gaLog(() -> run(f("HostUpdateFilter", p("name", "h2") + p("documentUUID", "n-document@guid")
                + p("controlElementName", "n-document@action") + p("controlValue", "REMOVE")),
                "<n-load><n-document guid='I00000000000000000000000000000001' action='REMOVE'><a>x</a><b>y</b></n-document>"
                + "<n-document guid='I00000000000000000000000000000002' action='ADD'><a>z</a></n-document></n-load>"));
        assertEquals(List.of("Host h2 of I00000000000000000000000000000001: location Novus, loaded false",
                "Host h2 of I00000000000000000000000000000002: location Novus, loaded true"), log);

        // The control in an element: a record without one gets the configured flag, not the previous record's.
        log = gaLog(() -> run(f("HostUpdateFilter", p("name", "h3") + p("documentUUID", "rec/id")
                + p("controlElementName", "rec/status") + p("controlValue", "GONE")),
                "<recs><rec><status>GONE</status><id>I00000000000000000000000000000001</id></rec>"
                + "<rec><id>I00000000000000000000000000000002</id></rec></recs>"));
        assertEquals(List.of("Host h3 of I00000000000000000000000000000001: location Novus, loaded false",
                "Host h3 of I00000000000000000000000000000002: location Novus, loaded true"), log);
    }

    @Test
    void relationshipsAddedToContainersResolvedByLegacyId() throws Exception {
        String chain = f("AuthorityRegistrationFilter", p("domain", dom)) + f("RelationshipAddFilter", p("domain", dom)
                + p("document_element", "document") + p("document_type", "case") + p("document_normalized_cite", "md.primary.cite") + p("link_type", "cites"));
        String[] out = new String[1];
        List<String> log = gaLog(() -> out[0] = run(chain, "<docs>" + doc("", "L1", "C1", null)
                + "<document><metadata.block><md.uuid/><md.legacy.id>L2</md.legacy.id><md.primary.cite>C2</md.primary.cite></metadata.block>"
                + "<cascade.container id='L1' contenttype='statute'/></document>" + doc("", "L3", "C3", null) + "</docs>"));
        List<String> uuids = all("<md.uuid>(I[0-9A-F]{32})</md.uuid>", out[0]);
        assertEquals(List.of("Relationship " + uuids.get(1) + " (case, C2, " + dom + ") cites " + uuids.get(0) + " (statute)"), log);
    }

    @Test
    void relationshipPayloadsKeepTheirOwnText() throws Exception {
        String out = run(f("RelationshipResolver", p("relationshipElement", "rel") + p("relationshipBaseElement", "rel/base")
                + p("relationshipTargetElement", "rel/target") + p("relationshipPayloadElement", "rel/info") + p("relationshipType", "cites")
                + p("domain", dom)),
                "<d><rel><base>A</base><target>B</target><info><x>1</x> one &amp; more</info></rel>"
                + "<rel><base>A</base><target>C</target><info><x>2</x> two</info></rel></d>");
        assertTrue(out.endsWith("<n-load dataid=\"NOVUS_PREP_DEFAULT_DATA_ID\"><n-relationship guid=\"" + NASPretender.getUUID("AB", "CRC32")
                + "\" control=\"ADD\"><n-relbase>A</n-relbase><n-reltarget>B</n-reltarget><n-reltype>cites</n-reltype>"
                + "<n-relpayload><![CDATA[<info><x>1</x> one &amp; more</info>]]></n-relpayload></n-relationship>"
                + "<n-relationship guid=\"" + NASPretender.getUUID("AC", "CRC32") + "\" control=\"ADD\"><n-relbase>A</n-relbase><n-reltarget>C</n-reltarget>"
                + "<n-reltype>cites</n-reltype><n-relpayload><![CDATA[<info><x>2</x> two</info>]]></n-relpayload></n-relationship></n-load>"), out);
    }

    @Test
    void relationshipTypeReadForEachRelationship() throws Exception {
        String out = run(f("RelationshipResolver", p("relationshipElement", "rel") + p("relationshipBaseElement", "rel/base")
                + p("relationshipTargetElement", "rel/target") + p("relationshipPayloadElement", "rel/info") + p("relationshipTypeElement", "rel/type")
                + p("domain", dom)), "<d><rel><base>A</base><target>B</target><type>cites</type><info/></rel>"
                + "<rel><base>A</base><target>C</target><type>overrules</type><info/></rel></d>");
        assertEquals(List.of("cites", "overrules"), all("<n-reltype>(\\w+)</n-reltype>", out));
    }

    @Test
    void relationshipDocumentStartsWithItsDeclaration() throws Exception {
        String out = run(f("RelationshipDocumentBuilder", p("relationshipBasePath", "rel/base") + p("relationshipTargetPath", "rel/target")
                + p("relationshipBlockPath", "rel") + p("relationshipPayloadPath", "rel/info")),
                "<d><rel><base>A</base><target>B</target><info><x>1</x></info></rel><rel><base>C</base><info>t</info></rel></d>");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator() + "<relationshipDoc>"
                + "<relationship><relationshipBase>A</relationshipBase><relationshipTarget>B</relationshipTarget><payload><info><x>1</x></info></payload></relationship>"
                + "<relationship><relationshipBase>C</relationshipBase><payload><info>t</info></payload></relationship></relationshipDoc>", out);
    }
}
