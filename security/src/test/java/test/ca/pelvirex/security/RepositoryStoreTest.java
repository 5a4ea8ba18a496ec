/*
 * Runs the shared StoreTest suite with RepositorySecurityStore and adds two repository checks. One
 * checks that a module stored through its own store call is read back with its user. The other
 * checks that removing a user leaves the database's session count unchanged. Each test picks the
 * store class itself, so it does not depend on the order tests run in.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;

import ca.pelvirex.java.lang.Languages;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.lang.LanguageUserModuleImpl;
import ca.pelvirex.security.store.repository.RepositorySecurityStore;
import ca.pelvirex.security.user.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class RepositoryStoreTest extends StoreTest
  {
    @Test
    public void test()
      {
        doTest(RepositorySecurityStore.class);
      }

    /** A module stored on its own is kept with its user. */
    @Test
    public void moduleStoredAloneIsKept()
      {
        Security.setStoreClass(RepositorySecurityStore.class);
        // A user left by an earlier run is removed, so createUser below starts from a new user.
        User old = Security.getUser("repositoryModuleUser");
        if (old != null)
            old.remove();
        User user = Security.createUser("repositoryModuleUser", "secret1", null);
        LanguageUserModuleImpl module = user.getModuleByClass(LanguageUserModuleImpl.class);
        module.setLanguage(Languages.getLanguageByShortName("de"));
        // Only the module is stored here, never the user, so the read-back below shows that the
        // module alone was stored.
        module.store();
        assertEquals("de", Security.getUser("repositoryModuleUser").getModuleByClass(LanguageUserModuleImpl.class)
                .getLanguageShort());
      }

    /** A removal closes the connection it takes. */
    @Test
    public void removalClosesItsConnection() throws SQLException
      {
        Security.setStoreClass(RepositorySecurityStore.class);
        User user = Security.getUser("repositoryRemovedUser");
        // Any needed creation happens before the first count, so only the removal's connections
        // are measured.
        if (user == null)
            user = Security.createUser("repositoryRemovedUser", "secret1", null);
        int before = sessions();
        user.remove();
        assertEquals(before, sessions());
      }

    static int sessions() throws SQLException
      {
        // Assumes the repository is a JDBCRepository, or the cast throws. This method's own
        // connection is open during both counts, so it cancels out.
        try (Connection c = ((JDBCRepository) RepositoryManager.getRepository()).createSQLConnection();
                ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.sessions"))
          {
            // count(*) always returns exactly one row, so next() is called once with no check.
            rs.next();
            return rs.getInt(1);
          }
      }
  }
