/*
 * Sends e-mail notifications about stored reports in two modes: sendInstant mails one report right
 * after it is stored, and sendScheduled mails one digest of every un-notified report of a
 * submitter. Both count each call as processed, count it as skipped and return false while e-mail
 * is disabled, and otherwise hand the lookup and send to FailureCapableExecutor together with the
 * sent, skipped and lost counters. Mailed reports get their notified flag set and, depending on
 * the submitter's settings, their read flag.
 */
package me.ixsarix.jacra.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.annotation.security.RolesAllowed;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.transaction.Transactional;

import me.ixsarix.jacra.jmx.EMailNotifierMBean;
import me.ixsarix.jacra.jmx.JmxSubsystem;
import me.ixsarix.jacra.jmx.JmxSupport;
import me.ixsarix.jacra.model.AcraReport;
import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.model.jpa.UserSettings;
import me.ixsarix.jacra.service.ReportService;
import me.ixsarix.jacra.utils.EmailUtils;
import me.ixsarix.jacra.utils.FailureCapableExecutor;
import me.ixsarix.jacra.web.service.SubmitterService;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers need the JAcraNotificationService role; InstantNotifier and ScheduledNotifier run as
 * that role when they call in.
 */
@ManagedBean
@ApplicationScoped
@RolesAllowed("JAcraNotificationService")
public class EMailNotifierWorker implements EMailNotifierMBean {
    private static final Logger log = LoggerFactory.getLogger(EMailNotifierWorker.class);

    @Inject private ReportService reports;
    @Inject private SubmitterService submitters;
    @Inject private EmailUtils emails;
    @Inject private ObjectMapper mapper;
    @Inject private Configuration config;
    @Inject private JmxSupport jmx;

    /**
     * Counters are shared by all concurrent callers of this application-scoped bean, hence atomic;
     * they are only read through the MBean getters.
     */
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong lost = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();
    private final AtomicLong processed = new AtomicLong();

    @PostConstruct
    public void init() {
        jmx.register(this, JmxSupport.getName(JmxSubsystem.NOTIFICATION, "email-notifier-worker"));
    }

    /**
     * Runs in a new transaction of its own, suspending any caller transaction, so each report is
     * handled independently.
     */
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public boolean sendInstant(String reportId) {
        // Counted before the enabled check, so processed also includes skipped calls.
        processed.incrementAndGet();
        if (!isEnabled()) {
            log.debug("Instant E-Mail notification skipped: disabled");
            skipped.incrementAndGet();
            return false;
        }
        return FailureCapableExecutor.execute(sent, skipped, lost, () -> {
            Optional<ReportEntity> found = reports.get(reportId);
            // A missing report, or one whose submitter does not want instant mail, yields false
            // instead of an exception; such reports stay un-notified, so findByNotified can still
            // return them later.
            return found.filter(this::isInstant)
                    .map(this::sendNotification)
                    .orElse(Boolean.FALSE);
        });
    }

    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public boolean sendScheduled(String submitterId) {
        processed.incrementAndGet();
        if (!isEnabled()) {
            log.debug("Scheduled E-Mail notification skipped: disabled");
            skipped.incrementAndGet();
            return false;
        }
        return FailureCapableExecutor.execute(sent, skipped, lost, () -> {
            Optional<ReportSubmitterEntity> found = submitters.findOne(submitterId);
            return found
                    .map(this::sendNotifications)
                    .orElse(Boolean.FALSE);
        });
    }

    @Override
    public String getOutgoingAddress() {
        return emails.getOutgoingAddressIfExist().orElse(null);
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
        return emails.isEnabled();
    }

    protected boolean isInstant(ReportEntity report) {
         // A submitter without settings is not treated as instant.
         UserSettings nConfig = report.getSubmitter().getSettings();
         return nConfig != null && nConfig.getPeriodicity() == NotificationPeriodicity.INSTANTLY;
    }

    protected boolean sendNotification(ReportEntity report) {
        // An already notified report is not mailed again; instant sending is expected to see only
        // fresh reports, hence the warning.
        if (report.isNotified()) {
            log.warn("Report {} is notified in notification sending while instant "
                    + "notification is enabled", report.getId());
            return false;
        }
        ReportSubmitterEntity submitter = report.getSubmitter();
        String email = submitter.getEmail();
        if (email == null) {
            return false;
        }

        String enhanced = enhanceReport(report.getContent());
        // MessageFormat replaces {0} with the pretty-printed JSON, e.g. content {"a":1} becomes
        // "Report received:", a newline, then {, an indented "a" : 1 line, } and a final newline.
        String notification = MessageFormat.format(getSingleNotificationTemplate(), enhanced);
        String subject = getSingleSubject();

        // The flag is set on the entity before sending, so if emails.send throws, the exception
        // leaves this method with the report already flagged.
        report.setNotified(true);
        emails.send(email, subject, notification);
        if (isMarkRead(submitter)) {
            report.setRead(true);
        }
        return true;
    }

    protected boolean sendNotifications(ReportSubmitterEntity submitter) {
        String email = submitter.getEmail();
        if (StringUtils.isBlank(email)) {
            log.warn("No email for submitter '{}', but marked for notifications", submitter.getName());
            return false;
        }
        // Reports are looked up by submitter name, not by id.
        List<ReportEntity> unnotifiedReports = reports.findByNotified(submitter.getName(), false);

        if (unnotifiedReports.isEmpty()) {
            log.debug("No notifications for user {}", submitter.getName());
            return false;
        }
        String subject = getAllSubject();
        // peek flags each report as notified while the digest is built, so every listed report is
        // flagged before the single send; for reports A and B the body is the prefix, A, the
        // dashed separator, B, then a newline.
        String fullMessage = unnotifiedReports.stream()
                .peek(e -> e.setNotified(true))
                .map(AcraReport::getContent)
                .map(this::enhanceReport)
                .collect(Collectors.joining(
                        getAllNotificationSeparator(),
                        getAllNotificationPrefix(),
                        getAllNotificationSuffix()));
        emails.send(email, subject, fullMessage);
        if (isMarkRead(submitter)) {
            unnotifiedReports.forEach(r -> r.setRead(true));
        }
        return true;
    }

    protected boolean isMarkRead(ReportSubmitterEntity submitter) {
        // Without settings, reports are marked read; otherwise the submitter's readOnNotification
        // choice decides.
        UserSettings settings = submitter.getSettings();
        if (settings == null) {
            return true;
        }
        return settings.isReadOnNotification();
    }

    /**
     * The texts below are protected so a subclass can replace them; MessageFormat treats single
     * quotes and braces in the single-report template specially.
     */
    protected String getSingleSubject() {
        return "New report in JAcra";
    }

    protected String getAllSubject() {
        return "Reports summary from JAcra";
    }

    protected String getSingleNotificationTemplate() {
        return "Report received:\n" + "{0}\n";
    }

    protected String getAllNotificationPrefix() {
        return "New reports summary:\n\n";
    }

    protected String getAllNotificationSuffix() {
        return "\n";
    }

    protected String getAllNotificationSeparator() {
        return "\n\n----------------------------------------------------------------------\n";
    }

    /**
     * Parses the content and writes it back with Jackson's default pretty printer; content that
     * fails to parse is logged and returned unchanged, so the mail still goes out with the raw
     * text.
     */
    protected String enhanceReport(String jsonText) {
        try {
            JsonNode node = mapper.readTree(jsonText);
            return mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(node);
        } catch (IOException e) {
            log.warn("Error pretty-printing JSON", e);
            return jsonText;
        }
    }
}
