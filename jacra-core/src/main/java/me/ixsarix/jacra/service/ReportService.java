/*
 * Reads and updates crash reports through JPA criteria queries. Most queries inner-join the
 * submitter and filter by its name, so they see only one user's reports. The two exceptions are
 * get by id and the global count. Read methods use SUPPORTS and run inside a caller's transaction
 * if one exists. The read-flag updates use the class default, REQUIRED, so their changes are
 * written at commit.
 */
package me.ixsarix.jacra.service;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.SingularAttribute;
import javax.validation.constraints.NotNull;

import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.model.jpa.ReportEntity_;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity_;
import me.ixsarix.jacra.utils.QueryUtils;
import me.ixsarix.jacra.utils.search.AttributeConverter;
import me.ixsarix.jacra.utils.search.Ordering;
import me.ixsarix.jacra.utils.search.Pagination;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@RolesAllowed("JAcraReportWebService")
public class ReportService {

	private static final Logger log = LoggerFactory.getLogger(ReportService.class);

	@PersistenceContext
	private EntityManager em;

	@Inject
	private AttributeConverter attributes;

	@RolesAllowed({ "JAcraReportWebService", "JAcraNotificationService" })
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Optional<ReportEntity> get(@NotNull String id) {
		ReportEntity result = em.find(ReportEntity.class, id);
		return Optional.ofNullable(result);
	}

	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public List<ReportEntity> getPage(String user, Ordering order, Pagination pagination) {
		CriteriaBuilder b = em.getCriteriaBuilder();
		CriteriaQuery<ReportEntity> query = b.createQuery(ReportEntity.class);

		Root<ReportEntity> from = query.from(ReportEntity.class);
		Join<ReportEntity, ReportSubmitterEntity> join = from.join(ReportEntity_.submitter);

		query.where(b.equal(join.get(ReportSubmitterEntity_.name), user)).orderBy(order.toOrder(b, from, attributes));

		TypedQuery<ReportEntity> typed = em.createQuery(query);
		if (pagination.isLimited()) {
			typed.setFirstResult(pagination.indexFrom());
			typed.setMaxResults(pagination.resultSize());
		}

		return typed.getResultList();
	}

	/**
	 * Counts every report regardless of submitter, and any caller may invoke it.
	 */
	@PermitAll
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public long count() {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<Long> query = builder.createQuery(Long.class);

		Root<ReportEntity> from = query.from(ReportEntity.class);
		query.select(builder.count(from));

		return em.createQuery(query).getSingleResult();
	}

	/**
	 * REQUIRED joins the caller's transaction or starts one. The insert may therefore be flushed
	 * only at that transaction's commit.
	 */
	@RolesAllowed("JAcraReportWebService")
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void create(@NotNull ReportEntity report) {
		em.persist(report);
	}

	@PermitAll
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public long count(String user) {
		CriteriaBuilder b = em.getCriteriaBuilder();
		CriteriaQuery<Long> query = b.createQuery(Long.class);

		Join<ReportEntity, ReportSubmitterEntity> join = query.from(ReportEntity.class)
				.join(ReportEntity_.submitter);

		query.select(b.count(join)).where(b.equal(join.get(ReportSubmitterEntity_.name), user));
		return em.createQuery(query).getSingleResult();
	}

	@RolesAllowed("JAcraNotificationService")
	public List<ReportEntity> findByNotified(String username, boolean needNotified) {
		return findByBoolean(username, ReportEntity_.notified, needNotified);
	}

	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public long countByRead(String username, boolean needRead) {
		return countByBoolean(username, ReportEntity_.read, needRead);
	}

	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public int countForPeriod(String name, DateTime start, DateTime end) {
		Date startDate = QueryUtils.toDate(start);
		Date endDate = QueryUtils.toDate(end);

		CriteriaBuilder b = em.getCriteriaBuilder();
		CriteriaQuery<Long> query = b.createQuery(Long.class);

		Root<ReportEntity> reports = query.from(ReportEntity.class);
		Join<ReportEntity, ReportSubmitterEntity> submitters = reports.join(ReportEntity_.submitter);

		query.select(b.count(reports)).where(b.and(
				b.equal(submitters.get(ReportSubmitterEntity_.name), name),
				b.between(reports.get(ReportEntity_.submitDate), startDate, endDate)));

		return em.createQuery(query).getSingleResult().intValue();
	}

