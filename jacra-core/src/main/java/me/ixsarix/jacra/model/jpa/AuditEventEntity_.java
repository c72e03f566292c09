/*
 * Static JPA metamodel for AuditEventEntity: the provider fills these volatile attributes at
 * startup, and criteria queries use them as typed paths instead of property-name strings.
 */
package me.ixsarix.jacra.model.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AuditEventEntity.class)
public abstract class AuditEventEntity_ {

    public static volatile SingularAttribute<AuditEventEntity, String> method;
    /**
     * Typed Date because creationTime is the stored column; the DateTime accessor pair has no
     * attribute here.
     */
    public static volatile SingularAttribute<AuditEventEntity, Date> creationTime;
    public static volatile SingularAttribute<AuditEventEntity, String> reportId;
    public static volatile SingularAttribute<AuditEventEntity, String> initiator;
    public static volatile SingularAttribute<AuditEventEntity, String> roles;
    public static volatile SingularAttribute<AuditEventEntity, String> ipAddress;
    public static volatile SingularAttribute<AuditEventEntity, String> id;
    public static volatile SingularAttribute<AuditEventEntity, AuditEventType> type;
    public static volatile SingularAttribute<AuditEventEntity, String> authType;
    public static volatile SingularAttribute<AuditEventEntity, String> url;
    public static volatile SingularAttribute<AuditEventEntity, String> username;

}
