/*
 * Publishes a SOAP service named reports whose list operation returns the injected
 * ReportWebService's getAll result as is.
 */
package me.ixsarix.jacra.ws;

import java.util.List;

import javax.inject.Inject;
import javax.jws.WebMethod;
import javax.jws.WebService;

import me.ixsarix.jacra.web.model.ReportWeb;
import me.ixsarix.jacra.web.service.ReportWebService;

@WebService(serviceName = "reports")
public class ReportWS {

    @Inject
    private ReportWebService reportsWeb;

    @WebMethod
    public List<ReportWeb> list () {
        return reportsWeb.getAll();
    }
}
