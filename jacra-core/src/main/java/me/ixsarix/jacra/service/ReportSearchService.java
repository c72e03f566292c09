/*
 * Runs free-text searches over reports, limited to those whose submitter name equals the given
 * principal name. The query string is tokenized by TokenizerService into a SearchQuery. Its tokens
 * become a criteria predicate that is ANDed with the submitter filter. search returns an ordered,
 * optionally paged list, and countSearch applies the same predicates to give the total for that
 * list.
 */
package me.ixsarix.jacra.service;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.model.jpa.ReportEntity_;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity_;
import me.ixsarix.jacra.utils.search.AttributeConverter;
import me.ixsarix.jacra.utils.search.Ordering;
import me.ixsarix.jacra.utils.search.Pagination;
import me.ixsarix.jacra.utils.search.SearchQuery;

import org.apache.commons.lang3.Validate;

@Stateless
@RolesAllowed("JAcraSearchWebService")
public class ReportSearchService {

	@PersistenceContext
	private EntityManager em;

	@Inject
	private AttributeConverter attributes;

	@Inject
	private TokenizerService tokenizer;

	@RolesAllowed("JAcraSearchWebService")
	public List<ReportEntity> search(String name, String queryStr, Ordering order, Pagination pagination) {
		SearchQuery query = createQuery(queryStr);
		return search(name, query, order, pagination);
	}

	@RolesAllowed("JAcraSearchWebService")
	public long countSearch(String name, String queryStr) {
		SearchQuery query = createQuery(queryStr);
		return count(name, query);
	}

	private long count(String name, SearchQuery searchQuery) {
		// commons-lang3 throws NullPointerException for null and IllegalArgumentException for an
		// empty name.
		Validate.notEmpty(name, "Principal name is not presented");

		CriteriaBuilder b = em.getCriteriaBuilder();
		CriteriaQuery<Long> query = b.createQuery(Long.class);

		Root<ReportEntity> reports = query.from(ReportEntity.class);
		// Inner join, so reports without a submitter never match.
		Join<ReportEntity, ReportSubmitterEntity> join = reports.join(ReportEntity_.submitter);

		Predicate searchPred = searchQuery.tokens().toPredicate(b, reports);
		Predicate userPred = b.equal(join.get(ReportSubmitterEntity_.name), name);

		query.select(b.count(reports)).where(b.and(searchPred, userPred));

		return em.createQuery(query).getSingleResult();
	}

	private List<ReportEntity> search(String name, SearchQuery searchQuery, Ordering order, Pagination pagination) {
		Validate.notEmpty(name, "Principal name is not presented");

		CriteriaBuilder b = em.getCriteriaBuilder();
		CriteriaQuery<ReportEntity> query = b.createQuery(ReportEntity.class);

		Root<ReportEntity> reports = query.from(ReportEntity.class);
		Join<ReportEntity, ReportSubmitterEntity> join = reports.join(ReportEntity_.submitter);

		Predicate searchPred = searchQuery.tokens().toPredicate(b, reports);
		Predicate userPred = b.equal(join.get(ReportSubmitterEntity_.name), name);

		// The sort comes from Ordering, which maps its attributes onto ReportEntity paths through
		// the AttributeConverter.
		query.where(b.and(searchPred, userPred)).orderBy(order.toOrder(b, reports, attributes));

		TypedQuery<ReportEntity> result = em.createQuery(query);
		// With no limit, every matching report is returned. Otherwise indexFrom is the zero-based
		// offset and resultSize is the page length.
		if (pagination.isLimited()) {
			result.setFirstResult(pagination.indexFrom());
			result.setMaxResults(pagination.resultSize());
		}
		return result.getResultList();
	}

	private SearchQuery createQuery(String queryStr) {
		return new SearchQuery(tokenizer.tokenize(queryStr));
	}

}
