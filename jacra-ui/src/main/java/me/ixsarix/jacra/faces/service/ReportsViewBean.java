/*
 * Backs the paged report list for one view. With a non-blank query it searches; otherwise it pages
 * through the report service's list. Both paths use the injected ordering and pagination. The list
 * getter re-queries on every call and keeps the last result, and markRead then marks that result
 * as read.
 */
package me.ixsarix.jacra.faces.service;

import java.io.Serializable;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.faces.utils.OrderingUtils;
import me.ixsarix.jacra.faces.utils.PaginationUtils;
import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.web.service.ReportWebService;
import me.ixsarix.jacra.web.service.SearchWebService;

import org.apache.commons.lang.StringUtils;
import org.omnifaces.cdi.ViewScoped;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ManagedBean
@ViewScoped
public class ReportsViewBean implements Serializable {
	
    private static final Logger log = LoggerFactory.getLogger(ReportsViewBean.class);
	private static final long serialVersionUID = -5697803196912453802L;
	
	@Inject private ReportWebService reports;
	@Inject private SearchWebService searcher;
	@Inject private PaginationUtils pagination;
	@Inject private OrderingUtils ordering;
	
	private String query;
	private List<ReportEntity> reportsRequested;
	
	public List<ReportEntity> getReportsRequested() {
		this.reportsRequested = updateReportsRequested(getQuery());
		return reportsRequested;
	}
	
	/**
	 * Does nothing. It exists as a form action, so a submit applies the new query and the page
	 * reads the list again.
	 */
	public void search() {}
	
	/**
	 * Example: 25 reports with a page size of 10 gives ceil(2.5) = 3 pages. 0 reports gives 0,
	 * which is raised to 1, so there is always at least one page.
	 */
	public long getPagesCount() {
		double items = getUserTotalCount();
		double pageSizeCurrent = pagination.getPageSize();
		long pages = (long)Math.ceil(items / pageSizeCurrent);
		return Math.max(1, pages);
	}

	/**
	 * Counts whatever the list would show, search hits for a non-blank query and all current
	 * reports otherwise, narrowed from long to int.
	 */
	public Integer getUserTotalCount() {
		if (!StringUtils.isBlank(getQuery())) {
			return (int)searcher.countSearch(getQuery());
		} else {
			return (int)reports.countCurrent();
		}
	}
	
	/**
	 * Marks only the list stored by the latest getReportsRequested call.
	 */
	public void markRead() {
		reportsRequested.forEach(reports::markRead);
	}
	
	public void markAllRead() {
		reports.markReadAll();
	}

	protected List<ReportEntity> updateReportsRequested(String queryValue) {
		if (!StringUtils.isBlank(queryValue)) {
			return searchInternal();
		} else {
			return getAll();
		}
	}

	protected List<ReportEntity> searchInternal() {
		return searcher.search(getQuery(), ordering.toOrder(), pagination.getPagination());
	}
	
	protected List<ReportEntity> getAll() {
		return reports.getPage(ordering.toOrder(), pagination.getPagination());
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

}
