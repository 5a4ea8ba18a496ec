package test.ca.pelvirex.security.ldap;

import ca.pelvirex.security.store.LDAPSecurityBridge;
import ca.pelvirex.security.store.LDAPSecurityObject;
import ca.pelvirex.security.store.LDAPSecurityStore;
import ca.pelvirex.security.store.xml.XMLSecurityStore;
import ca.pelvirex.security.user.User;

import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.shared.ldap.model.entry.Attribute;
import org.apache.directory.shared.ldap.model.entry.Entry;
import org.apache.directory.shared.ldap.model.exception.LdapException;
import org.apache.directory.shared.ldap.model.message.ModifyRequest;
import org.apache.directory.shared.ldap.model.message.ModifyRequestImpl;
import org.apache.directory.shared.ldap.model.name.Dn;
import org.junit.Test;

import test.ca.pelvirex.security.StoreTest;

/**
 * Tests the LDAP-backed security store.
 * 
 */
public class LDAPStoreTest extends StoreTest {
	private LDAPSecurityBridge ldap;

	@Test
	public void test() {
		String host = "localhost";
		int port = 10389;
		boolean useSSL = false;
		ldap = new LDAPSecurityBridge(host, port, useSSL);

		ldap.setBindUser("uid=ldapbind,ou=people,ou=demo", "<bind-password>");
		ldap.setUserBase("ou=people,ou=demo");
		ldap.setGroupBase("ou=groups,ou=demo");
		ldap.setRoleBase("ou=roles,ou=demo");

		XMLSecurityStore overlay = new XMLSecurityStore();
		LDAPSecurityStore store = new LDAPSecurityStore(ldap, overlay);

		doTest(store);
	}

	@Override
	protected User testCreateUser() {
		User u = super.testCreateUser();
		Dn userDN = ((LDAPSecurityObject) u).getDN();
		try {
			// Check that stored passwords end up SHA hashed
			LdapConnection conn = ldap.getConnection();
			try {
				String up = getUserPass(userDN, conn);
				// The store is expected to have hashed the password when it created the user.
				test("Is SHA hashed", up.startsWith("{SHA}"));
				// Writes a plain-text password straight to the directory, bypassing the store, so
				// the next read can show whether loading the user hashes it.
				setClearUserPass(userDN, "testpass", conn);
				// Only the side effect of loading the user matters here. The returned user is
				// ignored.
				ldap.getUserByDN(userDN, conn);
				up = getUserPass(userDN, conn);
				test("Clear pass was SHA hashed", up.startsWith("{SHA}"));
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			// The overridden method declares no checked exceptions, so LDAP failures are rethrown
			// as unchecked.
			throw new RuntimeException("Error communicating with LDAP", e);
		}
		return u;
	}

	private void setClearUserPass(Dn userDN, String userTesterPass,
			LdapConnection conn) throws LdapException {
		ModifyRequest req = new ModifyRequestImpl();
		req.setName(userDN);
		req.replace(ldap.getUserPassAttribute(), userTesterPass);
		conn.modify(req);
	}

	private String getUserPass(Dn userDN, LdapConnection conn)
			throws LdapException {
		Entry entry = conn.lookup(userDN);
		Attribute upa = entry.get(ldap.getUserPassAttribute());
		return upa.getString();
	}

}
