package com.elbenor.tool;

import java.security.SecureRandom;

public class RandomUntil {
	private static final String NUM_LARGE_SMALL_LETTER = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom random = new SecureRandom();

	/** A random text of length characters taken from digits, capital and small letters. */
	public static String getNumLargeSmallLetter(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(NUM_LARGE_SMALL_LETTER.charAt(random.nextInt(NUM_LARGE_SMALL_LETTER.length())));
		}
		return sb.toString();
	}
}
