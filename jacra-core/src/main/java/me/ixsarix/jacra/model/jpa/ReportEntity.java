/*
 * Persists a crash report in the Report table, adding to AcraReport an id, a version, notified and
 * read flags, a submit time and its submitter. Mapping uses property access, so each getter and
 * setter pair is a column unless marked transient. Because of that, DateTime values reach JPA
 * through Date pairs that convert with QueryUtils. A registered entity listener receives the
 * lifecycle callbacks.
 */
package me.ixsarix.jacra.model.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import me.ixsarix.jacra.configuration.Constants;
import me.ixsarix.jacra.model.AcraReport;
import me.ixsarix.jacra.utils.QueryUtils;
import me.ixsarix.jacra.utils.jpa.ReportsSubmitDatePopulator;

import org.joda.time.DateTime;

@Entity
@EntityListeners(ReportsSubmitDatePopulator.class)
@Table(name = "Report")
@Access(AccessType.PROPERTY)
@AttributeOverrides({
        // Sets the column lengths of the inherited content, log and stackTrace properties to the
        // limits in Constants.
        @AttributeOverride(name = "content", column = @Column(length = Constants.MAX_CONTENT_LENGTH)),
        @AttributeOverride(name = "log", column = @Column(length = Constants.MAX_LOG_LENGTH)),
        @AttributeOverride(name = "stackTrace", column = @Column(length = Constants.MAX_TRACE_LENGTH))})
public class ReportEntity extends AcraReport implements Serializable {

    @NotNull
    @Size(min = 1, max = Constants.MAX_ID)
    private String id;

    // Managed through the Version annotation on getVersion: the provider increments it on each
    // update and rejects an update that carries a stale value.
    private long version;

    // New reports start neither notified nor read.
    private boolean notified = false;

    private boolean read = false;

    @NotNull
    private DateTime submitDateTime;

    @NotNull
    private ReportSubmitterEntity submitter;

    @Id
    @Column(length = Constants.MAX_ID)
    public String getId() {
        return id;
    }

    @Version
    public long getVersion() {
        return version;
    }

    public boolean isNotified() {
        return notified;
    }

    public boolean isRead() {
        return read;
    }

    // Transient so the value is not mapped twice; the submitDate property below is its stored
    // form.
    @Transient
    public DateTime getSubmitDateTime() {
        return submitDateTime;
    }

    // Required and lazily loaded; because updatable is false, the owner column is written only on
    // insert, so setSubmitter on a stored report changes the object but not the row.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "\"ownerId\"", updatable = false, nullable = false)
    public ReportSubmitterEntity getSubmitter() {
        return submitter;
    }

    /**
     * Persisted Date view of the start date-time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @SuppressWarnings("unused")
    public Date getStartDate() {
        // A null start time yields a null column instead of being passed to QueryUtils.
        DateTime value = getStartDateTime();
        if (value == null) return null;
        return QueryUtils.toDate(value);
    }


    @SuppressWarnings("unused")
    public void setStartDate(Date value) {
        // Counterpart of getStartDate used on load: a null column clears the start time.
        if (value == null)
            setStartDateTime(null);
        else
            setStartDateTime(QueryUtils.fromDate(value));
    }

    /**
     * Persisted Date view of the crash date-time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @SuppressWarnings("unused")
    public Date getCrashDate() {
        // Same null rule as the start date: no crash time gives a null column.
        DateTime value = getCrashDateTime();
        if (value == null) return null;
        return QueryUtils.toDate(value);
    }

    @SuppressWarnings("unused")
    public void setCrashDate(Date value) {
        if (value == null)
            setCrashDateTime(null);
        else
            setCrashDateTime(QueryUtils.fromDate(value));
    }

    /**
     * Persisted Date view of the submit date-time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @SuppressWarnings("unused")
    public Date getSubmitDate() {
        // The stored submit time; a null submitDateTime gives null here, although the field
        // carries NotNull for validation.
        DateTime value = getSubmitDateTime();
        if (value == null) return null;
        return QueryUtils.toDate(value);
    }

    @SuppressWarnings("unused")
    public void setSubmitDate(Date value) {
        // Called on load to rebuild submitDateTime from the column, leaving it null when the
        // column is null.
        if (value == null)
            setSubmitDateTime(null);
        else
            setSubmitDateTime(QueryUtils.fromDate(value));
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSubmitDateTime(DateTime submitDateTime) {
        this.submitDateTime = submitDateTime;
    }

    public void setSubmitter(ReportSubmitterEntity submitter) {
        this.submitter = submitter;
    }

    // Lists only the fields declared here, leaving out the inherited report data.
    @Override
    public String toString() {
        return "ReportEntity(id=" + this.getId() + "," +
                " version=" + this.getVersion() + "," +
                " notified=" + this.isNotified() + "," +
                " read=" + this.isRead() + "," +
                " submitDateTime=" + this.getSubmitDateTime() + "," +
                " submitter=" + this.getSubmitter() + ")";
    }
}
