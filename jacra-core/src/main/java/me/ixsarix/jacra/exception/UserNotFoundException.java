/*
 * ApiException whose three constructors all pass Status.NOT_FOUND (HTTP 404), so only the message
 * and cause vary.
 */
package me.ixsarix.jacra.exception;

import javax.ws.rs.core.Response.Status;

public class UserNotFoundException extends ApiException {
	
	private static final long serialVersionUID = -5689015704371613595L;
	
	public UserNotFoundException(String message) {
		super(Status.NOT_FOUND, message);
	}
	
	public UserNotFoundException(String message,
	        Throwable cause) {
		super(Status.NOT_FOUND, message, cause);
	}
	
	public UserNotFoundException(Throwable cause) {
		super(Status.NOT_FOUND, cause);
	}
	
}
