package me.ixsarix.jacra.utils.search.token;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.utils.search.exception.IncompleteTreeException;
import me.ixsarix.jacra.utils.search.exception.TokenOrderException;

/**
 * This class is used to correctly intertwine complex logical expressions in a search query.
 * Initially, a statement `x > 10 OR y = 5 AND z = '7'` is represented as a linear list of operation tokens that need to be merged
 * in an order specified by their type and location. `PredicateTree` is used to represent this structure as a binary tree.
 * Any binary predicate (corresponds to {@link ValueNode}, {@link BinaryOperation}) is a leaf of the tree.
 * Parentheses affect the order in which the following logical operation is attached.
 * Logical operations behave according to the rules specified in {@link OperationType}.
 */
@Slf4j
public class PredicateTree {

    /**
     * Leaf holding one comparison. It never accepts a RHS, so a value straight after another value
     * is rejected in addOperation.
     */
    @Getter
    @RequiredArgsConstructor
    private class ValueNode extends PredicateNode {
        private final BinaryOperation operation;

        /**
         * Does nothing and returns false.
         *
         * @param valueNode doesn't matter
         *
         * @return false
         */
        @Override
        public boolean tryAdd(ValueNode valueNode) {
            return false;
        }

        /**
         * Returns true always because binary operations are represented like leaves.
         *
         * @param operation doesn't matter
         *
         * @return true
         */
        @Override
        public boolean isHigherPriorityThan(OperationType operation) {
            // Returning true means that, with no parenthesis forcing the order, a logical
            // operation after a lone leaf always takes that leaf as its LHS.
            return true;
        }

        @Override
        public Predicate toPredicate(CriteriaBuilder builder, Root<ReportEntity> root) {
            if (operation == null) {
                log.debug("Tree value node incomplete on predicate creation: node: {}, tree: {}", this, PredicateTree.this);
                throw new IncompleteTreeException("Tree value node incomplete on predicate creation");
            }
            return operation.toPredicate(builder, root);
        }

        @Override
        public String toString() {
            return Optional.ofNullable(operation)
                    .map(BinaryOperation::toString)
                    .orElse("<null>");
        }
    }

    /**
     * Inner node that joins two subtrees with AND or OR. Its right side stays null until the next
     * value arrives.
     */
    @Getter
    private class OperationNode extends PredicateNode {
        @Setter
        private PredicateNode left;
        @Setter
        private PredicateNode right;
        private final OperationType type;

        /**
         * This does not link the node to a parent, so callers must attach it. The left subtree's
         * parenthesis count moves up here, so a group that opened at that subtree now closes at
         * this node and is counted only once.
         */
        public OperationNode(PredicateNode left, OperationType op) {
            this.left = left;
            left.setParent(this);

            this.type = op;

            setLeftPars(left.getLeftPars());
            left.setLeftPars(0);
        }

        /**
         * Tries to adds a RHS value to the current operation.
         *
         * @param valueNode a right-hand side value of the operation currently added
         *
         * @return true if RHS has been successfully assigned
         */
        @Override
        public boolean tryAdd(ValueNode valueNode) {
            // Only the first value fills the RHS. A second one means two values in a row.
            if (right == null) {
                right = valueNode;
                valueNode.setParent(this);
                return true;
            }
            return false;
        }

        /**
         * Compares two logical operations.
         *
         * @param operation the newly added operation
         *
         * @return true if the priority of this operation is not lower than the added one's
         */
        @Override
        public boolean isHigherPriorityThan(OperationType operation) {
            return type.isHigherThan(operation);
        }

        @Override
        public Predicate toPredicate(CriteriaBuilder builder, Root<ReportEntity> root) {
            // Reached when an operation never got a RHS, e.g. `a AND OR b` or a trailing `a AND`.
            if (left == null || right == null || type == null) {
                log.debug("Tree operation node incomplete on predicate creation: node: {}, tree: {}", this, PredicateTree.this);
                throw new IncompleteTreeException("Tree value node incomplete on predicate creation");
            }
            Predicate leftP = left.toPredicate(builder, root);
            Predicate rightP = right.toPredicate(builder, root);
            // Exactly two operands are passed. Longer chains are built from nested nodes.
            return type.getComposer().apply(builder, new Predicate[]{leftP, rightP});
        }

        @Override
        public void clear() {
            if (left != null) {
                left.clear();
            }
            if (right != null) {
                right.clear();
            }
            super.clear();
        }

        @Override
        public String toString() {
            String leftStr = Optional.ofNullable(left)
                    .map(PredicateNode::toString)
                    .orElse("<null>");
            String rightStr = Optional.ofNullable(right)
                    .map(PredicateNode::toString)
                    .orElse("<null>");
            String opStr = Optional.ofNullable(type)
                    .map(OperationType::name)
                    .orElse("<null>");
            return MessageFormat.format("({0} {1} {2})", leftStr, opStr, rightStr);
        }
    }

