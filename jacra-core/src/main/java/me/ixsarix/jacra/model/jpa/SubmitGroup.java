package me.ixsarix.jacra.model.jpa;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import me.ixsarix.jacra.configuration.Constants;

/**
 * A named set of submitters sharing one password; a report sent under the group's name is stored
 * for each member. This side owns the membership join table.
 */
@Getter
@Setter
@Entity
@Table(name = "SubmitGroup")
@EqualsAndHashCode(of = "name")
public class SubmitGroup implements Serializable {

    private static final long serialVersionUID = -2398551806413404618L;

    @Id
    @NotNull
    @Column(length = Constants.MAX_GROUP_NAME)
    private String name;

    @Size(min = Constants.MIN_PASSWORD, max = Constants.MAX_PASSWORD)
    private String password;

    @NotNull
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "SubmitGroupMember",
            joinColumns = @JoinColumn(name = "groupName"),
            inverseJoinColumns = @JoinColumn(name = "submitterName"))
    private Set<ReportSubmitterEntity> submitters = new HashSet<>();
}
