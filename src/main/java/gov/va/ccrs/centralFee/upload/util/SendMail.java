/*
 * Sends notification email over SMTP with password authentication. Settings live in static fields:
 * the static initializer fills them from config.properties through PropertiesHelper when the class
 * is first used, and withConfigObject overwrites most of them from CcrsConfigProperties. Each of
 * these paths then rebuilds props from the fields. notifyEmail() builds its message from the
 * fields, while notifyEmail(Email) takes addresses and login from the Email object but still uses
 * the shared props.
 */
package gov.va.ccrs.centralFee.upload.util;

import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;

public class SendMail {
    private static String _smtpHost;
    private static String _smtpSocketFactoryPort;
    private static String _smtpAuth;
    private static String _smtpPort;
    private static String _mailUserName;
    private static String _mailPassword;
    private static String _mailFrom;
    private static String _mailTo;
    private static String _mailToCC;
    private static String _mailToBCC;
    private static String _mailSubject;
    private static String _mailText;
    /**
     * Rebuilt whole by setEmailServerProperties each time the fields are loaded.
     */
    private static Properties props;

    static {
        InputStream input = null;
        try {
            LogHelper.Log(Level.INFO, "Tryig to read properties using PropertiesHelper");
            _smtpHost = PropertiesHelper.getProperty("mail.smtp.host");
            _smtpSocketFactoryPort = PropertiesHelper.getProperty("mail.smtp.socketFactory.port");
            _smtpAuth = PropertiesHelper.getProperty("mail.smtp.auth");
            _smtpPort = PropertiesHelper.getProperty("mail.smtp.port");
            _mailUserName = PropertiesHelper.getProperty("mail.username");
            _mailPassword = PropertiesHelper.getProperty("mail.password");
            _mailFrom = PropertiesHelper.getProperty("mail.from");
            _mailTo = PropertiesHelper.getProperty("mail.to");
            _mailToCC = PropertiesHelper.getProperty("mail.to.cc");
            _mailToBCC = PropertiesHelper.getProperty("mail.to.bcc");
            _mailSubject = PropertiesHelper.getProperty("mail.subject");
            _mailText = PropertiesHelper.getProperty("mail.text");
            // props is built only after every field is read; if a lookup throws, the error is only
            // logged, props stays unset and the fields read so far keep their values.
            setEmailServerProperties();

        } catch (IOException ex) {
            LogHelper.Log(Level.ERROR, ex);

        } catch (Exception e) {
            LogHelper.Log(Level.ERROR, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogHelper.Log(Level.ERROR, e);
                }
            }
        }
    }

    private static void setEmailServerProperties() {
        props = new Properties();
        props.put("mail.smtp.host", _smtpHost);
        props.put("mail.smtp.socketFactory.port", _smtpSocketFactoryPort);
        // The SSL socket factory and STARTTLS are fixed here and cannot be changed through
        // configuration.
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.auth", _smtpAuth);
        props.put("mail.smtp.port", _smtpPort);
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.starttls.enable", "true");
    }

    /**
     * Sends with whatever the static initializer loaded from config.properties.
     */
    public static void main(String[] args) {
        notifyEmail();
    }

    /**
     * Recipients and credentials come from email; CC and BCC are set when email holds them. Send
     * errors are logged and not rethrown.
     */
    static public void notifyEmail(Email email){

        // Each send gets a session of its own, so it uses the current props and this email's login.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Called by JavaMail when the server asks for a login, using this email's user
                // name and password.
                return new PasswordAuthentication(email.getUserName(), email.getPassword());
            }
        });

        // Any failure building or sending the message is logged and swallowed, so the caller
        // cannot tell that nothing was sent.
        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(email.getFrom()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
            // Only a null address list is skipped; a non-null one is parsed, and a malformed
            // address ends the send through the catch below.
            if (email.getToCC() != null) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(email.getToCC()));
            }
            if (email.getToBCC() != null) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(email.getToBCC()));
            }
            message.setSubject(email.getSubject());
            message.setText(email.getBodyText());

            Transport.send(message);

            LogHelper.Log(Level.INFO, "Emails sent successfully");

        } catch (Exception e) {
            LogHelper.Log(Level.ERROR, e);

        }
    }

    /**
     * Unlike the Email overload, this rethrows a MessagingException as RuntimeException, so
     * callers such as CentralFeeFileTransferUpload.main see the failure.
     */
    public static void notifyEmail() {

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(_mailUserName, _mailPassword);
            }
        });

        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(_mailFrom));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(_mailTo));

            // withConfigObject never sets the CC and BCC fields, so the values from
            // config.properties still apply after it runs.
            if (_mailToCC != null) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(_mailToCC));
            }

            if (_mailToBCC != null) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(_mailToBCC));
            }

            message.setSubject(_mailSubject);
            message.setText(_mailText);

            // Transport.send connects using props, authenticates through the Authenticator above,
            // and closes the connection after sending.
            Transport.send(message);

            System.out.println("Emails sent successfully");

        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Overwrites ten fields from camelCase keys and rebuilds props. If the class is not yet
     * initialized, the static initializer runs first, so config.properties is read before conf. A
     * non-String value fails its cast; the error is logged, the fields set before it keep their
     * new values, and props is not rebuilt.
     */
    public static void withConfigObject(CcrsConfigProperties conf) {
        InputStream input = null;
        try {
            LogHelper.Log(Level.INFO, "Tryig to read properties using PropertiesHelper");

            _smtpHost = (String) conf.getProperty("mailSmtpHost");
            _smtpSocketFactoryPort = (String) conf.getProperty("mailSmtpSocketFactoryPort");
            _smtpAuth = (String) conf.getProperty("mailSmtpAuth");
            _smtpPort = (String) conf.getProperty("mailSmtpPort");
            _mailUserName = (String) conf.getProperty("mailUsername");
            _mailPassword = (String) conf.getProperty("mailPassword");
            _mailFrom = (String) conf.getProperty("mailFrom");
            _mailTo = (String) conf.getProperty("mailTo");
            _mailSubject = (String) conf.getProperty("mailSubject");
            _mailText = (String) conf.getProperty("mailText");
            setEmailServerProperties();

        } catch (IOException ex) {
            LogHelper.Log(Level.ERROR, ex);

        } catch (Exception e) {
            LogHelper.Log(Level.ERROR, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogHelper.Log(Level.ERROR, e);
                }
            }
        }

    }

}
