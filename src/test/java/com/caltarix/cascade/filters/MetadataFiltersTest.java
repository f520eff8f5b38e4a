/*
 * Runs the metadata filters end to end and checks both their main output and the side files they
 * write. Most tests write an input and a one-filter chain config into the temp folder, call
 * DefaultDriver.main in this JVM, and compare the result. One test wraps LegacyMetadataFilter
 * directly around a SAX reader so it can record the element events across two parses. The lookup
 * tables for serials and case data are files in the temp folder, and system properties point to
 * them; those properties are set before each run.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;
import com.caltarix.cascade.filters.west.LegacyMetadataFilter;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class MetadataFiltersTest {

    /**
     * Expected start of every driver output: the XML declaration followed by the platform line
     * separator, so the exact comparisons hold on any operating system.
     */
    static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator();
    /**
     * Requires an integer md.ccserial followed by an optional md.cmsid, so DOC1 and DOC2 both pass
     * it and only the schematron can reject DOC2.
     */
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='metadata.block'><xs:complexType>"
            + "<xs:sequence><xs:element name='md.ccserial' type='xs:integer'/><xs:element name='md.cmsid' minOccurs='0'/></xs:sequence>"
            + "</xs:complexType></xs:element></xs:schema>";
    /**
     * Fails any metadata.block that lacks md.cmsid; the assert text reappears in the report check
     * below.
     */
    static final String SCH = "<schema xmlns='http://www.ascc.net/xml/schematron'><pattern name='ids'><rule context='metadata.block'>"
            + "<assert test='md.cmsid'>The cms id is missing</assert></rule></pattern></schema>";
    /**
     * DOC1 passes both checks, DOC2 fails only the schematron rule, and DOC3 has no metadata.block
     * to check at all.
     */
    static final String DOC1 = "<doc><metadata.block><md.ccserial>1</md.ccserial><md.cmsid>C1</md.cmsid></metadata.block><p>one</p></doc>";
    static final String DOC2 = "<doc><metadata.block><md.ccserial>2</md.ccserial></metadata.block><p>two</p></doc>";
    static final String DOC3 = "<doc><p>no block</p></doc>";

    @TempDir
    File dir;

    /**
     * Every call overwrites in.xml, chain.cascade and out.xml in the same folder, so a test reads
     * its side files before running again.
     */
    private String run(String input, String filter, String params) throws Exception {
        File in = ChildJvm.write(new File(dir, "in.xml"), input);
        // DIR/ in params becomes the temp folder path, so a value such as 'DIR/md.xsd' points at
        // the schema the test just wrote.
        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain><filter class='com.caltarix.cascade.filters."
                + filter + "'>" + params.replace("DIR/", dir.getPath() + "/") + "</filter></filterchain>");
        File out = new File(dir, "out.xml");
        // The argument order is input, output, config. Because main runs in this JVM, system
        // properties set by the test are visible to the filter.
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        return ChildJvm.read(out);
    }

    @Test
    void metadataWriterFilterRemovesFailingBlocksAndPassesDocumentsWithoutOne() throws Exception {
        ChildJvm.write(new File(dir, "md.xsd"), XSD);
        ChildJvm.write(new File(dir, "md.sch"), SCH);
        String out = run("<root>" + DOC1 + DOC2 + DOC3 + "</root>", "MetadataWriterFilter",
                "<parameter name='root_element' value='root'/><parameter name='doc_element' value='doc'/>"
                + "<parameter name='schema' value='DIR/md.xsd'/><parameter name='schematron' value='DIR/md.sch'/>");
        // DOC2 is removed from the main output, while DOC3, having no block, passes through with
        // DOC1.
        assertEquals(DECL + "<root>" + DOC1 + DOC3 + "</root>", out);
        // Rejected documents go to a sibling file named by appending -err.xml to the output path,
        // under the same root element.
        assertEquals(DECL + "<root>" + DOC2 + "</root>", ChildJvm.read(new File(dir, "out.xml-err.xml")));
        String report = ChildJvm.read(new File(dir, "out.xml-report.xml"));
        // The failing block is identified by its serial, and by a placeholder because it has no
        // md.cmsid.
        assertTrue(report.contains("west.id='2'") && report.contains("cms.id='no cms id'"), report);
        assertTrue(report.contains("<message>Assertion fails: The cms id is missing</message>"), report);
        // DOC3 counts toward the documents total but is neither successful nor failed, which gives
        // 1 and 1 against 3.
        assertTrue(report.contains("<total.successfull>1</total.successfull><total.failed>1</total.failed><total.documents>3</total.documents>"), report);
    }

    @Test
    void legacyMetadataFilterForgetsTheLookupOfThePreviousDocument() throws Exception {
        // Each row is tab-separated. The last test shows the mapping: the key text, then the value
        // placed in md.dmsserial, then md.parallelcite, then md.case.slug.
        System.setProperty("casecontrol.dms.prod",
                ChildJvm.write(new File(dir, "dms.txt"), "A v B, 1 U.S. 1\t42\t1999 WL 7\tAVB\n").getPath());
        // A plain SAX reader sits under the filter, and no writer is attached, so the inserted
        // elements show up only as start events.
        LegacyMetadataFilter filter = new LegacyMetadataFilter(SAXParserFactory.newInstance().newSAXParser().getXMLReader());
        // Property names are the filter's domain followed by the constant key; this one names
        // md.cite as the element whose text is looked up.
        filter.setProperty(filter.getDomain() + LegacyMetadataFilter.SEARCHKEY_ELEMENT, "md.cite");
        StringBuilder names = new StringBuilder();
        filter.setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                names.append(qName).append(' ');
            }
        });
        filter.parse(new InputSource(new StringReader(
                "<doc><md.cite>A v B, 1 U.S. 1</md.cite><md.primarycite>1 U.S. 1</md.primarycite><md.cites>c</md.cites></doc>")));
        // The key of the first document matches the table row, so md.westlawids and its two
        // children are the last elements started.
        assertTrue(names.toString().endsWith("md.westlawids md.dmsserial md.case.slug "), names.toString());
        names.setLength(0);
        // This second document has no md.cite. If the match from the first parse were still held,
        // the ids block would appear again after md.cites.
        filter.parse(new InputSource(new StringReader("<doc><md.cites>c</md.cites></doc>")));
        assertEquals("doc md.cites ", names.toString());
    }

    @Test
    void metadataWriterFilterRunsWithoutSchematron() throws Exception {
        ChildJvm.write(new File(dir, "md.xsd"), XSD);
        String out = run("<root>" + DOC1 + DOC2 + "</root>", "MetadataWriterFilter",
                "<parameter name='root_element' value='root'/><parameter name='doc_element' value='doc'/>"
                + "<parameter name='schema' value='DIR/md.xsd'/>");
        assertEquals(DECL + "<root>" + DOC1 + DOC2 + "</root>", out);
    }

    @Test
    void viewValidationFilterMarksViewsMissingFromTheDatabase() throws Exception {
        // A file-based H2 database in the temp folder. The same URL goes to the filter, so it
        // reads the rows inserted here.
        String url = "jdbc:h2:" + dir.getPath() + "/views";
        // INIT runs the classpath script that creates nview.collection_views when the connection
        // opens.
        try (Connection c = DriverManager.getConnection(url
                + ";INIT=RUNSCRIPT FROM 'classpath:com/caltarix/cascade/jdbc/collection_views.sql'", "sa", "sa")) {
            // V1 is stored as objective and S1 as subjective, both under C; BAD is not stored at
            // all.
            c.createStatement().execute("insert into nview.collection_views values ('V1','objective','C'), ('S1','subjective','C')");
        }
        String out = run("<r><doc><md.uuid>I1</md.uuid><md.view>V1</md.view><md.view.incl>BAD</md.view.incl>"
                + "<md.view.excl>S1</md.view.excl></doc><doc><md.view>S1</md.view></doc></r>", "ViewValidationFilter",
                "<parameter name='driver' value='org.h2.Driver'/><parameter name='databaseURL' value='" + url + "'/>"
                + "<parameter name='username' value='sa'/><parameter name='password' value='sa'/>");
        // BAD, which is unknown, and S1 used as a main md.view both get the ERR_VIEW_ prefix. S1
        // in md.view.excl and V1 in md.view are kept, so a subjective view is accepted in the
        // exclusion list but not as a main view.
        assertEquals(DECL + "<r><doc><md.uuid>I1</md.uuid><md.view>V1</md.view><md.view.incl>ERR_VIEW_BAD</md.view.incl>"
                + "<md.view.excl>S1</md.view.excl></doc><doc><md.view>ERR_VIEW_S1</md.view></doc></r>", out);
    }

    @Test
    void metadataCheckerFilterMovesDocumentsWithUnknownSerials() throws Exception {
        // The property name ends with the same value given as prod_test_flag below. The file holds
        // one nine-digit row and one eight-digit row.
        System.setProperty("casecontrol.serials.test", ChildJvm.write(new File(dir, "serials.txt"), "123456789\n12345678\n").getPath());
        // Neither known1 nor known2 equals a table row exactly as written, yet both documents are
        // kept in the output.
        String known1 = "<d><s>0123456789</s></d>";
        String known2 = "<d><s>AB12345678</s></d>";
        String unknown = "<d><s>777</s><p>x</p></d>";
        String invalid = "<d><s>X5</s></d>";
        // serial_number_element is a full path from the root, while start_doc_element is the bare
        // name of the document element.
        String out = run("<root>" + known1 + unknown + known2 + invalid + "</root>", "MetadataCheckerFilter",
                "<parameter name='root_element' value='root'/><parameter name='start_doc_element' value='d'/>"
                + "<parameter name='serial_number_element' value='root/d/s'/><parameter name='prod_test_flag' value='test'/>");
        assertEquals(DECL + "<root>" + known1 + known2 + "</root>", out);
        // The unknown serial and the non-numeric one are moved to the -err.xml file in input
        // order, and the kept documents close up around them.
        assertEquals(DECL + "<root>" + unknown + invalid + "</root>", ChildJvm.read(new File(dir, "out.xml-err.xml")));
    }

    @Test
    void legacyMetadataFilterAppendsParallelCiteAndWestIds() throws Exception {
        System.setProperty("casecontrol.dms.prod",
                ChildJvm.write(new File(dir, "dms.txt"), "A v B, 1 U.S. 1\t42\t1999 WL 7\tAVB\n").getPath());
        // The second document's key is missing from the table, so that document must come out
        // unchanged.
        String out = run("<r><doc><md.cite>A v B, 1 U.S. 1</md.cite><md.primarycite>1 U.S. 1</md.primarycite><md.cites>c</md.cites></doc>"
                + "<doc><md.cite>Unknown</md.cite><md.primarycite>2</md.primarycite><md.cites>c</md.cites></doc></r>",
                "west.LegacyMetadataFilter", "<parameter name='searchkey_element' value='md.cite'/>");
        // md.parallelcite is inserted right after md.primarycite, and the md.westlawids block is
        // appended as the document's last child.
        assertEquals(DECL + "<r><doc><md.cite>A v B, 1 U.S. 1</md.cite><md.primarycite>1 U.S. 1</md.primarycite>"
                + "<md.parallelcite>1999 WL 7</md.parallelcite><md.cites>c</md.cites><md.westlawids><md.dmsserial>42</md.dmsserial>"
                + "<md.case.slug>AVB</md.case.slug></md.westlawids></doc>"
                + "<doc><md.cite>Unknown</md.cite><md.primarycite>2</md.primarycite><md.cites>c</md.cites></doc></r>", out);
    }
}
