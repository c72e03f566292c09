/*
 * Manages submit groups: it creates them with a password hash and an initial set of submitters,
 * removes them, and looks them up by name. The group name acts as the key: create checks it first,
 * and findOne passes it to em.find. Member names are turned into submitter entities through
 * SubmitterService.
 */
package me.ixsarix.jacra.service;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.validation.constraints.NotNull;

import me.ixsarix.jacra.model.jpa.SubmitGroup;
import me.ixsarix.jacra.model.jpa.SubmitGroup_;
import me.ixsarix.jacra.utils.QueryUtils;
import me.ixsarix.jacra.web.service.SubmitterService;

@Stateless
@RolesAllowed("JAcraGroupWebService")
public class GroupService {

	@PersistenceContext
	private EntityManager em;

	@Inject
	private SubmitterService submitters;

	/**
	 * Returns false and changes nothing when a group with this name already exists. Otherwise it
	 * persists the group and links every submitter that findSeveral returns for the given names.
	 */
	public boolean create(@NotNull String name, @NotNull String passwordHash, @NotNull Collection<String> members) {
		if (exists(name)) {
			return false;
		}

		SubmitGroup group = new SubmitGroup();
		group.setName(name);
		group.setPassword(passwordHash);
		em.persist(group);

		// Both sides of the association are updated: the group goes into each submitter's groups,
		// and the submitter goes into the group's list. This keeps the in-memory graph consistent
		// within the transaction.
		submitters.findSeveral(members).stream().peek((s) -> s.getSubmitGroups().add(group))
				.forEach(group.getSubmitters()::add);

		return true;
	}

	/**
	 * The group must be a managed entity, because JPA's remove rejects detached instances.
	 */
	public void remove(@NotNull SubmitGroup group) {
		em.remove(group);
	}

	/**
	 * SUPPORTS joins a caller's transaction if there is one and otherwise runs without one, which
	 * is enough for this read-only check.
	 */
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public boolean exists(@NotNull String name) {
		return QueryUtils.exists(em, SubmitGroup.class, SubmitGroup_.name,
				name);
	}

	/**
	 * Also open to the report web service role; returns an empty Optional when no group has this
	 * name.
	 */
	@RolesAllowed({"JAcraGroupWebService", "JAcraReportWebService"})
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Optional<SubmitGroup> findOne(String name) {
		SubmitGroup result = em.find(SubmitGroup.class, name);
		return Optional.ofNullable(result);
	}

	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public List<SubmitGroup> findAll() {
		return QueryUtils.findAll(em, SubmitGroup.class);
	}

}
