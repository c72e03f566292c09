/*
 * Holds one comparison of a report column against a value, filled in three steps. setAttribute
 * stores the column name and its SearchMetadata. setOperation maps the operator word to a
 * CriteriaBuilder call, resolves the JPA attribute and checks that its type fits. setValue
 * converts the raw text into the column's value. Each setter rejects out-of-order or repeated
 * input with TokenOrderException or DuplicateTokenException. Once all three parts are present,
 * isValid is true and toPredicate applies the stored function to root.get(attribute) and the
 * value.
 */
package me.ixsarix.jacra.utils.search.token;

import com.google.common.base.MoreObjects;

import java.text.MessageFormat;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.SingularAttribute;

import me.ixsarix.jacra.model.SearchMetadata;
import me.ixsarix.jacra.model.SearchMetadata.ColumnOperations;
import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.utils.QueryUtils;
import me.ixsarix.jacra.utils.TriFunction;
import me.ixsarix.jacra.utils.search.exception.DuplicateTokenException;
import me.ixsarix.jacra.utils.search.exception.TokenOrderException;
import me.ixsarix.jacra.utils.search.exception.TypeOperationNotSupportedException;
import me.ixsarix.jacra.utils.search.exception.UnknownTokenException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryOperation extends SearchToken {

	private static final Logger log = LoggerFactory.getLogger(BinaryOperation.class);
	
	/**
	 * Resolved in setOperation rather than setAttribute, because the chosen attribute depends on
	 * the operation category.
	 */
	private SingularAttribute<? super ReportEntity, ?> attribute;
	private String attributeName;
	private SearchMetadata searchMetadata;
	/**
	 * Passed to both extractors, so attribute lookup and value parsing can differ between
	 * comparison and equality.
	 */
	private ColumnOperations operationType;
	/**
	 * Takes the builder, the attribute path and the converted value, and returns the predicate.
	 */
	private TriFunction<CriteriaBuilder, Expression<?>, Object, Predicate> operation;
	/**
	 * Original operator word, used only by toString.
	 */
	private String operationValue;
	private Object value;
	
	
	@Override
	public Predicate toPredicate(CriteriaBuilder builder, Root<ReportEntity> root) {
		validate(attribute, "attribute", "binary");
		validate(operation, "operation", "binary");
		validate(value, "value", "binary");
		return operation.apply(builder, root.get(attribute), value);
	}
	
	@Override
	public boolean isValid() {
		// attributeName is not checked here, because attribute can only be set after attributeName
		// has passed the check in setOperation.
		return (attribute != null && operation != null && value != null);
	}
	
	/**
	 * SearchTokens uses this to tell whether the next word is an operator or a value.
	 */
	public boolean hasOperation() {
		return operation != null;
	}
	
	public void setOperation(String newOperation, AttributeExtractor attributeExtractor) {
		if (attributeName == null) {
			log.debug("Operation '{}' provided while no attribute set", newOperation);
			throw new TokenOrderException("Operation provided while no attribute is set: " + newOperation);
		}
		// A second operator on the same comparison throws DuplicateTokenException.
		if (operation != null) {
			log.debug("Operation provided twice: old is '{}', new is '{}'", operation, newOperation);
			throw new DuplicateTokenException("Operation provided twice");
		}
		// Object accepts every type, so the equality and inequality operators pass checkType for
		// any column.
		Class<?> classNeeded = Object.class;
		switch (newOperation) {
		case ">":
			operationType = ColumnOperations.COMPARISON;
			// Comparison operators cast the path and the value to Comparable; classNeeded makes
			// checkType reject columns whose type is not Comparable.
			operation = (b, a, v) -> b.greaterThan((Expression<? extends Comparable>)a, (Comparable)v);
			classNeeded = Comparable.class;
			break;
		case ">=":
			operationType = ColumnOperations.COMPARISON;
			operation = (b, a, v) -> b.greaterThanOrEqualTo((Expression<? extends Comparable>)a, (Comparable)v);
			classNeeded = Comparable.class;
			break;
		case "<":
			operationType = ColumnOperations.COMPARISON;
			operation = (b, a, v) -> b.lessThan((Expression<? extends Comparable>)a, (Comparable)v);
			classNeeded = Comparable.class;
			break;
		case "<=":
			operationType = ColumnOperations.COMPARISON;
			operation = (b, a, v) -> b.lessThanOrEqualTo((Expression<? extends Comparable>)a, (Comparable)v);
			classNeeded = Comparable.class;
			break;
		// These five spellings all build the same equal predicate.
		case "==":
		case "eq":
		case "equal":
		case "equals":
		case "=":
			operationType = ColumnOperations.EQUALITY;
			operation = CriteriaBuilder::equal;
			break;
		case "!=":
		case "/=":
		case "<>":
			operationType = ColumnOperations.EQUALITY;
			operation = CriteriaBuilder::notEqual;
			break;
		// Pattern matching is classed as EQUALITY for attribute lookup, and the value text passes
		// through QueryUtils.likePattern before the like call.
		case "like":
		case "include":
		case "includes":
		case "has":
			operationType = ColumnOperations.EQUALITY;
			operation = (b, a, v) -> b.like((Expression<String>)a, QueryUtils.likePattern((String) v));
			classNeeded = String.class;
			break;
		default:
			log.debug("Operation is unknown: {}", newOperation);
			throw new UnknownTokenException("Operation is unknown: " + newOperation);
		}
		// Resolution follows the switch because it needs operationType, and checkType follows
		// resolution because it reads the attribute's Java type.
		attribute = attributeExtractor.apply(searchMetadata, operationType);
		checkType(classNeeded, newOperation);
		// Recorded only after the type check passes.
		operationValue = newOperation;
	}
	
	public void setAttribute(String columnName, SearchMetadata metadata) {
		// A comparison takes exactly one column; a second attribute throws
		// DuplicateTokenException.
		if (attributeName != null) {
			log.error("Attribute provided twice: {} is new, {} is presented", columnName, attributeName);
			throw new DuplicateTokenException("Duplicate attribute setting");
		}
		attributeName = columnName;
		searchMetadata = metadata;
	}
	
	public void setValue(String newValue, ValueExtractor valueExtractor) {
		// The attribute and the operator must both come before the value, because operationType,
		// which the extractor receives, is set with the operator.
		if (attributeName == null) {
			log.error("Value provided while no attribute set; value is {}", newValue);
			throw new TokenOrderException("Value provided while no attribute set");
		}
		if (operation == null) {
			log.error("Value provided while no operation set; value is {}", newValue);
			throw new TokenOrderException("Value provided while no operation set");
		}
		if (value != null) {
			log.debug("Value is already set: old is '{}', new is '{}'", value, newValue);
			throw new DuplicateTokenException("Value is already set");
		}
		// The extractor turns the text into the column's value, using the stored metadata and the
		// operation category.
		value = valueExtractor.apply(searchMetadata, operationType, newValue);
	}
	
	/**
	 * Example: ">" on a String column passes because String is Comparable, while "like" on an
	 * Integer column throws because String is not assignable from Integer.
	 */
	private void checkType(Class<?> aClass, String op) {
		if (!aClass.isAssignableFrom(attribute.getJavaType())) {
			log.debug("Unable to perform operation '{}' on type '{}', type '{}' is needed",  
					op, attribute.getJavaType().getName(), aClass.getName());
			throw new TypeOperationNotSupportedException("Incompatible field for operation");
		}
	}
	
	@Override
	public String toString() {
		// Produces text of the form "Integer[age] > Integer[30]", with "<null>" or "Unknown"
		// standing in for parts not yet set.
		String attrStr = Optional.ofNullable(attributeName).orElse("<null>");
		String attrType = Optional.ofNullable(attribute).map(Attribute::getJavaType)
				.map(Class::getSimpleName).orElse("Unknown");
		String opStr = MoreObjects.firstNonNull(operationValue, "<null>");
		String valueStr = Optional.ofNullable(value).map(Object::toString).orElse("<null>");
		String valueType = Optional.ofNullable(value).map(Object::getClass)
				.map(Class::getSimpleName).orElse("Unknown");
		return MessageFormat.format("{0}[{1}] {2} {3}[{4}]", attrType, attrStr, opStr, valueType, valueStr);
	}
	
	/**
	 * Opposite direction to checkType: asks whether a value of aClass fits the attribute's type,
	 * so Integer against a Number attribute gives true; throws TokenOrderException if no attribute
	 * is resolved yet.
	 */
	public boolean isSupported(Class<?> aClass) {
		if (attribute == null) {
			throw new TokenOrderException("Attribute support check while no attribute set");
		}
		return attribute.getJavaType().isAssignableFrom(aClass);
	}
	
}
