/*
 * Shared integer bounds for name, password, e-mail, id, content, log and trace sizes; MIN_PASSWORD
 * is the only lower bound.
 */
package me.ixsarix.jacra.configuration;

public class Constants {
	
	public static final int MAX_USER_NAME = 255;
	public static final int MAX_GROUP_NAME = 255;
	public static final int MAX_ROLE_NAME = 255;
	public static final int MAX_PASSWORD = 512;
	public static final int MIN_PASSWORD = 1;
	public static final int MAX_EMAIL = 255;
	public static final int MAX_ID = 60;
	
	/**
	 * The underscore is only a digit separator: 70_000 equals 70000.
	 */
	public static final int MAX_CONTENT_LENGTH = 70_000;
	
	public static final int MAX_LOG_LENGTH = 30_000;
	public static final int MAX_TRACE_LENGTH = 30_000;
	
}
