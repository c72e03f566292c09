/*
 * Starts at deployment and, when e-mail notifications are enabled, creates one calendar timer that
 * fires hourly, or every two minutes when the debug property is set. Each timeout asks
 * OnceADayThreshold whether the daily hour has been passed for the first time today, then mails
 * digests either to all DAILY submitters or to all HOURLY ones, never both in one run. Every
 * submitter goes through SafeNotifierExecutor and the e-mail worker separately, so one failure
 * does not stop the rest.
 */
package me.ixsarix.jacra.notification;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.annotation.security.RunAs;
import javax.ejb.Asynchronous;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.ScheduleExpression;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import me.ixsarix.jacra.web.service.SubmitterService;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConversionException;
import org.joda.time.Days;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Startup
@Singleton
@Lock(LockType.WRITE)
@RunAs("JAcraNotificationService")
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class ScheduledNotifier {

    private static final Logger log = LoggerFactory.getLogger(ScheduledNotifier.class);
    private static final String DAILY_NOTIFICATION_HOUR_PARAM = "me.ixsarix.jacra.notification.daily.hour";
    private static final int DAILY_NOTIFICATION_HOUR_DEFAULT = 1;
    private static final String FASTER_NOTIFICATIONS_PARAM = "me.ixsarix.jacra.notification.debug.enabled";
    private static final boolean FASTER_NOTIFICATIONS_DEFAULT = false;

    @Inject private Configuration config;
    @Inject private SubmitterService submitters;
    @Inject private EMailNotifierWorker notifier;
    @Inject private OnceADayThreshold dailyThreshold;
    @Resource private TimerService timers;

    @PostConstruct
    public void schedule() {
        if (!notifier.isEnabled()) {
            log.info("E-Mail notifications support disabled in configuration, "
                    + "notifications schedulers creation skipped");
            return;
        }
        ScheduleExpression schedule = new ScheduleExpression();
        if (config.getBoolean(FASTER_NOTIFICATIONS_PARAM, FASTER_NOTIFICATIONS_DEFAULT)) {
            schedule.hour("*");
            schedule.minute("*/2");
            log.info("Debug notifier scheduler configuration enabled");
        } else {
            schedule.hour("*");
            log.info("Notifier scheduler enabled");
        }
        TimerConfig tc = new TimerConfig();
        // The timer is not kept across restarts; this method creates it again at each start.
        tc.setPersistent(false);
        timers.createCalendarTimer(schedule, tc);
    }

    @Timeout
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void sendDelayedNotifications() {
        // A daily timeout fetches DAILY submitters only, so HOURLY submitters wait for the next
        // hourly run.
        boolean isDaily = dailyThreshold.checkDailyWithUpdate(loadDailyNotificationTime());
        long notified = notifyScheduled(isDaily);
        log.info("Scheduled notifications sent: '{}' users notified", notified);
    }

    protected LocalTime loadDailyNotificationTime() {
        try {
            int hour = config.getInt(DAILY_NOTIFICATION_HOUR_PARAM, DAILY_NOTIFICATION_HOUR_DEFAULT);
            // Days.ONE in standard hours is 24, so valid hours are 0 to 23; e.g. 24 falls back to
            // 1, meaning 01:00.
            if (hour < 0 || hour >= Days.ONE.toStandardHours().getHours()) {
                log.error("Invaild daily notification hour specified in configuration: {}; "
                        + "property is {}; the default value of {} will be used",
                        hour, DAILY_NOTIFICATION_HOUR_PARAM, DAILY_NOTIFICATION_HOUR_DEFAULT);
                hour = DAILY_NOTIFICATION_HOUR_DEFAULT;
            }
            return toLocal(hour);
        } catch (ConversionException e) {
            // Reached when the value is not an integer, such as "one"; the raw string is read
            // again only for the log.
            String value = config.getString(DAILY_NOTIFICATION_HOUR_PARAM);
            log.error("Invaild daily notification hour specified in configuration: {}; "
                    + "property is {}; the default value of {} will be used",
                    value, DAILY_NOTIFICATION_HOUR_PARAM, DAILY_NOTIFICATION_HOUR_DEFAULT, e);
            return toLocal(DAILY_NOTIFICATION_HOUR_DEFAULT);
        }
    }

    protected LocalTime toLocal(int hour) {
        // Whole hour with zero minutes and seconds, e.g. 1 gives 01:00:00.
        return new LocalTime(hour, 0, 0);
    }

    private long notifyScheduled(boolean daily) {
        // Counts submitters whose digest was actually sent; false results, including failures
        // swallowed by notifySafe, are not counted.
        List<String> ids = submitters.findNotificationCapableIds(daily
                ? NotificationPeriodicity.DAILY
                : NotificationPeriodicity.HOURLY);
        return ids.stream()
                .map(id -> SafeNotifierExecutor.notifySafe(id, notifier::sendScheduled))
                .filter(Predicate.isEqual(true))
                .count();
    }
}
