/*
 * Records audit events. Each public method builds an AuditEventEntity of one AuditEventType
 * through createAuditEventEntity, adds the username or report id the event concerns, and hands it
 * to AuditService.create. The shared builder takes a fresh id from the injected UUID-qualified
 * String instance and the creation time from the injected DateTime instance. When an HTTP request
 * is available in the current context, it also copies the caller's remote user, address, URL,
 * method, auth type and current roles into the event; outside a request those fields stay unset.
 */
package me.ixsarix.jacra.web.service;

import javax.annotation.ManagedBean;
import javax.annotation.security.PermitAll;
import javax.ejb.EJB;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import me.ixsarix.jacra.model.Roles;
import me.ixsarix.jacra.model.jpa.AuditEventEntity;
import me.ixsarix.jacra.model.jpa.AuditEventType;
import me.ixsarix.jacra.service.AuditService;
import me.ixsarix.jacra.utils.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PermitAll
@ManagedBean
@ApplicationScoped
public class AuditWebService {

    private static final Logger log = LoggerFactory.getLogger(AuditWebService.class);

    /**
     * Resolved lazily through Instance so the service also works where no HttpServletRequest
     * exists; createAuditEventEntity checks isUnsatisfied before calling get.
     */
    @Inject
    private Instance<HttpServletRequest> request;
    @Inject
    private Instance<DateTime> currentTime;
    /**
     * Read once per event, at the start of createAuditEventEntity, to give that event its id.
     */
    @Inject
    @UUID
    private Instance<String> uuid;
    @Inject
    private Roles roles;

    @EJB
    private AuditService auditService;

    public void loginFailed(@NotNull String username) {
        AuditEventEntity entity = createAuditEventEntity(AuditEventType.LOGIN_FAILED);
        entity.setUsername(username);
        auditService.create(entity);
    }

    public void loginSuccess(@NotNull String username) {
        AuditEventEntity entity = createAuditEventEntity(AuditEventType.LOGIN_SUCCESS);
        entity.setUsername(username);
        auditService.create(entity);
    }

    public void requestReport(String reportId) {
        AuditEventEntity entity = createAuditEventEntity(AuditEventType.REPORT_GET);
        entity.setReportId(reportId);
        auditService.create(entity);
    }

    public void requestReportsAll() {
        AuditEventEntity entity = createAuditEventEntity(AuditEventType.REPORT_GET_ALL);
        auditService.create(entity);
    }

    public void reportCreate(String reportId) {
        AuditEventEntity entity = createAuditEventEntity(AuditEventType.REPORT_CREATED);
        entity.setReportId(reportId);
        auditService.create(entity);
    }

    public void reportUpdate(String reportId) {
        AuditEventEntity entity = createAuditEventEntity(AuditEventType.REPORT_UPDATE);
        entity.setReportId(reportId);
        auditService.create(entity);
    }

    /**
     * Only the username is recorded here; the two password arguments do not reach the audit
     * entity.
     */
    public void userChangePassword(String username, String oldPassRaw, String newPassRaw) {
        AuditEventEntity entity = createAuditEventEntity(AuditEventType.USER_CHANGE_PASSWORD);
        entity.setUsername(username);
        auditService.create(entity);
    }

    public void userCreate(String username) {
        AuditEventEntity entity = createAuditEventEntity(AuditEventType.USER_CREATED);
        entity.setUsername(username);
        auditService.create(entity);
    }

    public void userDelete(String username) {
        AuditEventEntity entity = createAuditEventEntity(AuditEventType.USER_DELETE);
        entity.setUsername(username);
        auditService.create(entity);
    }

    protected AuditEventEntity createAuditEventEntity(AuditEventType type) {
        AuditEventEntity.AuditEventEntityBuilder builder = AuditEventEntity.builder()
            .id(uuid.get())
            .type(type);
        // isUnsatisfied is true when no bean can supply a request, as in a call made outside a web
        // request, and Instance.get would then throw; in that case the request-derived fields are
        // skipped.
        if (!request.isUnsatisfied()) {
            HttpServletRequest requestInstance = request.get();
            // The caller's role collection is stored as its toString() text in a single field.
            builder
                .initiator(requestInstance.getRemoteUser())
                .ipAddress(requestInstance.getRemoteAddr())
                .url(requestInstance.getRequestURL().toString())
                .method(requestInstance.getMethod())
                .authType(requestInstance.getAuthType())
                .roles(roles.getAllForCurrent().toString());
        }
        AuditEventEntity result = builder.build();
        // The timestamp comes from the injected DateTime instance and is set on the built entity
        // rather than through the builder.
        result.setCreationDateTime(currentTime.get());
        return result;
    }

}
