package me.ixsarix.jacra.utils.search.exception;

/**
 * Thrown when a word is neither a known column, operator nor connective.
 */
public class UnknownTokenException extends TokenizerException {

	private static final long serialVersionUID = -2035640319727436518L;
	
	public UnknownTokenException(String message) {
		super(message);
	}
	
	public UnknownTokenException(String message, Throwable cause) {
		super(message, cause);
	}

}
