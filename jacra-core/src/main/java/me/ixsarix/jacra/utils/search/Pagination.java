/*
 * Describes one result page as a zero-based page index and a page size; for example, index 2 with
 * size 10 gives an indexFrom of 20.
 */
package me.ixsarix.jacra.utils.search;

import com.google.common.base.MoreObjects;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"index", "size"})))
public class Pagination {

	public static Pagination UNLIMITED = new Pagination(null, null);
	
	private final Integer index;
	private final Integer size;
	
	
	public boolean isLimited() {
		return size != null;
	}
	
	public int indexFrom() {
		return MoreObjects.firstNonNull(index, 0) * resultSize();
	}
	
	// Valid only when isLimited is true, because unboxing a null size throws NullPointerException.
	public int resultSize() {
		return size;
	}
	
}
