// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.util;

import java.security.SecureRandom;

public class TextUtil {
	private static final String ALPHA = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final SecureRandom random = new SecureRandom();

	public static String generateRandomAlphaString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(ALPHA.charAt(random.nextInt(ALPHA.length())));
		return sb.toString();
	}

	public static String arrayToString(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(item);
		}
		return sb.toString();
	}

	/** "UserManagement" gives "User Management". */
	public static String separateUpcases(String text, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (i > 0 && Character.isUpperCase(c))
				sb.append(separator);
			sb.append(c);
		}
		return sb.toString();
	}
}
