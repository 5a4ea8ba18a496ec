// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository;

public class RepositoryManager {
	public static ObjectRepository getRepository() {
		throw new UnsupportedOperationException("not yet");
	}
}
