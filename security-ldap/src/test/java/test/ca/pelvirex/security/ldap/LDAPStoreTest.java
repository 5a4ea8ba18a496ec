/*
 * Runs the shared store checks and a set of LDAP-specific ones against a directory server on
 * localhost at port 10389. test() builds the bridge and an LDAP store layered over an XML overlay,
 * keeps both in static fields, and passes the store to doTest. Name order makes test() run before
 * each "the..." test, since "te" sorts before "th". Those later tests get the store from Security
 * and reach the bridge or overlay through the static fields. Entries left by an earlier run are
 * removed before a test uses them again.
 */
package test.ca.pelvirex.security.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.authenticate.PasswordToken;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.GroupImpl;
import ca.pelvirex.security.store.LDAPSecurityBridge;
import ca.pelvirex.security.store.LDAPSecurityObject;
import ca.pelvirex.security.store.LDAPSecurityStore;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.store.xml.XMLSecurityStore;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.shared.ldap.model.entry.Attribute;
import org.apache.directory.shared.ldap.model.entry.Entry;
import org.apache.directory.shared.ldap.model.exception.LdapException;
import org.apache.directory.shared.ldap.model.message.ModifyRequest;
import org.apache.directory.shared.ldap.model.message.ModifyRequestImpl;
import org.apache.directory.shared.ldap.model.name.Dn;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import test.ca.pelvirex.security.StoreTest;

