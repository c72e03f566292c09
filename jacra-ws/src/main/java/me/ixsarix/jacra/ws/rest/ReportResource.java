package me.ixsarix.jacra.ws.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Set;

import javax.inject.Inject;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import me.ixsarix.jacra.exception.ApiException;
import me.ixsarix.jacra.exception.InvalidEntityException;
import me.ixsarix.jacra.utils.AnnotationUtils;
import me.ixsarix.jacra.web.model.AcraField;
import me.ixsarix.jacra.web.model.ReportWeb;
import me.ixsarix.jacra.web.service.ReportCreationWebService;
import me.ixsarix.jacra.web.service.ReportWebService;

/**
 * Where ACRA-style clients post their JSON crash reports, and where an owner reads one back.
 */
@Path("/reports")
public class ReportResource {

    @Inject
    private ObjectMapper mapper;
    @Inject
    private Validator validator;
    @Inject
    private ReportCreationWebService creation;
    @Inject
    private ReportWebService reports;

    /**
     * Each JSON key named after an AcraFieldType fills the property marked with it; other keys are
     * ignored, and the whole text is kept as the content.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void create(String json) throws IOException, IntrospectionException {
        JsonNode fields = mapper.readTree(json);
        ReportWeb report = new ReportWeb();
        for (PropertyDescriptor property : Introspector.getBeanInfo(ReportWeb.class).getPropertyDescriptors()) {
            AnnotationUtils.readAnnotation(property, ReportWeb.class, AcraField.class)
                    .filter(field -> fields.hasNonNull(field.value().name()))
                    .ifPresent(field -> field.value().getJsonParser().parse(report, fields.get(field.value().name())));
        }
        report.setContent(json);
        Set<ConstraintViolation<ReportWeb>> violations = validator.validate(report);
        if (!violations.isEmpty()) {
            throw new InvalidEntityException(violations.iterator().next().getMessage());
        }
        creation.create(report);
    }

    /**
     * The report as XML, in the JAXB form the SOAP services give it.
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_XML)
    public JAXBElement<ReportWeb> get(@PathParam("id") String id) {
        ReportWeb report = reports.get(id).orElseThrow(() -> new ApiException(Status.NOT_FOUND, "No report " + id));
        return new JAXBElement<>(new QName("report"), ReportWeb.class, report);
    }
}
