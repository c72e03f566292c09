/*
 * Runs report searches for the current principal through ReportSearchService and exposes timing
 * figures over JMX. Each search is first counted in the global Statistics under the caller's name
 * and then timed. Durations of successful searches, in nanoseconds, feed a synchronised summary
 * whose min, max, mean and count the SearchMBean getters report, while failures only bump a
 * separate counter. The bean registers itself with JMX once, after injection.
 */
package me.ixsarix.jacra.web.service;

import java.security.Principal;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.inject.Inject;

import me.ixsarix.jacra.jmx.JmxSubsystem;
import me.ixsarix.jacra.jmx.JmxSupport;
import me.ixsarix.jacra.jmx.SearchMBean;
import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.service.ReportSearchService;
import me.ixsarix.jacra.statistic.Statistics;
import me.ixsarix.jacra.utils.search.Ordering;
import me.ixsarix.jacra.utils.search.Pagination;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.math3.stat.descriptive.SynchronizedSummaryStatistics;

@Singleton
@LocalBean
@RunAs("JAcraSearchWebService")
@RolesAllowed({"JAcraReportAdministrator", "JAcraReportViewer"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class SearchWebService implements SearchMBean {

    @Inject
    private Principal principal;
    @Inject
    private ReportSearchService searchService;
    @Inject
    private JmxSupport jmx;
    @Inject
    private Statistics globalStatistics;

    // A synchronised summary is needed because bean-managed concurrency lets searches on this
    // singleton run in parallel.
    private final SynchronizedSummaryStatistics statistics = new SynchronizedSummaryStatistics();
    private final AtomicLong failures = new AtomicLong();

    @PostConstruct
    public void init() {
        jmx.register(this, JmxSupport.getName(JmxSubsystem.SEARCH, "search-service"));
    }

    public List<ReportEntity> search(String queryStr, Ordering order, Pagination pagination) {
        String name = principal.getName();
        globalStatistics.onSearch(name);
        StopWatch sw = new StopWatch();
        boolean isFailed = false;
        // The flag set in the catch block tells the finally block whether to count a failure or
        // record the elapsed time; the Throwable is rethrown unchanged.
        try {
            sw.start();
            return searchService.search(name, queryStr, order, pagination);
        } catch (Throwable t) {
            isFailed = true;
            throw t;
        } finally {
            sw.stop();
            // Failed searches are left out of the timing summary, so getSearchCount counts
            // successful searches only.
            long time = sw.getNanoTime();
            if (isFailed) {
                failures.incrementAndGet();
            } else {
                statistics.addValue(time);
            }
        }
    }

    public long countSearch(String queryStr) {
        String name = principal.getName();
        return searchService.countSearch(name, queryStr);
    }

    @Override
    public long getSearchMinNano() {
        // The cast truncates the double; before any successful search the summary's min is NaN,
        // which casts to 0, and the same holds for max and mean.
        return (long) statistics.getMin();
    }

    @Override
    public long getSearchMaxNano() {
        return (long) statistics.getMax();
    }

    @Override
    public long getSearchMeanNano() {
        return (long) statistics.getMean();
    }

    @Override
    public long getSearchCount() {
        return statistics.getN();
    }

    @Override
    public long getFailureCount() {
        return failures.get();
    }
}
