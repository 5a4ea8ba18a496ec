/*
 * Security exception that logs a warning with the current user's name and its message as soon as
 * it is built. The no-argument form uses a fixed denial message.
 */
package ca.pelvirex.security;

public class PermissionDeniedException extends SecurityException {
	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String msg) {
		super(msg);
		Security.log.warn(Security.currentUser().getName() + ": " + msg);
	}

	public PermissionDeniedException() {
		super("Permission Denied");
		Security.log.warn(Security.currentUser().getName() + ": Permission denied");
	}

}
