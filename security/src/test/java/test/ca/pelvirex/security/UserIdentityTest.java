/*
 * Checks how a user shows up to other code: as the only User principal of its JAAS Subject,
 * through renames that track an old name, and as the current user only inside Security.runAs. All
 * three tests share the user returned by user(), so each test must leave it named
 * userIdentityTestUser.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import ca.pelvirex.security.DirtyRunnable;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;

import java.util.Collections;

import org.junit.Test;

/** Who a user is to other code: a JAAS Subject, and the current user while running as it. */
public class UserIdentityTest {
    /**
     * Looks the user up first, so repeated calls and reruns reuse one stored user; it is created
     * only when getUser gives null.
     */
    static User user() {
        User u = Security.getUser("userIdentityTestUser");
        return u != null ? u : Security.createUser("userIdentityTestUser", "secret1", null);
    }

    @Test
    public void subjectHoldsTheUser() {
        User user = user();
        // Comparing with a singleton set requires that the Subject holds this user and no other
        // User principal.
        assertEquals(Collections.singleton(user), user.toSubject().getPrincipals(User.class));
    }

    @Test
    public void renameKeepsTheFirstOldNameAndCanBeUndone() {
        User user = user();
        // After renaming to First and then Second, getOldName is still the name from before any
        // rename; renaming back to it clears the old name to null.
        user.setName("userIdentityTestFirst");
        user.setName("userIdentityTestSecond");
        assertEquals("userIdentityTestUser", user.getOldName());
        user.setName("userIdentityTestUser");
        assertEquals("userIdentityTestUser", user.getName());
        assertNull(user.getOldName());
    }

    @Test
    public void runAsRunsAsTheUserAndRethrows() {
        final User user = user();
        // A one-element array lets the anonymous class write a value out through a final local.
        final User[] inside = new User[1];
        final IllegalStateException thrown = new IllegalStateException("from the body");
        try {
            Security.runAs(user, new DirtyRunnable() {
                @Override
                public void dirtyRun() {
                    inside[0] = Security.currentUser();
                    throw thrown;
                }
            });
            fail("not rethrown");
        } catch (Throwable t) {
            // assertSame requires runAs to rethrow the body's own exception object, not a wrapper.
            assertSame(thrown, t);
        }
        assertSame(user, inside[0]);
        // Once runAs returns, the thread is expected to be the administrator again.
        assertEquals(Security.USER_NAME_ADMIN, Security.currentUser().getName());
    }
}
