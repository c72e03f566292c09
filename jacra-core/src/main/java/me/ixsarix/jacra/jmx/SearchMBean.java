/*
 * Search timings in nanoseconds (min, max, mean) with search and failure counts.
 */
package me.ixsarix.jacra.jmx;

import javax.management.MXBean;

@MXBean
public interface SearchMBean {
	
	long getSearchMinNano();
	
	long getSearchMaxNano();
	
	long getSearchMeanNano();
	
	long getSearchCount();
	
	long getFailureCount();
}
