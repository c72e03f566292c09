/*
 * MXBean exposing min, max and mean durations in nanoseconds plus a count, given separately for
 * all operations, for successful ones and for failed ones.
 */
package me.ixsarix.jacra.jmx;

import javax.management.MXBean;

@MXBean
public interface TokenizerMBean {
	
	long getMinOperationNano();
	
	long getMaxOperationNano();
	
	long getMeanOperationNano();
	
	long getOperationCount();
	
	long getMinSuccessNano();
	
	long getMaxSuccessNano();
	
	long getMeanSuccessNano();
	
	long getSuccessCount();
	
	long getMinFailureNano();
	
	long getMaxFailureNano();
	
	long getMeanFailureNano();
	
	long getFailureCount();
}
