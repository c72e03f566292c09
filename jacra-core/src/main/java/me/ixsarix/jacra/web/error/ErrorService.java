package me.ixsarix.jacra.web.error;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import eu.fusepool.p3.accept.util.AcceptPreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import me.ixsarix.jacra.web.error.writer.MimeAwareMessageWriter;

public class ErrorService {

    private final MimeComparable defaultMime;
    private final ImmutableMap<MimeComparable, MimeAwareMessageWriter> writers;

    public ErrorService(MimeAwareMessageWriter primary, MimeAwareMessageWriter ... others) {
        try {
            List<MimeAwareMessageWriter> othersList = Arrays.asList(others);
            List<MimeAwareMessageWriter> fullList = new ArrayList<>(othersList.size() + 1);
            fullList.add(primary);
            fullList.addAll(othersList);

            // Writer order matters here: a base type listed by several writers goes to the first
            // of them.
            Map<MimeComparable, MimeAwareMessageWriter> writersMut = fromIterable(fullList);
            defaultMime = new MimeComparable("*/*");
            writersMut.putIfAbsent(defaultMime, primary);
            this.writers = ImmutableMap.copyOf(writersMut);
        } catch (MimeTypeParseException e) {
            throw new IllegalArgumentException("Error on initialization", e);
        }
    }

    /**
     * Rebuilding a MimeComparable from the preferred base type declares the checked parse
     * exception, which is rethrown unchecked here.
     */
    @SneakyThrows(MimeTypeParseException.class)
    public void writeError(ErrorMessage msg, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        AcceptPreference preference = AcceptPreference.fromRequest(request);
        // The raw Set cast hands the MimeComparable keys over as MimeType candidates.
        MimeType preferred = preference.getPreferredAccept((java.util.Set) writers.keySet());
        if (preferred == null) {
            writers.get(defaultMime).write(msg, request, response);
        } else {
            // Lookup uses the base type only, so "text/html; charset=UTF-8" finds the "text/html"
            // key.
            writers.get(new MimeComparable(preferred.getBaseType())).write(msg, request, response);
        }
    }

    protected Map<MimeComparable, MimeAwareMessageWriter> fromIterable(Iterable<MimeAwareMessageWriter> writersList) throws MimeTypeParseException {
        // Kept in order, primary first: a wildcard Accept such as */* takes the first type offered.
        Map<MimeComparable, MimeAwareMessageWriter> result = new LinkedHashMap<>();
        for (MimeAwareMessageWriter writer : writersList) {
            Collection<MimeType> supportedTypes = writer.getSupportedTypes();
            for (MimeType type : supportedTypes) {
                // A writer listing one base type twice, with different parameters, registers it
                // once.
                result.putIfAbsent(new MimeComparable(type.getBaseType()), writer);
            }
        }
        return result;
    }

    protected static class MimeComparable extends MimeType {
        private static final long serialVersionUID = 425788720892981541L;

        public MimeComparable() {
        }

        public MimeComparable(String rawdata) throws MimeTypeParseException {
            super(rawdata);
        }

        public MimeComparable(String primary, String sub) throws MimeTypeParseException {
            super(primary, sub);
        }

        /**
         * Parameters are ignored: "application/json; q=1" equals "application/json". hashCode
         * below hashes the same base type so map lookups agree.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MimeComparable) {
                return Objects.equal(this.getBaseType(), ((MimeComparable) obj).getBaseType());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getBaseType());
        }
    }
}
