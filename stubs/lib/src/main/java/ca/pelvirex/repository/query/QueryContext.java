// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.query;

import ca.pelvirex.repository.NoSuchObjectException;

import java.util.List;

public class QueryContext<E> {
	public void setOrderField(String field) {
		throw new UnsupportedOperationException("not yet");
	}

	public List<E> getObjects() {
		throw new UnsupportedOperationException("not yet");
	}

	public E getObject() throws NoSuchObjectException {
		throw new UnsupportedOperationException("not yet");
	}
}
