/*
 * Starts at deployment and, for each newly stored report id, first publishes a JMS notification
 * and then tries the instant e-mail, retrying the e-mail on JPA lock conflicts; running as
 * JAcraNotificationService lets it pass the e-mail worker's role check.
 */
package me.ixsarix.jacra.notification;

import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.Asynchronous;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Startup
@Singleton
@RunAs("JAcraNotificationService")
public class InstantNotifier {
    private static final Logger log = LoggerFactory.getLogger(InstantNotifier.class);
    @Inject private EMailNotifierWorker notifier;
    @Inject private JmsNotifierWorker jmsNotifier;
    @Inject private Configuration config;

    /**
     * Asynchronous and outside any transaction: the report creator returns at once, and each
     * worker opens its own transaction.
     */
    @Asynchronous
    @RolesAllowed("JAcraReportCreationWebService")
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void notify(String reportId) {
        jmsNotifier.sendInstant(reportId);
        boolean notified = SafeNotifierExecutor.notifySafe(reportId, notifier::sendInstant);
        log.debug("Instant notification {}sent for {}", notified ? "" : "not ", reportId);
    }
}
