/*
 * Records validation errors on the current faces context, either against one input or as a global
 * message. In both cases it flags the whole request as having failed validation.
 */
package me.ixsarix.jacra.faces.utils;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.faces.application.FacesMessage;
import javax.faces.application.FacesMessage.Severity;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

@ManagedBean @ApplicationScoped
public class ErrorUtils {

	@Inject
	private Instance<FacesContext> ctx;
	
	public void reportValidationError(UIInput input, Severity severity, String brief, 
			String detail) {
		
		FacesContext facesCtx = ctx.get();
		// Marking the input invalid and tying the message to its client id lets the page show the
		// error next to that field.
		input.setValid(false);
		facesCtx.addMessage(input.getClientId(facesCtx), 
				new FacesMessage(severity, brief, detail));
		// FormUtils.formStateClass checks this flag to decide whether to return "error".
		facesCtx.validationFailed();
	}

	public void reportGlobalValidationError(Severity severity, String brief, 
			String detail) {
		
		FacesContext facesCtx = ctx.get();
		// A null client id makes the message global instead of tied to a component.
		facesCtx.addMessage(null, 
				new FacesMessage(severity, brief, detail));
		facesCtx.validationFailed();
	}

	
}
