/*
 * Sends mail with login to one SMTPS server on port 3465 that all three tests share. The test
 * order matters because the last test stops that server. The first test passes Email objects and
 * shows three things: the Email's own sender and recipients are used, null Cc and Bcc are skipped,
 * and a wrong password delivers nothing without throwing. The second test sends from the settings
 * object alone. The third shows that a send failure is thrown by notifyEmail() but only logged by
 * notifyEmail(Email).
 */
package gov.va.ccrs.centralFee.upload.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;
import standins.StandIns;

/**
 * The tests run in order: the last one stops the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SendMailTest {

    /**
     * Static, so all ordered tests see the mail the earlier ones left behind.
     */
    private static GreenMail smtps;
    private static CcrsConfigProperties conf;

    /**
     * The server knows only notice-sender with notice-secret. The settings ask for login with that
     * same pair, but use a different sender and recipient from the ones email() uses.
     */
    @BeforeAll
    static void startSmtps() {
        smtps = StandIns.startSmtps(3465, "notice-sender", "notice-secret");
        Properties settings = new Properties();
        settings.setProperty("mailSmtpHost", "localhost");
        settings.setProperty("mailSmtpPort", "3465");
        settings.setProperty("mailSmtpSocketFactoryPort", "3465");
        settings.setProperty("mailSmtpAuth", "true");
        settings.setProperty("mailUsername", "notice-sender");
        settings.setProperty("mailPassword", "notice-secret");
        settings.setProperty("mailFrom", "executor@localhost");
        settings.setProperty("mailTo", "fees@localhost");
        settings.setProperty("mailSubject", "Fees uploaded");
        settings.setProperty("mailText", "The executor sent the fee files.");
        conf = new CcrsConfigProperties(settings);
        SendMail.withConfigObject(conf);
    }

    /**
     * Builds a new object on each call, so the variants below change only one field of a complete
     * mail.
     */
    private static Email email() {
        Email email = new Email();
        email.setUserName("notice-sender");
        email.setPassword("notice-secret");
        email.setFrom("batch@localhost");
        email.setTo("team@localhost");
        email.setToCC("lead@localhost");
        email.setToBCC("audit@localhost");
        email.setSubject("Central Fee files sent");
        email.setBodyText("Two files went out.");
        return email;
    }

    @Test
    @Order(1)
    void notifyEmailWithEmailLogsInAndDeliversToItsRecipients() throws Exception {
        SendMail.notifyEmail(email());

        // Three copies are stored: for To, Cc and Bcc.
        assertTrue(smtps.waitForIncomingEmail(5000, 3));
        MimeMessage mail = smtps.getReceivedMessages()[0];
        // batch@localhost, not the settings' executor@localhost, so the Email's sender takes
        // precedence.
        assertEquals("batch@localhost", mail.getFrom()[0].toString());
        assertEquals("team@localhost", mail.getHeader("To", ","));
        assertEquals("lead@localhost", mail.getHeader("Cc", ","));
        assertEquals(1, smtps.findReceivedMessages(user -> user.getEmail().equals("audit@localhost"), m -> true).count());
        assertEquals("Central Fee files sent", mail.getSubject());
        assertEquals("Two files went out.", GreenMailUtil.getBody(mail));

        Email noCopies = email();
        noCopies.setToCC(null);
        noCopies.setToBCC(null);
        SendMail.notifyEmail(noCopies);
        // The total reaches four, 3 + 1: only the To copy is added when Cc and Bcc are null.
        assertTrue(smtps.waitForIncomingEmail(5000, 4));

        Email otherLogin = email();
        otherLogin.setPassword("not-the-secret");
        SendMail.notifyEmail(otherLogin);
        // The total stays at four after the wrong password. The login failure neither delivers the
        // mail nor throws.
        assertEquals(4, smtps.getReceivedMessages().length);
    }

    @Test
    @Order(2)
    void withConfigObjectThenNotifyEmailDeliversTheObjectsMail() throws Exception {
        // Empties the mailboxes, so the first received message is this test's.
        smtps.purgeEmailFromAllMailboxes();
        SendMail.withConfigObject(conf);
        SendMail.notifyEmail();

        // Waits for one copy only, since the settings name only mailTo.
        assertTrue(smtps.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtps.getReceivedMessages()[0];
        assertEquals("executor@localhost", mail.getFrom()[0].toString());
        assertEquals("fees@localhost", mail.getHeader("To", ","));
        assertEquals("Fees uploaded", mail.getSubject());
        assertEquals("The executor sent the fee files.", GreenMailUtil.getBody(mail));
    }

    @Test
    @Order(3)
    void aSendWithNoServerThrowsFromNotifyEmailButIsOnlyLoggedWithEmail() {
        // Stops the shared server, so this test must run last.
        smtps.stop();

        // notifyEmail() passes the send failure on as a RuntimeException, while notifyEmail(Email)
        // swallows it.
        assertThrows(RuntimeException.class, SendMail::notifyEmail);
        assertDoesNotThrow(() -> SendMail.notifyEmail(email()));
    }
}
