/*
 * Holds the result of asking for a code: either the generated code or the time left before another
 * may be made, never both; lombok's @NonNull rejects a null argument to either constructor.
 */
package me.ixsarix.jacra.faces.utils.code;

import java.util.Optional;

import lombok.NonNull;

import org.joda.time.Duration;

public class CodeCreationResponse {

    private final Optional<String> code;
    private final Optional<Duration> left;

    public CodeCreationResponse(@NonNull String code) {
        this.code = Optional.of(code);
        this.left = Optional.empty();
    }

    public CodeCreationResponse(@NonNull Duration left) {
        this.code = Optional.empty();
        this.left = Optional.of(left);
    }

    /**
     * When false, the request was refused and getLeft holds the wait instead of a code.
     */
    public boolean isCreated() {
        return code.isPresent();
    }

    public Optional<String> getCode() {
        return code;
    }
    
    public Optional<Duration> getLeft() {
        return left;
    }
}
