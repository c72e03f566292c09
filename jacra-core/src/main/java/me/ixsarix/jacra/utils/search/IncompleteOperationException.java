/*
 * Unchecked exception built from a name and an operation string; callers need not declare or catch
 * it.
 */
package me.ixsarix.jacra.utils.search;

public class IncompleteOperationException extends RuntimeException {

    public IncompleteOperationException(String name, String operation) {
    }
}