    /**
     * parent is null only at the root. leftPars counts the left parentheses opened at this node
     * that a right one can still climb to.
     */
    private static abstract class PredicateNode {
        @Getter
        private OperationNode parent;
        @Getter
        private int leftPars = 0;

        public abstract boolean tryAdd(ValueNode valueNode);

        public abstract boolean isHigherPriorityThan(OperationType operation);

        public abstract Predicate toPredicate(CriteriaBuilder builder, Root<ReportEntity> root);

        public void clear() {
            setParent(null);
        }

        /**
         * Declines when no left parenthesis is counted here, which makes addRightParenthesis keep
         * climbing. A matched right parenthesis uses one left one up, so the next ')' climbs past
         * a group that is already closed.
         */
        public boolean addRightPar() {
            if (leftPars > 0) {
                leftPars--;
                return true;
            } else {
                return false;
            }
        }

        public void setParent(OperationNode parent) {
            this.parent = parent;
        }

        public void setLeftPars(int leftPars) {
            this.leftPars = leftPars;
        }
    }

    /**
     * A higher order binds tighter, so AND groups before OR.
     */
    public enum OperationType {
        AND(100, CriteriaBuilder::and),
        OR(50, CriteriaBuilder::or);

        @Getter
        private final BiFunction<CriteriaBuilder, Predicate[], Predicate> composer;

        private final int order;

        /**
         * Because of >=, equal operations group left to right: `a AND b AND c` becomes ((a AND b)
         * AND c).
         */
        private boolean isHigherThan(OperationType operation) {
            return order >= operation.order;
        }

        OperationType(int order, BiFunction<CriteriaBuilder, Predicate[], Predicate> composer) {
            this.order = order;
            this.composer = composer;
        }
    }

    /**
     * ALWAYS_LOWER follows '(' and makes the next logical operation nest into the current RHS.
     * ALWAYS_HIGHER follows ')' and makes the next operation take the closed group, or the parent
     * operation binding at least as tight, as its LHS. It also rejects a value.
     */
    private enum OrderForcingState {
        ALWAYS_HIGHER, ALWAYS_LOWER, UNSPECIFIED
    }

    /**
     * Node where the next token attaches. It may sit deep in the tree, so findRoot climbs up from
     * it.
     */
    private PredicateNode current;

    private OrderForcingState orderForcing = OrderForcingState.UNSPECIFIED;

    /**
     * Left parentheses read since the last value. The group they open starts at the next value,
     * which has no node to hold them yet.
     */
    private int pendingLeftPars = 0;

    /**
     * Adds a binary operation to the current tree in place.
     *
     * @param op an operation to be added
     */
    public void addOperation(BinaryOperation op) {
        // Right after ')' only a logical operation may follow.
        if (orderForcing == OrderForcingState.ALWAYS_HIGHER) {
            throw new TokenOrderException("Expected logical operation, found binary expression");
        }

        ValueNode valueNode = new ValueNode(op);

        // The pending '(' open groups that start at this value, so its leaf takes their count.
        valueNode.setLeftPars(pendingLeftPars);
        pendingLeftPars = 0;

        if (current == null) {
            current = valueNode;
            // The pending '(' is now recorded on the leaf, so no order is forced any more.
            orderForcing = OrderForcingState.UNSPECIFIED;
        } else if (!current.tryAdd(valueNode)) {
            throw new TokenOrderException("Successive binary operations provided");
        }
    }

    /**
     * Adds a logical operation to the current tree in place.
     * A pending parenthesis decides the order: after a right one the closed group, or its parent
     * when that binds at least as tight, becomes the LHS of the new operation, after a left one
     * the new operation takes the RHS of the current one.
     * <p>
     * Otherwise, operation types are compared (using {@link OperationType#isHigherThan(OperationType)}).
     * If the current node has the same or higher priority, it becomes the LHS of the new operation.
     * If not, the new operation takes the RHS of the current one as its LHS.
     *
     * @param operation the operation to be added
     */
    public void addLogical(OperationType operation) {
        if (current == null) {
            throw new TokenOrderException("Logical operation provided while binary operation expected");
        }

        if (orderForcing == OrderForcingState.ALWAYS_HIGHER) {
            orderForcing = OrderForcingState.UNSPECIFIED;
            // A closed group with no group left open at it first joins its parent's operation when
            // that one binds at least as tight: `a AND (b OR c) OR d`, but `a OR (b OR c) AND d`.
            if (current.getLeftPars() == 0 && current.getParent() != null
                    && current.getParent().isHigherPriorityThan(operation)) {
                current = current.getParent();
            }
            addLowerPriorityOperation(operation);
        } else if (orderForcing == OrderForcingState.ALWAYS_LOWER) {
            orderForcing = OrderForcingState.UNSPECIFIED;
            addHigherPriorityOperation(operation);
        } else if (current.isHigherPriorityThan(operation)) {
            addLowerPriorityOperation(operation);
        } else {
            addHigherPriorityOperation(operation);
        }
    }

