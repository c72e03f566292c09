/*
 * Counts each user's searches for the current day in a singleton without container locking,
 * relying on a ConcurrentHashMap and atomic counters for thread safety. The class's own
 * around-invoke interceptor runs before each business call. It empties the map whenever
 * OnceADayThreshold reports the midnight boundary, so counts restart daily.
 */
package me.ixsarix.jacra.statistic;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.security.PermitAll;
import javax.ejb.Asynchronous;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import me.ixsarix.jacra.notification.OnceADayThreshold;

import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@PermitAll
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class Statistics {
	private static final Logger log = LoggerFactory.getLogger(Statistics.class);
	@Inject
	private OnceADayThreshold onceADay;

	/**
	 * Shared zero counter returned for unknown users; it is only read and never stored in the map.
	 */
	private static final StatisticEntry DEFAULT = new StatisticEntry();

	private final ConcurrentHashMap<String, StatisticEntry> entries = new ConcurrentHashMap<>();

	public int searchesTodayFor(String user){
		return entries.getOrDefault(user, DEFAULT).searches.intValue();
	}
	
	/**
	 * Runs asynchronously, so a count read right after this call may not include it yet.
	 */
	@Asynchronous
	public void onSearch(String user){
		entryFor(user).searches.incrementAndGet();
	}

	@AroundInvoke
	public Object onCall(InvocationContext ctx) throws Exception {
		// Called on the bean instance rather than through the container, so this call does not
		// re-enter the interceptor.
		Statistics target = (Statistics) ctx.getTarget();
		target.clearIfNewDay();
		return ctx.proceed();
	}

	public void clearIfNewDay(){
		if (onceADay.checkDailyWithUpdate(LocalTime.MIDNIGHT)){
			log.info("Daily statistics cleanup performed");
			entries.clear();
		}
	}

	/**
	 * If two threads race, putIfAbsent keeps one entry and the losing thread adopts it, so no
	 * increment is lost.
	 */
	private StatisticEntry entryFor(String user) {
		StatisticEntry entry = new StatisticEntry();
		StatisticEntry old = entries.putIfAbsent(user, entry);
		if (old != null){
			entry = old;
		}
		return entry;
	}

	private static class StatisticEntry{
		public final AtomicInteger searches = new AtomicInteger();
	}
}
