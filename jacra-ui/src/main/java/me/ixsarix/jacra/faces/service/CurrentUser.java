/*
 * Answers per-request questions about the signed-in user: the name, whether the user is
 * authenticated, role checks, and the metadata of the user's roles.
 */
package me.ixsarix.jacra.faces.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.enterprise.context.RequestScoped;
import javax.faces.context.ExternalContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import me.ixsarix.jacra.model.Roles;
import me.ixsarix.jacra.service.UserService;

@Named
@ManagedBean
@RequestScoped
public class CurrentUser implements Serializable {
	
	private static final long serialVersionUID = -2555231646390016634L;
	@Inject private UserService users;
	@Inject private UserBean user;
	@Inject private HttpServletRequest request;
	@Inject private ExternalContext ctx;
	@Inject private Roles roles;
	
	/**
	 * Caches the internal flag for the rest of the request; null means it has not been looked up
	 * yet.
	 */
	private Boolean internal = null;
	
	/**
	 * An anonymous request returns false without filling the cache. A later call in the same
	 * request still looks the flag up once a name exists.
	 */
	public boolean isInternal() {
		String name = getName();
		if (name == null) 
			return false;
		if (internal == null) {
			internal = user.isInternal(name);
		}
		return internal;
	}
	
	public boolean isAuthenticated() {
		return ctx.getRemoteUser() != null;
	}
	
	public boolean canEditUsers() {
		return roles.isUserInRole("JAcraUserAdministrator");
	}
	
	/**
	 * Roles without metadata are dropped, and the result is a new mutable ArrayList.
	 */
	public List<Roles.Metadata> getRoles() {
		return roles.getAllForCurrent().stream()
                .map(Roles::getMetadata).filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toCollection(ArrayList::new));
	}
	
	public String getName() {
		return request.getRemoteUser();
	}

	public boolean isDemo() {
		return roles.isUserInRole("JAcraDemoUser");
	}
	
}
