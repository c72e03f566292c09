/*
 * TokenizerException subtype thrown by SearchTokens.toPredicate while a comparison is still
 * half-built.
 */
package me.ixsarix.jacra.utils.search.exception;

public class IncompleteTreeException extends TokenizerException {

	private static final long serialVersionUID = 6594539280037405043L;
	
	public IncompleteTreeException(String message) {
		super(message);
	}
	
	public IncompleteTreeException(String message, Throwable cause) {
		super(message, cause);
	}

}
