/*
 * Signals that a password failed a PasswordValidator check; the message names the rule that
 * failed.
 */
package ca.pelvirex.security.store;

public class InvalidPasswordException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public InvalidPasswordException(String msg) {
        super(msg);
    }
}
