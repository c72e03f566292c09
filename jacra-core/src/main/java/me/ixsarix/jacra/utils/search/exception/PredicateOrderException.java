/*
 * TokenizerException subtype thrown by PredicateOperation when a value and a connective arrive in
 * the wrong order.
 */
package me.ixsarix.jacra.utils.search.exception;

public class PredicateOrderException extends TokenizerException {

	private static final long serialVersionUID = 1359729174210363394L;

	public PredicateOrderException(String message) {
		super(message);
	}
	
	public PredicateOrderException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
