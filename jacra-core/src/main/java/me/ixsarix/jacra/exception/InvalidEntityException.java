/*
 * ApiException fixed to BAD_REQUEST (HTTP 400); every constructor passes STATUS, so callers supply
 * only a message, a cause or both.
 */
package me.ixsarix.jacra.exception;

import javax.ws.rs.core.Response.Status;

public class InvalidEntityException extends ApiException {
	
	private static final long serialVersionUID = -1747240165557771569L;
	
	private static final Status STATUS = Status.BAD_REQUEST;
	
	public InvalidEntityException(String message) {
		super(STATUS, message);
	}
	
	public InvalidEntityException(String message,
	        Throwable cause) {
		super(STATUS, message, cause);
	}
	
	public InvalidEntityException(Throwable cause) {
		super(STATUS, cause);
	}
	
}
