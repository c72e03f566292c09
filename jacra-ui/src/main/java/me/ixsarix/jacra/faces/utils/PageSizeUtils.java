/*
 * Supplies the page sizes a user may choose, taken from a configured list or a built-in default of
 * 5 to 100, and the largest of them.
 */
package me.ixsarix.jacra.faces.utils;

import java.util.Arrays;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.ArrayUtils;

@Named @ManagedBean @ApplicationScoped
public class PageSizeUtils {

	private static final String PAGE_SIZE_ALLOWED_PARAM = 
			"me.ixsarix.jacra.ui.pagination.page.size.allowed";
	private static final Integer[] PAGE_SIZE_ALLOWED_DEFAULT = 
			new Integer[] { 5, 10, 20, 50, 100 };

	@Inject
	private Configuration config;

	public Integer[] getAllowedPageSizes() {
		String[] configured = config.getStringArray(PAGE_SIZE_ALLOWED_PARAM);
		Integer[] allowedPageSizes;
		// An absent key gives an empty array, so the default applies. Any non-numeric entry makes
		// Integer.valueOf throw NumberFormatException.
		if (configured.length <= 0) {
			allowedPageSizes = PAGE_SIZE_ALLOWED_DEFAULT;
		}
		else {
			allowedPageSizes = Arrays.stream(configured)
					.map(Integer::valueOf)
					.toArray(Integer[]::new);
		}
		
		// Returns a copy, so callers that change the array cannot alter the default constant.
		return ArrayUtils.clone(allowedPageSizes);
	}
	
	public int getMaxPageSize() {
		Integer[] allowed = getAllowedPageSizes();
		// The last entry is taken as the maximum, so the configured list must be in ascending
		// order.
		return allowed[allowed.length - 1];
	}
	
}
