/*
 * Provides the total report count for pages and formats it with US digit grouping. The count can
 * be cached for a period set by a system property. The supplier is built once after injection and
 * is shared by every call to getTotal.
 */
package me.ixsarix.jacra.faces.utils;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.service.ReportService;
import me.ixsarix.jacra.utils.SystemProperties;

@Named @ManagedBean @ApplicationScoped
public class ReportUtils {

	private static final String COUNT_CACHE_EXPIRES_PARAM = "me.ixsarix.jacra.ui.count.cache.expires.ms";

	@Inject
	private ReportService service;
	
	@Inject @SystemProperties
	private Properties props;
	
	private Supplier<Long> countSupplier;
	
	@PostConstruct
	public void init() {
		this.countSupplier = initCountSupplier();
	}
	
	private Supplier<Long> initCountSupplier() throws NumberFormatException {
		String cacheExpires = props.getProperty(COUNT_CACHE_EXPIRES_PARAM);
		// Without the property, every call asks the service for a fresh count.
		if (cacheExpires == null)
			return service::count;
		
		long duration = Long.parseLong(cacheExpires);
		// Caches the count for the given number of milliseconds, so 5000 means at most one service
		// call every five seconds. A non-numeric value makes init throw NumberFormatException, and
		// Guava rejects a value of zero or less.
		return Suppliers.memoizeWithExpiration(service::count, duration, TimeUnit.MILLISECONDS);
	}
	
	public long getTotal() {
		return this.countSupplier.get();
	}
	
	public String getTotalFormatted() {
		// For example, 1234567 becomes "1,234,567".
		NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
		return format.format(getTotal());
	}
	
}
