/*
 * Tests SecurityServiceImpl's login and logout while a login agreement file exists and after it is
 * removed. The user is created once before the tests, and each service call is made inside
 * Security.runAs with the default user, except the last login, which runs outside it. The
 * agreement test writes the file, deletes it in finally, and only then checks the no-agreement
 * case.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.*;

import ca.pelvirex.security.DirtyRunnable;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.service.LoginAgreementException;
import ca.pelvirex.security.service.SecurityService;
import ca.pelvirex.security.service.SecurityServiceImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SecurityService's login while a login agreement exists, accepted, and without one; logout; an
 * accepted login that stays logged in, told to the registered Authorizer (AuthenticationTest).
 */
public class SecurityServiceTest {
	/**
	 * TEXT is the agreement file's content and must come back both inside the exception message
	 * and from getLoginAgreement.
	 */
	static final String NAME = "serviceUser", PASS = "servicepass1", TEXT = "Agree to the terms.";

	@BeforeClass
	public static void registerAuthorizer() throws Exception {
		Registered.with("authorizer", Security::getStore, AuthenticationTest.class);
		// The user is created only when the store lacks it, so a store kept from an earlier run is
		// reused rather than meeting a second createUser.
		if (Security.getUser(NAME) == null)
			Security.createUser(NAME, PASS, null);
	}

	@Test
	public void acceptedLoginStaysLogged() throws Throwable {
		Security.runAs(Security.getDefaultUser(), new DirtyRunnable() {
			public void dirtyRun() throws Exception {
				SecurityService service = new SecurityServiceImpl();
				// assertSame demands the very instance held in AuthenticationTest.remembered, not
				// merely an equal user.
				assertSame(service.login(NAME, PASS, true, true), AuthenticationTest.remembered);
				assertTrue(service.logout());
			}
		});
	}

	@Test
	public void test() throws Throwable {
		final SecurityService service = new SecurityServiceImpl();
		File agreement = new File("var/security/login_agreement.txt");
		agreement.getParentFile().mkdirs();
		Files.write(agreement.toPath(), TEXT.getBytes());
		try {
			Security.runAs(Security.getDefaultUser(), new DirtyRunnable() {
				public void dirtyRun() throws Exception {
					try {
						// If login returns normally, fail throws an AssertionError, which the
						// LoginAgreementException catch does not take, so the test fails.
						service.login(NAME, PASS, false);
						fail("login without accepting the agreement");
					} catch (LoginAgreementException e) {
						assertTrue(e.getMessage().contains(TEXT));
					}
					// A refused login must leave the thread running as the default user.
					assertTrue(Security.isDefaultUser());
					try (InputStream in = service.getLoginAgreement()) {
						assertEquals(TEXT, new String(in.readAllBytes()));
					}
					// The same credentials with a trailing true get past the agreement that
					// refused the three-argument call.
					assertEquals(NAME, service.login(NAME, PASS, false, true).getName());
					assertEquals(NAME, Security.currentUser().getName());
					assertTrue(service.logout());
					assertTrue(Security.isDefaultUser());
				}
			});
		} finally {
			// Deleting in finally keeps the agreement from leaking into later checks and tests
			// even when the body fails.
			agreement.delete();
		}
		assertNull(service.getLoginAgreement());
		assertEquals(NAME, service.login(NAME, PASS, false).getName());
	}
}
