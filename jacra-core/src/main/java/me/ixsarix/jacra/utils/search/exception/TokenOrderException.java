/*
 * TokenizerException subtype thrown by BinaryOperation when an operator or value precedes the
 * parts it depends on.
 */
package me.ixsarix.jacra.utils.search.exception;

public class TokenOrderException extends TokenizerException {

	private static final long serialVersionUID = 1908867161275080721L;

	public TokenOrderException(String message) {
		super(message);
	}
	
	public TokenOrderException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
