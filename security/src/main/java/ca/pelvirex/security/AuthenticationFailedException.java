/*
 * Security exception whose no-argument form always carries a fixed invalid-credentials message,
 * while the other form takes any message.
 */
package ca.pelvirex.security;

public class AuthenticationFailedException extends SecurityException {
	private static final long serialVersionUID = 1L;

	public AuthenticationFailedException() {
		super("Invalid username or password");
	}

	public AuthenticationFailedException(String msg) {
		super(msg);
	}
}
