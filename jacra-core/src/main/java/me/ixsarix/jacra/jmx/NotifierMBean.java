/*
 * Base notifier MXBean: sent, lost, skipped and processed notification counters plus an Enabled
 * flag.
 */
package me.ixsarix.jacra.jmx;

import javax.management.MXBean;

@MXBean
public interface NotifierMBean {
	
	long getNotificationsSent();
	
	long getNotificationsLost();
	
	long getNotificationsSkipped();
	
	long getNotificationsProcessed();
	
	boolean isEnabled();
	
}
