// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.basic.query;

import ca.pelvirex.repository.query.QueryContext;

/** A query on one class's objects, by filters on their fields, all of which must hold. */
public class JSQLClassQuery<E> {
	public enum Filter {
		/** SQL LIKE: % matches any run of characters, _ any one character. */
		Like
	}

	private final QueryContext<E> ctx;

	public JSQLClassQuery(Class<E> type) {
		ctx = new QueryContext<E>(type);
	}

	public void addFieldFilter(String field, Filter filter, Object value) {
		ctx.addCondition(field, filter == Filter.Like, value);
	}

	public QueryContext<E> createContext() {
		return ctx;
	}
}
