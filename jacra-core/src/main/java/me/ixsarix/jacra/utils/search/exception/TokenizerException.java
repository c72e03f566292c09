package me.ixsarix.jacra.utils.search.exception;

/**
 * Base of the query parsing failures. Unchecked, so callers need not declare it.
 */
public class TokenizerException extends RuntimeException {

	private static final long serialVersionUID = -3176420845587221730L;

	public TokenizerException(String message) {
		super(message);
	}
	
	public TokenizerException(String message, Throwable cause) {
		super(message, cause);
	}

}
