/*
 * Security exception built with a message chosen by the caller. It adds no state of its own.
 */
package ca.pelvirex.security;

public class AlreadyExistsException extends SecurityException {

	private static final long serialVersionUID = 1L;

	public AlreadyExistsException(String msg){
		super(msg);
	}
}
