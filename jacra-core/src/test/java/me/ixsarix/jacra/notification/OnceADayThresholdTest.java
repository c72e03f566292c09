/*
 * Drives checkDailyWithUpdate through six timer ticks over two days and expects true only at the
 * first tick after the daily hour on each day. The clock is faked by swapping the private Instance
 * for a proxy that returns the field now.
 */
package me.ixsarix.jacra.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.inject.Instance;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.jupiter.api.Test;

/**
 * The daily check as the hourly timer asks it, with the daily hour 01:00.
 */
class OnceADayThresholdTest {

	private DateTime now;

	@Test
	void passesOncePerDayAfterTheHourOnly() throws Exception {
		OnceADayThreshold threshold = new OnceADayThreshold();
		Field time = OnceADayThreshold.class.getDeclaredField("time");
		time.setAccessible(true);
		// Every call on the proxy returns whatever now holds at that moment, so reassigning now
		// moves the clock the threshold sees.
		time.set(threshold, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Instance.class},
				(proxy, method, args) -> now));

		List<Boolean> answers = new ArrayList<>();
		// Trace: 00:30 is before the hour (false), 02:00 is the first tick past it (true), 03:00
		// falls on a day already passed (false), and the next day repeats the same pattern.
		for (String tick : new String[]{"2026-03-01T00:30", "2026-03-01T02:00", "2026-03-01T03:00",
				"2026-03-02T00:30", "2026-03-02T01:30", "2026-03-02T02:30"}) {
			now = DateTime.parse(tick);
			answers.add(threshold.checkDailyWithUpdate(new LocalTime(1, 0)));
		}
		assertEquals(List.of(false, true, false, false, true, false), answers);
	}
}
