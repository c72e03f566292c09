/*
 * Keeps a view's page size and one-based page number and turns them into a Pagination with a
 * zero-based page. The size defaults from configuration and is capped by the largest allowed page
 * size. The page number defaults to 1.
 */
package me.ixsarix.jacra.faces.utils;

import java.io.Serializable;

import javax.annotation.ManagedBean;
import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.constraints.Min;

import me.ixsarix.jacra.utils.search.Pagination;

import org.apache.commons.configuration.Configuration;
import org.omnifaces.cdi.ViewScoped;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named @ManagedBean @ViewScoped
public class PaginationUtils implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(PaginationUtils.class);
	
	private static final long serialVersionUID = 7744902958507875486L;

	private static final String PAGE_SIZE_PARAM = 
			"me.ixsarix.jacra.ui.pagination.page.size.default";
	private static final int PAGE_SIZE_DEFAULT = 20;
	
	@Inject
	private transient Configuration config;
	@Inject
	private PageSizeUtils pageSizes;
	
	@Min(1)
	private Integer pageSize;
	@Min(1)
	private Integer pageNumber;
	
	public Integer getPageSize() {
		if (pageSize == null) {
			// Loaded only when no size has been set, and then kept for the view.
			pageSize = config.getInt(PAGE_SIZE_PARAM, PAGE_SIZE_DEFAULT);
		}

		// Only the returned value is capped; the stored one is left as it is. For example, a
		// stored size of 200 with allowed sizes up to 100 returns 100.
		return Math.min(pageSize, pageSizes.getMaxPageSize());
	}
	
	public Integer getPageNumber() {
		if (pageNumber == null) {
			pageNumber = 1;
		}
		return pageNumber;
	}

	public Pagination getPagination() {
		// Shifts to zero-based: page 3 with size 20 passes 2 and 20.
		return new Pagination(getPageNumber() - 1, getPageSize());
	}
	
	public String getPageSizeParamName() {
		return "size";
	}
	
	public String getPageNumberParamName() {
		return "page";
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

}
