package test.ca.pelvirex.security.ldap;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.test.UnitTest;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.authenticate.PasswordToken;
import ca.pelvirex.security.store.LDAPAuthenticator;
import ca.pelvirex.security.store.LDAPSecurityBridge;
import ca.pelvirex.security.user.User;

import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.shared.ldap.model.exception.LdapException;
import org.apache.directory.shared.ldap.model.name.Dn;
import org.apache.log4j.Logger;
import org.junit.Test;

public class AuthenticationTest extends UnitTest {
	public static final Logger log = LogManager.declareLogger();

	@Test
	public void test() {
		testSection("Authentication");
		try {
			LDAPSecurityBridge ldap;

			String host = "localhost";
			int port = 10389;
			boolean useSSL = false;
			ldap = new LDAPSecurityBridge(host, port, useSSL);

			ldap.setBindUser("uid=ldapbind,ou=people,ou=demo", "<bind-password>");
			ldap.setUserBase("ou=people,ou=demo");
			ldap.setGroupBase("ou=groups,ou=demo");
			ldap.setRoleBase("ou=roles,ou=demo");

			// Test connection
			LdapConnection conn = ldap.getConnection();
			testPassed("Connection");

			// Test getUserDN
			Dn adminDN = ldap.getUserDN("admin", conn);
			// test() reports the result and returns it, so a missing admin DN skips the update and
			// login steps.
			if (test("User DN", adminDN != null)) {
				// This sets the password that the authenticated connection below relies on, so it
				// must run first.
				ldap.updateUser(adminDN, "admin", "jordan.doe@mail.example",
						"Jordan Doe", "testpass", conn);
				testPassed("Update UserDN");
				// the bridge stored the password salted, as the store salts it to bind
				ldap.getConnection("admin", Security.salt("testpass", "admin"));
				testPassed("Authenticated");
				// binds with the salted form of the password that the bridge stored
				User u = new LDAPAuthenticator(ldap).authenticate(new PasswordToken("admin", "testpass"));
				test("Authenticator", u != null && u.getName().equals("admin"));
			}
		} catch (LdapException e) {
			// A failed LDAP call ends the test early, with a failed check.
			test("LDAP call", false, e.toString());
		} finally {
			// Runs on success, on early return and on a thrown exception alike.
			testsFinish();
		}

	}

}
