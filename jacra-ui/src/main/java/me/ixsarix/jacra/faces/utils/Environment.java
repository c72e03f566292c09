/*
 * Reads the development-mode flag from configuration once and derives a resource-name suffix from
 * it: empty in development, ".min" otherwise.
 */
package me.ixsarix.jacra.faces.utils;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.configuration.Configuration;

@Named @ManagedBean @ApplicationScoped
public class Environment {

	private static final String IS_DEV = "me.ixsarix.jacra.development.enabled";
	
	/**
	 * Stays null until first read. A missing key yields false, so non-development mode is the
	 * default.
	 */
	private Boolean isDev = null;

	@Inject
	private Configuration config;
	
	public boolean isDevelopment() {
		if (isDev == null) {
			isDev = config.getBoolean(IS_DEV, false);
		}
		return isDev;
	}
	
	public String getResourceSuffix() {
		return isDevelopment() ? "" : ".min";
	}
	
}
