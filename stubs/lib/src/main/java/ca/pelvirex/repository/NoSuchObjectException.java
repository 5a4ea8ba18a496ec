// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository;

public class NoSuchObjectException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchObjectException(String message) {
		super(message);
	}
}
