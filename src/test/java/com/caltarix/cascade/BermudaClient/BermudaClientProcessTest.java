/*
 * Tests the Bermuda client end to end and in parts. The block helper builds one bermuda.request
 * element whose input, output and error folders all lie under the temp dir. The first test runs
 * BermudaClientManager.processFiles against a LocalFtpServer rooted in the temp dir, then checks
 * the local out and err folders, the emptied remote folders and the messages captured from two
 * loggers. The other tests build BermudaClientConfigReader directly to check pattern translation
 * and validation, call checkTimeout on a status made by hand, and start BermudaClientDriver in a
 * child JVM to read its exit code.
 */
package com.caltarix.cascade.BermudaClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.LocalFtpServer;
import com.caltarix.cascade.drivers.BermudaClientDriver;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bermuda requests against an in-process FTP server and the SMAPI stand-in (each poll takes 30 s). */
class BermudaClientProcessTest {

    @TempDir
    File dir;

    /**
     * Every path sits under the per-test temp dir, and more is spliced in just before the closing
     * tag. Callers add bermuda.server, input.file.pattern or retry.attempts through it, and tests
     * that need a bad value rewrite the returned string instead.
     */
    String block(String in, String more) {
        return "<bermuda.request><dataManager.service>XML</dataManager.service><data.type>cases</data.type>"
                + "<input.path.default>" + new File(dir, in).getAbsolutePath() + "</input.path.default>"
                + "<input.file.format>XML</input.file.format><output.file.format>XML</output.file.format>"
                + "<output.path.default>" + new File(dir, "out").getAbsolutePath() + "</output.path.default>"
                + "<error.path.default>" + new File(dir, "err").getAbsolutePath() + "</error.path.default>"
                + "<bermuda.user>" + LocalFtpServer.USER + "</bermuda.user><bermuda.password>" + LocalFtpServer.PASSWORD
                + "</bermuda.password><bermuda.directory>/bermuda</bermuda.directory><engine.request>render</engine.request>"
                + "<clientID>cascade</clientID><environment>dev</environment>" + more + "</bermuda.request>";
    }

    @Test
    void uploadsRequestsAndDownloadsTheRepliesFilesRetryingAFailure() throws Exception {
        File root = new File(dir, "ftp");
        new File(root, "bermuda").mkdirs();
        new File(dir, "out").mkdirs();
        new File(dir, "err").mkdirs();
        // a1.xml is well formed and should come back as a reply; b1.xml has an unclosed p element
        // and should end in err; notes.txt does not match the second block's b*.xml pattern.
        ChildJvm.write(new File(dir, "a/a1.xml"), "<case>one</case>");
        ChildJvm.write(new File(dir, "b/b1.xml"), "<statute><p></statute>");
        ChildJvm.write(new File(dir, "b/notes.txt"), "not requested");
        StringBuilder log = new StringBuilder();
        // Only each record's message is kept, one per line, so the assertions match message text
        // without any logger formatting around it.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                log.append(r.getMessage()).append('\n');
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger client = Logger.getLogger("com.caltarix.cascade.drivers");
        Logger service = Logger.getLogger("com.thomson.west.smapi");
        // Both loggers share one handler, so client and service messages land in a single buffer
        // in the order they were published.
        client.addHandler(handler);
        service.addHandler(handler);
        // This system property is set and never cleared, so it stays in place for any later test
        // in the same JVM.
        System.setProperty("bermuda.ftp.root", root.getAbsolutePath());
        try (LocalFtpServer ftp = new LocalFtpServer(root)) {
            String server = "<bermuda.server>" + ftp.address() + "</bermuda.server>";
            // no input.file.pattern in the first block; the second one retries once
            String config = "<bermuda.client>" + block("a", server)
                    + block("b", server + "<input.file.pattern>b*.xml</input.file.pattern><retry.attempts>1</retry.attempts>")
                    + "</bermuda.client>";
            // processFiles runs both request blocks before the try block closes the server, and an
            // empty HashMap serves as the command map.
            new BermudaClientManager(new BermudaClientConfigReader(new StringBuffer(config)), new HashMap()).processFiles();
        } finally {
            // The handlers are removed in finally, so a failing run does not leave them attached
            // to the shared loggers.
            client.removeHandler(handler);
            service.removeHandler(handler);
        }

        // Only the first block succeeds, and its reply is named from the input's base name plus
        // out, so a1.xml gives a1out.xml.
        assertEquals("[a1out.xml]", Arrays.toString(new File(dir, "out").list()));
        assertEquals("<case>one</case>", ChildJvm.read(new File(dir, "out/a1out.xml")));
        // The failed file gets base name plus err, and its text starts with the remote path; the
        // second block's files go to the Cascade2 folder.
        assertEquals("[b1err.xml]", Arrays.toString(new File(dir, "err").list()));
        assertTrue(ChildJvm.read(new File(dir, "err/b1err.xml")).startsWith("/bermuda/Cascade2/b1.xml: "));
        // the source, rendered and error files are deleted (this FTP server keeps a folder that is the working directory)
        assertEquals("[][]", Arrays.toString(new File(root, "bermuda/Cascade1").list()) + Arrays.toString(new File(root, "bermuda/Cascade2").list()));
        String text = log.toString();
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches; two matches are the first try plus the one retry from retry.attempts
        // 1.
        assertEquals(2, text.split("Cascade2/b1.xml failed", -1).length - 1, text);
        assertTrue(text.contains("Status = success, Bermuda status code = 0, File = /bermuda/Cascade1/a1.xml\n"
                + "Status = fail, Bermuda status code = 2, File = /bermuda/Cascade2/b1.xml\n"), text);
    }

