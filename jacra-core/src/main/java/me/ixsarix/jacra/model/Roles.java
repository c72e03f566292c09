package me.ixsarix.jacra.model;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The user roles of the application, and the ones the signed-in caller of the current request
 * holds.
 */
@ManagedBean
@ApplicationScoped
public class Roles {

	private static final ImmutableSet<String> ALL = ImmutableSet.of(
			"JAcraWebClient",
			"JAcraReportViewer",
			"JAcraReportAdministrator",
			"JAcraUserAdministrator",
			"JAcraReportSubmitter",
			"JAcraDemoUser");

	@Inject
	private HttpServletRequest request;

	public static Set<String> getAll() {
		return ALL;
	}

	/**
	 * Empty for a name that is not a user role.
	 */
	public static Optional<Metadata> getMetadata(String role) {
		return Optional.of(role).filter(ALL::contains).map(Metadata::new);
	}

	public boolean isUserInRole(String role) {
		return request.isUserInRole(role);
	}

	public Set<String> getAllForCurrent() {
		return ALL.stream().filter(this::isUserInRole).collect(Collectors.toSet());
	}

	@Getter
	@AllArgsConstructor
	public static class Metadata {
		private final String name;
	}
}
