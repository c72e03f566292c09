/*
 * Mediates report access for the current principal. Reads and counts go to ReportService, scoped
 * to the principal's name; conversion between ReportEntity and ReportWeb goes through the bound
 * Orika mapper; and reads and creations are first logged through AuditWebService. Creation is
 * limited to the JAcraReportCreationWebService role and runs in its own transaction. If the owner
 * name matches a submit group, one copy is stored per member; otherwise a single copy is stored
 * for the named submitter, whose record is created if missing, and the generated ids are returned.
 */
package me.ixsarix.jacra.web.service;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.validation.constraints.NotNull;

import ma.glasnost.orika.BoundMapperFacade;

import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.model.jpa.SubmitGroup;
import me.ixsarix.jacra.service.GroupService;
import me.ixsarix.jacra.service.ReportService;
import me.ixsarix.jacra.utils.ReportMapper;
import me.ixsarix.jacra.utils.UUID;
import me.ixsarix.jacra.utils.search.Ordering;
import me.ixsarix.jacra.utils.search.Pagination;
import me.ixsarix.jacra.web.model.ReportWeb;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@RunAs("JAcraReportWebService")
public class ReportWebService {

    private static final Logger log = LoggerFactory.getLogger(ReportWebService.class);

    @EJB
    private ReportService reports;
    @EJB
    private SubmitterService submitters;
    @EJB
    private SubmitterWebService submittersWeb;
    @Inject
    private Principal principal;
    @Inject
    @UUID
    private Instance<String> uuid;
    @Inject
    private AuditWebService audit;
    @Inject
    private GroupService groups;
    @Inject
    @ReportMapper
    private BoundMapperFacade<ReportEntity, ReportWeb> reportMapper;
    @Inject
    private Instance<DateTime> time;

    @RolesAllowed({"JAcraReportViewer", "JAcraReportAdministrator"})
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Optional<ReportWeb> get(@NotNull String id) {
        // The audit entry is written before the lookup, so a request for an unknown or foreign id
        // is logged too.
        audit.requestReport(id);
        String userName = principal.getName();
        // A report is returned only to the submitter it belongs to; one with no submitter, or
        // another submitter's, comes back empty, just like an unknown id.
        return reports.get(id)
            .filter(r -> r.getSubmitter() != null && userName.equals(r.getSubmitter().getName()))
            .map(reportMapper::map);
    }


    @RolesAllowed({"JAcraReportViewer", "JAcraReportAdministrator"})
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<ReportWeb> getAll() {
        audit.requestReportsAll();
        String userName = principal.getName();
        // An unknown principal yields an empty list rather than an error; REQUIRED keeps the
        // transaction open while the submitter's reports collection is walked and mapped.
        Collection<ReportEntity> all = submitters.findOne(userName)
            .map(ReportSubmitterEntity::getReports)
            .orElse(Collections.emptyList());
        return all.stream().map(reportMapper::map).collect(Collectors.toList());
    }

    @RolesAllowed({"JAcraReportViewer", "JAcraReportAdministrator"})
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<ReportEntity> getPage(Ordering order, Pagination pagination) {
        audit.requestReportsAll();
        String userName = principal.getName();
        // Unlike getAll, this returns entities unmapped, though it logs the same REPORT_GET_ALL
        // audit event.
        return reports.getPage(userName, order, pagination);
    }

    @RolesAllowed("JAcraReportCreationWebService")
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Collection<String> create(ReportWeb webReport, String ownerName) {
        audit.reportCreate(webReport.getReportId());
        // The owner name is tried as a group name first. A group with three submitters yields
        // three stored reports and three ids, while a plain user name yields a one-element list.
        Optional<SubmitGroup> group = groups.findOne(ownerName);
        return group
            .map(g -> createForGroup(g, webReport))
            .orElseGet(() -> Collections.singletonList(createForUser(webReport, ownerName)));
    }

    @PermitAll
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public long countCurrent() {
        String name = principal.getName();
        return reports.count(name);
    }

    /**
     * This overload counts unread reports for any given username, not only the caller's.
     */
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public long countUnread(String username) {
        return reports.countByRead(username, false);
    }

    @PermitAll
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public long countUnread() {
        String username = principal.getName();
        return reports.countByRead(username, false);
    }

    @PermitAll
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public int countToday() {
        String name = principal.getName();

        // The window runs from midnight of the current date, in the DateTime's own zone, to
        // midnight of the next day; a call at 15:30 therefore covers that whole calendar day.
        DateTime start = time.get().toLocalDate().toDateTime(LocalTime.MIDNIGHT);
        DateTime end = start.plusDays(1);
        return reports.countForPeriod(name, start, end);
    }

    @RolesAllowed({"JAcraReportAdministrator", "JAcraReportViewer"})
    public void markRead(ReportEntity report) {
        reports.markRead(report);
    }

    @RolesAllowed({"JAcraReportAdministrator", "JAcraReportViewer"})
    public void markReadAll() {
        String name = principal.getName();
        reports.markReadAll(name);
    }

    protected String createForUser(ReportWeb webReport, String ownerName) {
        // A name with no submitter record gets one created on its first submission, within the
        // current transaction.
        ReportSubmitterEntity owner = submitters.findOne(ownerName).orElseGet(() -> submitters.create(ownerName));
        return createForUser(webReport, owner);
    }

    protected String createForUser(ReportWeb webReport, ReportSubmitterEntity owner) {
        // Each copy gets its own fresh id from the UUID instance, replacing whatever the mapper
        // produced. The report is linked to its owner and also added to the owner's reports
        // collection, so both sides of the association agree.
        ReportEntity report = reportMapper.mapReverse(webReport);
        report.setId(uuid.get());
        report.setSubmitter(owner);
        owner.getReports().add(report);
        reports.create(report);
        return report.getId();
    }

    private Collection<String> createForGroup(SubmitGroup g, ReportWeb webReport) {
        // A group with no submitters yields an empty id list, and nothing is stored.
        return g.getSubmitters().stream()
            .map(e -> createForUser(webReport, e))
            .collect(Collectors.toList());
    }

}
