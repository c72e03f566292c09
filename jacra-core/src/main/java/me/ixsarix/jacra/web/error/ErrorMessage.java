package me.ixsarix.jacra.web.error;

import javax.ws.rs.core.Response.Status;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What an error writer tells the client: the HTTP status and a message.
 */
@Getter
@AllArgsConstructor
public class ErrorMessage {

    private final Status status;
    private final String message;

    /**
     * The plain-text body, e.g. "404 Not Found: Report not found".
     */
    @Override
    public String toString() {
        return status.getStatusCode() + " " + status.getReasonPhrase() + ": " + message;
    }
}
