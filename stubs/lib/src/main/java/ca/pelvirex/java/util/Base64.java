// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.util;

public class Base64 {
	public static byte[] encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encode(bytes);
	}
}
