/*
 * Treats null and zero-length strings alike as empty; whitespace counts as content.
 */
package com.zenbeno.unitysdk.utils;

public class StringUtils {
	public static boolean isEmptyString(String value) {
		return value == null || value.length() == 0;
	}
}
