/*
 * Turns a list of named sort directives into JPA Criteria orders on the report entity. Each Item
 * resolves its attribute text through AttributeConverter to a ReportColumn and takes that column's
 * attribute for the OTHER operation from its search metadata. It then applies ascending or
 * descending through its Type. Ordering keeps the items in the given sequence, so earlier items
 * sort first.
 */
package me.ixsarix.jacra.utils.search;

import com.google.common.collect.ImmutableList;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.SingularAttribute;

import me.ixsarix.jacra.model.ReportColumn;
import me.ixsarix.jacra.model.SearchMetadata;
import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.utils.search.exception.UnknownTokenException;

public class Ordering {

    private final List<Item> items;

    public Ordering(Item... items) {
        // Copied into an immutable list, so later changes to the caller's array have no effect;
        // ImmutableList.copyOf throws NullPointerException on a null item.
        this.items = ImmutableList.copyOf(items);
    }

    public List<Order> toOrder(CriteriaBuilder builder, Root<ReportEntity> root, AttributeConverter converter) {
        // Output order follows item order, and an unknown attribute in any item aborts the whole
        // conversion.
        return items.stream().map(i -> i.toOrder(builder, root, converter)).collect(Collectors.toList());
    }

    public static class Item {

        private final Type type;
        private final String attribute;

        public Order toOrder(CriteriaBuilder builder, Root<ReportEntity> root, AttributeConverter converter) {
            // An empty step, whether an unknown name, missing metadata or no OTHER attribute, ends
            // in UnknownTokenException. For example, "stack trace" resolves to STACK_TRACE and
            // then to its OTHER attribute.
            SingularAttribute<? super ReportEntity,?> searchAttribute
                    = converter
                    .fromColumn(attribute)
                    .map(ReportColumn::getSearchMetadata)
                    .map(m -> m.attributeByOperation(SearchMetadata.ColumnOperations.OTHER))
                    .orElseThrow(() -> new UnknownTokenException("Unknown attribtue " + attribute));
            // root.get builds the path for the attribute, and the Type's function wraps it in asc
            // or desc.
            return type.applier.apply(builder, root.get(searchAttribute));
        }

        @ConstructorProperties({"type", "attribute"})
        public Item(Type type, String attribute) {
            this.type = type;
            this.attribute = attribute;
        }

    }

    public enum Type {
        /**
         * Each constant stores the CriteriaBuilder method that builds its Order, so a new
         * direction needs only a new constant and its method reference.
         */
        ASCENDING(CriteriaBuilder::asc), DESCENDING(CriteriaBuilder::desc);

        private final BiFunction<CriteriaBuilder, Expression<?>,Order> applier;

        Type(BiFunction<CriteriaBuilder, Expression<?>, Order> applier) {
            this.applier = applier;
        }
    }
}
