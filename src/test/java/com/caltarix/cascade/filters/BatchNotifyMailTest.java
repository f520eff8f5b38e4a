/*
 * Checks that BatchNotifyFilter, run by DefaultDriver from a one-filter chain, sends its
 * notification mails to a GreenMail SMTP server on a dynamic port. Each test sets mail.smtp.port
 * to that port before running and clears it afterwards. notify writes the request and chain into
 * the temp directory, runs the driver and returns every message the server has received so far.
 * Calling it twice in one test therefore returns the earlier mail too, at index 0.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** BatchNotifyFilter mails through Notifier to an SMTP server on this machine. */
class BatchNotifyMailTest {

    /**
     * A dynamic port avoids clashing with anything already listening on the fixed test port.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    /**
     * Renders each file element as uri=status; so a file with no status attribute gives "a.xml=;".
     */
    static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='text'/><xsl:template match='/request'>"
            + "<xsl:for-each select='file'><xsl:value-of select='@uri'/>=<xsl:value-of select='@status'/>;</xsl:for-each>"
            + "</xsl:template></xsl:stylesheet>";

    @TempDir
    File dir;

    @BeforeEach
    void pointAtServer() {
        // Must run before DefaultDriver, since the mail code finds the server only through this
        // system property.
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @AfterEach
    void clear() {
        // Clearing it keeps the port from leaking into later tests in the same JVM.
        System.clearProperty("mail.smtp.port");
    }

    MimeMessage[] notify(String files, String stylesheet) throws Exception {
        // The email attribute is the recipient and requestAction 'push' reappears in the subjects
        // checked below.
        File in = ChildJvm.write(new File(dir, "request.xml"),
                "<request userId='u1' userGroup='g1' transactionID='T1' requestAction='push' email='u1@localhost'>" + files + "</request>");
        // The stylesheet path is pasted raw into a single-quoted attribute, so it must hold no
        // quote or ampersand.
        File config = ChildJvm.write(new File(dir, "notify.cascade"), "<filterchain><filter class='com.caltarix.cascade.filters.BatchNotifyFilter'>"
                + "<parameter name='sender' value='cascade@localhost'/><parameter name='stylesheet' value='" + stylesheet + "'/>"
                + "</filter></filterchain>");
        // The output document is not inspected here; only the mail matters.
        DefaultDriver.main(new String[] {in.getPath(), new File(dir, "out.xml").getPath(), config.getPath()});
        return smtp.getReceivedMessages();
    }

    @Test
    void initialAndFinalNotificationsCarryTheStylesheetsBody() throws Exception {
        String xsl = ChildJvm.write(new File(dir, "mail.xsl"), XSL).getPath();

        // Files without a status yield the initial "request received" mail.
        MimeMessage initial = notify("<file uri='a.xml'/>", xsl)[0];
        assertEquals("Initial Batch Notification - push : request received", initial.getSubject());
        assertEquals("cascade@localhost", initial.getFrom()[0].toString());
        assertEquals("u1@localhost", initial.getAllRecipients()[0].toString());
        assertTrue(initial.getContentType().startsWith("text/html"), initial.getContentType());
        assertEquals("a.xml=;", GreenMailUtil.getBody(initial).trim());

        // Any FAILED status turns the final notification's subject into an ERROR subject.
        MimeMessage[] mails = notify("<file uri='a.xml' status='OK'/><file uri='b.xml' status='FAILED'/>", xsl);
        assertEquals(2, mails.length);
        assertEquals("ERROR: Final Batch Notification - push : one or more files encountered errors", mails[1].getSubject());
        assertEquals("a.xml=OK;b.xml=FAILED;", GreenMailUtil.getBody(mails[1]).trim());
    }

    @Test
    void aFailureWhileBuildingTheMailIsStillMailed() throws Exception {
        // A stylesheet path that does not exist makes building the mail fail, and a single
        // exception mail is sent instead.
        MimeMessage[] mails = notify("<file uri='a.xml' status='OK'/>", new File(dir, "no.xsl").getPath());

        assertEquals(1, mails.length);
        assertEquals("Batch Notification - Exception occured", mails[0].getSubject());
        assertTrue(GreenMailUtil.getBody(mails[0]).contains("The following exception occured during batch email creation"));
    }
}
