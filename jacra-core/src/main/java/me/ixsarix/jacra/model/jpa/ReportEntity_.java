/*
 * Static JPA metamodel for ReportEntity, adding its own attributes to those inherited from
 * AcraReport_; the provider fills the volatile fields at startup.
 */
package me.ixsarix.jacra.model.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import me.ixsarix.jacra.model.AcraReport_;

@StaticMetamodel(ReportEntity.class)
public abstract class ReportEntity_ extends AcraReport_ {

    public static volatile SingularAttribute<ReportEntity, ReportSubmitterEntity> submitter;
    public static volatile SingularAttribute<ReportEntity, Boolean>               read;
    /**
     * The time attributes are typed Date because only the Date properties are persisted;
     * submitDateTime is transient and has no attribute.
     */
    public static volatile SingularAttribute<ReportEntity, Date>                  crashDate;
    public static volatile SingularAttribute<ReportEntity, Boolean>               notified;
    public static volatile SingularAttribute<ReportEntity, Date>                  submitDate;
    public static volatile SingularAttribute<ReportEntity, String>                id;
    public static volatile SingularAttribute<ReportEntity, Long>                  version;
    public static volatile SingularAttribute<ReportEntity, Date>                  startDate;

}
