/*
 * Returns the current calendar year in UTC, so around New Year it can differ from the year in the
 * server's local zone.
 */
package me.ixsarix.jacra.faces.utils;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

@Named @ManagedBean @ApplicationScoped
public class TimeUtils {

	public int getYear() {
		LocalDateTime now = new DateTime(DateTimeZone.UTC).toLocalDateTime();
		return now.getYear();
	}
	
}
