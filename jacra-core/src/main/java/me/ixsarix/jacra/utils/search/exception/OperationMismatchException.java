/*
 * TokenizerException subtype thrown when a PredicateOperation that already joins with AND receives
 * OR, or the reverse.
 */
package me.ixsarix.jacra.utils.search.exception;

public class OperationMismatchException extends TokenizerException {

	private static final long serialVersionUID = 8455596895021522707L;
	
	public OperationMismatchException(String message) {
		super(message);
	}
	
	public OperationMismatchException(String message, Throwable cause) {
		super(message, cause);
	}

}
