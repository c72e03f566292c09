/*
 * Maps anyone who can submit reports to the ReportSubmitter table, keyed by name, with an optional
 * email and settings plus owned reports and groups. Subclasses such as UserEntity get their own
 * joined table, and the userType column tells the row kinds apart. Equality and hash code use the
 * name alone, so two instances with the same name are equal.
 */
package me.ixsarix.jacra.model.jpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import me.ixsarix.jacra.configuration.Constants;

@Getter
@Setter
@Entity
@Table(name = "ReportSubmitter")
@DiscriminatorValue("submitter")
@DiscriminatorColumn(name = "userType")
@Inheritance(strategy = InheritanceType.JOINED)
@EqualsAndHashCode(of = "name")
public class ReportSubmitterEntity implements Serializable {

    private static final long serialVersionUID = 4034867674795090803L;

    @Id
    @NotNull
    @Column(name = "\"name\"", length = Constants.MAX_USER_NAME)
    private String name;

    /**
     * Optimistic-lock counter that the provider increments on each update.
     */
    @Version
    private long version;

    @Size(min = 1, max = Constants.MAX_EMAIL)
    @Column(length = Constants.MAX_EMAIL)
    private String email;

    /**
     * UserSettings.owner holds the foreign key; cascade ALL persists and removes the settings
     * together with the submitter.
     */
    @OneToOne(cascade = CascadeType.ALL, mappedBy = "owner")
    private UserSettings settings;

    /**
     * Inverse side: the foreign key is written from ReportEntity.submitter, so a report added only
     * to this list gets no owner. Removing a submitter also removes its reports.
     */
    @NotNull
    @OneToMany(mappedBy = "submitter", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<ReportEntity> reports = new ArrayList<>();

    /**
     * SubmitGroup.submitters owns the join table. Persist and merge carry through to the groups,
     * remove does not: a group outlives its members.
     */
    @NotNull
    @ManyToMany(mappedBy = "submitters", fetch = FetchType.LAZY,
            cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    private Set<SubmitGroup> submitGroups = new HashSet<>();
}
