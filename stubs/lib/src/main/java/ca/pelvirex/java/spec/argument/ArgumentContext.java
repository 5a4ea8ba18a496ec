// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.spec.argument;

import java.util.HashMap;
import java.util.Map;

/** The values given for named arguments. */
public class ArgumentContext {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void setValue(String name, Object value) {
		values.put(name, value);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public boolean hasValue(String name) {
		return values.containsKey(name);
	}
}
