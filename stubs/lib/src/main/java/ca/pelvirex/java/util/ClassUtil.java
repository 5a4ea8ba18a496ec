// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.util;

import java.net.URL;

public class ClassUtil {
	/** Where the class was loaded from, or null when unknown. */
	public static URL getLoadLocation(Class<?> c) {
		return c.getResource(c.getSimpleName() + ".class");
	}
}
