/*
 * Builds a SecureMethodSpecification for each Target method and invokes all of them as three
 * users, comparing which results come back. Each annotation picks a rule. RequiresPermission needs
 * that permission and AnonymousAccess admits anyone. AnyUserAccess admits a named user but not the
 * default user, and an unannotated method needs the class's invoke permission. A user given every
 * spec's permission calls all four methods, another user calls view and comment, and the default
 * user calls only view.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.*;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.security.DirtyRunnable;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.spec.SecureMethodSpecification;
import ca.pelvirex.security.user.User;

import org.junit.Test;

/** SecureMethodSpecification's checks, invoked as a user with the permissions, one without, anonymous. */
public class SecureMethodTest {
	static final String[] METHODS = { "edit", "view", "comment", "plain" };

	public static class Target {
		@Permission.RequiresPermission("edit")
		public String edit() {
			return "edit";
		}

		@Permission.AnonymousAccess
		public String view() {
			return "view";
		}

		@Permission.AnyUserAccess
		public String comment() {
			return "comment";
		}

		public String plain() { // the class's invoke permission
			return "plain";
		}
	}

	static User user(String name) {
		User u = Security.getUser(name);
		return u != null ? u : Security.createUser(name, "methodpass1", null);
	}

	@Test
	public void test() throws Throwable {
		SecureMethodSpecification[] specs = new SecureMethodSpecification[METHODS.length];
		for (int i = 0; i < specs.length; i++)
			specs[i] = new SecureMethodSpecification(Target.class.getMethod(METHODS[i]));
		User holder = user("methodHolder");
		// Only specs that have a permission are granted, and each only if the user lacks it, so a
		// rerun against the stored user adds no duplicates.
		for (SecureMethodSpecification spec : specs)
			if (spec.getPermission() != null && !holder.hasPermission(spec.getPermission()))
				holder.addPermission(spec.getPermission());
		holder.store();
		assertEquals("edit view comment plain", calls(holder, specs));
		assertEquals("view comment", calls(user("methodOther"), specs));
		assertEquals("view", calls(Security.getDefaultUser(), specs));
	}

	/** The methods that the user may call, by their results. */
	static String calls(User u, final SecureMethodSpecification[] specs) throws Throwable {
		final StringBuilder ok = new StringBuilder();
		Security.runAs(u, new DirtyRunnable() {
			public void dirtyRun() throws Throwable {
				for (SecureMethodSpecification spec : specs)
					try {
						// A refused call throws SecurityException, which is caught so the loop
						// tries the remaining methods; results are joined with spaces and trimmed,
						// for example "view comment".
						ok.append(spec.invoke(new Target(), new ArgumentContext())).append(' ');
					} catch (SecurityException denied) {
					}
			}
		});
		return ok.toString().trim();
	}
}
