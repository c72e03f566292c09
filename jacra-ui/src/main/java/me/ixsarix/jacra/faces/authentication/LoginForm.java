/*
 * Backs the login form. login() refuses names that belong to a group, then authenticates through
 * the servlet container, makes sure a submitter record exists and reloads the session localization
 * for the now signed-in user. Failures are audited and shown as a validation error on the bound
 * inputs, and the user stays on the same view. Success is audited and redirects to the current
 * view.
 */
package me.ixsarix.jacra.faces.authentication;

import javax.annotation.ManagedBean;
import javax.enterprise.context.RequestScoped;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import me.ixsarix.jacra.faces.service.LocalizationBean;
import me.ixsarix.jacra.faces.utils.ErrorUtils;
import me.ixsarix.jacra.faces.utils.ViewId;
import me.ixsarix.jacra.web.service.AuditWebService;
import me.ixsarix.jacra.web.service.GroupWebService;
import me.ixsarix.jacra.web.service.SubmitterWebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ManagedBean
@RequestScoped
public class LoginForm {
	
	private static final Logger log = LoggerFactory.getLogger(LoginForm.class);
	
	@Inject
	private HttpServletRequest request;
	@Inject
	private ErrorUtils errors;
	@Inject
	@ViewId
	private String viewId;
	
	private String username;
	private String password;
	
	private UIInput usernameInput;
	private UIInput passwordInput;
	
	@Inject 
	private SubmitterWebService submitters;
	@Inject 
	private AuditWebService audit;
	@Inject 
	private LocalizationBean localization;
	@Inject
	private GroupWebService groups;
	
	/**
	 * The group check comes before request.login so group credentials never start an authenticated
	 * session. On failure the plain view id is returned, which keeps the queued messages in the
	 * same request. On success the faces-redirect suffix makes the browser reload the view with a
	 * fresh GET.
	 */
	public String login() {
		try {
			if (groups.exists(username)) {
				//group credentials are not allowed to log in
				reportError(null);
				return viewId;
			}
			request.login(username, password);
			//a submitter that already exists is kept as is
			submitters.createIfMissing();
			// Re-runs the session bean's setup now that the user is authenticated, so the language
			// comes from the user's saved settings instead of the request's accepted locales.
			localization.init();
		} catch (ServletException e) {
			reportError(e);
			return viewId;
		}
		audit.loginSuccess(username);
		return viewId + "?faces-redirect=true";
	}
	
	/**
	 * Needs both input components to be bound by the view, since both are marked invalid here. The
	 * message itself is attached to the password field only.
	 */
	protected void reportError(Exception e) {
		log.debug("Login failed for user {}", username, e);
		audit.loginFailed(username);
		errors.reportValidationError(passwordInput, FacesMessage.SEVERITY_ERROR, "Invalid credentials", "Invalid credentials");
		usernameInput.setValid(false);
		passwordInput.setValid(false);
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UIInput getUsernameInput() {
		return usernameInput;
	}

	public void setUsernameInput(UIInput usernameInput) {
		this.usernameInput = usernameInput;
	}

	public UIInput getPasswordInput() {
		return passwordInput;
	}

	public void setPasswordInput(UIInput passwordInput) {
		this.passwordInput = passwordInput;
	}	
	
}
