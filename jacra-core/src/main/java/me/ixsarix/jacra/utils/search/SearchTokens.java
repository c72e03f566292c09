/*
 * Builds a PredicateTree of report-entity conditions from query words passed in one at a time
 * through addString, then turns the finished tree into a JPA Predicate. Two phases alternate,
 * tracked by buildingOperation. While it is true, words fill a BinaryOperation as attribute, then
 * operator, then value. Once the value arrives, the comparison moves into the tree and later words
 * are read as parentheses or AND/OR connectives, and a connective switches back to building.
 * currentOperation holds the comparison under construction, and clear resets all of this state so
 * the instance can take a new query.
 */
package me.ixsarix.jacra.utils.search;

import java.beans.ConstructorProperties;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import lombok.RequiredArgsConstructor;
import me.ixsarix.jacra.model.ReportColumn;
import me.ixsarix.jacra.model.SearchMetadata;
import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.utils.search.exception.IncompleteTreeException;
import me.ixsarix.jacra.utils.search.exception.TokenizerException;
import me.ixsarix.jacra.utils.search.exception.UnknownTokenException;
import me.ixsarix.jacra.utils.search.token.BinaryOperation;
import me.ixsarix.jacra.utils.search.token.PredicateTree;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"attributes"})))
public class SearchTokens {

	private static final Logger log = LoggerFactory.getLogger(SearchTokens.class);
	
	private final AttributeConverter attributes; 
	
	// Kept across calls and emptied by clear rather than replaced.
	private PredicateTree tree = new PredicateTree();
	// Non-null only from the attribute word until its value word has been added to the tree.
	private BinaryOperation currentOperation;
	// Starts true because a query must open with a comparison or a parenthesis.
	private boolean buildingOperation = true;
	
	
	// This method checks only for a half-built comparison; the tree is then converted as it
	// stands.
	public Predicate toPredicate(CriteriaBuilder builder, Root<ReportEntity> root) {
		if (currentOperation != null) {
			log.debug("Predicate cre ation requested while tree is under construction: {}", this);
			throw new IncompleteTreeException("Predicate creation requested while tree is under construction");
		}
		return tree.toPredicate(builder, root);
	}
	
	public void addString(String value) {
		// A "(" goes to the tree when no comparison is open, or when only its attribute is set;
		// after the operator it is taken as the value, so in "name like (" the "(" is the search
		// text.
		if (isFirstParenthesis(value)) {
			tree.addLeftParenthesis();
		} else if (buildingOperation){
			// First word of a comparison names the column; a name the AttributeConverter cannot
			// resolve throws TokenizerException.
			if (currentOperation == null) {
				currentOperation = new BinaryOperation();
				ReportColumn columnDescriptor = attributes.fromColumn(value)
						.orElseThrow(() -> new TokenizerException("Attribute name has no match: " + value));
				currentOperation.setAttribute(value, columnDescriptor.getSearchMetadata());
			} else if (!expectsValue(currentOperation)) {
				String operationLower = value.toLowerCase();
				currentOperation.setOperation(operationLower, SearchMetadata::attributeByOperation);
			} else {
				currentOperation.setValue(value, SearchMetadata::extractValue);
				advancePredicate();
				buildingOperation = false;
			}
		} else {
			// In the connective phase only parentheses, and/&&, or/|| are accepted. For example,
			// in "a > 1 b" the word "b" throws UnknownTokenException. Parentheses keep the phase,
			// while a connective reopens comparison building.
			switch (value.toLowerCase()) {
			case "(":
				tree.addLeftParenthesis();
				break;
			case ")":
				tree.addRightParenthesis();
				break;
			case "and":
			case "&&":
				tree.addLogical(PredicateTree.OperationType.AND);
				buildingOperation = true;
				break;
			case "or":
			case "||":
				tree.addLogical(PredicateTree.OperationType.OR);
				buildingOperation = true;
				break;
			default:
				log.debug("Unknown token found for tree: token {}, tree {}", value, tree);
				throw new UnknownTokenException("Unknown token found: " + value);	
			}
		}
	}
	
	// Resets the tree, a pending comparison and the building flag, so a new query can start.
	public void clear() {
		tree.clear();
		currentOperation = null;
		buildingOperation = true;
	}
	
	@Override
	public String toString() {
		String predicateOp = Optional.ofNullable(tree).map(PredicateTree::toString).orElse("<null>");
		String currentOp = Optional.ofNullable(currentOperation).map(BinaryOperation::toString).orElse("<null>");
		return MessageFormat.format("Predicates: ''{0}''\nCurrent: ''{1}''", predicateOp, currentOp);
	}
	
	// Moves a complete comparison into the tree, then nulls currentOperation so the next word
	// starts a new one; isValid requires attribute, operator and value.
	private void advancePredicate() {
		if (currentOperation == null || !currentOperation.isValid()) {
			throw new TokenizerException("Invalid tokenizer state: predicate advancing requested while operation is incomplete");
		}
		tree.addOperation(currentOperation);
		currentOperation = null;
	}
	
	/*
	 * Special case: the first left-parenthesis character should always be recognized
	 * as a predicate nesting marker, not as a meaningful part of, for instance,
	 * string search.
	 */
	private boolean isFirstParenthesis(String value) {
		if (Objects.equals(value, "(")) {
			if (currentOperation == null) {
				return true;
			} else if (!expectsValue(currentOperation)) {
				return true;
			}
		} 
		return false;
	}
	
	// An operation that already holds an operator expects its value next.
	private static boolean expectsValue(BinaryOperation op) {
		return op.hasOperation();
	}
	
}
