/*
 * Unchecked exception that carries a JAX-RS response status alongside the message and cause, read
 * through a Lombok-generated getStatus().
 */
package me.ixsarix.jacra.exception;

import javax.ejb.ApplicationException;
import javax.ws.rs.core.Response.Status;

import lombok.Getter;

/**
 * rollback = true makes an EJB container roll back the current transaction and pass this exception
 * to the caller unwrapped.
 */
@ApplicationException(rollback = true)
@Getter
public class ApiException extends RuntimeException {
	
	private static final long serialVersionUID = 7436595833119486986L;
	
	private Status status;
	
	public ApiException(Status status, String message) {
		super(message);
		this.status = status;
	}
	
	public ApiException(Status status, String message,
	        Throwable cause) {
		super(message, cause);
		this.status = status;
	}
	
	public ApiException(Status status, Throwable cause) {
		super(cause);
		this.status = status;
	}
	
	/**
	 * Leaves status null.
	 */
	private ApiException() {
	}
	
}
