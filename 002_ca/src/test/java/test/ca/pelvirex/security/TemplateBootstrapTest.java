package test.ca.pelvirex.security;

import static org.junit.Assert.assertTrue;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.SecurityBootstrap;
import ca.pelvirex.security.user.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Roles granted to template:registered reach etc/security/bootstrap.xml and new users. */
public class TemplateBootstrapTest {
    static final Path FILE = Paths.get(SecurityBootstrap.DEFAULT_LOCATION);
    static final String USER = "templateBootstrapTestUser";
    static byte[] saved;

    @BeforeClass
    public static void keepFile() throws Exception {
        saved = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
    }

    @AfterClass
    public static void restoreFile() throws Exception {
        if (saved == null)
            Files.deleteIfExists(FILE);
        else
            Files.write(FILE, saved);
    }

    @Test
    public void templateRolesAreSavedAndGiven() {
        Role role = Security.declareRole("templateBootstrapTestRole", null);
        User template = Security.getRegisteredTemplateUser();
        template.addRole(role);
        template.store();

        boolean inFile = false;
        for (User u : SecurityBootstrap.load().getUsers())
            inFile |= u.getName().equals(Security.USER_NAME_REGISTERED) && u.hasRole(role);
        assertTrue("template's role in " + FILE, inFile);

        User old = Security.getUser(USER);
        if (old != null)
            old.remove();
        User user = Security.createUser(USER, "secret1", null);
        assertTrue(user.hasRole(role));

        user.remove();
        template.removeRole(role);
        template.store();
        role.remove();
    }
}
