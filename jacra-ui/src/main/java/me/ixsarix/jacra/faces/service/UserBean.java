/*
 * Answers view questions about users: whether a name exists in the internal user service, the
 * current principal's name, and a user's role metadata. For the current principal, roles come from
 * the injected Roles. For anyone else they come from the web user service. Each role name is
 * turned into its metadata.
 */
package me.ixsarix.jacra.faces.service;

import java.security.Principal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.bean.ManagedProperty;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.model.Roles;
import me.ixsarix.jacra.model.Roles.Metadata;
import me.ixsarix.jacra.service.UserService;
import me.ixsarix.jacra.web.service.UserWebService;

@Named
@ManagedBean
@ApplicationScoped
public class UserBean {
    
    @Inject
    private UserService users;
    
    @Inject
    private UserWebService webUsers;
    
    @Inject
    private Principal principal;
    
    @Inject
    private Roles roles;
    
    /**
     * getName reads the principal, not this field; the field is written only through setName.
     */
    @ManagedProperty("#{request.remoteUser}")
    private String name;
    
    public boolean isInternal(String name) {
        return users.exists(name);
    }
    
    public List<Metadata> getRoles(String name) {
        // Objects.equals handles a null argument, which then matches only a null principal name.
        if (Objects.equals(principal.getName(), name)) {
            return toMetadata(roles.getAllForCurrent());
        } else {
            return toMetadata(webUsers.findRoles(name));
        }
    }
    
    /**
     * Role names without metadata, where getMetadata returns an empty Optional, are dropped. Order
     * follows the iteration order of the given collection.
     */
    protected List<Metadata> toMetadata(Collection<String> roles) {
        return roles.stream()
                .map(Roles::getMetadata)
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }
    
    public String getName() {
        return principal.getName();
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
}
