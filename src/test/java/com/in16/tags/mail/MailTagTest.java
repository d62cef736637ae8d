/*
 * Integration test that starts two GreenMail SMTP servers and an embedded Tomcat, requests pages
 * over HTTP, then inspects which server received which messages. The root webapp gets a JNDI mail
 * session aimed at the second server's port, so a test can tell the default server from the JNDI
 * one by which GreenMail instance holds the mail. Mailboxes are purged before every test, so
 * counts never carry over between tests.
 */
package com.in16.tags.mail;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Requests the example page from an embedded Tomcat; GreenMail on port 25 and 3025 takes the mail. */
public class MailTagTest {

    static GreenMail smtp = new GreenMail(ServerSetup.SMTP);
    static GreenMail jndiSmtp = new GreenMail(ServerSetupTest.SMTP);
    static Tomcat tomcat = new Tomcat();

    @BeforeClass
    public static void start() throws Exception {
        smtp.start();
        jndiSmtp.start();
        tomcat.setBaseDir("target/tomcat");
        // Port 0 lets the OS choose a free port; get() reads the real one back from the connector.
        tomcat.setPort(0);
        // Without naming enabled, java:comp/env lookups for the mail session resource would not
        // resolve.
        tomcat.enableNaming();
        Context ctx = tomcat.addWebapp("", new java.io.File("src/main/webapp").getAbsolutePath());
        ContextResource mail = new ContextResource();
        mail.setName("mail/Session");
        mail.setType("javax.mail.Session");
        // 3025 matches jndiSmtp, so mail sent through this session lands there and not in smtp.
        mail.setProperty("mail.smtp.port", "3025");
        ctx.getNamingResources().addResource(mail);
        tomcat.addWebapp("/test", new java.io.File("src/test/webapp").getAbsolutePath());
        // Creates the default HTTP connector so start() opens a listener.
        tomcat.getConnector();
        tomcat.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        smtp.stop();
        jndiSmtp.stop();
    }

    @Before
    public void purge() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        jndiSmtp.purgeEmailFromAllMailboxes();
    }

    static int get(String path) throws Exception {
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/" + path);
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    @Test
    public void sendsToAddressListsAsPlainTextOrHtml() throws Exception {
        assertEquals(200, get("?to=a@x.com,b@x.com&cc=c@x.com&bcc=d@x.com&from=f@x.com&subject=Hi&body=Hello"));
        MimeMessage[] sent = smtp.getReceivedMessages();
        // GreenMail stores one copy per delivered recipient: a, b, c and d make 4.
        assertEquals(4, sent.length);
        assertEquals(2, sent[0].getRecipients(Message.RecipientType.TO).length);
        assertEquals("c@x.com", sent[0].getRecipients(Message.RecipientType.CC)[0].toString());
        // Bcc recipients are delivered to but not written into the header, so it reads back as
        // null.
        assertNull(sent[0].getRecipients(Message.RecipientType.BCC));
        assertEquals("f@x.com", sent[0].getFrom()[0].toString());
        assertEquals("Hi", sent[0].getSubject());
        assertEquals("Hello", sent[0].getContent().toString().trim());
        assertTrue(sent[0].getContentType().startsWith("text/plain"));
        // Called directly to clear the first request's mail before the next request in the same
        // test.
        purge();
        assertEquals(200, get("?to=a@x.com&from=f@x.com&type=HTML&body=%3Cb%3EHello%3C/b%3E"));
        assertTrue(smtp.getReceivedMessages()[0].getContentType().startsWith("text/html"));
        purge();
        assertEquals(200, get("test/empty.jsp"));
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    public void sessionNamedInJndiOverridesServer() throws Exception {
        assertEquals(200, get("?to=a@x.com&from=f@x.com&body=Hello&session=java:comp/env/mail/Session"));
        assertEquals(1, jndiSmtp.getReceivedMessages().length);
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void badAddressOrUnknownSessionFailsAndSendsNothing() throws Exception {
        // The doubled @ makes the address unparseable, so the page fails with 500.
        assertEquals(500, get("?to=a@@x.com&from=f@x.com&body=Hello"));
        assertEquals(500, get("?to=a@x.com&from=f@x.com&body=Hello&session=java:comp/env/mail/None"));
        // Summing both servers shows that neither failed request sent anything anywhere.
        assertEquals(0, smtp.getReceivedMessages().length + jndiSmtp.getReceivedMessages().length);
    }
}
