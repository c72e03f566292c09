/*
 * MXBean exposing read-only e-mail attributes: Enabled, ProcessedCount, SentCount, FailedCount and
 * OutgoingAddress.
 */
package me.ixsarix.jacra.jmx;

import javax.management.MXBean;

@MXBean
public interface EMailMBean {
	
	boolean isEnabled();
	
	long getProcessedCount();
	
	long getSentCount();
	
	long getFailedCount();
	
	String getOutgoingAddress();
	
}
