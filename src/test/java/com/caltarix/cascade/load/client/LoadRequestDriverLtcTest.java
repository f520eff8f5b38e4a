/*
 * Drives LTCPublisher from load configuration files written by the test. It runs either against a
 * LoadTrafficController HTTP server on a free port or with a MockLtcLoadClient that writes each
 * request to a numbered file. It also runs LoadRequestDriver in a separate JVM through ChildJvm.
 * Each config item names its pickup folder as ${ltc.test.dir}/pickup, so config sets that system
 * property to the temporary folder and creates the pickup folder before reading. Assertions look
 * at which files reach pickup, how many request and datasetname elements the written requests
 * hold, and the log messages of the com.caltarix.cascade.drivers logger.
 */
package com.caltarix.cascade.load.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.load.LoadConfigReader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ltc.LoadTrafficController;

class LoadRequestDriverLtcTest {

    @TempDir
    File dir;

    /**
     * Builds one config item: block is the element name, such as load.config or sync.load.config,
     * and max sets max.files.per.request. Every item gets the resource res and the destination
     * coll.
     */
    private String item(String block, String type, String in, String pattern, int max) {
        return "<" + block + "><load.type>" + type + "</load.type><default.file.path>" + in + "</default.file.path>"
                + "<file.pattern>" + pattern + "</file.pattern><default.file.resource>res</default.file.resource>"
                + "<ltc.input.dir>${ltc.test.dir}/pickup</ltc.input.dir><load.destination>coll</load.destination>"
                + "<max.files.per.request>" + max + "</max.files.per.request></" + block + ">";
    }

    /**
     * Writes each file with its own name as its content and returns the folder. With no names,
     * nothing is written.
     */
    private File files(String sub, String... names) throws Exception {
        for (String name : names) {
            ChildJvm.write(new File(dir, sub + "/" + name), name);
        }
        return new File(dir, sub);
    }

    /**
     * Sets ltc.test.dir, which every item's ltc.input.dir refers to, before building the reader
     * from load.xml. The property stays set afterwards.
     */
    private LoadConfigReader config(String items) throws Exception {
        System.setProperty("ltc.test.dir", dir.getPath());
        new File(dir, "pickup").mkdirs();
        return new LoadConfigReader(ChildJvm.write(new File(dir, "load.xml"), "<load>" + items + "</load>").getPath());
    }

