package me.ixsarix.jacra.notification;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.ManagedBean;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Dependent scope gives each injecting bean its own stored date, held only in memory and lost on
 * restart.
 */
@Dependent
@ManagedBean
public class OnceADayThreshold {
    @Inject private Instance<DateTime> time;
    private final AtomicReference<LocalDate> lastDailyUpdate = new AtomicReference<>();

    public boolean checkDailyWithUpdate(LocalTime dailyUpdateHour) {
        DateTime now = time.get();
        LocalTime nowTime = now.toLocalTime();
        LocalDate nowDate = now.toLocalDate();
        // Strictly after: at exactly 01:00:00.000 with hour 01:00 this is false.
        boolean isDailyTime = nowTime.isAfter(dailyUpdateHour);
        // The stored date is set only past the configured time, when it differs from today.
        // getAndAccumulate applies this atomically and returns the previous date.
        LocalDate lastUpdated = lastDailyUpdate.getAndAccumulate(nowDate, (current, given) -> {
            if (isDailyTime && !Objects.equals(current, given)) {
                return given;
            }
            return current;
        });
        // With hour 01:00 and yesterday stored, a call at 00:30 returns false, a call at 02:00
        // stores today and returns true. A later call at 03:00 the same day returns false.
        return isDailyTime && !Objects.equals(lastUpdated, nowDate);
    }
}
