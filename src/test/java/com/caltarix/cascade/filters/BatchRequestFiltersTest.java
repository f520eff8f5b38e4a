/*
 * Runs the Batch filters through DefaultDriver against a ContentService started over a temp
 * content directory, with pushed files landing under "pushed". Each test seeds the content
 * directory, builds a request whose file elements name service URIs, and chains filters built by
 * filter(). After the run it checks three things: files under work/<transactionID>/checkout or
 * checkin, what the service now holds, and the status and message elements in the output XML.
 * Every filter shares the same working directory, so later filters find what check-out wrote under
 * the same transaction ID.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import contentservice.ContentService;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Batch filters through DefaultDriver against the content-service stand-in. */
class BatchRequestFiltersTest {

    /**
     * Collection set with collections A and B, where only B has a VIEW_EXPRESSION, and index wheel
     * W listing both; tests store it as cs.xml.
     */
    static final String SET = "<COLLECTION_SET>"
            + "<CS_COLLECTION><COLLECTION_NAME>A</COLLECTION_NAME><QUERY_VW_RESTRICT>court=federal</QUERY_VW_RESTRICT></CS_COLLECTION>"
            + "<CS_COLLECTION><COLLECTION_NAME>B</COLLECTION_NAME><QUERY_VW_RESTRICT>court=state</QUERY_VW_RESTRICT><VIEW_EXPRESSION>type=case</VIEW_EXPRESSION></CS_COLLECTION>"
            + "<CS_INDEX_WHEEL><INDEX_WHEEL_NAME>W</INDEX_WHEEL_NAME>"
            + "<CSC_INDEX_WHEEL><COLLECTION_NAME>A</COLLECTION_NAME></CSC_INDEX_WHEEL>"
            + "<CSC_INDEX_WHEEL><COLLECTION_NAME>B</COLLECTION_NAME></CSC_INDEX_WHEEL></CS_INDEX_WHEEL>"
            + "</COLLECTION_SET>";

    @TempDir
    File dir;

    /**
     * These three are recreated for each test by startService and released by stopService.
     */
    File content;
    ContentService service;
    String url;

    @BeforeEach
    void startService() throws Exception {
        content = new File(dir, "content");
        content.mkdirs();
        // The first directory is what the service serves and check-in replaces; the second
        // receives pushed files.
        service = new ContentService(content, new File(dir, "pushed"));
        // The returned URL is what the Batch filters get as their url parameter.
        url = service.start(0);
    }

    @AfterEach
    void stopService() {
        // Stopping after each test means the next one starts with a fresh service over its own
        // temp directory.
        service.stop();
    }

    String filter(String name, String... params) {
        StringBuilder sb = new StringBuilder("<filter class='com.caltarix.cascade.filters." + name + "'>");
        for (int i = 0; i < params.length; i += 2) {
            sb.append("<parameter name='" + params[i] + "' value='" + params[i + 1] + "'/>");
        }
        return sb.append("</filter>").toString();
    }

    String checkOut() {
        return filter("BatchCheckOutFilter", "url", url, "workingDirectory", work());
    }

    String work() {
        return new File(dir, "work").getPath();
    }

    /** Runs the request through DefaultDriver with the given filters and returns the output. */
    String run(String request, String... filters) throws Exception {
        // Fixed file names are overwritten on every run, so a test that runs several times relies
        // on distinct transaction IDs to keep work directories apart.
        File in = ChildJvm.write(new File(dir, "request.xml"), request);
        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain>" + String.join("", filters) + "</filterchain>");
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        return ChildJvm.read(out);
    }

    /**
     * The transaction ID names the work subdirectory; the body carries parameter and file
     * elements.
     */
    static String request(String tid, String body) {
        return "<request userId='u1' userGroup='g1' transactionID='" + tid + "' requestAction='act' email='u1@localhost'>" + body + "</request>";
    }

