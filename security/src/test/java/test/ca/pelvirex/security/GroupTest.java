/*
 * Checks group and role membership against the shared default store. A removed user no longer
 * shows up as a group member or a role user. Membership passes through a nested group, and two
 * groups that contain each other still give false for a non-member. A role added from the role's
 * side survives a reload from disk, and a permission is found by its class and short name. The
 * user helper reuses an existing user or creates one, so the tests can run again against a store
 * kept from earlier runs.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.xml.XMLSecurityStore;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Group and role membership: a removed user drops out, members of a nested group count, a user
 * added on the role's side keeps the role; a user's permission by its class.
 */
public class GroupTest {
    final SecurityStore store = Security.getStore();

    static User user(String name) {
        User u = Security.getUser(name);
        return u != null ? u : Security.createUser(name, "secret1", null);
    }

    @Test
    public void membersDropsARemovedUser() {
        Group group = store.createGroup("groupTestGroup");
        User gone = user("groupTestGone");
        group.addMember(gone);
        group.store();
        assertTrue(group.isMember(gone));
        // Only the user is removed and the group is not stored again, so members() and isMember
        // must both leave out the gone user on their own.
        gone.remove();
        assertFalse(Collections.list(group.members()).contains(gone));
        assertFalse(group.isMember(gone));
    }

    @Test
    public void memberOfANestedGroup() {
        Group outer = store.createGroup("groupTestOuter"), inner = store.createGroup("groupTestInner");
        User member = user("groupTestMember");
        inner.addMember(member);
        inner.store();
        outer.addMember(inner);
        outer.store();
        assertTrue(outer.isMember(member));
        assertFalse(outer.isMember(Security.getAdministratorUser()));
        // Now outer and inner each contain the other; checking a non-member must still end and
        // return false.
        inner.addMember(outer); // each group nested in the other
        inner.store();
        assertFalse(outer.isMember(Security.getAdministratorUser()));
    }

    @Test
    public void roleUsersDropARemovedUser() {
        Role role = store.createRole("groupTestRole");
        User kept = user("groupTestKept"), gone = user("groupTestRoleGone");
        role.addUser(kept);
        role.addUser(gone);
        role.store();
        gone.remove();
        assertEquals(Arrays.asList(kept), store.getUsersInRole("groupTestRole"));
        assertFalse(role.getUserNames().contains("groupTestRoleGone"));
    }

    @Test
    public void userAddedOnTheRoleSideKeepsTheRole() {
        // Both names are removed first if an earlier run left them, so the role is new and the
        // user first reaches disk without it.
        for (SecurityObject earlier : Arrays.asList(store.getRole("groupTestSideRole"),
                store.getUser("groupTestSideUser")))
            if (earlier != null)
                earlier.remove();
        Role role = store.createRole("groupTestSideRole");
        User user = user("groupTestSideUser");
        store.flush(); // the user, without the role
        // The role is added on the role's side only and user.store is never called, so the
        // reloaded user carries the role only if storing the role records it for the user too.
        role.addUser(user);
        role.store();
        store.flush();
        // A second store on the same directory reads back only what flush wrote, so the check sees
        // the state on disk and not the live store's memory.
        XMLSecurityStore copy = new XMLSecurityStore(new File("etc/security"));
        copy.init();
        User back = copy.getUser("groupTestSideUser");
        copy.flush(); // leaves its exit hook nothing to write
        assertTrue(back.hasRole("groupTestSideRole"));
    }

    @Test
    public void userHasAPermissionByItsClass() {
        User user = user("groupTestPermUser");
        user.addPermission(store.createPermission(GroupTest.class, "print"));
        // Looked up by class and the short name "print", not by the Permission object that was
        // added.
        assertTrue(user.hasPermission(GroupTest.class, "print"));
    }
}
