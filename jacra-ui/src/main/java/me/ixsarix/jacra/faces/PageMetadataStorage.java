/*
 * Keeps a fixed list of application pages, each with message keys for its name and description,
 * its view path, a role check and an optional loader of extra text. The list is built when the
 * bean is created and, after injection, indexed by view path so findByLocation can look pages up,
 * while getMetadata hands out the list in declared order. The reports entry delegates its check
 * and its extra text to private methods of this bean, and the extra text comes from the injected
 * report service.
 */
package me.ixsarix.jacra.faces;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.beans.ConstructorProperties;
import java.security.Principal;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import me.ixsarix.jacra.model.Roles;
import me.ixsarix.jacra.web.service.ReportWebService;

@ManagedBean
@ApplicationScoped
public class PageMetadataStorage {

	@Inject
	private ReportWebService reports;
	
	/**
	 * The order of entries is the order getMetadata returns. Each predicate receives the roles and
	 * the principal, though none shown here reads the principal. A null loader means the page has
	 * no extra text, so callers must check for null before applying it.
	 */
	private final ImmutableList<PageMetadata> pages = ImmutableList.<PageMetadata>builder()
		.add(new PageMetadata("ui.menu.home", "ui.menu.home.description", "/index.xhtml", (r, p) -> true, null))
		.add(new PageMetadata("ui.menu.users", "ui.menu.users.description", "/users.xhtml", (r, p) -> r.isUserInRole("JAcraUserAdministrator"), null))
		.add(new PageMetadata("ui.menu.groups", "ui.menu.groups.description", "/groups.xhtml", (r, p) -> r.isUserInRole("JAcraUserAdministrator"), null))
		.add(new PageMetadata("ui.menu.reports", "ui.menu.reports.description", "/reports.xhtml", this::canViewReports, this::getUnreadReportsCount))
		.build();
	
	private ImmutableMap<String, PageMetadata> byLocation;
	
	/**
	 * Runs after injection. Collectors.toMap throws IllegalStateException if two entries share a
	 * location, so each path in the list must be unique.
	 */
	@PostConstruct
	public void initCache() {
		Map<String, PageMetadata> locationCache = pages.stream().collect(Collectors.toMap(PageMetadata::getLocation, Function.identity()));
		byLocation = ImmutableMap.copyOf(locationCache);
	}
	
	/**
	 * Gives an empty Optional for any path that is not in the list.
	 */
	public Optional<PageMetadata> findByLocation(String location) {
		return Optional.ofNullable(byLocation.get(location));
	}
	
	public ImmutableList<PageMetadata> getMetadata() {
		return pages;
	}
	
	private boolean canViewReports(Roles roles, Principal user) {
		return roles.isUserInRole("JAcraReportAdministrator") || roles.isUserInRole("JAcraReportViewer");
	}
	
	/**
	 * Serves as the reports page loader. It returns the unread count as text, or null when the
	 * count is zero or less, so a count of 0 yields no text rather than "0".
	 */
	private String getUnreadReportsCount(String username) {
		long result = reports.countUnread(username);
		if (result > 0) {
			return String.valueOf(result);			
		}
		return null;
	}

	public static class PageMetadata {
		
		private final String name;
		private final String title;
		private final String location;
		private final BiPredicate<Roles, Principal> isAvailable;
		private final Function<String, String> extraInfoLoader;
		
		public String getName() {
			return name;
		}
		public String getTitle() {
			return title;
		}
		public String getLocation() {
			return location;
		}
		public BiPredicate<Roles, Principal> getIsAvailable() {
			return isAvailable;
		}		
		public Function<String, String> getExtraInfoLoader() {
			return extraInfoLoader;
		}

		/**
		 * Maps the constructor parameters to property names for bean tooling, in the same order as
		 * the parameters.
		 */
		@ConstructorProperties({"name", "title", "location", "isAvailable", "extraInfoLoader"})
		public PageMetadata(
				String name, 
				String title,
				String location,
				BiPredicate<Roles, Principal> isAvailable,
				Function<String, String> extraInfoLoader) {
			this.name = name;
			this.title = title;
			this.location = location;
			this.isAvailable = isAvailable;
			this.extraInfoLoader = extraInfoLoader;
		}
		
	}
	
}
