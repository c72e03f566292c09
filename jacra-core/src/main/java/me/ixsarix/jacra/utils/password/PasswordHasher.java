/*
 * Turns a password into a string digest with an injected Guava hash function, encoding the text
 * with the given charset, or UTF-8 when the one-argument constructor is used.
 */
package me.ixsarix.jacra.utils.password;

import com.google.common.hash.HashFunction;

import java.beans.ConstructorProperties;
import java.nio.charset.Charset;

public class PasswordHasher {

    private final HashFunction function;
    private Charset charset = Charset.forName("UTF-8");

    @ConstructorProperties({"function", "charset"})
    public PasswordHasher(HashFunction function, Charset charset) {
        this.function = function;
        this.charset = charset;
    }

    @ConstructorProperties({"function"})
    public PasswordHasher(HashFunction function) {
        this.function = function;
    }


    public String hashPassword(String password) {
        // HashCode.toString gives lowercase hex of the digest bytes, so the same password,
        // function and charset always give the same string.
        return function.hashString(password, charset).toString();
    }
}
