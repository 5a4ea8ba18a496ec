// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.mapping;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The mapping of each class to its table, made on first use. */
public class JSQLMappings {
	private static final Map<Class<?>, JSQLClassMapping> mappings = new ConcurrentHashMap<Class<?>, JSQLClassMapping>();

	public static JSQLClassMapping getJSQLMappingQuiet(Class<?> type) {
		return mappings.computeIfAbsent(type, JSQLClassMapping::new);
	}
}
