package org.zalvilor.email;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkOSOperator;

/**
 * Email service: holds the javax.mail SMTP session of the app's email settings. No mail is sent
 * through it yet; the session connects to the server only when a mail is sent.
 */
public class HawkEmailService {
	/**
	 * SMTP mail session, null while not installed
	 */
	private Session session;
	/**
	 * Single instance
	 */
	private static final HawkEmailService instance = new HawkEmailService();
	
	/**
	 * Get the instance
	 * 
	 * @return
	 */
	public static HawkEmailService getInstance() {
		return instance;
	}
	
	/**
	 * Constructor
	 */
	private HawkEmailService() {
	}
	
	/**
	 * Set up the SMTP session
	 * 
	 * @param host SMTP host
	 * @param port SMTP port
	 * @param user user name, empty for a server without authentication
	 * @param pwd password
	 * @return
	 */
	public boolean install(String host, int port, final String user, final String pwd) {
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		
		Authenticator authenticator = null;
		// Without a user name, neither the auth property nor an authenticator is set, so mail
		// would go out without logging in.
		if (!HawkOSOperator.isEmptyString(user)) {
			props.put("mail.smtp.auth", "true");
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// user and pwd are fixed at install time. Calling install again builds a new
					// session with the new values.
					return new PasswordAuthentication(user, pwd);
				}
			};
		}
		
		// getInstance, unlike getDefaultInstance, gives each install its own session with its own
		// properties.
		session = Session.getInstance(props, authenticator);
		// The password is left out of the log.
		HawkLog.logPrintln("email service install success, host: {}, port: {}, user: {}", host, port, user);
		return true;
	}
	
	/**
	 * Release the session
	 * 
	 * @param waitSend whether to wait for mails being sent; nothing sends mail yet, so the session
	 * is released either way
	 */
	public void close(boolean waitSend) {
		session = null;
	}
}
