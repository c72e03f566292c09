/*
 * Administers submit groups for callers in JAcraUserAdministrator: it creates a group with a
 * hashed password, lists groups, removes a group or one of its submitters, and adds members.
 * Groups are looked up by name through GroupService and submitters through SubmitterService, so
 * the entities passed in act only as keys and changes go to the instances those lookups return.
 * exists and countCurrent are open to all callers, and countCurrent reports how many groups the
 * current principal's submitter belongs to.
 */
package me.ixsarix.jacra.web.service;

import java.security.Principal;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.validation.constraints.NotNull;

import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.model.jpa.SubmitGroup;
import me.ixsarix.jacra.service.GroupService;
import me.ixsarix.jacra.utils.password.PasswordHasher;

/**
 * With bean-managed concurrency the container does not serialise calls on this singleton, so
 * several threads may run these methods at once.
 */
@Singleton
@RunAs("JAcraGroupWebService")
@RolesAllowed("JAcraUserAdministrator")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class GroupWebService {
    
    @Inject
    private PasswordHasher hasher;
    @Inject
    private GroupService groups;
    @Inject
    private SubmitterService submitters;
    @Inject
    private Principal principal;

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public boolean create(String name, String password, Collection<String> members) {
        // The raw password is replaced by its hash before the call, so only the hash is passed to
        // GroupService.
        password = hasher.hashPassword(password);
        return groups.create(name, password, members);
    }
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<SubmitGroup> findAll() {
        return groups.findAll();
    }
    
    /**
     * Callers can read each returned group's submitters even after this method's transaction has
     * ended.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<SubmitGroup> findAllEager() {
        List<SubmitGroup> found = findAll();
        // Iterate submitters to initialise the lazy collections inside the transaction
        for (SubmitGroup g : found) {
            for (ReportSubmitterEntity e : g.getSubmitters());
        }
        return found;
    }
    
    public void remove(@NotNull SubmitGroup group, @NotNull ReportSubmitterEntity submitter) {
        Optional<SubmitGroup> found = groups.findOne(group.getName());
        found.ifPresent(g -> g.getSubmitters().remove(submitter));
    }
    
    public void remove(@NotNull SubmitGroup group) {
        Optional<SubmitGroup> found = groups.findOne(group.getName());
        found.ifPresent(groups::remove);
    }

    /**
     * Both sides of the association are updated: the submitter joins the group's collection and
     * the group joins the submitter's. If the group or the submitter name is not found, nothing
     * changes and no error is raised.
     */
    public void addMember(SubmitGroup group, String toAdd) {
        Optional<SubmitGroup> found = groups.findOne(group.getName());
        found.ifPresent(g -> {
            Optional<ReportSubmitterEntity> submitter = submitters.findOne(toAdd);
            submitter.ifPresent(s -> {
                g.getSubmitters().add(s);
                s.getSubmitGroups().add(g);
            });
        });
    }
    
    @PermitAll
    public boolean exists(String username) {
        return groups.exists(username);
    }
    
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public int countCurrent() {
        // A principal with no submitter record counts as belonging to 0 groups instead of causing
        // an error.
        String name = principal.getName();
        return submitters.findOne(name)
            .map(ReportSubmitterEntity::getSubmitGroups)
            .map(Collection::size)
            .orElse(0);
    }
    
}
