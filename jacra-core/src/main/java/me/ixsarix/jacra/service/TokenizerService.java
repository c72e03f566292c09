/*
 * Wraps TokenizerWorker to time every tokenization and publishes the figures over JMX. init
 * registers this bean as the search tokenizer MBean. Each call to tokenize adds its elapsed
 * nanoseconds to the overall statistics, plus either the success or the failure statistics. The
 * getters read those three accumulators.
 */
package me.ixsarix.jacra.service;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import me.ixsarix.jacra.jmx.JmxSubsystem;
import me.ixsarix.jacra.jmx.JmxSupport;
import me.ixsarix.jacra.jmx.TokenizerMBean;
import me.ixsarix.jacra.utils.search.SearchTokens;
import me.ixsarix.jacra.utils.search.TokenizerWorker;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.math3.stat.descriptive.SynchronizedSummaryStatistics;

@ManagedBean
@ApplicationScoped
public class TokenizerService implements TokenizerMBean {

	@Inject
	private TokenizerWorker worker;
	
	@Inject
	private JmxSupport jmx;
	
	/**
	 * SynchronizedSummaryStatistics keeps the accumulators consistent when the application-scoped
	 * bean is used by concurrent requests.
	 */
	private final SynchronizedSummaryStatistics statistics = new SynchronizedSummaryStatistics();
	private final SynchronizedSummaryStatistics successStatistics = new SynchronizedSummaryStatistics();
	private final SynchronizedSummaryStatistics failureStatistics = new SynchronizedSummaryStatistics();

	@PostConstruct
	public void init() {
		jmx.register(this, JmxSupport.getName(JmxSubsystem.SEARCH, "tokenizer"));
	}

	public SearchTokens tokenize(String queryStr) {
		StopWatch watch = new StopWatch();
	
		// The flag is set only in the catch block, so finally knows which accumulator to update.
		// Every call lands in the overall statistics and in exactly one of the other two, so
		// getOperationCount equals the success count plus the failure count.
		boolean isFailure = false;
		try {
			watch.start();
			return worker.tokenize(queryStr);
		} catch (Throwable t) {
			isFailure = true;
			// The exception is rethrown unchanged after being flagged, so callers still see the
			// worker's failure.
			throw t;
		} finally {
			watch.stop();
			
			long time = watch.getNanoTime();
			statistics.addValue(time);
			if (isFailure) {
				failureStatistics.addValue(time);
			} else {
				successStatistics.addValue(time);
			}
		}
	}

	@Override
	public long getMinOperationNano() {
		// Before any value is added, Commons Math reports NaN for min, max and mean, and casting
		// NaN to long yields 0. All min, max and mean getters therefore read 0 until the first
		// call.
		return (long)statistics.getMin();
	}

	@Override
	public long getMaxOperationNano() {
		return (long)statistics.getMax();
	}

	@Override
	public long getMeanOperationNano() {
		return (long)statistics.getMean();
	}

	@Override
	public long getOperationCount() {
		// getN is the number of recorded calls, counted exactly rather than converted from a
		// double.
		return statistics.getN();
	}

	@Override
	public long getMinSuccessNano() {
		return (long)successStatistics.getMin();
	}

	@Override
	public long getMaxSuccessNano() {
		return (long)successStatistics.getMax();
	}

	@Override
	public long getMeanSuccessNano() {
		return (long)successStatistics.getMean();
	}

	@Override
	public long getSuccessCount() {
		return successStatistics.getN();
	}

	@Override
	public long getMinFailureNano() {
		return (long)failureStatistics.getMin();
	}

	@Override
	public long getMaxFailureNano() {
		return (long)failureStatistics.getMax();
	}

	@Override
	public long getMeanFailureNano() {
		return (long)failureStatistics.getMean();
	}

	@Override
	public long getFailureCount() {
		return failureStatistics.getN();
	}	
}
