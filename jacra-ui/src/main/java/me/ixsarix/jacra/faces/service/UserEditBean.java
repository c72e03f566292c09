/*
 * Backs a page that edits one user's roles or deletes that user. The view supplies username and
 * sourceView. On the first render, onRender marks the user's current roles as checked. save writes
 * the checked roles back, but not when you are editing yourself and have unchecked the
 * administration or UI access role. delete removes the user and redirects back to the source view.
 */
package me.ixsarix.jacra.faces.service;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.ManagedBean;
import javax.faces.application.FacesMessage;
import javax.faces.event.ComponentSystemEvent;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.faces.utils.ErrorUtils;
import me.ixsarix.jacra.faces.utils.RoleUtils;
import me.ixsarix.jacra.model.Roles;
import me.ixsarix.jacra.model.Roles.Metadata;
import me.ixsarix.jacra.service.UserService;
import me.ixsarix.jacra.web.service.UserWebService;

import org.omnifaces.cdi.ViewScoped;

@Named
@ManagedBean
@ViewScoped
public class UserEditBean implements Serializable {
    private static final long serialVersionUID = 7276176179724102256L;
    
    @Inject
    private UserService users;
    
    @Inject
    private UserWebService usersWeb;
    
    @Inject
    private CurrentUser currentUser;
    
    @Inject
    private ErrorUtils errors;
    
    @Inject
    private UserBean user;
    
    @Inject
    private transient RoleUtils roleUtils;
    
    /**
     * Holds checkbox state by role name; onRender puts TRUE only for roles the user already has,
     * and other keys appear only when the view sets them.
     */
    private final Map<String, Boolean> roles = new HashMap<>(Roles.getAll().size());
    
    private String username;
    private String sourceView;
    
    /**
     * Set after the first onRender so that later renders keep the user's unsaved checkbox changes.
     */
    private boolean initialized = false;
    
    public void save() {
        // When checkValidRoles fails, its messages are queued and no roles are written.
        Set<String> rolesEnabled = roleUtils.activeRoles(roles);
        if (checkValidRoles(rolesEnabled)) {
            users.changeRoles(username, rolesEnabled);
        }
    }
    
    public String getSourceView() {
        // Defaults to "/index" and stores that default, so later calls and delete use the same
        // value.
        sourceView = MoreObjects.firstNonNull(sourceView, "/index");
        return sourceView;
    }
    
    public String delete() {
        usersWeb.delete(username);
        // For example, a sourceView of "/users" yields "/users?faces-redirect=true".
        return getSourceView() + "?faces-redirect=true";
    }
    
    /**
     * username must be set before the first render, because it selects whose roles are loaded.
     * Roles are loaded only once per view.
     */
    public void onRender(ComponentSystemEvent e) {
        if (initialized) {
            return;
        }
        List<Metadata> rolesEnabled = user.getRoles(username);
        for (Metadata role : rolesEnabled) {
            roles.put(role.getName(), Boolean.TRUE);
        }
        initialized = true;
    }
    
    public boolean isSelf() {
        // A null username matches only a null current user name.
        return Objects.equals(username, currentUser.getName());
    }
    
    /**
     * Both roles are checked without stopping early, so unchecking both on yourself queues two
     * messages and returns false. Edits to other users always pass.
     */
    private boolean checkValidRoles(Set<String> rolesEnabled) {
        if (!isSelf()) {
            return true;
        }
        boolean allowed = true;
        if (!rolesEnabled.contains("JAcraUserAdministrator")) {
            errors.reportGlobalValidationError(FacesMessage.SEVERITY_ERROR, "Cannot remove role",
                    "You cannot remove users administration role from yourself");
            allowed = false;
        }
        if (!rolesEnabled.contains("JAcraWebClient")) {
            errors.reportGlobalValidationError(FacesMessage.SEVERITY_ERROR, "Cannot remove role",
                    "You cannot remove UI access role from yourself");
            allowed = false;
        }
        return allowed;
    }
    
    public Map<String, Boolean> getRoles() {
        return roles;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public void setSourceView(String sourceView) {
        this.sourceView = sourceView;
    }
}
