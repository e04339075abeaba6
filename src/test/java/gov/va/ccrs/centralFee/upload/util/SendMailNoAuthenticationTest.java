/*
 * Loads stubs/executor.properties into a settings object, hands it to SendMailNoAuthentication and
 * sends the upload notice with no login. The mail must reach the To, Cc and Bcc addresses named
 * there. It then moves both port keys to a closed port and expects a RuntimeException.
 */
package gov.va.ccrs.centralFee.upload.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;
import standins.StandIns;

class SendMailNoAuthenticationTest {

    @Test
    void withConfigObjectThenNotifyEmailDeliversTheUploadNotice() throws Exception {
        // The user created here is never logged in as. The server also accepts mail sent without a
        // login.
        GreenMail smtps = StandIns.startSmtps(3465, "cfee", "cfee-mail");
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs", "executor.properties"))) {
            settings.load(reader);
        }
        SendMailNoAuthentication.withConfigObject(new CcrsConfigProperties(settings));
        SendMailNoAuthentication.notifyEmail();

        assertTrue(smtps.waitForIncomingEmail(5000, 3));
        MimeMessage mail = smtps.getReceivedMessages()[0];
        assertEquals("cfee-team@localhost", mail.getHeader("To", ","));
        assertEquals("cfee-lead@localhost", mail.getHeader("Cc", ","));
        // A Bcc address appears in no header, so it is found through the mail stored for that
        // user.
        assertEquals(1, smtps.findReceivedMessages(user -> user.getEmail().equals("cfee-audit@localhost"), m -> true).count());
        assertEquals("Central Fee upload completed", mail.getSubject());
        assertEquals("The Central Fee upload run by the interface executor completed.", GreenMailUtil.getBody(mail));

        // Both port keys are moved to 3466, where nothing listens, so the connection fails
        // whichever key it uses.
        settings.setProperty("mailSmtpPort", "3466");
        settings.setProperty("mailSmtpSocketFactoryPort", "3466");
        SendMailNoAuthentication.withConfigObject(new CcrsConfigProperties(settings));
        assertThrows(RuntimeException.class, SendMailNoAuthentication::notifyEmail);
    }
}
