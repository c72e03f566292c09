/*
 * Manages stored user accounts through JPA for callers holding either of two roles. It covers
 * lookups by primary-key name, creation, merge, deletion, role replacement and a criteria search.
 * Merge and search build optional pieces first and then combine only the pieces that are present.
 * Merge also asks SubmitterService about the name, so a name that service already knows is not
 * turned into a new user. Methods without an explicit attribute use the container default
 * transaction, so changes to managed entities are flushed at commit.
 */
package me.ixsarix.jacra.service;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.validation.constraints.NotNull;

import me.ixsarix.jacra.model.jpa.UserEntity;
import me.ixsarix.jacra.model.jpa.UserEntity_;
import me.ixsarix.jacra.utils.QueryUtils;
import me.ixsarix.jacra.web.service.SubmitterService;

import org.apache.commons.lang3.StringUtils;

@Stateless
@RolesAllowed({"JAcraUserWebService", "JAcraUserAdministrator"})
public class UserService {
	@PersistenceContext
	private EntityManager em;
	@EJB
	private SubmitterService submitters;

	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Optional<UserEntity> findOne(@NotNull String name) {
		UserEntity result = em.find(UserEntity.class, name);
		return Optional.ofNullable(result);
	}

	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public List<UserEntity> findAll() {
		return QueryUtils.findAll(em, UserEntity.class);
	}

	// Open to any caller, unlike the rest of the bean, so existence can be checked without holding
	// a user role.
	@PermitAll
	public boolean exists(@NotNull String name) {
		return QueryUtils.exists(em, UserEntity.class, UserEntity_.name, name);
	}

	public void create(@NotNull UserEntity user) {
		em.persist(user);
	}

	// Returns empty only when no stored user has the name and SubmitterService already knows it.
	// Otherwise it updates the stored entity from the argument, or merges the argument itself as a
	// new user, and returns the managed copy.
	public Optional<UserEntity> merge(@NotNull UserEntity user) {
		UserEntity found = em.find(UserEntity.class, user.getName());
		if (found == null){
			if (submitters.exists(user.getName())){
				return Optional.empty();
			}
			found = user;
		} else {
			found.updateWith(user);
		}
		return Optional.of(em.merge(found));
	}

	// Runs in its own transaction, so the removal commits or rolls back independently of any
	// caller's transaction.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public boolean delete(String name){
		UserEntity found = em.find(UserEntity.class, name);
		if (found == null){
			return false;
		}
		// The groups own the membership rows, so the user leaves them before it is removed.
		found.getSubmitGroups().forEach(g -> g.getSubmitters().remove(found));
		em.remove(found);
		return true;
	}

	// A blank pattern and an empty role set each drop their condition, and with both dropped no
	// where clause is set and every user is returned. Example: a blank pattern with roles {A, B}
	// gives "A is a member of roles OR B is a member of roles".
	public List<UserEntity> searchByNameAndRoles(
			@NotNull String namePattern,
			@NotNull Set<String> rolesSet) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<UserEntity> query = builder.createQuery(UserEntity.class);
		Root<UserEntity> from = query.from(UserEntity.class);

		Optional<Predicate> namePred = createNamePredicate(from, builder, namePattern);
		Optional<Predicate> rolesPred= createRolesPredicate(from, builder, rolesSet);

		Optional<Predicate> and = createCompoundPredicate(builder::and, namePred, rolesPred);
		and.ifPresent(query::where);

		return em.createQuery(query).getResultList();
	}

	// Works only on stored users. The managed entity's role collection is replaced in place, so
	// the change is written at commit without an explicit merge.
	public void changeRoles(@NotNull String name, @NotNull Set<String> roles) {
		UserEntity user = findOne(name).orElseThrow(
				()-> new IllegalArgumentException("User not found (an external user?): " + name)
		);
		user.getRoles().clear();
		user.getRoles().addAll(roles);
	}

	private Optional<Predicate> createNamePredicate(Root<UserEntity> from, CriteriaBuilder builder, String namePattern) {
		if (StringUtils.isBlank(namePattern)){
			return Optional.empty();
		}

		return Optional.of(builder.like(from.get(UserEntity_.name), QueryUtils.likePattern(namePattern)));
	}

	private Optional<Predicate> createRolesPredicate(Root<UserEntity> from, CriteriaBuilder builder, Set<String> rolesSet) {
		if (rolesSet == null || rolesSet.isEmpty()){
			return Optional.empty();
		}

		Predicate[] predicates = rolesSet.stream()
				.map(r -> builder.isMember(r, from.get(UserEntity_.roles)))
				.toArray(Predicate[]::new);
		return Optional.of(builder.or(predicates));
	}

	// Skips empty optionals and still passes a single present predicate through the compositor. It
	// yields empty when none are present, so callers can leave the query unfiltered.
	private Optional<Predicate> createCompoundPredicate(Function<Predicate[], Predicate> compositor, Optional<Predicate> ... preds) {
		Predicate[] suitable = Arrays.stream(preds).filter(Optional::isPresent).map(Optional::get).toArray(Predicate[]::new);

		if (suitable.length > 0){
			return Optional.of(compositor.apply(suitable));
		}
		
		return Optional.empty();
	}
}
