/*
 * Backs a password-change form for the signed-in user. The view fills the password fields through
 * setters and binds the old-password component. changePassword first rejects demo users, then
 * hands the old and new passwords to the user web service. If the service refuses the change, an
 * error is attached to the bound input.
 */
package me.ixsarix.jacra.faces.service;

import java.io.Serializable;

import javax.annotation.ManagedBean;
import javax.ejb.EJBAccessException;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.configuration.Constants;
import me.ixsarix.jacra.faces.utils.ErrorUtils;
import me.ixsarix.jacra.web.service.UserWebService;

import org.omnifaces.cdi.ViewScoped;

@Named
@ManagedBean
@ViewScoped
public class UserPasswordBean implements Serializable {
    private static final long serialVersionUID = -8773454013373436153L;
    
    @Inject
    private UserWebService users;
    
    @Inject
    private ErrorUtils errors;
    
    @Inject
    private CurrentUser currentUser;
    
    /**
     * These hold the submitted form values and live as long as the view, because the bean is view
     * scoped.
     */
    private String oldPassword;
    private String newPassword;
    private String passwordConfirmation;
    
    /**
     * Bound by the view. changePassword attaches its failure message to whatever component this
     * holds at that moment.
     */
    private UIInput oldPasswordInput;
    
    /**
     * The demo check runs before any password is touched. A false result from changePassword is
     * shown on the old-password input. Success reports no message.
     */
    public void changePassword() {
        if (currentUser.isDemo()) {
            // Thrown instead of reported as a form message, so the action fails before the service
            // is called.
            throw new EJBAccessException("Demo user cannot change password");
        }
        // Only a false result is handled here. Exceptions from the service propagate to the
        // caller.
        if (!users.changePassword(oldPassword, newPassword)) {
            errors.reportValidationError(oldPasswordInput, FacesMessage.SEVERITY_ERROR, "Invalid password",
                    "The old password is incorrect");
        }
    }
    
    /**
     * Same limit as in UserCreateBean.
     */
    public int getMaxPassword() {
        return Constants.MAX_PASSWORD;
    }
    
    public String getOldPassword() {
        return oldPassword;
    }
    
    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }
    
    public String getNewPassword() {
        return newPassword;
    }
    
    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
    
    public String getPasswordConfirmation() {
        return passwordConfirmation;
    }
    
    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }
    
    public UIInput getOldPasswordInput() {
        return oldPasswordInput;
    }
    
    public void setOldPasswordInput(UIInput oldPasswordInput) {
        this.oldPasswordInput = oldPasswordInput;
    }
}
