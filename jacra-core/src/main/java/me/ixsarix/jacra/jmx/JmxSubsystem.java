/*
 * Each constant's subsystemName becomes the subsystem key in JmxSupport object names.
 */
package me.ixsarix.jacra.jmx;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum JmxSubsystem {
	SEARCH("search"),
	EMAIL("e-mail"),
	NOTIFICATION("notification");
	
	@Getter
	private final String subsystemName;
}
