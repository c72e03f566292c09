/*
 * Sends plain-text e-mail through a JavaMail session looked up in JNDI, and exposes counters and
 * settings as a JMX bean registered after construction. Each send bumps the processed count, then
 * FailureCapableExecutor sorts the outcome into sent or failed. A thrown exception also counts as
 * failed, because the same counter is passed for both. The session name and the enabled flag are
 * read from Configuration on every call, defaulting to the built-in JNDI name and to disabled.
 */
package me.ixsarix.jacra.utils;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import me.ixsarix.jacra.jmx.EMailMBean;
import me.ixsarix.jacra.jmx.JmxSubsystem;
import me.ixsarix.jacra.jmx.JmxSupport;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ManagedBean
@ApplicationScoped
public class EmailUtils implements EMailMBean {
	private static final Logger log = LoggerFactory.getLogger(EmailUtils.class);

	public static final String EMAIL_SESSION_NAME_PARAM = "me.ixsarix.jacra.email.session.address";
	public static final String EMAIL_SESSION_NAME_DEFAULT = "java:/mail/jacra/session";
	public static final String EMAIL_MANAGEMENT_ENABLED_PARAM = "me.ixsarix.jacra.notification.email.enabled";
	public static final boolean EMAIL_MANAGEMENT_ENABLED_DEFAULT = false;

	@Inject
	private Configuration config;
	@Inject
	private JmxSupport jmx;
	private final AtomicLong processed = new AtomicLong();
	private final AtomicLong sent = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();
	
	@PostConstruct
	public void init(){
		jmx.register(this, JmxSupport.getName(JmxSubsystem.EMAIL, "e-mail-sender"));
	}

	/**
	 * Returns false when sending is disabled or the recipient is rejected. Other mail or lookup
	 * errors surface as IllegalStateException after they are counted.
	 */
	public boolean send(String address, String subject, String formatMessage){
		processed.incrementAndGet();
		return FailureCapableExecutor.execute(
				sent,
				failed,
				failed,
				() -> sendImpl(subject, formatMessage, address)
		);
	}

	private boolean sendImpl(String subject, String formatMessage, String address) throws IllegalStateException {
		if (!isEnabled()){
			log.warn("E-Mail notification sent while notifications are disabled");
			return false;
		}

		try {
			Session session = getSession();

			MimeMessage message = new MimeMessage(session);
			// With no argument the sender comes from the session's local address, the same one
			// getOutgoingAddressIfExist reports.
			message.setFrom();
			message.setSubject(subject);
			message.setContent(formatMessage, "text/plain");
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(address));

			Transport.send(message);

			return true;
		} catch (SendFailedException e){
			log.debug("Sending failed for address {}", address, e);
			return false;
		} catch (MessagingException | NamingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Empty when the JNDI lookup fails or the session yields no local address.
	 */
	public Optional<String> getOutgoingAddressIfExist(){
		try {
			Session session = getSession();
			return Optional.ofNullable(
					InternetAddress.getLocalAddress(session)
			).map(InternetAddress::getAddress);
		} catch (NamingException e){
			log.debug("Outgoing address lookup failed: no session in context");
			return Optional.empty();
		}
	}

	protected String getSessionAddress(){
		return config.getString(EMAIL_SESSION_NAME_PARAM, EMAIL_SESSION_NAME_DEFAULT);
	}

	protected Session getSession() throws NamingException {
		// Looks the name up afresh on every call, so each send uses whatever session is currently
		// bound.
		return (Session) new InitialContext().lookup(getSessionAddress());
	}

	@Override
	public boolean isEnabled() {
		return config.getBoolean(EMAIL_MANAGEMENT_ENABLED_PARAM, EMAIL_MANAGEMENT_ENABLED_DEFAULT);
	}

	@Override
	public long getProcessedCount() {
		return processed.get();
	}

	@Override
	public long getSentCount() {
		return sent.get();
	}

	@Override
	public long getFailedCount() {
		return failed.get();
	}

	@Override
	public String getOutgoingAddress() {
		// An absent address is reported to JMX as null.
		return getOutgoingAddressIfExist().orElse(null);
	}
}
