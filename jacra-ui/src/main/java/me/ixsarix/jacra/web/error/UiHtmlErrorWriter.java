/*
 * HTML error writer for the UI that resolves error pages through ErrorCodeTranslator and hands the
 * plain-text writer to its base as a reserve.
 */
package me.ixsarix.jacra.web.error;

import javax.annotation.ManagedBean;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.Response.Status;

import me.ixsarix.jacra.web.error.writer.HtmlWriter;
import me.ixsarix.jacra.web.error.writer.PlainTextWriter;

@Singleton
@ManagedBean
public class UiHtmlErrorWriter extends HtmlWriter {

    @Inject
    public UiHtmlErrorWriter(PlainTextWriter reserve) {
        super(reserve, "text/html", "text/xhtml");
    }

    /**
     * Statuses missing from the translator's table still get a page through its class-based
     * fallback.
     */
    @Override
    protected String pathForCode(Status errorCode) {
        return ErrorCodeTranslator.pathForCode(errorCode);
    }
}
