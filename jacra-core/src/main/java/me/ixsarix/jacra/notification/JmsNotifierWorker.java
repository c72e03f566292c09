/*
 * Publishes a JMS map message for a stored report when the enabled property in the configuration
 * is true, which it is not by default. init registers the MBean and, if enabled, resolves the
 * queue and connection factory through JNDI using configured or default names; a lookup failure
 * clears all four fields, leaving the worker unconfigured. sendInstant counts the call, skips it
 * while disabled and otherwise hands trySend to FailureCapableExecutor, and trySend repeats init
 * whenever the queue or factory is still missing.
 */
package me.ixsarix.jacra.notification;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Transactional;

import me.ixsarix.jacra.jmx.JmsNotifierMBean;
import me.ixsarix.jacra.jmx.JmxSubsystem;
import me.ixsarix.jacra.jmx.JmxSupport;
import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.model.jpa.UserSettings;
import me.ixsarix.jacra.service.ReportService;
import me.ixsarix.jacra.utils.FailureCapableExecutor;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ManagedBean
@ApplicationScoped
public class JmsNotifierWorker implements JmsNotifierMBean {
    private static final Logger log = LoggerFactory.getLogger(JmsNotifierWorker.class);
    private static final String JMS_NOTIFIER_ENABLED_PARAM = "me.ixsarix.jacra.notification.jms.enabled";
    private static final boolean JMS_NOTIFIER_ENABLED_DEFAULT = false;

    /**
     * JNDI names of the target queue and factory; the defaults apply when the properties are
     * absent.
     */
    private static final String JMS_JNDI_QUEUE_NAME_PARAM = "me.ixsarix.jacra.notification.jms.queue.address";
    private static final String JMS_JNDI_FACTORY_NAME_PARAM = "me.ixsarix.jacra.notification.jms.factory.address";
    private static final String JMS_JNDI_QUEUE_NAME_DEFAULT = "java:/jms/jacra/NotificationQueue";
    private static final String JMS_JNDI_FACTORY_NAME_DEFAULT = "java:/jms/jacra/NotificationFactory";

    @Inject private ReportService reports;
    @Inject private Configuration config;
    @Inject private JmxSupport jmx;

    /**
     * Guards the JNDI lookup and the four fields it sets, since init can run again from trySend.
     */
    private final Object configurationMonitor = new Object();
    private Queue queue;
    private ConnectionFactory connectionFactory;
    private String queueAddress;
    private String factoryAddress;

    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong lost = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();
    private final AtomicLong processed = new AtomicLong();

    @PostConstruct
    private void init() {
        jmx.register(this, JmxSupport.getName(JmxSubsystem.NOTIFICATION, "jms-notifier-worker"));
        // Disabled: nothing is looked up, so queue and factory stay null and both addresses read
        // as null over JMX.
        if (!isEnabled()) {
            log.info("JMS notifications disabled, notifier creation omitted");
            return;
        }
        synchronized(configurationMonitor) {
            try {
                queueAddress = config.getString(JMS_JNDI_QUEUE_NAME_PARAM, JMS_JNDI_QUEUE_NAME_DEFAULT);
                factoryAddress = config.getString(JMS_JNDI_FACTORY_NAME_PARAM, JMS_JNDI_FACTORY_NAME_DEFAULT);
                // Uses the server's default JNDI environment.
                InitialContext ctx = new InitialContext();
                queue = (Queue) ctx.lookup(queueAddress);
                connectionFactory = (ConnectionFactory) ctx.lookup(factoryAddress);
                log.info("JMS notifications endpoint configured");
            } catch (NamingException e) {
                //It is like we have not configured
                log.error("Error initializing JMS notifications", e);
                // Cleared so isConfigured returns false and the next trySend attempts the lookup
                // again.
                queue = null;
                connectionFactory = null;
                queueAddress = null;
                factoryAddress = null;
            }
        }
    }

    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public boolean sendInstant(String reportId) {
        processed.incrementAndGet();
        if (!isEnabled()) {
            skipped.incrementAndGet();
            return false;
        }
        return FailureCapableExecutor.execute(sent, lost, lost, () -> trySend(reportId));
    }

    private boolean trySend(String reportId) {
        // Resolves the endpoint lazily when the startup lookup did not succeed.
        if (!isConfigured()) {
            init();
        }
        // Unlike the e-mail worker, a missing report is an exception rather than false.
        ReportEntity report = reports.get(reportId)
                .orElseThrow(() -> new IllegalArgumentException("Report for notification not found: " + reportId));
        // Each step may be null: no submitter, no settings or no periodicity all give an empty
        // string, while e.g. DAILY gives "DAILY".
        String periodicityValue = Optional.of(report)
                .map(ReportEntity::getSubmitter)
                .map(ReportSubmitterEntity::getSettings)
                .map(UserSettings::getPeriodicity)
                .map(NotificationPeriodicity::name)
                .orElse("");

        // Try-with-resources closes producer, session and connection in that order, also when send
        // fails; the session is non-transacted with automatic acknowledgement.
        try (Connection c = connectionFactory.createConnection()) {
            try (Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
                try (MessageProducer p = s.createProducer(queue)) {
                    // Consumers receive the raw report JSON under content, the submitter name
                    // under user and the periodicity name under notificationSetting.
                    MapMessage msg = s.createMapMessage();
                    msg.setString("content", report.getContent());
                    msg.setString("user", report.getSubmitter().getName());
                    msg.setString("notificationSetting", periodicityValue);
                    p.send(msg);
                }
            }
        } catch (JMSException e) {
            // JMS failures are logged and reported as false instead of propagating.
            log.error("Error sending report {} through JMS", reportId, e);
            return false;
        }
        log.debug("JMS notification sent for {}", reportId);
        return true;
    }

    @Override
    public String getQueueAddress() {
        return queueAddress;
    }

    @Override
    public String getConnectionFactoryAddress() {
        return factoryAddress;
    }

    @Override
    public long getNotificationsSent() {
        return sent.get();
    }

    @Override
    public long getNotificationsLost() {
        return lost.get();
    }

    @Override
    public long getNotificationsSkipped() {
        return skipped.get();
    }

    @Override
    public long getNotificationsProcessed() {
        return processed.get();
    }

    @Override
    public boolean isEnabled() {
        // Read from the configuration on every call, not cached, defaulting to false.
        return config.getBoolean(JMS_NOTIFIER_ENABLED_PARAM, JMS_NOTIFIER_ENABLED_DEFAULT);
    }

    protected boolean isConfigured() {
        return queue != null && connectionFactory != null;
    }
}
