package me.ixsarix.jacra.ws.rest;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * The HTTP interface beside the SOAP services: report intake and one report by id.
 */
@ApplicationPath("/api")
public class ReportsApplication extends Application {
}
