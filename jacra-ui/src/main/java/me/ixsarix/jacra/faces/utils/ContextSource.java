/*
 * Exposes the current faces request's context, external context, view root and view id as
 * injectable values. Each producer reads the current FacesContext again when it is called.
 */
package me.ixsarix.jacra.faces.utils;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

@ManagedBean
@ApplicationScoped
public class ContextSource {

	@Produces
	public FacesContext facesCtx() {
		return FacesContext.getCurrentInstance();
	}
	
	@Produces
	public ExternalContext extCtx() {
		return facesCtx().getExternalContext();
	}
	
	@Produces
	public UIViewRoot viewCtx() {
		return facesCtx().getViewRoot();
	}
	
	/**
	 * The ViewId qualifier lets injection points ask for this String without clashing with other
	 * String producers.
	 */
	@Produces @ViewId
	public String viewId() {
		return viewCtx().getViewId();
	}
	
}
