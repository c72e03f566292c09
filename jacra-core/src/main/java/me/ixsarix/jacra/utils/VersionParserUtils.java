/*
 * Turns a version string into one comparable long. Each run of digits is a part, and the list is
 * padded with zeros or cut to four parts. The parts are then packed into decimal fields. Example:
 * "1.2.3" gives parts 1, 2, 3, 0 and the value 1000200003000000.
 */
package me.ixsarix.jacra.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionParserUtils {
	private static final Logger log = LoggerFactory.getLogger(VersionParserUtils.class);
	private static final Pattern VERSION_PARTS_PATTERN = Pattern.compile("\\d+");
	// number of decimal digits reserved after each version part
	private static final int[] PART_SIZE_POWERS = {4, 5, 6, 0};
	// exclusive upper bound for the first version part
	private static final long FIRST_PART_PREV_MAX = 10*10*10;

	public static Long parseVersion(String text){
		// Long.valueOf throws NumberFormatException for a digit run too long to fit in a long.
		List<Long> parts = parseParts(text).stream().map(Long::valueOf)
				.collect(Collectors.toCollection(() -> new ArrayList<>(text.length())));

		List<Long> normal = normalize(parts);

		return toLong(normal);
	}

	private static ArrayList<String> parseParts(String text) {
		Matcher matcher = VERSION_PARTS_PATTERN.matcher(text);
		ArrayList<String> matches = new ArrayList<>(text.length());
		while (matcher.find()){
			matches.add(matcher.group());
		}

		return matches;
	}

	/**
	 * Pads in place, which needs the mutable list built in parseVersion. Longer input keeps only
	 * its first four parts.
	 */
	private static List<Long> normalize(List<Long> matches) {
		if (matches.size() < PART_SIZE_POWERS.length) {
			for (int i = matches.size(); i < PART_SIZE_POWERS.length; i++) {
				matches.add(0L);
			}

			return matches;
		} else {
			return matches.subList(0, PART_SIZE_POWERS.length);
		}
	}

	/**
	 * After part i is added, the result is multiplied by 10 to the power PART_SIZE_POWERS[i]. That
	 * leaves room for part i+1, which must stay below that power. The first part must stay below
	 * 1000, so the result fits in 18 digits. A part at or over its bound throws
	 * IllegalArgumentException.
	 */
	private static Long toLong(List<Long> normal) {
		long result = 0;
		long prevMax = FIRST_PART_PREV_MAX;
		for (int i = 0; i < PART_SIZE_POWERS.length; i++) {
			long part = normal.get(i);
			int size = PART_SIZE_POWERS[i];

			if (part >= prevMax){
				log.warn("Input value part too long: max: {}, part: {} parts: '{}'", prevMax, i, normal);
				throw new IllegalArgumentException("Input value part too long");
			}

			long power = (long) Math.pow(10, size);

			result += part;
			result *= power;

			prevMax = power;
		}

		return result;
	}
}