    /**
     * Adds higher priority operation to the internal tree.
     *
     * @param operation an operation to be added
     *
     * @throws TokenOrderException if a logical operation is provided while expecting a value
     */
    private void addHigherPriorityOperation(OperationType operation) throws TokenOrderException {
        OperationNode currentOp = (OperationNode) current;
        // The old RHS becomes the new operation's LHS, the new node takes its slot, and current
        // moves down to it.
        PredicateNode oldRight = currentOp.getRight();

        // A missing RHS here means two logical operations in a row.
        if (oldRight == null) {
            throw new TokenOrderException("Logical operation provided while binary operation expected");
        }

        OperationNode newOp = new OperationNode(oldRight, operation);
        currentOp.setRight(newOp);
        newOp.setParent(currentOp);

        current = newOp;
    }

    /**
     * Adds an operation turning the tree that way that the current one is the LHS of it.
     *
     * @param operation operation with lower priority to be added
     */
    private void addLowerPriorityOperation(OperationType operation) {
        // The new node takes current's slot as its parent's right child, and current becomes its
        // LHS. It climbs only one level, so `a OR b AND c OR d` gives (a OR ((b AND c) OR d)),
        // which has the same value as left grouping.
        OperationNode parent = current.getParent();
        OperationNode newOp = new OperationNode(current, operation);

        if (parent != null) {
            parent.setRight(newOp);
            newOp.setParent(parent);
        }
        current = newOp;
    }

    /**
     * The count waits for the next value, where the group starts, and ')' later climbs back to
     * it. Example `a AND (b OR c)`: b holds the count, OR takes b as its LHS under AND together
     * with the count, and ')' closes it at OR.
     */
    public void addLeftParenthesis() {
        orderForcing = OrderForcingState.ALWAYS_LOWER;
        pendingLeftPars++;
    }

    /**
     * Goes up the tree trying to find an open left parenthesis, and closes it by decrementing its
     * node's count.
     *
     * @throws TokenOrderException if no node corresponding to the actual parenthesis (i.e. left, non-closed one) could be found
     */
    public void addRightParenthesis() {
        if (current == null) {
            throw new TokenOrderException("Right parenthesis found before node");
        }

        orderForcing = OrderForcingState.ALWAYS_HIGHER;

        // A group of one value, as in `a AND (b)`, is counted on that leaf, below current.
        if (current instanceof OperationNode && ((OperationNode) current).getRight() != null
                && ((OperationNode) current).getRight().getLeftPars() > 0) {
            current = ((OperationNode) current).getRight();
        }

        // Stops at the nearest node, current included, that accepts the parenthesis. That node
        // becomes current, so the next operation wraps the whole group.
        while (current != null && !current.addRightPar()) {
            current = current.getParent();
        }

        if (current == null) {
            throw new TokenOrderException("Right parenthesis found without matching left one");
        }
    }

    /**
     * Builds an executable, type-safe Criterion object using the methods provided
     * by the JPA Criteria query builder
     *
     * @param builder criteria builder provided by the entity manager
     * @param root query root
     *
     * @return generated predicate
     */
    public Predicate toPredicate(CriteriaBuilder builder, Root<ReportEntity> root) {
        if (current == null) {
            log.debug("Predicate construction requested on an incomplete tree: {}", this);
            throw new IncompleteTreeException("Predicate construction requested on an incomplete tree");
        }

        // current may sit below the root after a higher-priority insertion.
        PredicateNode rootNode = findRoot();
        return rootNode.toPredicate(builder, root);
    }

    /**
     * Empties the tree. The next value starts a new root.
     */
    public void clear() {
        if (current != null) {
            current.clear();
            current = null;
        }
        orderForcing = OrderForcingState.UNSPECIFIED;
        pendingLeftPars = 0;
    }

    @Override
    public String toString() {
        PredicateNode root = findRoot();
        return Optional.ofNullable(root)
                .map(PredicateNode::toString)
                .orElse("<null>");
    }

    private PredicateNode findRoot() {
        if (current == null) {
            return null;
        }

        PredicateNode n = current;
        PredicateNode parent;
        while ((parent = n.getParent()) != null) {
            n = parent;
        }

        return n;
    }
}
