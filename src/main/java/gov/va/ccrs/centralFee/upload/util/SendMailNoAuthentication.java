/*
 * Sends one notification email over SMTP, using settings kept in static fields. When the class
 * first loads, a static initializer fills those fields from PropertiesHelper. withConfigObject can
 * overwrite them later from a CcrsConfigProperties object. Both paths end by rebuilding the shared
 * props. notifyEmail reads whatever the fields hold when it is called, so a withConfigObject call
 * must come before any send it should affect.
 */
package gov.va.ccrs.centralFee.upload.util;

import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;

public class SendMailNoAuthentication {

    /**
     * All callers share these fields, and whichever of the static initializer or withConfigObject
     * ran last decides their values.
     */
    private static String _smtpHost;
    private static String _smtpSocketFactoryPort;
    private static String _smtpAuth;
    private static String _smtpPort;
    private static String _mailFrom;
    private static String _mailTo;
    /**
     * CC and BCC are optional: notifyEmail adds the header only when the value is not null.
     */
    private static String _mailToCC;
    private static String _mailToBCC;
    private static String _mailSubject;
    private static String _mailText;

    /**
     * setEmailServerProperties replaces this with a new object on each reload instead of changing
     * the old one.
     */
    private static Properties props;

  // sets SMTP server properties
    static {

	    InputStream input = null;

	    // Any exception is logged and not rethrown, so class loading still succeeds; settings not
	    // yet read stay null, and props stays null if the failure came before
	    // setEmailServerProperties.
	    try 
	    {
	    	
		    LogHelper.Log(Level.INFO, "Tryig to read mail properties using PropertiesHelper");

		    // read the mail settings
		    _smtpHost = PropertiesHelper.getProperty("mail.smtp.host");
		    _smtpSocketFactoryPort = PropertiesHelper.getProperty("mail.smtp.socketFactory.port");
		    _smtpAuth =PropertiesHelper.getProperty("mail.smtp.auth");
		    _smtpPort = PropertiesHelper.getProperty("mail.smtp.port");
		    _mailFrom =PropertiesHelper.getProperty("mail.from");
		    _mailTo = PropertiesHelper.getProperty("mail.to");
		    _mailToCC = PropertiesHelper.getProperty("mail.to.cc");
		    _mailToBCC = PropertiesHelper.getProperty("mail.to.bcc");
		    _mailSubject = PropertiesHelper.getProperty("mail.upload.subject");
		    _mailText = PropertiesHelper.getProperty("mail.upload.text");

		    //Set properties
		    setEmailServerProperties();
     
		} catch (IOException ex) {
			LogHelper.Log(Level.ERROR, ex);
		}  catch (Exception e) 	{
			LogHelper.Log(Level.ERROR, e);
	    } finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) 
				{
					LogHelper.Log(Level.ERROR, e);
				}
			}
	    } 
	    
	    

  }

  /**
   * Properties rejects null values, so a missing setting makes put throw after props was already
   * replaced, leaving props partly filled; the caller's catch logs the exception.
   */
  private static void setEmailServerProperties(){
	  
	  //Set properties
	  props = new Properties();
      props.put("mail.smtp.host", _smtpHost);
      props.put("mail.smtp.socketFactory.port", _smtpSocketFactoryPort);
      // The SSL socket factory and STARTTLS are always set here, whatever the configuration says.
      props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
      props.put("mail.smtp.auth", _smtpAuth);
      props.put("mail.smtp.port", _smtpPort);
      props.put("mail.transport.protocol", "smtp");
      props.put("mail.smtp.starttls.enable", "true");
      
      

  }
  /**
   * Testing
   */
  public static void main(String[] args) 
  {
	  notifyEmail();
  }

  /**
   * Builds and sends one plain-text message from the current static fields; a MessagingException
   * is rethrown unchecked, so the caller sees the failure.
   */
  public static void notifyEmail() {

     // A new session for each send, so props rebuilt by withConfigObject reach it.
     Session session = Session.getInstance(props);

     try {

    	 Message message = new MimeMessage(session);
         message.setFrom(new InternetAddress(_mailFrom));

         // _mailTo may be a comma-separated list; InternetAddress.parse turns each entry into its
         // own recipient.
         message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(_mailTo));

         if (_mailToCC != null) message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(_mailToCC));
         if (_mailToBCC != null) message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(_mailToBCC));
		
		message.setSubject(_mailSubject);
		message.setText(_mailText);

		Transport.send(message);
 
		System.out.println("Emails sent successfully");

     } catch (MessagingException e) {
    	 throw new RuntimeException(e);
     }

  }
  


  
  /**
   * Replaces every mail setting from conf using camel-case keys, then rebuilds props; if a cast
   * fails on a non-String value, the catch logs it, leaving earlier fields updated and later ones
   * unchanged.
   */
  public static void withConfigObject (CcrsConfigProperties conf)
  {

	    InputStream input = null;

	    try 
	    {
	    	
		    LogHelper.Log(Level.INFO, "Tryig to read properties using ConfigObject");

		    // read the mail settings from the config object
		    _smtpHost = (String) conf.getProperty("mailSmtpHost");
		    _smtpSocketFactoryPort = (String) conf.getProperty("mailSmtpSocketFactoryPort");
		    _smtpAuth = (String) conf.getProperty("mailSmtpAuth");
		    _smtpPort = (String) conf.getProperty("mailSmtpPort");
		    _mailFrom = (String) conf.getProperty("mailFrom");
		    _mailTo = (String) conf.getProperty("mailTo");
		    _mailToCC = (String) conf.getProperty("mailToCc");
		    _mailToBCC = (String) conf.getProperty("mailToBcc");
		    _mailSubject = (String) conf.getProperty("mailUploadSubject");
		    _mailText = (String) conf.getProperty("mailUploadText");
		  
		    
		    //Set properties
		    setEmailServerProperties();
     
		} catch (IOException ex) {
			LogHelper.Log(Level.ERROR, ex);
		}  catch (Exception e) 	{
			LogHelper.Log(Level.ERROR, e);
	    } finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) 
				{
					LogHelper.Log(Level.ERROR, e);
				}
			}
	    } 
	    
	  

  }

}
