/*
 * Formats a size using the largest unit up to TB, dividing by unitSize at each step. Example: 1536
 * with 1024 becomes 1.5 after one step and prints as "1.50 KB". The UK locale fixes '.' as the
 * decimal separator.
 */
package me.ixsarix.jacra.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumericUtils {
	private static final String[] DATA_SIZE_NAMES = { "B", "KB", "MB", "GB", "TB" };

	public static String humanReadableSize(Number value, int unitSize){
		return humanReadableSize(value, unitSize, "##0.00");
	}

	public static String humanReadableSize(Number number, int unitSize, String pattern){
		double value = number.doubleValue();
		int order = 0;

		// Stops at TB, so larger values print as large TB figures.
		while (value >= unitSize && order < DATA_SIZE_NAMES.length - 1){
			value = value / unitSize;
			order++;
		}

		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.UK)).format(value) + " " + DATA_SIZE_NAMES[order];
	}
}
