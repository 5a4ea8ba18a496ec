package test.ca.pelvirex.security.ldap;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.test.UnitTest;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.authenticate.PasswordToken;
import ca.pelvirex.security.store.LDAPAuthenticator;
import ca.pelvirex.security.store.LDAPSecurityBridge;
import ca.pelvirex.security.user.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.shared.ldap.model.exception.LdapException;
import org.apache.directory.shared.ldap.model.name.Dn;
import org.apache.log4j.Logger;
import org.junit.Test;

public class AuthenticationTest extends UnitTest {
	public static final Logger log = LogManager.declareLogger();

	/** The sockets this JVM holds open, once those of closed connections are closed */
	static int sockets() throws InterruptedException {
		Thread.sleep(500); // a closed connection's socket closes a moment later
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				n += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
			} catch (IOException e) {
				// closed meanwhile
			}
		return n;
	}

	@Test
	public void test() throws IOException, InterruptedException {
		testSection("Authentication");
		LdapConnection conn = null;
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
			conn = ldap.getConnection();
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
				ldap.getConnection("admin", Security.salt("testpass", "admin")).close();
				testPassed("Authenticated");
				Date modified = ldap.getLastModifiedDate(adminDN);
				test("Last modified", modified != null
						&& Math.abs(modified.getTime() - System.currentTimeMillis()) < 3600000);
				int open = sockets();
				try {
					ldap.getConnection(adminDN, "wrongPass1");
				} catch (LdapException e) {
					// refused, as it should be
				}
				test("Refused bind leaves no socket", sockets() == open);
				// binds with the salted form of the password that the bridge stored
				User u = new LDAPAuthenticator(ldap).authenticate(new PasswordToken("admin", "testpass"));
				test("Authenticator", u != null && u.getName().equals("admin"));
			}
			// a service account binds, though it has no uid
			LDAPSecurityBridge service = new LDAPSecurityBridge(host, port, useSSL);
			service.setBindUser("cn=service,ou=demo", "servicePass1");
			service.getConnection().close();
			testPassed("Service account");
			// users named by cn log in by that name
			ldap.setUserNameAttribute("cn");
			ldap.createUser("dana", null, null, "danaPass1", conn);
			ldap.getConnection("dana", Security.salt("danaPass1", "dana")).close();
			testPassed("Named by cn");
		} catch (LdapException e) {
			// A failed LDAP call ends the test early, with a failed check.
			test("LDAP call", false, e.toString());
		} finally {
			// Runs on success, on early return and on a thrown exception alike.
			if (conn != null)
				conn.close();
			testsFinish();
		}

	}

}
