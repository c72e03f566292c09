/*
 * Builds one request's menu from stored page metadata. It keeps only the pages whose availability
 * test passes for the injected roles and principal, in the order of the metadata list. Each kept
 * page becomes a MenuItem with its name, its location and optional extra text. A per-page loader
 * fetches that text for the signed-in user.
 */
package me.ixsarix.jacra.faces.utils;

import java.beans.ConstructorProperties;
import java.security.Principal;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.faces.PageMetadataStorage;
import me.ixsarix.jacra.faces.service.CurrentUser;
import me.ixsarix.jacra.model.Roles;

@Named @ManagedBean @RequestScoped
public class MenuUtils {

	@Inject
	private PageMetadataStorage metadata;
	@Inject
	private Principal principal;
	@Inject
	private Roles roles;
	@Inject
	private CurrentUser currentUser;
	
	public List<MenuItem> getMenuItems() {
		return metadata.getMetadata().stream()
			.filter(m -> m.getIsAvailable().test(roles, principal))
			.map(m -> new MenuItem(m.getName(), m.getLocation(), 
					loadExtra(m.getExtraInfoLoader())))
			.collect(Collectors.toList());
	}
	
	/**
	 * Returns null when the page has no loader or no one is authenticated, so hasExtraInfo then
	 * reports false. Otherwise the loader receives the current user's name.
	 */
	private String loadExtra(Function<String, String> loader) {
		if (loader == null || !currentUser.isAuthenticated())
			return null;
		return loader.apply(currentUser.getName());
	}
	
	/**
	 * This is an inner, non-static class, so each item is bound to the MenuUtils instance that
	 * created it.
	 */
	public class MenuItem {
		
		private final String name;
		private final String location;
		private final String extraInfo;
		
		public boolean hasExtraInfo() {
			return this.extraInfo != null;
		}

		public String getName() {
			return this.name;
		}

		public String getLocation() {
			return this.location;
		}

		public String getExtraInfo() {
			return this.extraInfo;
		}
		
		/**
		 * Names the constructor arguments for bean tools that map properties to constructor
		 * parameters.
		 */
		@ConstructorProperties({ "name", "location", "extraInfo" })
		public MenuItem(String name, String location, String extraInfo) {
			this.name = name;
			this.location = location;
			this.extraInfo = extraInfo;
		}

	}
	
}
