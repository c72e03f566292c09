package me.ixsarix.jacra.utils.search.token;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.utils.search.IncompleteOperationException;

/**
 * Query token representation.
 * Used to convert {@link String} fragments of the search query to {@link Predicate} that
 * can then be applied to entity querying methods
 */
public abstract class SearchToken {

    /**
     * Builds an executable, type-safe Criterion object using the methods provided
     * by the JPA Criteria query builder
     *
     * @param builder transient criteria builder provided by the entity manager
     * @param root query root
     *
     * @return generated predicate
     */
    public abstract Predicate toPredicate(CriteriaBuilder builder, Root<ReportEntity> root);

    /**
     * Checks whether operands of the criterion are not null
     *
     * @return true if there's enough information to build a predicate
     */
    public abstract boolean isValid();

    /**
     * Checks whether an operation corresponding to the token has all its operands non-null.
     * If validation fails, an exception is thrown
     *
     * @param value value to be validated
     * @param pName parameter name to put in the exception message if it occurs
     * @param opName operation name to put in the exception message if it occurs
     *
     * @throws IncompleteOperationException if the value is null
     */
    protected void validate(Object value, String pName, String opName) {
        // Only null fails. pName and opName go into the exception message.
        if (value == null) {
            throw new IncompleteOperationException(pName, opName);
        }
    }
}
