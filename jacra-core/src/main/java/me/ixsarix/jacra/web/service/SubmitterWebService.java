/*
 * Manages the report-submitter record of the calling user, identified by the injected principal's
 * name, through the submitter service. Callers can register themselves, and the listed roles can
 * register any name. The current submitter's settings and email can be read or changed. Each
 * lookup of the current user throws IllegalStateException when no submitter has that name, so
 * createIfMissing must run before the other methods.
 */
package me.ixsarix.jacra.web.service;

import java.security.Principal;
import java.util.Optional;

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
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.validation.constraints.NotNull;

import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.model.jpa.UserSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@RunAs("JAcraSubmitterWebService")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class SubmitterWebService {
    
    private static final Logger log = LoggerFactory.getLogger(SubmitterWebService.class);
    
    @EJB
    private SubmitterService submitters;
    
    @PersistenceContext
    private EntityManager em;
    
    @Inject
    private Principal principal;
    
    
    @RolesAllowed({
        "JAcraUserAdministrator", 
        "JAcraReportWebService", 
        "JAcraReportCreationWebService"
    })
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean createIfMissing(@NotNull String username) {
        // Check and create run in one new transaction, separate from the caller's. For example,
        // the first call with "alice" creates her and returns true, and a repeat call returns
        // false.
        boolean found = submitters.exists(username);
        if (found) {
            return false;
        }
        
        submitters.create(username);
        return true;
    }
    
    
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean createIfMissing() {
        // The overload is called directly on this instance, not through the container, so its role
        // list is not checked here and any caller can register its own name.
        return createIfMissing(principal.getName());
    }
    
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public ReportSubmitterEntity getCurrentReadOnly() {
        // NOT_SUPPORTED suspends any caller transaction, so the lookup runs with no transaction at
        // all.
        return getCurrent();
    }
    
    @PermitAll
    public Optional<UserSettings> getSettings() {
        String name = principal.getName();
        ReportSubmitterEntity submitter = submitters.findOne(name)
            .orElseThrow(() -> new IllegalStateException("User not found: " + name));
        UserSettings config = submitter.getSettings();
        // Empty when the submitter exists but has no settings yet.
        return Optional.ofNullable(config);
    }
    
    
    @PermitAll
    public UserSettings getOrCreateSettings() {
        String name = principal.getName();
        ReportSubmitterEntity submitter = submitters.findOne(name)
            .orElseThrow(() -> new IllegalStateException("User not found: " + name));
        UserSettings config = submitter.getSettings();
        if (config == null) {
            // Both sides of the link are set, so the owner and the submitter agree on the new
            // settings within this call.
            config = new UserSettings();
            config.setOwner(submitter);
            submitter.setSettings(config);
        }
        return config;
    }
    
    @PermitAll
    public void changeEmail(String email) {
        ReportSubmitterEntity current = this.getCurrent();
        current.setEmail(email);
    }
    
    private ReportSubmitterEntity getCurrent() {
        String name = principal.getName();
        return submitters.findOne(name)
            .orElseThrow(() -> new IllegalStateException("User not found: " + name));

    }
}
