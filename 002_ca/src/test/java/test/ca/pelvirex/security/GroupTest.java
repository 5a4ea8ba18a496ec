package test.ca.pelvirex.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.util.Collections;

import org.junit.Test;

/** Group membership: a removed user drops out, and members of a nested group count. */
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
    }
}
