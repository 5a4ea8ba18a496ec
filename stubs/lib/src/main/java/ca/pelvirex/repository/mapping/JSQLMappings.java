// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.mapping;

public class JSQLMappings {
	public static JSQLClassMapping getJSQLMappingQuiet(Class<?> type) {
		throw new UnsupportedOperationException("not yet");
	}
}
