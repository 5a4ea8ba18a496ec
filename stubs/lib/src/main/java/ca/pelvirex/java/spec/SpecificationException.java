// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.spec;

public class SpecificationException extends Exception {
	private static final long serialVersionUID = 1L;

	public SpecificationException(String message) {
		super(message);
	}
}
