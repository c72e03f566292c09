package me.ixsarix.jacra.faces.utils;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;

@ManagedBean @ApplicationScoped
public class RoleUtils {

	/**
	 * The roles whose checkbox is ticked in a form's role map.
	 */
	public Set<String> activeRoles(Map<String, Boolean> roles) {
		return roles.entrySet().stream()
				.filter(e -> Boolean.TRUE.equals(e.getValue()))
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}
}
