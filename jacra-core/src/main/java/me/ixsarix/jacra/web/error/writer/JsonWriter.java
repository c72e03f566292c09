/*
 * Serializes an error message to JSON with the injected Jackson mapper, and declares
 * application/json as its only supported type.
 */
package me.ixsarix.jacra.web.error.writer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

import me.ixsarix.jacra.web.error.ErrorMessage;

public class JsonWriter extends MimeAwareMessageWriter {

    private final ObjectMapper mapper;

    public JsonWriter(ObjectMapper mapper) {
        super(MediaType.APPLICATION_JSON);
        this.mapper = mapper;
    }

    @Override
    public void write(ErrorMessage msg, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The content type is set before the body is streamed, because headers can no longer
        // change once output commits the response.
        response.setContentType(MediaType.APPLICATION_JSON);
        mapper.writeValue(response.getOutputStream(), msg);
    }
}
