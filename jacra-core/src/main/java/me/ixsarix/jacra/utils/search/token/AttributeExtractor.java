/*
 * Maps a column's SearchMetadata and the operation category to the JPA attribute to compare;
 * SearchTokens passes SearchMetadata::attributeByOperation as one.
 */
package me.ixsarix.jacra.utils.search.token;

import java.util.function.BiFunction;

import javax.persistence.metamodel.SingularAttribute;

import me.ixsarix.jacra.model.SearchMetadata;
import me.ixsarix.jacra.model.jpa.ReportEntity;

public interface AttributeExtractor extends
	BiFunction<SearchMetadata, SearchMetadata.ColumnOperations, SingularAttribute<? super ReportEntity, ?>> {
}
