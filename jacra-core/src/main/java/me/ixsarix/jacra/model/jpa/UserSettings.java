/*
 * Holds notification settings for one report submitter, with that submitter's ownerId foreign key
 * as primary key. A null periodicity means notifications are off, and disable sets that state.
 */
package me.ixsarix.jacra.model.jpa;

import java.io.Serializable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import me.ixsarix.jacra.notification.NotificationPeriodicity;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity
@Access(AccessType.FIELD)
public class UserSettings implements Serializable {

    private static final long serialVersionUID = 390088178400893116L;

    private static final int MAX_LOCALE = 5;

    /**
     * Initial readOnNotification value for newly constructed settings.
     */
    public static final boolean READ_ON_NOTIFICATION_DEFAULT = true;

    @Enumerated(EnumType.STRING)
    NotificationPeriodicity periodicity;

    @Column(nullable = false)
    boolean readOnNotification = READ_ON_NOTIFICATION_DEFAULT;

    /**
     * Locale code of at most five characters; null is allowed.
     */
    @Size(max = MAX_LOCALE)
    @Column(length = MAX_LOCALE)
    String locale;

    /**
     * The owner is both the relation and the id, so each submitter has at most one settings row
     * and its owner cannot change once stored.
     */
    @Id
    @NotNull
    @OneToOne(optional = false)
    @JoinColumn(name = "\"ownerId\"", nullable = false, unique = true, updatable = false)
    ReportSubmitterEntity owner;

    @SuppressWarnings("unused")
    public boolean isEnabled() {
        return getPeriodicity() != null;
    }

    @SuppressWarnings("unused")
    public void disable() {
        setPeriodicity(null);
    }
}
