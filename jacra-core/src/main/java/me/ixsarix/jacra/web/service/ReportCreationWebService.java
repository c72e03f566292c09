/*
 * Accepts a report submitted by a caller in the JAcraReportSubmitter role and stores it under the
 * caller's principal name via ReportWebService.create. It then calls InstantNotifier once for each
 * id that call returns, so a name that resolves to a group of three submitters triggers three
 * notifications.
 */
package me.ixsarix.jacra.web.service;

import java.security.Principal;
import java.util.Collection;

import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.inject.Inject;

import me.ixsarix.jacra.notification.InstantNotifier;
import me.ixsarix.jacra.web.model.ReportWeb;

@Singleton
@RunAs("JAcraReportCreationWebService")
@RolesAllowed("JAcraReportSubmitter")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ReportCreationWebService {

    @Inject
    private ReportWebService reports;
    @Inject
    private InstantNotifier notifier;
    @Inject
    private Principal principal;

    public void create(ReportWeb report) {
        String name = principal.getName();
        Collection<String> ids = reports.create(report, name);
        ids.forEach(notifier::notify);
    }
}
