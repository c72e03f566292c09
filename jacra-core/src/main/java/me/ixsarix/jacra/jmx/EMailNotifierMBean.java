/*
 * MXBean adding a read-only OutgoingAddress attribute to the NotifierMBean counters.
 */
package me.ixsarix.jacra.jmx;

import javax.management.MXBean;

@MXBean
public interface EMailNotifierMBean extends NotifierMBean {
	
	String getOutgoingAddress();
	
}