/**
 * Tests the LDAP-backed security store. test() sets the store; the other tests run after it,
 * through that store.
 * 
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LDAPStoreTest extends StoreTest {
	/**
	 * Static because JUnit makes a new instance for each test method, and the later tests need the
	 * bridge that test() configured.
	 */
	private static LDAPSecurityBridge ldap;
	/**
	 * Tests reach into it directly to clear roles and users that an earlier run left in the
	 * overlay.
	 */
	private static XMLSecurityStore overlay;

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

		overlay = new XMLSecurityStore();
		LDAPSecurityStore store = new LDAPSecurityStore(ldap, overlay);

		doTest(store);
	}

	/**
	 * Reuses an existing user, or creates one whose password is the name plus "Pass22", so "frank"
	 * gets "frankPass22", the password theStoreLoginLeavesNoSocket logs in with.
	 */
	static User user(String name) {
		User u = Security.getUser(name);
		return u != null ? u : Security.createUser(name, name + "Pass22", null);
	}

	/**
	 * The name is tried as a role first and as a group only when no role has it, so a role wins
	 * when both share a name. A name that is neither throws a NullPointerException.
	 */
	static boolean member(SecurityStore store, String roleOrGroup, String user) {
		Role role = store.getRole(roleOrGroup);
		return role != null ? role.getUserNames().contains(user)
				: ((GroupImpl) store.getGroup(roleOrGroup)).getUserNames().contains(user);
	}

	/**
	 * Each removal of carol's memberships, from either side, reaches the directory, and storing
	 * what was read before the removals adds none of them back.
	 */
	@Test
	public void theDirectoryLosesRemovedMemberships() {
		SecurityStore store = Security.getStore();
		User carol = user("carol");
		for (String role : new String[] { "editor", "writer" })
			carol.addRole(store.createRole(role));
		for (String group : new String[] { "staff", "crew" })
			carol.addGroup(store.createGroup(group));
		// A single store call is meant to write all four memberships.
		carol.store();
		for (String name : new String[] { "editor", "writer", "staff", "crew" })
			assertTrue(name, member(store, name, "carol"));
		// Copies read before any removal: storing them again at the end must not bring any
		// membership back.
		List<SecurityObject> before = Arrays.asList(store.getUser("carol"), store.getRole("writer"),
				store.getGroup("crew"));

		// The four removals alternate sides: from the role, from the user, from the group, then
		// from the user again.
		Role editor = store.getRole("editor");
		editor.removeUser(store.getUser("carol"));
		editor.store();
		// Carol is read again before each change from her side, so her copy already reflects the
		// removals stored just before.
		carol = store.getUser("carol");
		carol.removeRole(store.getRole("writer"));
		carol.store();
		Group staff = store.getGroup("staff");
		staff.removeMember(store.getUser("carol"));
		staff.store();
		carol = store.getUser("carol");
		carol.removeGroup(store.getGroup("crew"));
		carol.store();
		// Stores the stale copies; the final check fails if any of them writes back carol's old
		// membership.
		for (SecurityObject read : before)
			read.store();
		for (String name : new String[] { "editor", "writer", "staff", "crew" })
			assertFalse(name, member(store, name, "carol"));
	}

	/** A user named with a comma and parentheses keeps its roles and groups. */
	@Test
	public void theNameWithACommaKeepsItsMemberships() {
		SecurityStore store = Security.getStore();
		// Commas separate the parts of a DN, and parentheses are special in LDAP search filters,
		// so this name tests escaping in both.
		User doe = Security.getUser("Doe, Jane (ops)");
		if (doe == null)
			doe = Security.createUser("Doe, Jane (ops)", "janePass22", null);
		doe.addRole(store.createRole("ops"));
		doe.addGroup(store.createGroup("night shift"));
		doe.store();
		// The cast gives access to the role and group names as stored.
		UserImpl read = (UserImpl) store.getUser("Doe, Jane (ops)");
		assertTrue(read.getRoleNames().contains("ops"));
		assertTrue(read.getGroupNames().contains("night shift"));
	}

	/** A renamed user is found by its new name only, in its roles and groups. */
	@Test
	public void theRenamedUserIsStored() {
		SecurityStore store = Security.getStore();
		// Removes a "david" left by an earlier run, so the rename below goes to a free name.
		User left = store.getUser("david"); // by an earlier run
		if (left != null)
			left.remove();
		User dave = user("dave");
		dave.addRole(store.createRole("reviewer"));
		dave.addGroup(store.createGroup("reviewers"));
		dave.store();
		dave = store.getUser("dave");
		dave.setName("david");
		dave.store();
		assertNull(store.getUser("dave"));
		assertTrue(member(store, "reviewer", "david"));
		assertTrue(member(store, "reviewers", "david"));
	}

	/** A renamed role and group are found by their new names only, with their members. */
	@Test
	public void theRenamedRoleAndGroupAreStored() {
		SecurityStore store = Security.getStore();
		// The role may survive in the overlay as well as in the directory, so it is removed from
		// both places.
		Role kept = overlay.getRole("editing"); // by an earlier run, as may be the entries below
		if (kept != null)
			overlay.remove(kept);
		for (SecurityObject left : Arrays.asList(store.getRole("editing"), store.getGroup("editing desk")))
			if (left != null)
				left.remove();
		User ed = user("ed");
		ed.addRole(store.createRole("editor"));
		Group desk = store.createGroup("editors");
		ed.addGroup(desk);
		ed.store();
		// Nesting the desk group inside another group lets the last check show that the rename
		// keeps the desk group's own membership.
		Group newsroom = store.createGroup("newsroom");
		newsroom.addMember(desk);
		newsroom.store();
		Role role = store.getRole("editor");
		role.setName("editing");
		role.store();
		desk = store.getGroup("editors");
		desk.setName("editing desk");
		desk.store();
		assertNull(store.getRole("editor"));
		assertNull(store.getGroup("editors"));
		assertTrue(member(store, "editing", "ed"));
		assertTrue(member(store, "editing desk", "ed"));
		assertTrue(store.getGroup("newsroom").isMember(store.getGroup("editing desk")));
	}

	/** A role whose member's entry left the directory reads without that member. */
	@Test
	public void theRoleOutlivesAGoneMember() throws LdapException {
		SecurityStore store = Security.getStore();
		User erin = user("erin");
		erin.addRole(store.createRole("auditor"));
		erin.store();
		// Deletes erin's entry straight from the directory, bypassing the store, so the auditor
		// role still holds a reference to a missing entry.
		ldap.destroyDN(((LDAPSecurityObject) store.getUser("erin")).getDN());
		assertFalse(member(store, "auditor", "erin"));
	}

	/** Logging in through the store leaves no connection open. */
	@Test
	public void theStoreLoginLeavesNoSocket() throws InterruptedException {
		SecurityStore store = Security.getStore();
		user("frank");
		// The socket count comes from /proc/self/fd, so this check needs a Linux host.
		int open = AuthenticationTest.sockets();
		// The returned user is not checked; only the socket count before and after matters here.
		store.authenticate(new PasswordToken("frank", "frankPass22"));
		assertEquals(open, AuthenticationTest.sockets());
	}

	/** The overlay's direct permissions of a user neither pile up nor come back once removed. */
	@Test
	public void theOverlayKeepsDirectPermissions() {
		SecurityStore store = Security.getStore();
		// Both permissions are keyed by this test class, so they cannot clash with permissions
		// from other tests.
		Permission view = store.createPermission(LDAPStoreTest.class, "view");
		Permission audit = store.createPermission(LDAPStoreTest.class, "audit");
		User left = overlay.getUser("bob"); // by an earlier run
		if (left != null)
			overlay.remove(left);
		User bob = user("bob");
		bob.addPermission(view);
		bob.addPermission(audit);
		bob.store();
		// The count after the first store; reading and storing bob again, once by name and once
		// from the user list, must leave it the same.
		int held = store.getUser("bob").getPermissions().size();
		store.getUser("bob").store(); // read and stored twice, also from the list of users
		for (User listed : store.getUsers())
			if (listed.getName().equals("bob"))
				listed.store();
		assertEquals(held, store.getUser("bob").getPermissions().size());
		// A freshly read copy loses one permission, and the removal must persist once it is
		// stored.
		User back = store.getUser("bob");
		back.removePermission(audit);
		back.store();
		assertFalse(store.getUser("bob").getPermissions().contains(audit));
	}

	@Override
	protected User testCreateUser() {
		// Lets the shared check create the user, then examines how the directory holds that user's
		// password.
		User u = super.testCreateUser();
		Dn userDN = ((LDAPSecurityObject) u).getDN();
		try {
			// Check that stored passwords end up SHA hashed
			LdapConnection conn = ldap.getConnection();
			// The connection is closed in the finally block even when a check throws.
			try {
				String up = getUserPass(userDN, conn);
				test("Is SHA hashed", up.startsWith("{SHA}"));
				// Writes a clear password straight into the entry; reading the user through the
				// bridge is expected to replace it with a SHA hash.
				setClearUserPass(userDN, "testpass", conn);
				ldap.getUserByDN(userDN, conn);
				up = getUserPass(userDN, conn);
				test("Clear pass was SHA hashed", up.startsWith("{SHA}"));
				// A hash of another scheme is kept as it is.
				String md5 = "{MD5}" + Base64.getEncoder().encodeToString(
						MessageDigest.getInstance("MD5").digest("testpass".getBytes()));
				setClearUserPass(userDN, md5, conn);
				ldap.getUserByDN(userDN, conn);
				test("Other hash kept", getUserPass(userDN, conn).equals(md5));
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			// Any failure, including an LdapException or a missing digest algorithm, is rethrown
			// unchecked, because this override declares no checked exception.
			throw new RuntimeException("Error communicating with LDAP", e);
		}
		return u;
	}

	/**
	 * Replaces the password attribute with exactly the given value, bypassing the bridge's own
	 * handling of passwords.
	 */
	private void setClearUserPass(Dn userDN, String userPass,
			LdapConnection conn) throws LdapException {
		ModifyRequest req = new ModifyRequestImpl();
		req.setName(userDN);
		req.replace(ldap.getUserPassAttribute(), userPass);
		conn.modify(req);
	}

	private String getUserPass(Dn userDN, LdapConnection conn)
			throws LdapException {
		// An entry that is not found, or an entry with no password attribute, makes this method
		// throw a NullPointerException rather than return null.
		Entry entry = conn.lookup(userDN);
		Attribute upa = entry.get(ldap.getUserPassAttribute());
		return upa.getString();
	}

}