    @Test
    void checkOutFetchesTheServicesFilesAsTheyAreAndFailsOneItDoesNotHold() throws Exception {
        // Binary bytes, including CR LF, show that check-out copies the file unchanged rather than
        // as text.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, '\r', '\n'};
        Files.write(new File(content, "img.png").toPath(), image);
        // The non-ASCII character checks that the XML file's encoding survives check-out.
        ChildJvm.write(new File(content, "sub/a.xml"), "<a>caf\u00e9</a>");

        // One file in a subdirectory, one binary file, and one the service does not hold.
        String out = run(request("T1", "<file uri='sub/a.xml'/><file uri='img.png'/><file uri='missing.xml'/>"), checkOut());

        assertEquals("<a>caf\u00e9</a>", ChildJvm.read(new File(dir, "work/T1/checkout/sub/a.xml")));
        assertArrayEquals(image, Files.readAllBytes(new File(dir, "work/T1/checkout/img.png").toPath()));
        assertTrue(out.contains("<file uri=\"sub/a.xml\" status=\"OK\"><message result=\"PROCESSED\""), out);
        assertTrue(out.contains("<file uri=\"img.png\" status=\"OK\"><message result=\"PROCESSED\""), out);
        // A regex is used because the FAILED message carries further attributes; (?s) lets the
        // match span line breaks.
        assertTrue(out.matches("(?s).*<file uri=\"missing.xml\" status=\"FAILED\"><message result=\"FAILED\"[^>]*>"
                + "<exception>The content service holds no file missing.xml.</exception></message></file>.*"), out);
    }

    @Test
    void checkOutEncodesTheUriAndLeavesNoFileForAFailure() throws Exception {
        // A space and an ampersand in the name check that the URI is encoded for the request. In
        // the request XML the ampersand is written as &amp; and the output keeps that escaping.
        ChildJvm.write(new File(content, "a b&c.xml"), "<a>1</a>");

        String out = run(request("T5", "<file uri='a b&amp;c.xml'/><file uri='missing.xml'/>"), checkOut());

        assertEquals("<a>1</a>", ChildJvm.read(new File(dir, "work/T5/checkout/a b&c.xml")));
        assertTrue(out.contains("<file uri=\"a b&amp;c.xml\" status=\"OK\"><message result=\"PROCESSED\""), out);
        assertTrue(out.contains("<file uri=\"missing.xml\" status=\"FAILED\">"), out);
        // A failed fetch must not leave an empty or partial file behind.
        assertFalse(new File(dir, "work/T5/checkout/missing.xml").exists(), "a failed check out leaves no file");
    }

