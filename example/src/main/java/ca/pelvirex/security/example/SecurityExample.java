/*
 * Declares a "read" and a "write" permission and a "reader" role that holds only read, then makes
 * sure a user named alice exists and has that role. It then switches to alice and prints which of
 * the two permissions she holds. Each add step first checks what is already there and stores only
 * on a change, so running it again leaves the role and the user as they were. The start method
 * authenticates from the arguments before calling secureRun, and main turns a refused login into a
 * message and exit status 1.
 */
package ca.pelvirex.security.example;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.security.AuthenticationFailedException;
import ca.pelvirex.security.SecureApplication;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.user.User;

/**
 * Run as admin, declares a role with a permission and a user in that role, then shows, as that
 * user, one permission held and one refused. Uses the default XML store in etc/security.
 */
public class SecurityExample extends SecureApplication {

	public SecurityExample() {
		super("Security example: a role, a user, one permission held and one refused.");
	}

	@Override
	protected void secureRun(ArgumentContext ctx) throws Exception {
		// Both are final so the anonymous Runnable below can use them; write is never granted to
		// any role here, which is why it comes out refused.
		final Permission read = Security.declarePermission("read");
		final Permission write = Security.declarePermission("write");
		Role reader = Security.declareRole("reader", "May read");
		if (!reader.hasPermission(read)) {
			reader.addPermission(read);
			reader.store();
		}
		User alice = Security.getUser("alice");
		if (alice == null) {
			alice = Security.createUser("alice", "alice@mail.example");
		}
		if (!alice.hasRole(reader)) {
			alice.addRole(reader);
			alice.store();
		}
		System.out.println("Running as: " + Security.currentUser().getName());
		// The line above names the user who launched the program; inside runAs, currentUser is
		// alice, so hasPermission is checked against her role and prints read held, write refused.
		Security.runAs(alice, new Runnable() {
			@Override
			public void run() {
				for (Permission p : new Permission[] { read, write }) {
					System.out.println(Security.currentUser().getName() + " " + p.getFullName() + ": "
							+ (Security.hasPermission(p) ? "held" : "refused"));
				}
			}
		});
	}

	public static void main(String[] args) throws Throwable {
		try {
			new SecurityExample().start(args);
		} catch (AuthenticationFailedException e) {
			System.out.println("Refused: " + e.getMessage());
			System.exit(1);
		}
	}
}
