// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.basic.query;

import ca.pelvirex.repository.query.QueryContext;

public class JSQLClassQuery<E> {
	public enum Filter {
		Like
	}

	public JSQLClassQuery(Class<E> type) {
	}

	public void addFieldFilter(String field, Filter filter, Object value) {
		throw new UnsupportedOperationException("not yet");
	}

	public QueryContext<E> createContext() {
		throw new UnsupportedOperationException("not yet");
	}
}
