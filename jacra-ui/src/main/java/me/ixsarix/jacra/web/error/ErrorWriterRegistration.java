/*
 * Provides CDI producers for the plain-text writer and for an ErrorService built from the UI HTML
 * writer and that plain writer.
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
    public PlainTextWriter plainText() {
        return new PlainTextWriter();
    }
    
    /**
     * The plain writer parameter is supplied by plainText above.
     */
    @Produces
    @Singleton
    public ErrorService errorService(UiHtmlErrorWriter uiWriter, PlainTextWriter plain) {
        return new ErrorService(uiWriter, plain);
    }
}
