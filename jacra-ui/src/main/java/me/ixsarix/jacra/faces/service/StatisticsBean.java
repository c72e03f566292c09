/*
 * Builds the titled statistic values shown to a user for the length of a session. A static list
 * pairs each title key with an instance-method reference, and getStatistics applies each one to
 * this bean in list order. The unread, today's-report and group-membership counts are held in
 * Guava suppliers, created lazily on first read, that reuse their value until a configured
 * lifetime runs out. The search count is queried again on every call.
 */
package me.ixsarix.jacra.faces.service;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.AllArgsConstructor;
import lombok.Getter;

import me.ixsarix.jacra.statistic.Statistics;
import me.ixsarix.jacra.web.service.GroupWebService;
import me.ixsarix.jacra.web.service.ReportWebService;

import org.apache.commons.configuration.Configuration;
import org.joda.time.Duration;

@Named
@ManagedBean
@SessionScoped
public class StatisticsBean implements Serializable {
    private static final long serialVersionUID = -3089136776755669548L;
    
    /**
     * List order sets the order of the returned entries; each function receives the bean instance,
     * so the static list can call the instance methods below.
     */
    private static final ImmutableList<StatisticSource> SOURCES =
            ImmutableList.<StatisticSource>builder()
                    .add(new StatisticSource("ui.statistic.reports.unread", StatisticsBean::unreadReports))
                    .add(new StatisticSource("ui.statistic.reports.today", StatisticsBean::todayReports))
                    .add(new StatisticSource("ui.statistic.searches.today", StatisticsBean::todaySearches))
                    .add(new StatisticSource("ui.statistic.groups.membership", StatisticsBean::groupsMembership))
                    .build();
    
    @Inject
    private Instance<Configuration> config;
    
    @Inject
    private Statistics searchStatistics;
    
    @Inject
    private Principal currentUser;
    
    @Inject
    private ReportWebService reports;
    
    @Inject
    private GroupWebService groups;
    
    /**
     * Each supplier is null until its method is first called, then kept for the session so its
     * cached value outlives a single request.
     */
    private Supplier<String> todayReportsSource;
    private Supplier<String> unreadReportsSource;
    private Supplier<String> groupsMembershipSource;
    
    /**
     * Every call evaluates all four sources; the cached ones reach the backend at most once per
     * lifetime window.
     */
    public List<StatisticEntry> getStatistics() {
        return SOURCES.stream()
                .map(s -> s.create(this))
                .collect(Collectors.toCollection(() -> new ArrayList<>(SOURCES.size())));
    }
    
    protected String unreadReports() {
        // Lazy creation: the cache lifetime is read once, here, and later configuration changes do
        // not affect an existing supplier.
        if (unreadReportsSource == null) {
            unreadReportsSource = makeMemoizeSupplier(() -> String.valueOf(reports.countUnread()));
        }
        return unreadReportsSource.get();
    }
    
    protected String todayReports() {
        if (todayReportsSource == null) {
            todayReportsSource = makeMemoizeSupplier(() -> String.valueOf(reports.countToday()));
        }
        return todayReportsSource.get();
    }
    
    protected String todaySearches() {
        // Not cached: it asks the statistics service each time, using the current principal's
        // name.
        int count = searchStatistics.searchesTodayFor(currentUser.getName());
        return String.valueOf(count);
    }
    
    protected String groupsMembership() {
        if (groupsMembershipSource == null) {
            groupsMembershipSource = makeMemoizeSupplier(() -> String.valueOf(groups.countCurrent()));
        }
        return groupsMembershipSource.get();
    }
    
    /**
     * memoizeWithExpiration calls source on the first get, keeps the result, and calls source
     * again on the first get after the lifetime has passed since that value was computed.
     */
    protected Supplier<String> makeMemoizeSupplier(Supplier<String> source) {
        Duration lifetime = statisticCacheLifetime();
        return Suppliers.memoizeWithExpiration(source, lifetime.getMillis(),
                TimeUnit.MILLISECONDS);
    }
    
    protected Duration statisticCacheLifetime() {
        // With no configured key this uses 30000, so the supplier above caches for 30000 ms, that
        // is 30 seconds; the configuration is fetched from the Instance on each call.
        int millis = config.get().getInt("me.ixsarix.jacra.statistics.expiration.millis", 30000);
        return Duration.millis(millis);
    }
    
    @Getter
    @AllArgsConstructor
    public static class StatisticEntry {
        private final String title;
        private final String value;
    }
    
    @Getter
    @AllArgsConstructor
    private static class StatisticSource {
        private final String title;
        private final Function<StatisticsBean, String> valueSupplier;
        
        public StatisticEntry create(StatisticsBean parent) {
            // The value is computed now, so each entry holds the value current when getStatistics
            // ran.
            return new StatisticEntry(title, valueSupplier.apply(parent));
        }
    }
}
