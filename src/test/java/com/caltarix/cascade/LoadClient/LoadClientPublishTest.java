/*
 * Tests LoadClientPublisher, LoadClientConfigReader and LoadClientDriver against a LocalFtpServer
 * whose user home is the skid folder. start and stop give each test a fresh server and log
 * handler. The block helper sets collection.path to that same folder, so uploads can be listed
 * locally, and publish wraps blocks in a configs element and runs publishFiles. Messages from the
 * drivers logger are collected and matched by regex; driver runs happen in a child JVM so that
 * their exit codes can be read.
 */
package com.caltarix.cascade.LoadClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.LocalFtpServer;
import com.caltarix.cascade.drivers.LoadClientDriver;
import com.westgroup.novus.message.MessageClient;
import com.westgroup.novus.publishing.AddLoadRequestRecord;
import com.westgroup.novus.publishing.AddLoadRequestRequest;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LoadClient publishing against an in-process FTP server and the Novus stand-in (each poll takes 30 s). */
class LoadClientPublishTest {

    @TempDir
    File dir;
    File skid;
    LocalFtpServer ftp;
    /**
     * JUnit makes a new test instance for each method by default, so each test starts with an
     * empty log.
     */
    final StringBuilder log = new StringBuilder();
    final Logger logger = Logger.getLogger("com.caltarix.cascade.drivers");
    final Handler handler = new Handler() {
        public void publish(LogRecord r) {
            log.append(r.getMessage()).append('\n');
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @BeforeEach
    void start() throws Exception {
        // The same folder serves as the FTP home and as collection.path in every block.
        skid = new File(dir, "skid");
        ftp = new LocalFtpServer(skid);
        logger.addHandler(handler);
    }

    @AfterEach
    void stop() {
        // The handler is detached before the server stops, so stop-time messages from the drivers
        // logger are not collected.
        logger.removeHandler(handler);
        ftp.close();
    }

    /**
     * Waiting for the load and auto-promotion are on by default; more is inserted before the
     * closing tag, and tests turn waiting off by rewriting the string.
     */
    String block(String collection, String in, String more) {
        return "<load.config><collection.type>DOC</collection.type><collection.name>" + collection + "</collection.name>"
                + "<collection.path>" + skid.getAbsolutePath() + "/</collection.path>"
                + "<collection.owner>owner</collection.owner><collection.password>pw</collection.password>"
                + "<default.file.path>" + new File(dir, in).getAbsolutePath() + "</default.file.path>"
                + "<ftp.server>" + ftp.address() + "</ftp.server><ftp.user>" + LocalFtpServer.USER + "</ftp.user>"
                + "<ftp.password>" + LocalFtpServer.PASSWORD + "</ftp.password>"
                + "<wait.for.novus.load>true</wait.for.novus.load><auto.promote>true</auto.promote>" + more + "</load.config>";
    }

    void publish(String blocks) throws Exception {
        HashMap cmd = new HashMap();
        // The en entry holds client, the same name the retry test gives setQueueCriteria before
        // its earlier request.
        cmd.put("en", "client");
        new LoadClientPublisher(new LoadClientConfigReader(new StringBuffer("<configs>" + blocks + "</configs>")), cmd).publishFiles();
    }

    void assertLogged(String regex) {
        // The (?s) flag and the surrounding .* let a pattern match anywhere in the log, including
        // across lines.
        assertTrue(log.toString().matches("(?s).*" + regex + ".*"), log.toString());
    }

    @Test
    void uploadsLoadsAndPromotesTheFilesOfEveryConfig() throws Exception {
        ChildJvm.write(new File(dir, "a/a1.xml"), "<docs><doc/><doc/></docs>");
        ChildJvm.write(new File(dir, "a/a2.xml"), "<docs><doc/><doc/></docs>");
        // notes.txt is not an .xml file, and c1.xml misses the b*.xml pattern, so three files are
        // expected upstream.
        ChildJvm.write(new File(dir, "a/notes.txt"), "not a load file");
        ChildJvm.write(new File(dir, "b/b1.xml"), "<toc><node><node/></node></toc>");
        ChildJvm.write(new File(dir, "b/c1.xml"), "<toc/>");
        // upper-case file type, and no file.pattern in the first block; the second block does not
        // wait, yet the waiting block before it is still polled and promoted
        publish(block("PUBLISH_A", "a", "<file.type>XML</file.type>")
                + block("PUBLISH_B", "b", "<file.type>xml</file.type><file.pattern>b*.xml</file.pattern>")
                .replace("<wait.for.novus.load>true", "<wait.for.novus.load>false"));

        // Sorting puts a1 and a2 first and b1 at index 2; each name is the source name with a
        // numeric part and .lcx appended.
        String[] uploaded = skid.list();
        Arrays.sort(uploaded);
        assertEquals(3, uploaded.length, Arrays.toString(uploaded));
        assertTrue(uploaded[0].matches("a1\\.xml\\.\\d+\\.lcx"), uploaded[0]);
        // The uploaded file holds exactly the bytes of the source.
        assertEquals("<docs><doc/><doc/></docs>", ChildJvm.read(new File(skid, uploaded[0])));
        assertTrue(uploaded[2].matches("b1\\.xml\\.\\d+\\.lcx"), uploaded[2]);
        // the directory lists a1 and a2 in either order
        assertLogged("Status = promoted, Collection = PUBLISH_A, File = a[12]\\.xml\\.\\d+\\.lcx, StageId = 1, Total docs = 2\n"
                + "Status = promoted, Collection = PUBLISH_A, File = a[12]\\.xml\\.\\d+\\.lcx, StageId = 2, Total docs = 4\n"
                + "Status = promoted, Collection = PUBLISH_B, File = b1\\.xml\\.\\d+\\.lcx, StageId = 1, Total docs = 1");
    }

    @Test
    void configKeepsBackslashesOfPropertiesAndChecksTheWholeNumber() throws Exception {
        // The value contains backslashes, and the config refers to it as ${lcpt.in}; it is cleared
        // in finally so other tests do not see it.
        System.setProperty("lcpt.in", "C:\\loads\\in\\");
        try {
            String config = "<configs>" + block("PATHS", "a", "<file.type>XML</file.type><load.priority>05</load.priority>")
                    .replace(new File(dir, "a").getAbsolutePath(), "${lcpt.in}") + "</configs>";
            LoadClientConfig read = (LoadClientConfig) new LoadClientConfigReader(new StringBuffer(config)).getLoadConfigList().get(0);
            // The substituted path keeps its backslashes, so they are not treated as escape
            // characters.
            assertEquals("C:\\loads\\in\\", read.getDefaultFilePath());
            // A leading zero is accepted, and 05 reads as 5.
            assertEquals(5, read.getLoadPriority());
        } finally {
            System.clearProperty("lcpt.in");
        }
        // A load.priority of 150 and a retry.attempts of 12 each make the reader's constructor
        // throw.
        for (String bad : new String[] { "<load.priority>150</load.priority>", "<retry.attempts>12</retry.attempts>" }) {
            String config = "<configs>" + block("RANGE", "a", "<file.type>XML</file.type>" + bad) + "</configs>";
            assertThrows(Exception.class, () -> new LoadClientConfigReader(new StringBuffer(config)), bad);
        }
    }

    @Test
    void retriesALoadThatFailedOnALockedCollection() throws Exception {
        // an earlier load that failed has locked the collection
        AddLoadRequestRecord earlier = new AddLoadRequestRecord();
        // The earlier request names a source file that does not exist in the temp dir.
        earlier.setCollectionName("RETRY");
        earlier.setSourceFile(new File(dir, "missing.xml").getAbsolutePath());
        earlier.setFileType("XML");
        AddLoadRequestRequest request = new AddLoadRequestRequest();
        request.setAddLoadRequestRecord(earlier);
        // The request goes to the Publishing target on the client queue before publishFiles runs.
        MessageClient client = new MessageClient(true);
        client.setQueueCriteria(null, "client");
        client.makeRequest("Publishing", request);

        ChildJvm.write(new File(dir, "r/r1.xml"), "<docs><doc/></docs>");
        publish(block("RETRY", "r", "<file.type>XML</file.type><retry.attempts>1</retry.attempts>"));

        // The first load fails and one retry is logged; the retried load is then promoted with
        // StageId 3.
        assertLogged("Load failed, attempting to retry load.  Attempt: 1");
        assertLogged("Status = promoted, Collection = RETRY, File = r1\\.xml\\.\\d+\\.lcx, StageId = 3, Total docs = 1");
    }

    @Test
    void driverExitsWith10AfterRollingBackAFailedLoad() throws Exception {
        // f1.xml is malformed XML, and rollback.on.failure is turned on in the config below.
        ChildJvm.write(new File(dir, "f/f1.xml"), "<docs><doc>");
        ChildJvm.write(new File(dir, "config.xml"), "<configs>"
                + block("ROLLBACK", "f", "<file.type>XML</file.type><rollback.on.failure>true</rollback.on.failure>") + "</configs>");
        ChildJvm run = ChildJvm.run(dir, null, LoadClientDriver.class.getName(), "-cf", "config.xml");
        // The failure ends the driver with code 10, while the one uploaded file is still in skid.
        assertEquals(10, run.exitCode);
        assertEquals(1, skid.list().length);
    }

    @Test
    void aMissingConfigOrRequiredElementEndsWith10() throws Exception {
        // The regex removes the whole ftp.server element; a block contains only one.
        String noFtpServer = "<configs>" + block("NOFTP", "a", "<file.type>XML</file.type>").replaceAll("<ftp.server>.*</ftp.server>", "") + "</configs>";
        Exception e = assertThrows(Exception.class, () -> new LoadClientConfigReader(new StringBuffer(noFtpServer)));
        assertTrue(e.getMessage().endsWith("Element \"ftp.server\" is required."), e.getMessage());
        ChildJvm.write(new File(dir, "config.xml"), noFtpServer);
        assertEquals(10, ChildJvm.run(dir, null, LoadClientDriver.class.getName(), "-cf", "config.xml").exitCode);

        // A run given -fl a without a config file ends with 10.
        assertEquals(10, ChildJvm.run(dir, null, LoadClientDriver.class.getName(), "-fl", "a").exitCode);
        ChildJvm usage = ChildJvm.run(dir, null, LoadClientDriver.class.getName());
        assertEquals(10, usage.exitCode);
        // With no arguments, the usage text goes to stdout and the exit code is also 10.
        assertTrue(usage.out.startsWith("USAGE LoadClientDriver"), usage.out);
    }
}