    @Test
    void processingRunsEachReportingFilterOverTheCheckedOutFiles() throws Exception {
        ChildJvm.write(new File(content, "cs.xml"), SET);
        // Each row gives the reporting filter class and the request parameters for it. It then
        // gives a substring expected in the checked-in cs.xml, the expected file status and the
        // expected report element. The last row removes the absent collection Z, so the file stays
        // as it was (B is kept) and is marked FAILED.
        String[][] cases = {
            {"AddCollectionFilter", "<parameter name='collection-name-pattern' value='A'/><parameter name='collection-name' value='C'/>"
                    + "<parameter name='collection-type' value='DOC'/>",
                "<CSC_INDEX_WHEEL><COLLECTION_NAME>A</COLLECTION_NAME></CSC_INDEX_WHEEL><CSC_INDEX_WHEEL><COLLECTION_NAME>C</COLLECTION_NAME></CSC_INDEX_WHEEL>",
                "status=\"OK\"", "<report>Index Wheel W.</report>"},
            {"CollectionRemovalFilter", "<parameter name='collection-name' value='B'/>",
                "<CSC_INDEX_WHEEL><COLLECTION_NAME>A</COLLECTION_NAME></CSC_INDEX_WHEEL></CS_INDEX_WHEEL>",
                "status=\"OK\"", "<report>Index Wheel W</report>"},
            {"ModifyViewDefFilter", "<parameter name='collection-name-pattern' value='[AB]'/>"
                    + "<parameter name='query-view-restriction-search-pattern' value='court='/>"
                    + "<parameter name='query-view-restriction-replace-pattern' value='venue='/>",
                "<QUERY_VW_RESTRICT>venue=federal</QUERY_VW_RESTRICT>",
                "status=\"OK\"", "<report>[AB] Query View Restriction after value = venue=state</report>"},
            {"ModifyViewDefFilter", "<parameter name='collection-name-pattern' value='[AB]'/>"
                    + "<parameter name='view-expression-search-pattern' value='type='/>"
                    + "<parameter name='view-expression-replace-pattern' value='kind='/>",
                "<QUERY_VW_RESTRICT>court=state</QUERY_VW_RESTRICT><VIEW_EXPRESSION>kind=case</VIEW_EXPRESSION>",
                "status=\"OK\"", "<report>[AB] View Expression after value = kind=case</report>"},
            {"CollectionRemovalFilter", "<parameter name='collection-name' value='Z'/>", "<COLLECTION_NAME>B</COLLECTION_NAME>",
                "status=\"FAILED\"", "<report>ERROR: Collection Z does not exist in this collection set.</report>"},
        };
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            // The request's parameters come before the file element. P0, P1 and so on give each
            // case its own working directory.
            String out = run(request("P" + i, c[1] + "<file uri='cs.xml'/>"), checkOut(),
                    filter("BatchProcessingFilter", "workingDirectory", work(), "filterClass", "com.caltarix.cascade.filters." + c[0]));
            // The processed copy lands under checkin, not back in checkout.
            String checkedIn = ChildJvm.read(new File(dir, "work/P" + i + "/checkin/cs.xml"));
            assertTrue(checkedIn.contains(c[2]), c[0] + ": " + checkedIn);
            assertTrue(out.contains("<file uri=\"cs.xml\" " + c[3] + "><message result=\"PROCESSED\""), out);
            assertTrue(out.contains(c[4] + "</message>"), out);
        }
    }

    @Test
    void checkInReplacesTheServicesFileAndLaterFiltersSkipAFailedOne() throws Exception {
        ChildJvm.write(new File(content, "cs.xml"), SET);

        // Three files: cs.xml is processed and checked in, missing.xml fails at check-out, and
        // other.xml arrives already PENDING.
        String out = run(request("T3", "<parameter name='collection-name' value='B'/><parameter name='simulation' value='false'/>"
                        + "<file uri='cs.xml'/><file uri='missing.xml'/><file uri='other.xml' status='PENDING'/>"),
                checkOut(),
                filter("BatchProcessingFilter", "workingDirectory", work(), "filterClass", "com.caltarix.cascade.filters.CollectionRemovalFilter"),
                filter("BatchCheckInFilter", "url", url, "workingDirectory", work()));

        // After check-in, the service holds exactly the processed file, without collection B.
        String held = ChildJvm.read(new File(content, "cs.xml"));
        assertEquals(ChildJvm.read(new File(dir, "work/T3/checkin/cs.xml")), held);
        assertFalse(held.contains("<COLLECTION_NAME>B</COLLECTION_NAME>"), held);
        assertTrue(out.contains("<file uri=\"cs.xml\" status=\"OK\"><message result=\"PROCESSED\""), out);
        assertTrue(out.contains("class=\"com.caltarix.cascade.filters.BatchCheckInFilter\"></message>"), out);
        // Messages for a file appear newest first. After the check-out failure, processing and
        // check-in each add a SKIPPED message instead of acting on it.
        assertTrue(out.matches("(?s).*<file uri=\"missing.xml\" status=\"FAILED\"><message result=\"SKIPPED\"[^>]*BatchCheckInFilter\"></message>"
                + "<message result=\"SKIPPED\"[^>]*BatchProcessingFilter\"></message><message result=\"FAILED\".*"), out);
        // A file that arrives PENDING passes through with no message from any filter.
        assertTrue(out.contains("<file uri=\"other.xml\" status=\"PENDING\"></file>"), out);
    }

    @Test
    void pushPublishesTheServicesFileToTheRequestedDestination() throws Exception {
        ChildJvm.write(new File(content, "cs.xml"), SET);

        // Push needs no check-out. The destination parameter names the subdirectory of the pushed
        // directory, and gone.xml's OK status on input does not stop the push from being tried.
        String out = run(request("T4", "<parameter name='destination' value='live'/><file uri='cs.xml'/><file uri='gone.xml' status='OK'/>"),
                filter("BatchPushFilter", "url", url));

        // The pushed copy must equal the stored set byte for byte as text.
        assertEquals(SET, ChildJvm.read(new File(dir, "pushed/live/cs.xml")));
        assertTrue(out.contains("<file uri=\"cs.xml\" status=\"OK\"><message result=\"PROCESSED\""), out);
        assertTrue(out.contains("<file uri=\"gone.xml\" status=\"FAILED\"><message result=\"FAILED\""), out);
        assertTrue(out.contains("<exception>The content service holds no file gone.xml.</exception>"), out);
    }
}
