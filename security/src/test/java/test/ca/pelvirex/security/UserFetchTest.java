/*
 * Checks that a user's module settings survive a store and re-fetch, running the whole check with
 * administrator rights through Security.runAsAdmin. run() deletes any user named module-test,
 * creates a new one, marks it confirmed and as needing a password change, sets its language to
 * French, and stores it. It then fetches the user again and checks that all three values came
 * back, logging the user before and after.
 */
package test.ca.pelvirex.security;

import ca.pelvirex.java.lang.Languages;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.test.UnitTest;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.lang.LanguageUserModuleImpl;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.user.LanguageUserModule;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.xml.io.ClassTransformer;

import org.apache.log4j.Logger;
import org.junit.Test;

public class UserFetchTest extends UnitTest implements Runnable{

    private static Logger log = LogManager.declareLogger();
    
    @Test
    public void testUserFetch() throws Exception{
        // Security.runAsAdmin calls run() on this object.
        Security.runAsAdmin(this);
    }

    public void run() {
        testSection("fetch user");
        SecurityStore store = Security.getStore();
        System.out.println("Using store: " + store.getClass().getName());
        
        // Removes a user left by an earlier run; if one is still found afterwards, a failing check
        // is recorded.
        User testU = Security.getUser("module-test");
        if(testU != null){
            testU.remove();
        }
        testU = Security.getUser("module-test");
        if(testU != null){
            test("Removed user", false);
        }
        // Created with only a name and an email, no password.
        testU = Security.createUser("module-test", "module-test@mail.example");
        UserManagementModule umm = testU.getManagementModule();
        umm.setPasswordChangeRequired();
        umm.setConfirmed(true);

        LanguageUserModule lum = testU.getModuleByClass(LanguageUserModuleImpl.class);
        lum.setLanguage(Languages.getLanguageByShortName("fr"));
        
        // The module settings are saved together with the user, so the fetch below can check that
        // they come back.
        testU.store();
        
        test("Added user with user management module and language module", true);
        
        log.info("Created user:\n" + new ClassTransformer(testU).toString());
        testU = Security.getUser("module-test");
        if(test("Fetched user", testU != null)){

            umm = testU.getManagementModule();
            test("Is confirmed", umm.isConfirmed());
            test("Is password change required", umm.passwordChangeRequired());
            
            lum = testU.getModuleByClass(LanguageUserModuleImpl.class);
            // Compared by short name, matching the "fr" used to look up the language when setting
            // it.
            test("Language set correctly", "fr".equals(lum.getLanguageShort()));
            log.info("Fetched user:\n" + new ClassTransformer(testU).toString());
        }
        // Called inside run(), so the results are finished on the thread runAsAdmin uses.
        testsFinish();
    }

}
