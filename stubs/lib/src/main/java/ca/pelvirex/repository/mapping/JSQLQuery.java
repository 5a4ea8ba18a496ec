// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.mapping;

import ca.pelvirex.repository.query.QueryContext;

public class JSQLQuery {
	public static <E> QueryContext<E> getAllObjectsQuery(Class<E> type) {
		throw new UnsupportedOperationException("not yet");
	}

	public static <E> QueryContext<E> getObjectByFieldQuery(Class<E> type, String field, Object value) {
		throw new UnsupportedOperationException("not yet");
	}
}
