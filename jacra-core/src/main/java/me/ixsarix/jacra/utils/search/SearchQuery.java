/*
 * Wraps a required SearchTokens instance, marked NotNull for bean validation, and returns it from
 * tokens().
 */
package me.ixsarix.jacra.utils.search;

import java.beans.ConstructorProperties;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"searchTokens"})))
public class SearchQuery {

	@NotNull
	private final SearchTokens searchTokens;
	
	public SearchTokens tokens() {
		return searchTokens;
	}
	
}
