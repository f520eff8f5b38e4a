/*
 * Runs the examples/workflow Ant build in-process. A ContentService serves copies of the batch
 * example's content files and the chain file, and a GreenMail SMTP server on a dynamic port
 * receives the notifications. The Ant project gets the service URL, a work folder, ant.file and
 * basedir as user properties, then runs its default target. Afterwards the test checks what the
 * service holds, the output and logs of each transaction under the work folder, and four mails: an
 * initial and a final notice for each of add-collection and publish.
 */
package com.caltarix.cascade.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import contentservice.ContentService;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** The README's workflow example (examples/workflow) run through Ant against the content-service stand-in. */
class WorkflowAntExampleTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @TempDir
    File dir;

    @AfterEach
    void clear() {
        // Removes the port property so that later tests do not send to this server's port.
        System.clearProperty("mail.smtp.port");
        // TLRNotifyTask also writes each final request to "D:\work\<transactionID>-notify.xml", which
        // is a file of that name in the working folder here.
        new File("D:\\work\\W-ADD-notify.xml").delete();
        new File("D:\\work\\W-PUB-notify.xml").delete();
    }

    @Test
    void eachRequestRunsTheBuildFileOfItsActionAndTheServiceHoldsTheResults() throws Exception {
        File content = new File(dir, "content");
        content.mkdirs();
        // The content folder is both what the service serves and where the results the service
        // holds are read back from afterwards.
        for (String name : new String[] {"examples/batch/content/legal.xml", "examples/batch/content/statutes.xml", "examples/chain/chain.cascade"}) {
            Files.copy(new File(name).toPath(), new File(content, new File(name).getName()).toPath());
        }
        ContentService service = new ContentService(content, new File(dir, "pushed"));
        File work = new File(dir, "work");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        try {
            Project project = new Project();
            project.init();
            // start(0) returns the URL that the build uses as content.url.
            project.setUserProperty("content.url", service.start(0));
            project.setUserProperty("work.dir", work.getPath());
            File build = new File("examples/workflow/build.xml").getAbsoluteFile();
            // Set as user properties, which the build file cannot override.
            project.setUserProperty("ant.file", build.getPath());
            // as Ant's launcher does; surefire's own basedir property would win otherwise
            project.setUserProperty("basedir", build.getParent());
            // Parses build.xml into the project, which must happen before the default target can
            // be looked up and run.
            ProjectHelper.configureProject(project, build);
            project.executeTarget(project.getDefaultTarget());
        } finally {
            service.stop();
        }

        // add-collection: both files the service holds are changed and checked in; missing.xml fails.
        for (String name : new String[] {"legal.xml", "statutes.xml"}) {
            String held = ChildJvm.read(new File(content, name));
            assertTrue(held.contains("<COLLECTION_NAME>NEWS-ARCHIVE</COLLECTION_NAME>"), held);
            assertEquals(ChildJvm.read(new File(work, "W-ADD/checkin/" + name)), held);
        }
        // publish: the checked-out chain runs over the request's input.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc><p key=\"1\">Fish &amp; chips gone</p><p>second</p></doc>",
                ChildJvm.read(new File(work, "W-PUB/output/input.xml")).trim());
        // Each transaction's filter log holds only its own records.
        String addLog = ChildJvm.read(new File(work, "W-ADD/checkin/cascade-log.xml"));
        String pubLog = ChildJvm.read(new File(work, "W-PUB/output/cascade-log.xml"));
        assertTrue(addLog.contains("Processing Complete.") && !addLog.contains("Publishing Pipeline Complete."), addLog);
        assertTrue(pubLog.contains("Publishing Pipeline Complete.") && !pubLog.contains("Processing Complete."), pubLog);
        // archive is not in workflow.properties: nothing runs for it.
        assertFalse(new File(work, "W-ARC").exists());

        List<String> subjects = new ArrayList<>();
        String addFinal = null;
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            assertEquals("editor1@localhost", mail.getAllRecipients()[0].toString());
            subjects.add(mail.getSubject());
            // Only the add-collection final notice starts with "ERROR: Final", so addFinal ends up
            // holding its body.
            if (mail.getSubject().startsWith("ERROR: Final")) {
                addFinal = GreenMailUtil.getBody(mail);
            }
        }
        // Exactly four mails: an initial and a final one for each of the two actions that ran.
        assertEquals(4, subjects.size(), subjects.toString());
        assertTrue(subjects.contains("Initial Batch Notification - add-collection : request received"), subjects.toString());
        assertTrue(subjects.contains("ERROR: Final Batch Notification - add-collection : one or more files encountered errors"), subjects.toString());
        assertTrue(subjects.contains("Initial Batch Notification - publish : request received"), subjects.toString());
        assertTrue(subjects.contains("Final Batch Notification - publish : all files processed successfully"), subjects.toString());
        // Rows in the final notice pair each file with its status, and the failed row carries the
        // service's message.
        assertTrue(addFinal.matches("(?s).*<td>legal.xml</td>\\s*<td>OK</td>.*"), addFinal);
        assertTrue(addFinal.matches("(?s).*<td>missing.xml</td>\\s*<td>FAILED</td>.*The content service holds no file missing.xml.*"), addFinal);
    }
}