    @Test
    void publishesAsyncAndSyncItemsToTheController() throws Exception {
        files("in", "a.xml", "b.xml", "c.xml", "skip.txt");
        files("sync", "s1.dat", "s2.dat", "s3.dat");
        LoadConfigReader reader = config(item("load.config", "NOVUS", dir + "/in", "*.xml", 2)
                + item("sync.load.config", "MAINFRAME", dir + "/sync", "*.dat", 2));
        StringBuffer log = new StringBuffer();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { log.append(r.getMessage()).append('\n'); }
            public void flush() { }
            public void close() { }
        };
        // The handler lets the test count the publisher's success messages. It is removed in the
        // finally block so that it does not keep collecting records after this test.
        Logger.getLogger("com.caltarix.cascade.drivers").addHandler(handler);
        // Port 0 lets the server take a free port, which is read back through getAddress. The
        // server is given the pickup folder.
        HttpServer server = LoadTrafficController.start(0, new File[] {new File(dir, "pickup")});
        try {
            HashMap cmd = new HashMap();
            // Only the url is set in the command map, pointing at the server's /ltc path.
            cmd.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ltc");
            new LTCPublisher(reader, cmd).publishFiles();
        } finally {
            server.stop(0);
            Logger.getLogger("com.caltarix.cascade.drivers").removeHandler(handler);
        }
        // All matched files of both items reach pickup, while skip.txt, which does not match
        // *.xml, stays in the input folder.
        for (String name : new String[] {"a.xml", "b.xml", "c.xml", "s1.dat", "s2.dat", "s3.dat"}) {
            assertTrue(new File(dir, "pickup/" + name).isFile(), name);
        }
        assertTrue(new File(dir, "in/skip.txt").isFile());
        // Three files in batches of two: two requests, each one accepted, for each item.
        assertEquals(2, log.toString().split("Succeeded request ids").length - 1, log.toString());
        // Each success line lists two request ids, each followed by " ; ".
        assertTrue(log.toString().matches("(?s).*Succeeded request ids :\\d+ ; \\d+ ; .*Succeeded request ids :\\d+ ; \\d+ ; .*"), log.toString());
        // One "successfully sent" message for each of the two items.
        assertEquals(2, log.toString().split("have been successfully sent").length - 1, log.toString());
    }

    @Test
    void aFullSingleBatchIsSentBareAndASyncItemNeedsNoResource() throws Exception {
        files("in", "a.xml", "b.xml");
        files("sync", "s1.dat");
        LoadConfigReader reader = config(item("load.config", "NOVUS", dir + "/in", "*.xml", 2)
                + "<sync.load.config><load.type>MAINFRAME</load.type><default.file.path>" + dir + "/sync</default.file.path>"
                + "<file.pattern>*.dat</file.pattern><ltc.input.dir>${ltc.test.dir}/pickup</ltc.input.dir>"
                + "<load.destination>toc</load.destination><max.files.per.request>3</max.files.per.request></sync.load.config>");
        // With an empty command map and the mock client, the requests go to files named req0.xml,
        // req1.xml and so on in the requests folder.
        LTCPublisher publisher = new LTCPublisher(reader, new HashMap());
        MockLtcLoadClient mock = new MockLtcLoadClient();
        File out = new File(dir, "requests");
        out.mkdirs();
        mock.setRequestFilePath(out.getPath(), "req", ".xml");
        publisher.setLtcPublishingClient(mock);
        publisher.publishFiles();

        // Two files in batches of two make one request, sent without a transaction wrapper.
        String request = ChildJvm.read(new File(out, "req0.xml"));
        assertTrue(request.startsWith("<ltc.autorequest><requests><request>"), request);
        assertEquals(1, request.split("<request>").length - 1, request);
        // The sync item has no default.file.resource and still produces a request for s1.dat,
        // written as the second request file.
        assertTrue(ChildJvm.read(new File(out, "req1.xml")).contains("<datasetname>s1.dat<"));
    }

    @Test
    void batchesCloseAtTheLastMovedFileAndEmptyItemsSendNothing() throws Exception {
        File in = files("in", "a.xml", "b.xml", "c.xml", "d.xml");
        files("empty");
        // The last name returned by in.list() is the one placed in pickup beforehand with the
        // content old.
        String[] listed = in.list();
        // With replacing off, the last matched file is already in the pickup folder and is skipped.
        ChildJvm.write(new File(dir, "pickup/" + listed[listed.length - 1]), "old");
        LoadConfigReader reader = config(item("load.config", "NOVUS", in.getPath(), "*.xml", 2)
                + item("load.config", "NOVUS", dir + "/empty", "*.xml", 2));
        HashMap cmd = new HashMap();
        cmd.put("re", "no");
        LTCPublisher publisher = new LTCPublisher(reader, cmd);
        MockLtcLoadClient mock = new MockLtcLoadClient();
        File out = new File(dir, "requests");
        out.mkdirs();
        mock.setRequestFilePath(out.getPath(), "req", ".xml");
        publisher.setLtcPublishingClient(mock);
        publisher.publishFiles();

        assertEquals(1, out.list().length);
        String request = ChildJvm.read(new File(out, "req0.xml"));
        // Three files remain, sent in batches of two, so the one request file holds two request
        // elements and three dataset names in all. The pre-placed file is not among them.
        assertEquals(2, request.split("<request>").length - 1, request);
        assertEquals(3, request.split("<datasetname>").length - 1, request);
        assertFalse(request.contains("<datasetname>" + listed[listed.length - 1] + "<"), request);
    }

    @Test
    void configReaderRejectsBadItems() throws Exception {
        // Building the reader throws for a max.files.per.request of 0 and for an item that holds
        // only load.type.
        assertThrows(Exception.class, () -> config(item("load.config", "NOVUS", "in", "*.xml", 0)));
        assertThrows(Exception.class, () -> config("<load.config><load.type>NOVUS</load.type></load.config>"));
    }

    @Test
    void driverUsageAndDebugMode() throws Exception {
        // With no arguments, the driver prints its usage and exits with code 10.
        ChildJvm run = ChildJvm.run(dir, null, "com.caltarix.cascade.drivers.LoadRequestDriver");
        assertEquals(10, run.exitCode);
        assertTrue(run.out.startsWith("USAGE LoadRequestDriver"), run.out);

        files("in", "a.xml", "b.xml", "c.xml");
        // The placeholder is replaced with the folder path in the file itself, as this run sets no
        // ltc.test.dir property for the child JVM.
        ChildJvm.write(new File(dir, "load.xml"), "<load>" + item("load.config", "NOVUS", dir + "/in", "*.xml", 2)
                .replace("${ltc.test.dir}", dir.getPath()) + "</load>");
        new File(dir, "pickup").mkdirs();
        // With -dg debug, the driver writes its requests under the debug folder as
        // commandLineTest0.xml; the exit code is 10 here too.
        run = ChildJvm.run(dir, null, "com.caltarix.cascade.drivers.LoadRequestDriver", "-cf", "load.xml", "-ow", "OWNER1", "-dg", "debug");
        assertEquals(10, run.exitCode);
        String request = ChildJvm.read(new File(dir, "debug/commandLineTest0.xml"));
        // Three files in batches of two give two request elements, and unlike a single full batch
        // they are wrapped in a transaction element.
        assertEquals(2, request.split("<request>").length - 1, request);
        assertTrue(request.startsWith("<ltc.autorequest><transaction>"), request);
        // the debug requests carry the -ow owner, as a real run sends them
        assertEquals(2, request.split("<source>OWNER1</source>").length - 1, request);
    }
}