	/**
	 * merge returns a managed copy, and the flag is set on that copy. The caller's object keeps
	 * its old read value, while the database row is updated at commit.
	 */
	public void markRead(@NotNull ReportEntity report) {
		report = em.merge(report);
		report.setRead(true);
	}

	/**
	 * Bulk update that sets read=true on the user's unread reports and returns the number of rows
	 * changed. For example, with 5 reports of which 2 are already read, it returns 3. It bypasses
	 * the persistence context, so entities already loaded in it keep their old read value.
	 */
	public int markReadAll(@NotNull String name) {
		CriteriaBuilder b = em.getCriteriaBuilder();
		CriteriaUpdate<ReportEntity> query = b.createCriteriaUpdate(ReportEntity.class);

		// The submitter filter is expressed as an id subquery rather than a join on the update
		// root.
		Subquery<String> userReports = userReportsSubquery(query, name);
		Root<ReportEntity> reports = query.from(ReportEntity.class);

		query.set(reports.get(ReportEntity_.read), true)
				.where(b.and(
						b.isFalse(reports.get(ReportEntity_.read)),
						b.in(reports.get(ReportEntity_.id)).value(userReports)));

		return em.createQuery(query).executeUpdate();
	}

	/**
	 * Selects the ids of every report whose submitter name equals username.
	 */
	private Subquery<String> userReportsSubquery(CriteriaUpdate<ReportEntity> parentQuery, String username) {
		CriteriaBuilder b = em.getCriteriaBuilder();
		Subquery<String> query = parentQuery.subquery(String.class);

		Root<ReportEntity> reports = query.from(ReportEntity.class);
		Join<ReportEntity, ReportSubmitterEntity> submitter = reports.join(ReportEntity_.submitter);

		query.select(reports.get(ReportEntity_.id)).where(b.equal(submitter.get(ReportSubmitterEntity_.name),
				username));

		return query;
	}

	/**
	 * Shared by the boolean-flag finders: filters on any Boolean attribute of ReportEntity
	 * together with the submitter name.
	 */
	private List<ReportEntity> findByBoolean(String username, SingularAttribute<? super ReportEntity, Boolean> attribute,
			boolean valueExpected) {
		CriteriaBuilder b = em.getCriteriaBuilder();
		CriteriaQuery<ReportEntity> query = b.createQuery(ReportEntity.class);

		Root<ReportEntity> reports = query.from(ReportEntity.class);
		Join<ReportEntity, ReportSubmitterEntity> submitter = reports.join(ReportEntity_.submitter);
		query.where(b.and(
				b.equal(reports.get(attribute), valueExpected),
				b.equal(submitter.get(ReportSubmitterEntity_.name), username)));

		return em.createQuery(query).getResultList();
	}

	/**
	 * Counting variant of findByBoolean with the same two predicates.
	 */
	private long countByBoolean(String username, SingularAttribute<? super ReportEntity, Boolean> attribute,
			boolean valueExpected) {
		CriteriaBuilder b = em.getCriteriaBuilder();
		CriteriaQuery<Long> query = b.createQuery(Long.class);

		Root<ReportEntity> reports = query.from(ReportEntity.class);
		Join<ReportEntity, ReportSubmitterEntity> submitter = reports.join(ReportEntity_.submitter);
		query.select(b.count(reports)).where(b.and(
				b.equal(reports.get(attribute), valueExpected),
				b.equal(submitter.get(ReportSubmitterEntity_.name), username)));

		return em.createQuery(query).getSingleResult();
	}

}
