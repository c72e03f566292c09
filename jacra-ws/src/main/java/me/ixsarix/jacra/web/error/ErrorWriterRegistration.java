package me.ixsarix.jacra.web.error;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Singleton;

import me.ixsarix.jacra.web.error.writer.MimeAwareMessageWriter;
import me.ixsarix.jacra.web.error.writer.PlainTextWriter;

@ManagedBean
@ApplicationScoped
public class ErrorWriterRegistration {

    @Produces
    public PlainTextWriter plainWriter () {
        return new PlainTextWriter();
    }
    
    @Produces
    @Singleton
    public ErrorService errorService (PlainTextWriter plain) {
        // An empty array means no MIME-aware writers are registered alongside plain text.
        return new ErrorService(plain, new MimeAwareMessageWriter[0]);
    }
}
