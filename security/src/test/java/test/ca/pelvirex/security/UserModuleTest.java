/*
 * Feeds UserModuleHandler by hand, in the order a class scanner would, then checks that a
 * published, required module class is registered and given to a new user. It also checks that a
 * user cannot change its own disabled flag and that confirmation codes are matched exactly.
 * Finally a second XMLSecurityStore reads etc/security and must find the modules, the disabled
 * flag and the code. Both stores are flushed at the end.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.security.DirtyRunnable;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.UserModuleImpl;
import ca.pelvirex.security.store.xml.XMLSecurityStore;
import ca.pelvirex.security.user.InvalidConfirmationCodeException;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.security.user.UserManagementModuleImpl;
import ca.pelvirex.security.user.UserModuleHandler;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;

/** User modules: found by the scanner handler, registered, made for new users, kept in users.xml. */
public class UserModuleTest {
    /**
     * Carries both annotations and no body, so only the annotations set it apart from
     * UserModuleImpl.
     */
    @Publish
    @Required
    public static class RequiredModule extends UserModuleImpl {
    }

    @ClassRule
    public static final KeptFile registry = new KeptFile(ResourceValue.LOCAL_FILE);
    static final String USER = "userModuleTestUser";

    @Test
    public void modulesAreRegisteredMadeAndKept() throws Throwable {
        // plays the class scanner
        UserModuleHandler handler = new UserModuleHandler();
        // onScanStart and onScanEnd bracket the canHandle and handle calls, and registration is
        // checked only after the scan has ended.
        handler.onScanStart();
        for (Class<?> found : new Class<?>[] { String.class, UserManagementModuleImpl.class, RequiredModule.class })
            if (handler.canHandle(found))
                handler.handle(found);
        handler.onScanEnd();
        assertTrue(Security.getUserModuleClasses().contains(RequiredModule.class));
        // UserManagementModuleImpl is offered to the handler yet must stay out of the registered
        // classes; the reloaded user still has it later, through the management module.
        assertFalse("no @Publish", Security.getUserModuleClasses().contains(UserManagementModuleImpl.class));

        // A user left by an earlier run is removed, so the new user is made with the modules
        // registered above.
        User old = Security.getUser(USER);
        if (old != null)
            old.remove();
        final User user = Security.createUser(USER, "secret1", null);
        assertTrue(user.hasModuleByClass(RequiredModule.class));

        final UserManagementModule management = user.getManagementModule();
        // This call runs as the thread's current user, outside runAs, and succeeds; the same call
        // inside runAs as the user itself must throw SecurityException.
        management.setDisabled(true);
        try {
            Security.runAs(user, new DirtyRunnable() {
                @Override
                public void dirtyRun() {
                    management.setDisabled(false);
                }
            });
            fail("only the administrator may enable or disable");
        } catch (SecurityException expected) {
        }
        String code = management.generateConfirmationCode();
        // The generated code must be accepted, and the same code with one extra character must
        // throw InvalidConfirmationCodeException.
        management.assertConfirmationCode(code);
        try {
            management.assertConfirmationCode(code + "x");
            fail("wrong code taken");
        } catch (InvalidConfirmationCodeException expected) {
        }
        // Storing and then flushing writes the user to etc/security before a second store reads
        // that directory.
        user.store();
        Security.getStore().flush();

        // A new store over the same directory, so what it finds must have passed through the files
        // rather than Security's store in memory.
        SecurityStore again = new XMLSecurityStore(new File("etc/security"));
        again.init();
        User read = again.getUser(USER);
        assertTrue(read.hasModuleByClass(RequiredModule.class));
        assertTrue(read.hasModuleByClass(UserManagementModuleImpl.class));
        assertTrue(read.getManagementModule().isDisabled());
        // The code generated before the reload is still accepted, so the confirmation code was
        // kept along with the disabled flag.
        read.getManagementModule().assertConfirmationCode(code);
        // nothing left for the two stores' exit hooks to write at once
        again.flush();
        Security.getStore().flush();
    }
}
