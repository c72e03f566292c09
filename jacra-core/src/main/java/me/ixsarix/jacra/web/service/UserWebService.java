/*
 * Handles user accounts for the web layer. Administrators create, list and delete users and read
 * their roles, while any caller may change their own password. The injected bound mapper turns web
 * models into entities and back. Create and password change both pass passwords through the hasher
 * before they reach an entity, and each create, password change and delete is sent to the audit
 * service before the user service is called.
 */
package me.ixsarix.jacra.web.service;

import com.google.common.collect.ImmutableSet;

import java.security.Principal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.validation.constraints.NotNull;

import ma.glasnost.orika.BoundMapperFacade;

import me.ixsarix.jacra.exception.InvalidEntityException;
import me.ixsarix.jacra.model.jpa.UserEntity;
import me.ixsarix.jacra.service.UserService;
import me.ixsarix.jacra.utils.UserMapper;
import me.ixsarix.jacra.utils.password.PasswordHasher;
import me.ixsarix.jacra.web.model.UserWeb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@RunAs("JAcraUserWebService")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class UserWebService {
    
    private static final Logger log = LoggerFactory.getLogger(UserWebService.class);
    
    @EJB
    private UserService users;
    
    @Inject
    private PasswordHasher hasher;
    
    @Inject
    private Principal principal;
    
    @Inject
    @UserMapper
    private BoundMapperFacade<UserEntity, UserWeb> userMapper;
    
    @Inject
    private AuditWebService audit;
    
    
    @RolesAllowed("JAcraUserAdministrator")
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public UserWeb create(@NotNull UserWeb userWeb) throws InvalidEntityException {
        // The hash is written back into the caller's object, so after this call userWeb no longer
        // holds the plain password.
        userWeb.setPassword(hasher.hashPassword(userWeb.getPassword()));
        UserEntity entity = userMapper.mapReverse(userWeb);
        // This is audited before the merge, so a create that then fails with
        // InvalidEntityException is still recorded.
        audit.userCreate(entity.getName());
        UserEntity updated = users.merge(entity)
                .orElseThrow(() -> new InvalidEntityException("User already exists"));
        return userMapper.map(updated);
    }
    
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean changePassword(@NotNull String oldPassRaw, @NotNull String newPassRaw) {
        String name = principal.getName();
        // Auditing comes first, so attempts are recorded even when the user is missing or the old
        // password is wrong.
        audit.userChangePassword(name, oldPassRaw, newPassRaw);
        UserEntity found = users.findOne(name)
                .orElseThrow(() -> new IllegalArgumentException("User does not exist (an external user?): " + name));
        String realOld = found.getPassword();
        // The old password is checked by hashing it again and comparing the two hashes, which
        // needs the hasher to give the same output for the same input.
        String oldPass = hasher.hashPassword(oldPassRaw);
        if (!Objects.equals(realOld, oldPass)) {
            return false; //Just notify the client that old password is not correct. 
        }
        String newPass = hasher.hashPassword(newPassRaw);
        found.setPassword(newPass);
        return true;
    }
    
    @RolesAllowed("JAcraUserAdministrator")
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public boolean delete(@NotNull String name) {
        // With SUPPORTS this joins the caller's transaction if there is one. The audit entry is
        // written even when delete returns false.
        audit.userDelete(name);
        return users.delete(name);
    }
    
    @RolesAllowed("JAcraUserAdministrator")
    public List<UserWeb> findAll() {
        return users.findAll().stream()
                .map(userMapper::map)
                .collect(Collectors.toList());
    }
    
    @RolesAllowed("JAcraUserAdministrator")
    public Set<String> findRoles(@NotNull String name) {
        UserEntity found = users.findOne(name)
                .orElseThrow(() -> new IllegalArgumentException("User not found (an external user?): " + name));
        // Returns an unmodifiable copy, so later changes to the entity's roles do not show in it
        // and callers cannot edit the roles through it.
        return ImmutableSet.copyOf(found.getRoles());
    }
}
