/*
 * Stand-in for the missing UI library's StringUtils.
 */
package com.lantanor.util;

public class StringUtils {
	/**
	 * The value as a string, or the default when it is null.
	 */
	public static String castToString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}
}
