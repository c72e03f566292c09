/*
 * Groups sibling tokens joined by a single connective and combines their predicates with
 * CriteriaBuilder.and or CriteriaBuilder.or. Input must alternate: addValue is allowed while
 * awaitingValue is true and setOperation while it is false, and each call flips the flag. The
 * first connective fixes the group's kind, and later ones must match it. A group with one token
 * and no connective forwards that token's predicate unchanged.
 */
package me.ixsarix.jacra.utils.search.token;

import com.google.common.base.MoreObjects;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.utils.search.exception.OperationMismatchException;
import me.ixsarix.jacra.utils.search.exception.PredicateOrderException;
import me.ixsarix.jacra.utils.search.exception.TokenizerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredicateOperation extends SearchToken {

	private static final Logger log = LoggerFactory.getLogger(PredicateOperation.class);
	
	private String operation;
	private BiFunction<CriteriaBuilder, Predicate[], Predicate> compositor;
	/**
	 * Insertion order is kept, so predicates are combined in input order.
	 */
	private final List<SearchToken> tokens = new LinkedList<>();
	/**
	 * Starts true because a group opens with a value, not a connective.
	 */
	private boolean awaitingValue = true;
	

	@Override
	public Predicate toPredicate(CriteriaBuilder builder, Root<ReportEntity> root) {
		// A single token with no connective, such as a parenthesised lone comparison, is passed
		// straight through.
		if (compositor == null && tokens.size() == 1) {
			return tokens.get(0).toPredicate(builder, root);
		} else if (compositor == null) {
			throw new TokenizerException("No composition operation specified for predicate operation");
		} else if (tokens.size() < 2) {
			throw new TokenizerException("Composition operation requested on an incomplete predicate list");
		}
		// Nested groups convert recursively; for "a and b and c", three predicates go into one
		// and() call.
		final Predicate[] predicates = tokens.stream()
				.map(t -> t.toPredicate(builder, root))
				.toArray(Predicate[]::new);
		return compositor.apply(builder, predicates);
	}
	
	@Override
	public boolean isValid() {
		// Mirrors the cases toPredicate accepts without throwing.
		return ((compositor == null && tokens.size() == 1)
				|| (compositor != null && tokens.size() > 1));
	}
	
	public void addValue(SearchToken token) {
		// A second value in a row throws PredicateOrderException.
		if (!awaitingValue) {
			log.debug("Predicate operation order error: awaiting operation, got value '{}'", token.getClass().getName());
			throw new PredicateOrderException("Predicate operation order error: awaiting operation, got value");	
		}
		awaitingValue = false;
		tokens.add(token);
	}
	
	public void setOperation(String newOperation) {
		// Compatibility is checked before order, so a mismatched connective throws
		// OperationMismatchException even where a value was expected.
		if (operation != null && !isCompatible(newOperation.toLowerCase())) {
			log.error("Unmatched operation: '{}' is expected, '{}' is provided", operation, newOperation);
			throw new OperationMismatchException("Umnatched operation");
		}
		if (awaitingValue) {
			log.debug("Predicate operation order error: awaiting value, got operation '{}'", newOperation);
			throw new PredicateOrderException("Predicate operation order error: awaiting value, got operation");
		}
		awaitingValue = true;
		// Later matching connectives only flip the flag; the compositor set by the first one
		// stays.
		if (operation != null) {
			return;
		}
		operation = newOperation.toLowerCase();
		switch (operation) {
		case "and":
		case "&&":
			compositor = CriteriaBuilder::and;
			break;
		case "or":
		case "||":
			compositor = CriteriaBuilder::or;
			break;
		default:
			throw new TokenizerException("Unexpected composition operation: " + newOperation);
		}
	}
	
	/**
	 * Expects lowercase input. After "and", "&&" is also accepted, and the reverse holds too; the
	 * same goes for "or" and "||".
	 */
	public boolean isCompatible(String lowered) {
		if (operation == null) {
			return true;
		}
		switch (operation) {
		case "and":
		case "&&":
			return Objects.equals(lowered, "and")
					|| Objects.equals(lowered, "&&");
		case "or":
		case "||":
			return Objects.equals(lowered, "or")
					|| Objects.equals(lowered, "||");
		default:
			log.error("Unexpected predicate operation");
			throw new TokenizerException("Unexpected predicate operation " + lowered);
		}
	}
	
	@Override
	public String toString() {
		// A single token shows in parentheses with no connective.
		if (tokens.size() == 1) {
			return "(" + tokens.get(0).toString() + ")";
		}
		String result = tokens.stream()
				.map(Object::toString)
				.collect(Collectors.joining(" " + MoreObjects.firstNonNull(operation, "<null>") + " "));
		return "(" + result + ")";
	}
	
	public String getOperation() {
		return operation;
	}
	
	public boolean isAwaitingValue() {
		return awaitingValue;
	}
	
}
