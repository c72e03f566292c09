/*
 * Stamps each report with the current time as a JPA pre-persist callback, so the submit time is
 * set just before the row is first inserted.
 */
package me.ixsarix.jacra.utils.jpa;

import javax.persistence.PrePersist;

import me.ixsarix.jacra.model.jpa.ReportEntity;

import org.joda.time.DateTime;

public class ReportsSubmitDatePopulator {

    @PrePersist
    public void populate(ReportEntity report) {
        report.setSubmitDateTime(DateTime.now());
    }

}
