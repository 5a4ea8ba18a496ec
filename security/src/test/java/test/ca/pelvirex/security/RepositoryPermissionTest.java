package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.acl.ACL;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.repository.RepositorySecurityStore;
import ca.pelvirex.security.user.User;

import java.security.acl.AclEntry;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The repository store keeps a permission's class and the last part of its name apart: it must
 * still find a stored permission by its full name, and a class's permissions by that class, and
 * remove one permission without another class's of the same name.
 */
public class RepositoryPermissionTest {
	/** The class of the first test's permission; nothing else declares on it. */
	static class Declarer {
	}

	/** The class of a permission that shares its name with one of this class's. */
	static class Invoice {
	}

	private static SecurityStore store;

	@BeforeClass
	public static void useRepositoryStore() {
		Security.setStoreClass(RepositorySecurityStore.class);
		store = Security.getStore();
	}

	@Test
	public void declaringAgainFindsTheStoredPermission() {
		for (Permission left : store.getPermissionsForClass(Declarer.class)) // by earlier runs
			store.remove(left);
		Permission first = Security.declarePermission(Declarer.class, "declaredOnce");
		Security.declarePermission(Declarer.class, "declaredOnce");

		assertEquals(first, store.getPermission(first.getFullName()));
		assertEquals(1, store.getPermissionsForClass(Declarer.class).size());
	}

	@Test
	public void removingAPermissionLeavesItsNamesake() {
		Permission kept = Security.declarePermission(RepositoryPermissionTest.class, "namesake");
		store.remove(Security.declarePermission(Invoice.class, "namesake"));
		assertNull(store.getPermission(Invoice.class, "namesake"));
		assertEquals(kept, store.getPermission(kept.getFullName()));
	}

	@Test
	public void storedACLEntryKeepsItsPermission() {
		assertTrue(ACLUse.storeAndCheck());
	}

	/**
	 * Surefire links the test class in Maven's own JVM, where java.security.acl (on the test JVM's
	 * boot class path) cannot be loaded; a nested class is left out of that scan.
	 */
	static class ACLUse {
		static boolean storeAndCheck() {
			Permission perm = Security.declarePermission(RepositoryPermissionTest.class, "readByACL");
			User user = Security.getDefaultUser();
			ACL acl = store.createACL("repositoryPermissionTestACL");
			AclEntry entry = acl.addEntry(user);
			if (!entry.checkPermission(perm)) // an earlier run stored it already
				entry.addPermission(perm);
			acl.store();

			return store.getACL(acl.getName()).checkPermission(user, perm);
		}
	}
}
