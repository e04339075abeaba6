/*
 * Holds the SMTP login (user name and password), the sender, the To, Cc and Bcc addresses, the
 * subject and the body text of one mail. Every field starts null, and each setter stores its
 * argument as given, with no check.
 */
package gov.va.ccrs.centralFee.upload.util;

/**
 * Recipients, credentials and content of one mail sent by SendMail.notifyEmail(Email).
 */
public class Email {
    private String userName;
    /**
     * The SMTP server checks this with userName. In SendMailTest a wrong password means nothing is
     * delivered, and notifyEmail(Email) still returns normally.
     */
    private String password;
    private String from;
    private String to;
    /**
     * May stay null. In SendMailTest a mail with null Cc and Bcc still reaches its To address
     * alone.
     */
    private String toCC;
    private String toBCC;
    private String subject;
    private String bodyText;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToCC() {
        return toCC;
    }

    public void setToCC(String toCC) {
        this.toCC = toCC;
    }

    public String getToBCC() {
        return toBCC;
    }

    public void setToBCC(String toBCC) {
        this.toBCC = toBCC;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }
}
