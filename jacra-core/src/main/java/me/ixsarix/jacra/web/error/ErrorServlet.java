/*
 * Acts as the error page: it reads the status, message and exception that the container leaves in
 * request attributes. It then lets the exception chain override the status and message, sets the
 * response status and hands an ErrorMessage to the injected ErrorService to write the body.
 */
package me.ixsarix.jacra.web.error;

import com.google.common.base.MoreObjects;

import java.io.IOException;

import javax.ejb.EJBAccessException;
import javax.inject.Inject;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

import me.ixsarix.jacra.exception.ApiException;

/**
 * A web module's error page: hands each failed request to the module's ErrorService. The status is
 * that of the first ApiException or JAX-RS exception among the causes, 403 for a refused EJB
 * call, else the one the container reports.
 */
public class ErrorServlet extends HttpServlet {

    private static final long serialVersionUID = -6151733651373425071L;

    @Inject
    private ErrorService errors;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // fromStatusCode returns null for a code that Status does not list; the fallback to 500
        // below covers that case.
        Status status = Status.fromStatusCode((Integer) request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE));
        String message = (String) request.getAttribute(RequestDispatcher.ERROR_MESSAGE);
        Throwable cause = (Throwable) request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
        // Walks from the outermost exception inward, and the first cause of the three kinds wins
        // and also supplies the message; a wrapper around an EJBAccessException, for example,
        // gives 403 with the inner exception's message.
        for (; cause != null; cause = cause.getCause()) {
            if (cause instanceof ApiException) {
                status = ((ApiException) cause).getStatus();
            } else if (cause instanceof WebApplicationException) {
                status = Status.fromStatusCode(((WebApplicationException) cause).getResponse().getStatus());
            } else if (cause instanceof EJBAccessException) {
                status = Status.FORBIDDEN;
            } else {
                // Any other cause keeps the container's status and message, and the walk goes one
                // level deeper.
                continue;
            }
            message = cause.getMessage();
            break;
        }
        // If no cause matched and the container's code had no Status, the client gets 500.
        status = MoreObjects.firstNonNull(status, Status.INTERNAL_SERVER_ERROR);
        response.setStatus(status.getStatusCode());
        errors.writeError(new ErrorMessage(status, message), request, response);
    }
}
