package test.ca.pelvirex.security;

import static org.junit.Assert.*;

import ca.pelvirex.security.DirtyRunnable;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.acl.ACL;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.xml.XMLSecurityStore;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.io.File;
import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;

import org.junit.BeforeClass;
import org.junit.Test;

/** An ACL on the default store: user and group entries, a negative entry, owners, ACLs.xml. */
public class ACLTest {
	static User user(String name) {
		User u = Security.getUser(name);
		return u != null ? u : Security.createUser(name, "aclpass1", null);
	}

	@BeforeClass
	public static void deleteACLs() {
		new File("etc/security/ACLs.xml").delete(); // this test's own, from an earlier run
	}

	@Test
	public void test() throws Throwable {
		SecurityStore store = Security.getStore();
		assertEquals("default store", XMLSecurityStore.class, store.getClass());
		User reader = user("aclReader"), member = user("aclMember"), stranger = user("aclStranger");
		Group group = store.createGroup("aclGroup");
		member.addGroup(group);
		member.store();
		// made in this run, and found by full name, also to be removed
		store.createPermission(ACLTest.class, "read").remove();
		assertNull(store.getPermission(ACLTest.class, "read"));
		Permission r = store.createPermission(ACLTest.class, "read");
		Permission w = store.createPermission(ACLTest.class, "write");
		assertEquals(2, store.getPermissionsForClass(ACLTest.class).size());

		ACL acl = store.createACL("testACL");
		assertTrue(acl.isOwner()); // its maker, the administrator
		Entries.grant(acl, reader, false, r);
		Entries.grant(acl, group, false, r, w);
		Entries.grant(acl, member, true, w);
		assertTrue(acl.addOwner(Security.getAdministratorUser(), reader));
		acl.store();
		Entries.check(acl, reader, member, stranger, r, w);

		store.flush();
		XMLSecurityStore copy = new XMLSecurityStore(new File("etc/security"));
		copy.init();
		ACL back = copy.getACL("testACL");
		copy.flush(); // leaves its exit hook nothing to write
		Entries.check(back, reader, member, stranger, r, w);
	}

	@Test
	public void removedPrincipalIsPassedOver() throws Throwable {
		SecurityStore store = Security.getStore();
		final User reader = user("aclKeptReader");
		User gone = user("aclGoneReader");
		final Permission r = store.createPermission(ACLTest.class, "read");
		final ACL acl = store.createACL();
		assertNotNull(store.getACL(acl.getName())); // kept by the store, as a named ACL is
		Entries.grant(acl, gone, false, r);
		gone.remove();
		// added after the removal, so addEntry passes over the entry without a principal too
		Entries.grant(acl, reader, false, r);
		Security.runAs(reader, new DirtyRunnable() {
			public void dirtyRun() {
				assertTrue(acl.checkPermission(r));
			}
		});
	}

	@Test
	public void permissionAddedTwiceIsRemovedOnce() {
		Permission w = Security.getStore().createPermission(ACLTest.class, "write");
		assertFalse(Entries.addedTwiceRemovedOnce(Security.getStore().createACL(), user("aclTwice"), w));
	}

	/**
	 * Maven's JVM loads a test class to find its tests, and there the java.security.acl stand-in is
	 * not on the boot class path: code whose signatures or calls name its types stays in nested
	 * classes, which only the test's own JVM loads.
	 */
	static class Entries {
		static void grant(ACL acl, Principal who, boolean negative, Permission... ps) {
			AclEntry entry = acl.addEntry(who);
			for (Permission p : ps)
				entry.addPermission(p);
			if (negative)
				entry.setNegativePermissions();
		}

		static boolean addedTwiceRemovedOnce(ACL acl, Principal who, Permission p) {
			AclEntry entry = acl.addEntry(who);
			entry.addPermission(p);
			entry.addPermission(p);
			entry.removePermission(p);
			return entry.checkPermission(p);
		}

		static void check(final ACL acl, User reader, User member, final User stranger,
				final Permission r, final Permission w) throws Throwable {
			assertTrue(acl.isOwner(reader));
			Security.runAs(reader, new DirtyRunnable() {
				public void dirtyRun() {
					assertTrue(acl.checkPermission(r));
					assertFalse(acl.checkPermission(w));
					try {
						acl.assertPermission(w);
						fail("write not denied");
					} catch (PermissionDeniedException e) {
					}
				}
			});
			Security.runAs(member, new DirtyRunnable() { // the group's, less its negative entry
				public void dirtyRun() {
					acl.assertPermission(r);
					assertFalse(acl.checkPermission(w));
				}
			});
			Security.runAs(stranger, new DirtyRunnable() {
				public void dirtyRun() {
					assertFalse(acl.checkPermission(r));
					assertFalse(acl.isOwner());
					try {
						acl.addEntry(stranger);
						fail("a non-owner added an entry");
					} catch (PermissionDeniedException e) {
					}
					try {
						acl.addOwner(stranger, stranger);
						fail("a non-owner added an owner");
					} catch (NotOwnerException e) {
					}
				}
			});
		}
	}
}
