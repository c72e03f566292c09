/*
 * Holds a per-view sort order for report columns, starting with crash date descending. It changes
 * that order when a request names a column in the changed-column parameter. Each change moves a
 * column from unsorted to descending, then to ascending, then back to unsorted. toOrder turns the
 * map, in insertion order, into an Ordering for searches, and sortingClass gives each column
 * header its matching style.
 */
package me.ixsarix.jacra.faces.utils;

import com.ocpsoft.pretty.faces.util.StringUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;

import me.ixsarix.jacra.model.ReportColumn;
import me.ixsarix.jacra.utils.search.AttributeConverter;
import me.ixsarix.jacra.utils.search.Ordering;
import me.ixsarix.jacra.utils.search.Ordering.Item;
import me.ixsarix.jacra.utils.search.Ordering.Type;

import org.omnifaces.cdi.ViewScoped;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named @ManagedBean @ViewScoped
public class OrderingUtils implements Serializable {
	
	private static final Logger log = LoggerFactory.getLogger(OrderingUtils.class);

	private static final long serialVersionUID = -212904950063429547L;

	@Inject
	private transient AttributeConverter attributes;
	
	@Inject
	private Instance<HttpServletRequest> request;
	
	/**
	 * Insertion order is the sort priority: the first entry is the primary key.
	 */
	private final LinkedHashMap<ReportColumn, Ordering.Type> ordering = new LinkedHashMap<>();
	
	@PostConstruct
	public void init() {
		ordering.put(ReportColumn.USER_CRASH_DATE, Type.DESCENDING);
	}
	
	public void updateOrder() {
		HttpServletRequest httpRequest = request.get();
		// A blank parameter is logged and ignored. A name the converter does not know ends the
		// request with a 400 error.
		String columnName = httpRequest.getParameter(getChangedColumnParam());
		if (StringUtils.isBlank(columnName)) {
			log.warn("Order update called with empty {} parameter", getChangedColumnParam());
			return;
		}
		ReportColumn column = attributes.fromColumn(columnName).orElseThrow(
				() -> new BadRequestException("Column not found: " + columnName));
		updateOrder(column);
	}
	
	public Ordering toOrder() {
		Item[] order = ordering.entrySet().stream()
				.map(e -> new Ordering.Item(e.getValue(), e.getKey().getName()))
				.toArray(Ordering.Item[]::new);
		return new Ordering(order);
	}
	
	public String sortingClass(@NotNull ReportColumn column) {
		Type type = ordering.get(column);
		if (type == null)
			return "";
		
		switch (type) {
			case ASCENDING: return "sorted ascending";
			case DESCENDING: return "sorted descending";
		}
		// Any other Type value also yields an empty class.
		return "";
	}
	
	public String getChangedColumnParam() {
		return "changedColumn";
	}
	
	protected void updateOrder(ReportColumn column) {
		// Removing the entry before putting it back moves a changed column to the end, so it gets
		// the lowest priority. For example, starting from {crash date DESC}, a click on app
		// version gives {crash date DESC, app version DESC}. A click on crash date then gives {app
		// version DESC, crash date ASC}, and another click on crash date gives {app version DESC}.
		Type found = ordering.remove(column);
		if (found == null) {
			ordering.put(column, Type.DESCENDING);
			return;
		}
		
		if (found == Type.DESCENDING) {
			ordering.put(column, Type.ASCENDING);
		}
		else if (found == Type.ASCENDING) {
			// removed
		}
	}

	public LinkedHashMap<ReportColumn, Ordering.Type> getOrdering() {
		return ordering;
	}
	
}
