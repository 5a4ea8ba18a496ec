package test.ca.pelvirex.security;

import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.cache.CachedSecurityStoreBuilder;
import ca.pelvirex.security.store.repository.RepositorySecurityStore;

import org.junit.Test;

public class CachedRepositoryStoreTest extends StoreTest
  {
    @Test
    public void test()
      {
        RepositorySecurityStore repoStore = new RepositorySecurityStore();
        SecurityStore store = new CachedSecurityStoreBuilder(repoStore).build();
        doTest(store);
      }
  }
