package me.ixsarix.jacra.utils.search.token;

import me.ixsarix.jacra.model.SearchMetadata;
import me.ixsarix.jacra.utils.TriFunction;

/**
 * Used to extract a column value from search info and cast it
 * to the proper type
 */
public interface ValueExtractor extends TriFunction<SearchMetadata, SearchMetadata.ColumnOperations, String, Object> {
}
