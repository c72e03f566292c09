/*
 * Static JPA metamodel for SubmitGroup; submitters is the owning side that
 * ReportSubmitterEntity.submitGroups maps back to.
 */
package me.ixsarix.jacra.model.jpa;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SubmitGroup.class)
public abstract class SubmitGroup_ {

    public static volatile SingularAttribute<SubmitGroup, String>              password;
    public static volatile SingularAttribute<SubmitGroup, String>              name;
    public static volatile SetAttribute<SubmitGroup, ReportSubmitterEntity>    submitters;

}
