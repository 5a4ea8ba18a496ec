// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.test;

import java.util.ArrayList;
import java.util.List;

/** Named checks in sections; testsFinish fails with the checks that failed. */
public class UnitTest {
	private final List<String> failed = new ArrayList<String>();
	private int passed = 0;

	public void testSection(String name) {
		System.out.println("== " + name);
	}

	public void testSectionEnd() {
	}

	public void testPassed(String name) {
		test(name, true);
	}

	public boolean test(String name, boolean ok) {
		return test(name, ok, null);
	}

	public synchronized boolean test(String name, boolean ok, String message) {
		if (ok) {
			passed++;
			System.out.println("  passed: " + name);
		} else {
			failed.add(message == null ? name : name + ": " + message);
			System.out.println("  FAILED: " + name + (message == null ? "" : ": " + message));
		}
		return ok;
	}

	public synchronized void testsFinish() {
		System.out.println(passed + " checks passed, " + failed.size() + " failed");
		if (!failed.isEmpty()) {
			List<String> f = new ArrayList<String>(failed);
			failed.clear();
			throw new AssertionError("Failed checks: " + f);
		}
	}
}
