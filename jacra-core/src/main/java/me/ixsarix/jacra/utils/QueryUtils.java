/*
 * Static Criteria API helpers: select every row of an entity, test whether any row holds a given
 * attribute value, build a containing LIKE pattern, and convert between java.util.Date and Joda
 * DateTime.
 */
package me.ixsarix.jacra.utils;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.SingularAttribute;

import org.joda.time.DateTime;

public class QueryUtils {

	/**
	 * Loads the whole table at once, with no paging and no ordering.
	 */
	public static <T> List<T> findAll(EntityManager em, Class<T> type) {
		CriteriaQuery<T> query = em.getCriteriaBuilder().createQuery(type);
		query.select(query.from(type));
		return em.createQuery(query).getResultList();
	}

	/**
	 * Counts matching rows instead of loading them, so one match or many both give true and zero
	 * gives false.
	 */
	public static <T, V> boolean exists(EntityManager em, Class<T> type,
			SingularAttribute<? super T, V> attribute, V value) {
		CriteriaBuilder b = em.getCriteriaBuilder();
		CriteriaQuery<Long> query = b.createQuery(Long.class);
		Root<T> from = query.from(type);
		query.select(b.count(from)).where(b.equal(from.get(attribute), value));
		return em.createQuery(query).getSingleResult() > 0;
	}

	/**
	 * A LIKE pattern matching any text that contains the given one.
	 */
	public static String likePattern(String text) {
		// Percent and underscore inside text are not escaped, so "50%" becomes "%50%%" and its own
		// percent also acts as a wildcard.
		return "%" + text + "%";
	}

	public static Date toDate(DateTime value) {
		return value.toDate();
	}

	public static DateTime fromDate(Date value) {
		return new DateTime(value);
	}
}
