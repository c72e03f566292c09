/*
 * Notifier MXBean also exposing queue and connection-factory addresses.
 */
package me.ixsarix.jacra.jmx;

import javax.management.MXBean;

@MXBean
public interface JmsNotifierMBean extends NotifierMBean {
	
	String getQueueAddress();
	
	String getConnectionFactoryAddress();
}
