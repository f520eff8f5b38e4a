/*
 * Runs validation filters through DefaultDriver. The shared input has three docs: the first is
 * valid, the second has no title and fails both the XSD and the Schematron assert, and the third
 * has a bad element that the XSD allows but the Schematron report flags. Schemas are rewritten
 * into the temp folder on each run, and DIR/ in parameter values becomes that folder. Next to the
 * output path the filters write -err.xml for removed documents and -report.xml for results.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class ValidationFiltersTest {

    /**
     * Expected files begin with a declaration and the platform line separator, so comparisons hold
     * on any OS.
     */
    static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator();
    static final String INPUT = "<root><doc><title>A</title></doc><doc><p>no title</p></doc><doc><title>C</title><bad/></doc></root>";
    /**
     * title is required and bad is optional, so only the second doc fails this schema.
     */
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='doc'><xs:complexType>"
            + "<xs:sequence><xs:element name='title' type='xs:string'/><xs:element name='bad' minOccurs='0'/></xs:sequence>"
            + "</xs:complexType></xs:element></xs:schema>";
    /**
     * The assert fires on a doc without a title, and the report fires on a doc with a bad child.
     * name and value-of are filled in per doc, as the report checks below show.
     */
    static final String SCH = "<schema xmlns='http://purl.oclc.org/dsdl/schematron'><pattern><rule context='doc'>"
            + "<assert test='title'>A <name/> needs a title</assert>"
            + "<report test='bad'>The <name/> has <value-of select='count(bad)'/> bad element.</report></rule></pattern></schema>";

    @TempDir
    File dir;

    private File run(String filter, String params) throws Exception {
        return run(INPUT, filter, params);
    }

    /**
     * Both schema files are written on every call so a test can use either. The replace adds a
     * literal slash after the temp folder path.
     */
    private File run(String input, String filter, String params) throws Exception {
        File in = ChildJvm.write(new File(dir, "in.xml"), input);
        ChildJvm.write(new File(dir, "doc.xsd"), XSD);
        ChildJvm.write(new File(dir, "rules.sch"), SCH);
        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain><filter class='com.caltarix.cascade.filters."
                + filter + "'>" + params.replace("DIR/", dir.getPath() + "/") + "</filter></filterchain>");
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        return out;
    }

    @Test
    void schemaValidationFilterMovesInvalidDocumentsToTheErrorFile() throws Exception {
        // Removal moves the second doc into the error file inside the same root element, keeping
        // the first and third docs. The empty bad element is written back as a start and end tag.
        File out = run("SchemaValidationFilter", "<parameter name='schema' value='DIR/doc.xsd'/>"
                + "<parameter name='root_element' value='root'/><parameter name='doc_element' value='doc'/>"
                + "<parameter name='parsing_element' value='doc'/><parameter name='remove_invalid_document' value='true'/>");
        assertEquals(DECL + "<root><doc><title>A</title></doc><doc><title>C</title><bad></bad></doc></root>", ChildJvm.read(out));
        assertEquals(DECL + "<root><doc><p>no title</p></doc></root>", ChildJvm.read(new File(dir, "out.xml-err.xml")));
        String report = ChildJvm.read(new File(dir, "out.xml-report.xml"));
        // Documents are numbered from 1. total.successfull is matched as the report spells it.
        assertTrue(report.contains("<document document.sequence.in.file='2'"), report);
        assertTrue(report.contains("<total.successfull>2</total.successfull><total.failed>1</total.failed>"), report);
    }

    @Test
    void schemaValidationFilterPassesOnADocumentWithoutParsingElement() throws Exception {
        // The second entry holds no doc, so nothing is validated and it passes through unchanged.
        File out = run("<root><entry><doc><title>A</title></doc></entry><entry><p>no doc</p></entry></root>", "SchemaValidationFilter",
                "<parameter name='schema' value='DIR/doc.xsd'/><parameter name='root_element' value='root'/>"
                + "<parameter name='doc_element' value='entry'/><parameter name='parsing_element' value='doc'/>");
        assertEquals(DECL + "<root><entry><doc><title>A</title></doc></entry><entry><p>no doc</p></entry></root>", ChildJvm.read(out));
    }

    @Test
    void eventsAfterARemovedDocumentGoToTheOutput() throws Exception {
        // For both filter classes, tail after the removed doc must reach the main output and not
        // the error file.
        for (String filter : new String[] {"SchemaValidationFilter", "ValidationFilter"}) {
            File out = run("<root><doc><title>A</title></doc><doc><p>no title</p></doc><tail>t</tail></root>", filter,
                    "<parameter name='schema' value='DIR/doc.xsd'/><parameter name='root_element' value='root'/>"
                    + "<parameter name='doc_element' value='doc'/><parameter name='parsing_element' value='doc'/>"
                    + "<parameter name='remove_invalid_document' value='true'/>");
            assertEquals(DECL + "<root><doc><title>A</title></doc><tail>t</tail></root>", ChildJvm.read(out), filter);
            assertEquals(DECL + "<root><doc><p>no title</p></doc></root>", ChildJvm.read(new File(dir, "out.xml-err.xml")), filter);
        }
    }

    @Test
    void schematronValidatorFilterUsesTheDefaultEngine() throws Exception {
        // These parameter names differ from those of the schema filters. A failed assert removes
        // the second doc, while a Schematron report alone leaves the third doc in place.
        File out = run("SchematronValidatorFilter", "<parameter name='schematron' value='DIR/rules.sch'/>"
                + "<parameter name='subDocElement' value='doc'/><parameter name='removeInvalidDocument' value='true'/>");
        assertEquals(DECL + "<root><doc><title>A</title></doc><doc><title>C</title><bad></bad></doc></root>", ChildJvm.read(out));
        assertEquals(DECL + "<root><doc><p>no title</p></doc></root>", ChildJvm.read(new File(dir, "out.xml-err.xml")));
    }

    @Test
    void schematronStopProcessingStopsTheRun() throws Exception {
        // Written here because this test does not go through run.
        ChildJvm.write(new File(dir, "rules.sch"), SCH);
        String config = "<filterchain><filter class='com.caltarix.cascade.filters.SchematronValidatorFilter'>"
                + "<parameter name='schematron' value='" + dir.getPath() + "/rules.sch'/>"
                + "<parameter name='subDocElement' value='doc'/><parameter name='stopProcessing' value='true'/></filter></filterchain>";
        // stopProcessing turns the first failure into a SAXException; only the message prefix is
        // fixed.
        SAXException e = assertThrows(SAXException.class, () -> FilterChainFilterTest.run(dir, config, INPUT));
        assertTrue(e.getMessage().startsWith("Validation Error found"), e.getMessage());
    }

    @Test
    void validationFilterReportsSchematronAndSchemaErrorsAndPassesInvalidDocumentsOn() throws Exception {
        // Without remove_invalid_document, all docs pass on, no error file is created and errors
        // are only reported.
        File out = run("ValidationFilter", "<parameter name='schema' value='DIR/doc.xsd'/><parameter name='schematron' value='DIR/rules.sch'/>"
                + "<parameter name='root_element' value='root'/><parameter name='doc_element' value='doc'/>"
                + "<parameter name='parsing_element' value='doc'/>");
        assertEquals(DECL + INPUT.replace("<bad/>", "<bad></bad>"), ChildJvm.read(out));
        assertFalse(new File(dir, "out.xml-err.xml").exists());
        String report = ChildJvm.read(new File(dir, "out.xml-report.xml"));
        // For the second doc, the Schematron message is listed before the XSD message. Only the
        // XSD message's cvc- prefix is checked.
        assertTrue(report.contains("<message>Assertion fails: A doc needs a title</message><message>cvc-"), report);
        assertTrue(report.contains("<message>Report: The doc has 1 bad element.</message>"), report);
        // The Schematron report also marks the third doc as failed, giving 1 success and 2
        // failures out of 3.
        assertTrue(report.contains("<total.successfull>1</total.successfull><total.failed>2</total.failed><total.documents>3</total.documents>"), report);
    }

    @Test
    void schematronMessageKeepsAValueOfThatHoldsALineBreak() throws Exception {
        // The report fires on any doc with a p and quotes the text of p.
        ChildJvm.write(new File(dir, "todo.sch"), "<schema xmlns='http://purl.oclc.org/dsdl/schematron'><pattern><rule context='doc'>"
                + "<report test='p'>Note \"<value-of select='p'/>\" is open</report></rule></pattern></schema>");
        run("<root><doc><title>A</title><p>first\nsecond</p></doc></root>", "ValidationFilter", "<parameter name='schematron' value='DIR/todo.sch'/>"
                + "<parameter name='root_element' value='root'/><parameter name='doc_element' value='doc'/><parameter name='parsing_element' value='doc'/>");
        String report = ChildJvm.read(new File(dir, "out.xml-report.xml"));
        // The line break inside p comes out as a single space in the message.
        assertTrue(report.contains("<message>Report: Note \"first second\" is open</message>"), report);
    }
}
