/*
 * Checks that permission assertions inside a SecureThread run as that thread's user. test loads
 * the tester user and checks its role and permissions, then runs this object as the body of a
 * SecureThread for that user and joins it. SecureThread.run catches any Throwable into exception,
 * so a failure inside run, including the AssertionError from Assert.fail, reaches test only
 * through st.exception.
 */
package test.ca.pelvirex.security;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;

import org.junit.Assert;
import org.junit.Test;

public class AssertionTest implements Runnable
  {
    static // Make output nicer
      {
        LogManager.loadLogging();
      }
    /**
     * Set by test before testGetUser reads it, so testGetUser must not be called first.
     */
    private SecurityStore store;
    @Test
    public void test()
      {
        store = Security.getStore();
        User testU = testGetUser();
        SecureThread st = new SecureThread(testU, this);
        st.start();
        try
          {
            st.join();
          }
        catch (InterruptedException e)
          {
          }
        // Without this rethrow, a failing body would still let the test pass, because the thread
        // keeps its error instead of propagating it.
        if (st.exception != null)
          throw new AssertionError("Failed in the secure thread", st.exception);
        System.out.println("Done");
      }
    private User testGetUser()
      {
        User testU = store.getUser(StoreTest.USER_TESTER);
        if (testU == null)
          Assert.fail("Expected a user: testUser");
        Role testR = testU.getRole(StoreTest.ROLE_TESTER);
        if (testR == null)
          Assert.fail("Role not fetched: testRole");
        if (!testR.hasPermission(StoreTest.PERM_ROLE_TEST))
          Assert.fail("Role did not have permission: "+StoreTest.PERM_ROLE_TEST);
        // The user must report its own permission and also the one its role holds.
        if (!testU.hasPermission(StoreTest.PERM_USER_TEST))
          Assert.fail("User did not have permission: "+StoreTest.PERM_USER_TEST);
        if (!testU.hasPermission(StoreTest.PERM_ROLE_TEST))
          Assert.fail("User did not have permission: "+StoreTest.PERM_ROLE_TEST);
        return testU;
      }
    public void run()
      {
        // A null, default or administrator user means the thread did not switch to the tester
        // user, so the assertions below would prove nothing.
        User u = Security.currentUser();
        if (u == null
            || u.getName().equals(Security.getDefaultUser().getName())
            || u.getName().equals(Security.getAdministratorUser().getName()))
          {
            Assert.fail("Invalid user: "+u);
          }
        Security.assertPermission(StoreTest.PERM_ROLE_TEST);
        Security.assertPermission(StoreTest.PERM_USER_TEST);
      }
  }
