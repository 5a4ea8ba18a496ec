/*
 * Grants a new role to the registered template user and stores the template. It then checks that
 * the bootstrap file loaded from disk shows that role on the registered user, and that a user
 * created afterwards starts with it. Finally the user, the grant and the role are undone, in that
 * order.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.assertTrue;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.SecurityBootstrap;
import ca.pelvirex.security.user.User;

import org.junit.ClassRule;
import org.junit.Test;

/** Roles granted to template:registered reach etc/security/bootstrap.xml and new users. */
public class TemplateBootstrapTest {
    @ClassRule
    public static final KeptFile bootstrapFile = new KeptFile(SecurityBootstrap.DEFAULT_LOCATION);
    static final String USER = "templateBootstrapTestUser";

    @Test
    public void templateRolesAreSavedAndGiven() {
        Role role = Security.declareRole("templateBootstrapTestRole", null);
        User template = Security.getRegisteredTemplateUser();
        template.addRole(role);
        template.store();

        boolean inFile = false;
        // inFile only ever turns true: one loaded user with the registered name and the role is
        // enough.
        for (User u : SecurityBootstrap.load().getUsers())
            inFile |= u.getName().equals(Security.USER_NAME_REGISTERED) && u.hasRole(role);
        assertTrue("template's role in " + SecurityBootstrap.DEFAULT_LOCATION, inFile);

        // A user left by an earlier run is removed first, so createUser never meets an existing
        // name.
        User old = Security.getUser(USER);
        if (old != null)
            old.remove();
        User user = Security.createUser(USER, "secret1", null);
        assertTrue(user.hasRole(role));

        user.remove();
        // The template is stored without the role before the role itself is removed.
        template.removeRole(role);
        template.store();
        role.remove();
    }
}
