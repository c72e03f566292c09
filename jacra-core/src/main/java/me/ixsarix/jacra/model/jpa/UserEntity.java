/*
 * Extends a report submitter with a password and role names, stored in the User table joined to
 * ReportSubmitter under discriminator user, with roles in a Role table keyed by ownerId.
 */
package me.ixsarix.jacra.model.jpa;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import me.ixsarix.jacra.configuration.Constants;

@Getter@Setter
@ToString
@Entity
@Table(name = "User")
@DiscriminatorValue("user")
@Access(AccessType.PROPERTY)
public class UserEntity extends ReportSubmitterEntity implements Serializable  {

    private static final long serialVersionUID = 6446504132448031086L;

    /**
     * A null password passes this size check.
     */
    @Size(min = Constants.MIN_PASSWORD, max = Constants.MAX_PASSWORD)
    private String password;
    private Set<String> roles;

    /**
     * Starts with an empty role set so roles can be added without a null check.
     */
    public UserEntity() {
        setRoles(new HashSet<>());
    }

    @ElementCollection
    @CollectionTable(name="Role", joinColumns = @JoinColumn(name="\"ownerId\"", nullable = false))
    @Column(name="name")
    public Set<String> getRoles() {
        return roles;
    }

    /**
     * Copies only a non-null password and roles; for example, an update with a null password and
     * roles {ADMIN} keeps the password and shares that same set.
     */
    public void updateWith(UserEntity user) {
        if (user.getPassword() != null)
            setPassword(user.getPassword());
        if (user.getRoles() != null)
            setRoles(user.getRoles());
    }
}
