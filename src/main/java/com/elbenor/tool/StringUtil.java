package com.elbenor.tool;

public class StringUtil {

	/** True for null, "" and text of whitespace only. */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
