package me.ixsarix.jacra.utils;

import java.io.Serializable;
import java.security.Principal;

import javax.annotation.ManagedBean;
import javax.annotation.Priority;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Alternative;
import javax.enterprise.inject.Produces;
import javax.interceptor.Interceptor;
import javax.servlet.http.HttpServletRequest;

/**
 * The signed-in user of the current request, read at each call. It stands in for the container's
 * Principal, which inside a @RunAs bean names the run-as identity ("anonymous"), and like it may be
 * held by passivating beans.
 */
@ManagedBean
@ApplicationScoped
@Alternative
@Priority(Interceptor.Priority.APPLICATION)
public class CallerPrincipalSource {

	@Produces
	public Principal callerPrincipal(HttpServletRequest request) {
		return (Principal & Serializable) request::getRemoteUser;
	}
}
