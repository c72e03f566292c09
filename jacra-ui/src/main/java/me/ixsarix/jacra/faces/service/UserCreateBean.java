/*
 * Backs a user-creation form for the lifetime of one view. It holds the entered name and password,
 * a map of role checkboxes, and the bound name input component. create builds a UserWeb from these
 * and submits it. On success it redirects to the users page. An InvalidEntityException becomes an
 * error message on the name input, and the same view is shown again.
 */
package me.ixsarix.jacra.faces.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.ManagedBean;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.configuration.Constants;
import me.ixsarix.jacra.exception.InvalidEntityException;
import me.ixsarix.jacra.faces.utils.ErrorUtils;
import me.ixsarix.jacra.faces.utils.RoleUtils;
import me.ixsarix.jacra.faces.utils.ViewId;
import me.ixsarix.jacra.model.Roles;
import me.ixsarix.jacra.web.model.UserWeb;
import me.ixsarix.jacra.web.service.UserWebService;

import org.omnifaces.cdi.ViewScoped;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ManagedBean
@ViewScoped
public class UserCreateBean implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(UserCreateBean.class);
    
    private static final long serialVersionUID = 9031123528578477598L;
    
    @Inject
    private UserWebService users;
    
    @Inject
    private ErrorUtils errors;
    
    @Inject
    private transient RoleUtils roleUtils;
    
    @Inject
    @ViewId
    private String viewId;
    
    private String name;
    private String password;
    
    /**
     * Keyed by role name with the checkbox state; the initial capacity is the number of known
     * roles, and entries appear only as the view sets them.
     */
    private Map<String, Boolean> roles = new HashMap<>(Roles.getAll().size());
    
    private UIInput userNameInput;
    
    public String create() {
        // activeRoles is called outside the try block, so any failure there is not turned into a
        // form message.
        Set<String> rolesEnabled = roleUtils.activeRoles(roles);
        try {
            UserWeb user = new UserWeb();
            user.setName(name);
            user.setPassword(password);
            // The roles are copied into a fresh HashSet, so the user object gets its own mutable
            // set.
            user.setRoles(new HashSet<>(rolesEnabled));
            users.create(user);
            // faces-redirect=true makes JSF answer with a redirect, so the browser loads the users
            // page by a new GET.
            return "/users?faces-redirect=true";
        } catch (InvalidEntityException e) {
            log.debug("Error during creation of user with name {}", name, e);
            // The message is attached to the bound name input component. The exception's message
            // is the detail text.
            errors.reportValidationError(userNameInput, FacesMessage.SEVERITY_ERROR, "Error during creation", e.getMessage());
            // Returning the current view id keeps the user on the form with the entered values
            // still in view scope.
            return viewId;
        }
    }
    
    /**
     * Upper bounds exposed to the view for input length checks.
     */
    public long getMaxUsername() {
        // Constants.MAX_USER_NAME is the username limit; getMaxPassword below does the same for
        // passwords.
        return Constants.MAX_USER_NAME;
    }
    
    public long getMaxPassword() {
        return Constants.MAX_PASSWORD;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public Map<String, Boolean> getRoles() {
        return roles;
    }
    
    public UIInput getUserNameInput() {
        return userNameInput;
    }
    
    public void setUserNameInput(UIInput userNameInput) {
        this.userNameInput = userNameInput;
    }
    
}
