package me.ixsarix.jacra.web.error.writer;

import java.io.IOException;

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
        // Set before writing, while headers can still change.
        response.setContentType(MediaType.TEXT_PLAIN);
        // The body is just msg.toString(), with no trailing line break.
        response.getOutputStream().print(msg.toString());
    }
}
