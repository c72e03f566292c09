package me.ixsarix.jacra.web.error.writer;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import me.ixsarix.jacra.web.error.ErrorMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract writer, that will try to dispatch request to resource with some application-specific
 * representation of application error (usually specific for HTTP status code).
 * <p/>
 * In case if resource is not found or servlet exception happened in the process either order of dispatchers will
 * be broken - reserve writer will be used to render error page.
 *
 */
public abstract class HtmlWriter extends MimeAwareMessageWriter {

    private static final Logger log = LoggerFactory.getLogger(HtmlWriter.class);
    /**
     * Fallback for both failure paths: no dispatcher for the path, or a ServletException during
     * forward.
     */
    private final MimeAwareMessageWriter reserveWriter;

    public HtmlWriter(MimeAwareMessageWriter reserve, String... types) {
        super(types);
        this.reserveWriter = reserve;
    }

    @Override
    public void write(ErrorMessage msg, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Response.Status status = msg.getStatus();

        // Subclasses map each status to a path; the servlet API resolves a leading "/" against the
        // context root.
        String path = pathForCode(status);
        RequestDispatcher dispatcher = request.getRequestDispatcher(path);
        // The container returns null when it cannot build a dispatcher for the path.
        if(dispatcher == null) {
            log.error("No dispatcher found for code {}, path {}", status, path);
            reserveWriter.write(msg, request, response);
        } else {
            dispatch(msg, dispatcher, request, response);
        }
    }

    protected abstract String pathForCode(Response.Status status);

    protected void dispatch(ErrorMessage msg, RequestDispatcher dispatcher,
                            HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Only ServletException falls back to the reserve writer; IOException reaches the
            // caller unchanged.
            dispatcher.forward(request, response);
        } catch (ServletException e) {
            log.error("Servlet exception while forwarding to error page", e);
            reserveWriter.write(msg, request, response);
        }
    }
}
