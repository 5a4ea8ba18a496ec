// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.util;

public class StackUtil {
	/** The class of frame n of the current thread's stack (0 is getStackTrace itself). */
	public static Class<?> getStackClass(int n) {
		String className = Thread.currentThread().getStackTrace()[n].getClassName();
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Stack class not found: " + className, e);
		}
	}
}
