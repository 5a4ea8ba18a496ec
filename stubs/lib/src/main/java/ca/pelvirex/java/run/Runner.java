// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.run;

import java.util.HashMap;
import java.util.Map;

/** Runs code with an environment of named values. */
public class Runner {
	private final Map<String, Object> env = new HashMap<String, Object>();

	public void setEnv(String name, Object value) {
		env.put(name, value);
	}
}
