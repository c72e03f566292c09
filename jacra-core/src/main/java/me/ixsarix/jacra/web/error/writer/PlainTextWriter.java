/*
 * Renders an error message as UTF-8 plain text, using whatever the message's toString returns as
 * the text.
 */
package me.ixsarix.jacra.web.error.writer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

import me.ixsarix.jacra.web.error.ErrorMessage;

public class PlainTextWriter extends MimeAwareMessageWriter {

    public PlainTextWriter() {
        super(MediaType.TEXT_PLAIN);
    }

    @Override
    public void write(ErrorMessage msg, HttpServletRequest request,
                      HttpServletResponse response) throws IOException {
        response.setContentType(MediaType.TEXT_PLAIN);
        // Declaring UTF-8 here matches the explicit UTF-8 encoding of the bytes written below, so
        // clients decode the body with the same charset that produced it.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The body is just msg.toString() in UTF-8, with no trailing line break.
        response.getOutputStream().write(msg.toString().getBytes(StandardCharsets.UTF_8));
    }
}
