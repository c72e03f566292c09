/*
 * TokenizerException subtype thrown when a column's Java type cannot take an operator, such as ">"
 * on a non-Comparable field.
 */
package me.ixsarix.jacra.utils.search.exception;

public class TypeOperationNotSupportedException extends TokenizerException {

	private static final long serialVersionUID = 9222545315462607119L;

	public TypeOperationNotSupportedException(String message) {
		super(message);
	}
	
	public TypeOperationNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
