/*
 * Base for error writers that declare which MIME types they can render and write an error message
 * into the servlet response.
 */
package me.ixsarix.jacra.web.error.writer;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Arrays;

import javax.activation.MimeType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import me.ixsarix.jacra.web.error.ErrorMessage;

/**
 * Writes error message object using request/response facilities
 *
 */
public abstract class MimeAwareMessageWriter {

    private final ImmutableSet<MimeType> supportedTypes;

    public MimeAwareMessageWriter(String... types) {
        // Each string becomes a MimeType. An unparsable one aborts construction, duplicates
        // collapse in the set, and passing no arguments gives an empty set.
        MimeType[] mimeTypes = Arrays.stream(types).map(MimeAwareMessageWriter::parseMime).toArray(MimeType[]::new);
        this.supportedTypes = ImmutableSet.copyOf(mimeTypes);
    }

    public abstract void write(ErrorMessage msg, HttpServletRequest request,
                               HttpServletResponse response)  throws IOException;

    /**
     * SneakyThrows rethrows the checked parse exception without declaring it, so this method can
     * serve directly as the stream mapper above.
     */
    @SneakyThrows
    protected static MimeType parseMime(String value) {
        return new MimeType(value);
    }

    public ImmutableSet<MimeType> getSupportedTypes() {
        return supportedTypes;
    }
}
