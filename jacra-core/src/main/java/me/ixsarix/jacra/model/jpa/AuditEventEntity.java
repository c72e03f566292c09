/*
 * Stores one audit event as a row in the AuditEvent table, mapped field by field. Each row holds
 * an event type, request details, the user who acted, an optional report id and a timestamp.
 * Lombok generates the accessors, both constructors and a builder, and a DateTime view wraps the
 * stored Date.
 */
package me.ixsarix.jacra.model.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import me.ixsarix.jacra.configuration.Constants;
import me.ixsarix.jacra.utils.QueryUtils;

import org.joda.time.DateTime;

@Entity
@Table(name = "AuditEvent")
@Access(AccessType.FIELD)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AuditEventEntity implements Serializable {

    private static final long serialVersionUID = -4167865598402796734L;

    /**
     * No generator is declared, so the caller must assign the id before persisting, within
     * Constants.MAX_ID characters.
     */
    @Id
    @NotNull
    @Column(length = Constants.MAX_ID)
    private String id;

    /**
     * Stored by constant name, so renaming an AuditEventType constant breaks old rows while
     * reordering constants is harmless.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private AuditEventType type;

    private String initiator;
    private String ipAddress;
    private String url;
    private String method;
    private String authType;
    private String roles;

    @Deprecated
    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationTime;

    /**
     * Not mapped, since field access persists only fields; reads and writes pass through
     * creationTime, converted by QueryUtils.
     */
    @SuppressWarnings("unused")
    public DateTime getCreationDateTime() {
        return QueryUtils.fromDate(getCreationTime());
    }

    @SuppressWarnings("unused")
    public void setCreationDateTime(DateTime value) {
        setCreationTime(QueryUtils.toDate(value));
    }

    private String username;
    private String reportId;
}
