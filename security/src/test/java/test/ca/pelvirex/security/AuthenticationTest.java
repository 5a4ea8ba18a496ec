/*
 * Tests password login through Security.authenticate, the cap on wrong attempts, and remembered
 * logins through this class acting as an Authorizer. The @BeforeClass step registers this class as
 * an "authorizer" in the registry file only while Security::getStore runs, then leaves the file as
 * it was. It then makes sure the test user exists. The static field remembered is the authorizer's
 * only state: authorize sets it when asked to remember, isAuthorized returns it and logout clears
 * it.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.*;

import ca.pelvirex.security.AuthenticationFailedException;
import ca.pelvirex.security.DirtyRunnable;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.TooManyAttemptsException;
import ca.pelvirex.security.authorize.Authorizer;
import ca.pelvirex.security.user.User;

import org.junit.BeforeClass;
import org.junit.Test;

/** Password authentication, the retry limit of a SecureThread, and a registered Authorizer (this class). */
public class AuthenticationTest implements Authorizer {
	static final String NAME = "authUser", PASS = "authpass1";
	static User remembered;

	@BeforeClass
	public static void registerAuthorizer() throws Exception {
		Registered.with("authorizer", Security::getStore, AuthenticationTest.class);
		if (Security.getUser(NAME) == null)
			Security.createUser(NAME, PASS, null);
	}

	@Test
	public void password() {
		assertEquals(NAME, Security.authenticate(NAME, PASS).getName());
		wrongTries(1);
	}

	@Test
	public void tooManyAttempts() throws Throwable {
		// Five wrong tries and then a correct one still log in and make the user current; six more
		// wrong tries use up the limit, so a seventh try is refused with TooManyAttemptsException
		// even with the right password.
		Security.runAs(Security.getDefaultUser(), new DirtyRunnable() {
			public void dirtyRun() {
				wrongTries(5);
				assertSame(Security.authenticate(NAME, PASS), Security.currentUser());
				wrongTries(6);
				try {
					Security.authenticate(NAME, PASS);
					fail("a seventh try was not refused");
				} catch (TooManyAttemptsException e) {
				}
			}
		});
	}

	/**
	 * Each wrong password must throw AuthenticationFailedException; a try that returns normally
	 * fails the test.
	 */
	static void wrongTries(int times) {
		for (int i = 0; i < times; i++)
			try {
				Security.authenticate(NAME, "wrong" + PASS);
				fail("a wrong password was accepted");
			} catch (AuthenticationFailedException e) {
			}
	}

	@Test
	public void authorizerAndLogout() throws Throwable {
		final User u = Security.getUser(NAME);
		// Authenticating with remember set to true reaches this class's authorize with remember
		// true, which stores the user in remembered.
		Security.runAs(Security.getDefaultUser(), new DirtyRunnable() {
			public void dirtyRun() {
				Security.authenticate(NAME, PASS, true);
				assertSame(u, remembered);
			}
		});
		// In this new runAs, authorize() returns the user that isAuthorized gives back and makes
		// it current; logout must then clear remembered and drop that current user, after which
		// authorize() finds nothing.
		Security.runAs(Security.getDefaultUser(), new DirtyRunnable() {
			public void dirtyRun() {
				assertSame(u, Security.authorize());
				assertSame(u, Security.currentUser());
				assertTrue(Security.logout());
				assertNull(remembered);
				assertNotSame(u, Security.currentUser());
				assertNull(Security.authorize());
			}
		});
	}

	@Override
	public void authorize(User user, boolean remember) {
		if (remember)
			remembered = user;
	}

	@Override
	public User isAuthorized() {
		return remembered;
	}

	@Override
	public void logout() {
		remembered = null;
	}
}
