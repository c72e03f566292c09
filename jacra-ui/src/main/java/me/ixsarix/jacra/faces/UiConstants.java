/*
 * Holds one string constant, the property key for the statistics cache expiry in milliseconds.
 */
package me.ixsarix.jacra.faces;

public class UiConstants {

	public static final String STATISTICS_CACHE_EXPIRATION_MS = "me.ixsarix.jacra.ui.count.cache.expires.ms";
	
}
