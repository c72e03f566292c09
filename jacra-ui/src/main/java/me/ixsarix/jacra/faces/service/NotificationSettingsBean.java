/*
 * Backs the notification settings form for one view. load copies the email flag, the periodicity
 * and the read-on-notification flag from the user's settings into fields the page binds, creating
 * the settings if absent. submit refuses demo users, checks that enabled email has a periodicity,
 * then writes the fields back to the settings inside a transaction.
 */
package me.ixsarix.jacra.faces.service;

import java.io.Serializable;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.ejb.EJBAccessException;
import javax.faces.application.FacesMessage;
import javax.faces.component.UISelectOne;
import javax.inject.Inject;
import javax.inject.Named;
import javax.transaction.Transactional;

import me.ixsarix.jacra.faces.utils.ErrorUtils;
import me.ixsarix.jacra.model.jpa.UserSettings;
import me.ixsarix.jacra.notification.NotificationPeriodicity;
import me.ixsarix.jacra.web.service.SubmitterWebService;

import org.omnifaces.cdi.ViewScoped;

@Named
@ManagedBean
@ViewScoped
public class NotificationSettingsBean implements Serializable {

	private static final long serialVersionUID = 6862547413825777125L;

	@Inject private SubmitterWebService submitters;
	@Inject private ErrorUtils errors;
	@Inject private CurrentUser currentUser;

	private NotificationPeriodicity periodicity;
	private boolean emailEnabled;
	private boolean readOnNotifyEnabled;
	private UISelectOne selector;

	@PostConstruct
	public void load() {
		UserSettings nConfig = submitters.getOrCreateSettings();
		this.emailEnabled = nConfig.isEnabled();
		this.periodicity = nConfig.getPeriodicity();
		this.readOnNotifyEnabled = nConfig.isReadOnNotification();
	}

	@Transactional(Transactional.TxType.REQUIRED)
	public void submit() {
		if (currentUser.isDemo()) {
			throw new EJBAccessException("Demo user cannot change settings");
		}
		// An invalid form returns quietly after the error has been queued on the selector, and
		// nothing is changed.
		if (!validateFieldsIntegrity()) {
			return;
		}
		// load already created the settings through getOrCreateSettings, so their absence here is
		// treated as an error rather than creating them again.
		UserSettings nConfig = submitters.getSettings().orElseThrow(() -> new IllegalStateException("Settings not found"));
		
		nConfig.setReadOnNotification(isReadOnNotifyEnabled());
		// The read flag is always written. The periodicity is applied only when email is on; with
		// email off, disable() is called instead and the chosen periodicity is ignored.
		if (isEmailEnabled()) {
			nConfig.setPeriodicity(periodicity);
		} else {
			nConfig.disable();
		}
	}

	public NotificationPeriodicity[] getPeriodicitiesAvailable() {
		return NotificationPeriodicity.values();
	}

	/**
	 * Requires the selector binding. With email off, a missing periodicity is accepted.
	 */
	private boolean validateFieldsIntegrity() {
		if (isEmailEnabled() && getPeriodicity() == null) {
			errors.reportValidationError(selector, FacesMessage.SEVERITY_ERROR, "Periodicity not set",
					"Periodicity must be set");
			return false;
		}
		return true;
	}

	public NotificationPeriodicity getPeriodicity() {
		return periodicity;
	}

	public void setPeriodicity(NotificationPeriodicity periodicity) {
		this.periodicity = periodicity;
	}

	public boolean isEmailEnabled() {
		return emailEnabled;
	}

	public void setEmailEnabled(boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
	}

	public boolean isReadOnNotifyEnabled() {
		return readOnNotifyEnabled;
	}

	public void setReadOnNotifyEnabled(boolean readOnNotifyEnabled) {
		this.readOnNotifyEnabled = readOnNotifyEnabled;
	}

	public UISelectOne getSelector() {
		return selector;
	}

	public void setSelector(UISelectOne selector) {
		this.selector = selector;
	}

}
