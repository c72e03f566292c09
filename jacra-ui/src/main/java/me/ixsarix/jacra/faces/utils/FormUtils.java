/*
 * Picks a form's status style: empty before submission, "error" when the current request failed
 * validation, and "success" otherwise.
 */
package me.ixsarix.jacra.faces.utils;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

@Named @ManagedBean @ApplicationScoped
public class FormUtils {

	@Inject
	private Instance<FacesContext> ctx;
	
	public String formStateClass(boolean isSubmitted) {
		if (!isSubmitted)
			return "";
		// Reads the flag that ErrorUtils or failing standard validators set.
		if (ctx.get().isValidationFailed())
			return "error";
		return "success";
	}
	
}
