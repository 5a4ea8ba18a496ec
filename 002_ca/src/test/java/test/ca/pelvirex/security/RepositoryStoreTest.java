package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;

import ca.pelvirex.java.lang.Languages;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.lang.LanguageUserModuleImpl;
import ca.pelvirex.security.store.repository.RepositorySecurityStore;
import ca.pelvirex.security.user.User;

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
        User old = Security.getUser("repositoryModuleUser");
        if (old != null)
            old.remove();
        User user = Security.createUser("repositoryModuleUser", "secret1", null);
        LanguageUserModuleImpl module = user.getModuleByClass(LanguageUserModuleImpl.class);
        module.setLanguage(Languages.getLanguageByShortName("de"));
        module.store();
        assertEquals("de", Security.getUser("repositoryModuleUser").getModuleByClass(LanguageUserModuleImpl.class)
                .getLanguageShort());
      }
  }
