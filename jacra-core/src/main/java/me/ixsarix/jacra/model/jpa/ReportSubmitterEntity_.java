/*
 * Static JPA metamodel for ReportSubmitterEntity, filled at startup and extended by UserEntity_
 * for the joined subclass.
 */
package me.ixsarix.jacra.model.jpa;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ReportSubmitterEntity.class)
public abstract class ReportSubmitterEntity_ {

    public static volatile SingularAttribute<ReportSubmitterEntity, UserSettings>          settings;
    /**
     * The attribute kinds follow the declared field types: Collection for reports, Set for
     * submitGroups.
     */
    public static volatile CollectionAttribute<ReportSubmitterEntity, ReportEntity>        reports;
    public static volatile SingularAttribute<ReportSubmitterEntity, String>                name;
    public static volatile SetAttribute<ReportSubmitterEntity, SubmitGroup>                submitGroups;
    public static volatile SingularAttribute<ReportSubmitterEntity, Long>                  version;
    public static volatile SingularAttribute<ReportSubmitterEntity, String>                email;

}
