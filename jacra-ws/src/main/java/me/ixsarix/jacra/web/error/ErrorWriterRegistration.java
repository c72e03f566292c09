/*
 * Produces the CDI beans for error output in the web-service module: a plain-text writer, then one
 * application-wide ErrorService built from that writer alone.
 */
package me.ixsarix.jacra.web.error;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Singleton;

import me.ixsarix.jacra.web.error.writer.PlainTextWriter;

@ManagedBean
@ApplicationScoped
public class ErrorWriterRegistration {

    @Produces
    public PlainTextWriter plainWriter () {
        return new PlainTextWriter();
    }
    
    /**
     * The PlainTextWriter parameter is filled by the plainWriter producer above.
     */
    @Produces
    @Singleton
    public ErrorService errorService (PlainTextWriter plain) {
        // Plain text is the only writer here.
        return new ErrorService(plain);
    }
}
