package me.ixsarix.jacra.utils.search.exception;

/**
 * Thrown when a piece of a comparison is given twice.
 */
public class DuplicateTokenException extends TokenizerException {

	private static final long serialVersionUID = 5904217826931658113L;
	
	public DuplicateTokenException(String message) {
		super(message);
	}
	
	public DuplicateTokenException(String message, Throwable cause) {
		super(message, cause);
	}

}
