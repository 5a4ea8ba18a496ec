// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.augment;

import java.util.HashMap;
import java.util.Map;

/** A Thread that carries a map of augments; the static methods act on the current thread. */
public class AugmentedThread extends Thread {
	private final Map<String, Object> augments = new HashMap<String, Object>();

	public AugmentedThread() {
		super();
	}

	public AugmentedThread(Runnable body) {
		super(body);
	}

	/** The current thread; a ClassCastException when it is not an AugmentedThread. */
	public static AugmentedThread currentThread() {
		return (AugmentedThread) Thread.currentThread();
	}

	private static AugmentedThread current() throws IllegalThreadStateException {
		Thread t = Thread.currentThread();
		if (!(t instanceof AugmentedThread))
			throw new IllegalThreadStateException("Not an AugmentedThread: " + t.getName());
		return (AugmentedThread) t;
	}

	public static Object getAugment(String key, Object defaultValue) {
		Map<String, Object> a = current().augments;
		return a.containsKey(key) ? a.get(key) : defaultValue;
	}

	public static void augment(String key, Object value) {
		current().augments.put(key, value);
	}

	public static void forget(String... keys) {
		Map<String, Object> a = current().augments;
		for (String key : keys)
			a.remove(key);
	}
}
