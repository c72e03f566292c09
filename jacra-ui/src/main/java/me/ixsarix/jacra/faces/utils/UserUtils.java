/*
 * Gives pages the number of report submitters, their distinct names, and those names with one
 * caller-supplied name added. The count can be cached for a period read from the injected
 * Configuration. Its supplier is built once after injection and reused by every call to getTotal.
 */
package me.ixsarix.jacra.faces.utils;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.web.service.SubmitterService;

import org.apache.commons.configuration.Configuration;

@Named @ManagedBean @ApplicationScoped
public class UserUtils implements Serializable {

	private static final long serialVersionUID = -4766657519922859417L;

	private static final String COUNT_CACHE_EXPIRES_PARAM = "me.ixsarix.jacra.ui.count.cache.expires.ms";
	
	@Inject
	private SubmitterService service;
	
	@Inject
	private Instance<Configuration> config;
	
	private Supplier<Long> countSupplier;
	
	@PostConstruct
	public void init() {
		this.countSupplier = initCountSupplier();
	}

	
	public long getTotal() {
		return this.countSupplier.get();
	}
	
	public String getTotalFormatted() {
		// For example, 1234567 formats as "1,234,567".
		NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
		return format.format(getTotal());
	}
	
	public Set<String> getAllUsers() {
		// Collecting into a set means duplicate names appear once and no order is kept.
		return service.findAll().stream()
				.map(ReportSubmitterEntity::getName)
				.collect(Collectors.toSet());
	}
	
	public Set<String> getAllUsersWithSelf(String self) {
		Set<String> result = service.findAll().stream()
				.map(ReportSubmitterEntity::getName)
				.collect(Collectors.toSet());
		// Adds self so it is present even if no submitter has that name. A null self is skipped,
		// and a name already present is not doubled.
		if (self != null)
			result.add(self);
		return result;
	}
	
	private Supplier<Long> initCountSupplier() throws NumberFormatException {
		// A missing key gives null, and then every getTotal call queries the service.
		String cacheExpires = config.get().getString(COUNT_CACHE_EXPIRES_PARAM);
		if (cacheExpires == null)
			return service::count;
		
		long duration = Long.parseLong(cacheExpires);
		// Caches the count for the given number of milliseconds. A non-numeric value makes init
		// throw NumberFormatException.
		return Suppliers.memoizeWithExpiration(service::count, duration, TimeUnit.MILLISECONDS);
	}
	
	
}
