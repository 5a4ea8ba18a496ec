// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.mapping;

import ca.pelvirex.repository.query.QueryContext;

public class JSQLQuery {
	public static <E> QueryContext<E> getAllObjectsQuery(Class<E> type) {
		return new QueryContext<E>(type);
	}

	/** The objects whose field equals the value, or for a list field, holds it. */
	public static <E> QueryContext<E> getObjectByFieldQuery(Class<E> type, String field, Object value) {
		QueryContext<E> ctx = new QueryContext<E>(type);
		ctx.addCondition(field, false, value);
		return ctx;
	}
}
