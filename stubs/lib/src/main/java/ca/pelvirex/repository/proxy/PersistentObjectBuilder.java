// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.proxy;

public class PersistentObjectBuilder {
	public PersistentObjectBuilder(Object object) {
	}

	public Object build() {
		throw new UnsupportedOperationException("not yet");
	}
}
