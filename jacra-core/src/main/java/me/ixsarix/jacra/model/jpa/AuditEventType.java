/*
 * Kinds of audit event, stored by name in AuditEventEntity.type.
 */
package me.ixsarix.jacra.model.jpa;

public enum AuditEventType {
    LOGIN_SUCCESS,
    LOGIN_FAILED,
    REPORT_GET,
    REPORT_GET_ALL,
    REPORT_CREATED,
    REPORT_UPDATE,
    USER_CHANGE_PASSWORD,
    USER_CREATED,
    USER_DELETE
}
