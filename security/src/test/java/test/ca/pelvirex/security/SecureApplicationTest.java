/*
 * Starts a small SecureApplication four times and uses the static fields that secureRun fills to
 * check which user it ran as, or whether it ran at all. With -u and -p it runs as that user, and
 * without -u it runs as the default user. With a wrong password, start throws
 * AuthenticationFailedException and secureRun is never reached. An exception thrown from secureRun
 * reaches the caller of start as the same object.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.*;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.security.AuthenticationFailedException;
import ca.pelvirex.security.SecureApplication;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;

import org.junit.Test;

/** A SecureApplication started with -u/-p, without -u, and with a wrong password. */
public class SecureApplicationTest {
	static final String NAME = "appUser", PASS = "apppass1";
	static User ranAs;
	static Exception failWith;

	static class App extends SecureApplication {
		App() {
			super("Test application");
		}

		@Override
		protected void secureRun(ArgumentContext ctx) throws Exception {
			ranAs = Security.currentUser();
			if (failWith != null)
				throw failWith;
		}
	}

	@Test
	public void test() throws Throwable {
		if (Security.getUser(NAME) == null)
			Security.createUser(NAME, PASS, null);
		new App().start(new String[] { "-u", NAME, "-p", PASS });
		assertEquals(NAME, ranAs.getName());
		new App().start(new String[0]);
		assertSame(Security.getDefaultUser(), ranAs);
		// Cleared so that the null check below proves the refused start never reached secureRun.
		ranAs = null;
		try {
			new App().start(new String[] { "-u", NAME, "-p", "wrong" + PASS });
			fail("a wrong password was accepted");
		} catch (AuthenticationFailedException e) {
		}
		assertNull(ranAs);
		failWith = new IllegalStateException("from secureRun");
		try {
			new App().start(new String[0]);
			fail("an error in secureRun was not passed on");
		} catch (IllegalStateException e) {
			assertSame(failWith, e);
		}
	}
}
