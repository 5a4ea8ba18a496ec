/*
 * Runs the shared StoreTest checks against a caching store built around a RepositorySecurityStore.
 * It then checks that the cache keeps up with changes: new users, roles and permissions appear in
 * lists fetched earlier, stored edits to a user update lookups by name and email, and role
 * membership changed from either side shows in getUsersInRole. The helpers remove objects left by
 * earlier runs, so each test can recreate its objects by name.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.cache.CachedSecurityStoreBuilder;
import ca.pelvirex.security.store.repository.RepositorySecurityStore;
import ca.pelvirex.security.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** test() sets the cached store; the other tests run after it, through that store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CachedRepositoryStoreTest extends StoreTest
  {
    /**
     * Under NAME_ASCENDING, "test" sorts before "the...", since e comes before h. The rest run as
     * theCacheListsWhatIsCreated, theCacheSeesRoleMembers, then theCacheSeesWhatIsUpdated (L
     * before S, then R before W).
     */
    @Test
    public void test()
      {
        RepositorySecurityStore repoStore = new RepositorySecurityStore();
        SecurityStore store = new CachedSecurityStoreBuilder(repoStore).build();
        doTest(store);
      }

    /**
     * Null entries are skipped, so a lookup that found nothing can be passed straight in.
     */
    static void removeEarlier(SecurityObject... objects)
      {
        for (SecurityObject o : objects)
            if (o != null)
                o.remove();
      }

    /**
     * Removes any user with this name, then creates it again with password "secret1". The email
     * may be null.
     */
    static User user(String name, String email)
      {
        removeEarlier(Security.getUser(name));
        return Security.createUser(name, "secret1", email);
      }

    /**
     * Keeps the order of the input, which matters where the result is compared with assertEquals.
     */
    static List<String> names(List<? extends SecurityObject> objects)
      {
        List<String> names = new ArrayList<String>();
        for (SecurityObject o : objects)
            names.add(o.getName());
        return names;
      }

    @Test
    public void theCacheListsWhatIsCreated()
      {
        SecurityStore store = Security.getStore();
        // The full dotted name is passed to createPermission, but the check below expects getName
        // to give only the last segment, madeByName.
        String perm = CachedRepositoryStoreTest.class.getName() + ".madeByName";
        removeEarlier(store.getRole("cacheRoleA"), store.getRole("cacheRoleB"), store.getPermission(perm));
        // the lists are fetched, and from now on kept by the cache
        store.getUsers();
        store.getRoles();
        store.getPermissions();
        user("cacheUserA", null);
        user("cacheUserB", null);
        store.createRole("cacheRoleA");
        store.createRole("cacheRoleB");
        store.createPermission(perm);
        assertTrue(names(store.getUsers()).containsAll(Arrays.asList("cacheUserA", "cacheUserB")));
        assertTrue(names(store.getRoles()).containsAll(Arrays.asList("cacheRoleA", "cacheRoleB")));
        // contains rather than containsAll, because permissions from other tests are also in the
        // list.
        assertTrue(names(store.getPermissions()).contains("madeByName"));
      }

    @Test
    public void theCacheSeesWhatIsUpdated()
      {
        SecurityStore store = Security.getStore();
        User uma = user("uma", "uma@old.example");
        uma.setFullName("Uma Old");
        uma.store();
        assertEquals("Uma Old", store.getUser("uma").getFullName());
        assertEquals("uma", store.getUserByEmail("uma@old.example").getName());
        User other = store.getUsersByFullName("Uma Old").get(0); // another copy of uma
        other.setFullName("Uma New");
        other.setEmail("uma@new.example");
        // The edit is stored through a separate object for the same user, so the cache must pick
        // it up from the store call and not from object identity.
        other.store();
        assertEquals("Uma New", store.getUser("uma").getFullName());
        // A null result shows that the old email no longer finds uma after the change was stored.
        assertNull(store.getUserByEmail("uma@old.example"));
      }

    @Test
    public void theCacheSeesRoleMembers()
      {
        SecurityStore store = Security.getStore();
        Role ops = store.createRole("cacheOps");
        User ann = user("cacheAnn", null), ben = user("cacheBen", null);
        ann.addRole(ops);
        ann.store();
        // Membership counts run 1, 2, 1, 0: ann joins, ben joins, ben is removed on the role side,
        // and ann leaves on the user side.
        assertEquals(Arrays.asList("cacheAnn"), names(store.getUsersInRole("cacheOps")));
        ben.addRole(ops);
        ben.store();
        assertEquals(2, store.getUsersInRole("cacheOps").size());
        // Removed from the role side and stored through the role, unlike the user-side changes
        // around it.
        ops.removeUser(ben);
        ops.store();
        assertEquals(Arrays.asList("cacheAnn"), names(store.getUsersInRole("cacheOps")));
        ann.removeRole(ops);
        ann.store();
        assertTrue(store.getUsersInRole("cacheOps").isEmpty());
      }
  }
