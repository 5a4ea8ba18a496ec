/*
 * Security exception that always carries one fixed account-disabled message.
 */
package ca.pelvirex.security;

public class DisabledException extends SecurityException {
	private static final long serialVersionUID = 1L;

	public DisabledException(){
		super("Account has been disabled.  Please contact administrator.");
	}
}