    @Test
    void configChecksPatternRetriesAndAnEmptyInputPath() throws Exception {
        // The glob is turned into a regex in which ? needs exactly one character and the dot is
        // literal, so case?.xml matches case1.xml but neither case.xml nor case1axml.
        String pattern = new BermudaClientConfigReader(new StringBuffer("<bermuda.client>"
                + block("a", "<bermuda.server>localhost</bermuda.server>") + "</bermuda.client>")).filePatternValidator("case?.xml");
        assertTrue("case1.xml".matches(pattern), pattern);
        assertFalse("case.xml".matches(pattern) || "case1axml".matches(pattern), pattern);
        String retries = "<bermuda.client>" + block("a", "<bermuda.server>localhost</bermuda.server><retry.attempts>12</retry.attempts>")
                + "</bermuda.client>";
        // A retry.attempts of 12 is rejected while the reader is being constructed, not later at
        // run time.
        assertThrows(Exception.class, () -> new BermudaClientConfigReader(new StringBuffer(retries)));
        // The regex empties the element's text but keeps both tags, so the element is present yet
        // blank.
        String emptyIn = "<bermuda.client>" + block("a", "<bermuda.server>localhost</bermuda.server>")
                .replaceAll("<input.path.default>[^<]*<", "<input.path.default><") + "</bermuda.client>";
        Exception e = assertThrows(Exception.class, () -> new BermudaClientConfigReader(new StringBuffer(emptyIn)));
        assertTrue(e.getMessage().endsWith("Element \"input.path.default\" is required."), e.getMessage());
    }

    @Test
    void aStatusTimesOutOnceItsMinutesHavePassed() {
        BermudaClientStatus status = new BermudaClientStatus();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -15);
        status.setStartTime(start);
        status.setTimeOutMinutes(10);
        // A null config reader is enough here, because this test calls only checkTimeout.
        BermudaClientManager manager = new BermudaClientManager(null, new HashMap());
        // The start was 15 minutes ago and the limit is 10, so the status is overdue; the second
        // call gives the same answer, so checking does not move the start time.
        assertTrue(manager.checkTimeout(status));
        assertTrue(manager.checkTimeout(status), "the deadline stays where it was");
        status.setTimeOutMinutes(20);
        // With a 20 minute limit, the same 15 minute old start is not yet overdue.
        assertFalse(manager.checkTimeout(status));
    }

    @Test
    void aMissingConfigOrABadValueEndsWith10() throws Exception {
        // GZIP replaces XML as the input format, a value outside the two the error message lists.
        String badFormat = "<bermuda.client>" + block("a", "<bermuda.server>localhost</bermuda.server>")
                .replace("<input.file.format>XML", "<input.file.format>GZIP") + "</bermuda.client>";
        Exception e = assertThrows(Exception.class, () -> new BermudaClientConfigReader(new StringBuffer(badFormat)));
        assertTrue(e.getMessage().endsWith("Invalid \"input.file.format\". Valid values are XML or FULL."), e.getMessage());
        ChildJvm.write(new File(dir, "config.xml"), badFormat);
        // The child runs in dir, so the relative config.xml resolves there; the validation failure
        // becomes exit code 10.
        assertEquals(10, ChildJvm.run(dir, null, BermudaClientDriver.class.getName(), "-cf", "config.xml").exitCode);
        // A run given -fl a instead of a config file also exits with 10.
        assertEquals(10, ChildJvm.run(dir, null, BermudaClientDriver.class.getName(), "-fl", "a").exitCode);
    }
}
