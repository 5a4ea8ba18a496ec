package test.ca.pelvirex.security;

import ca.pelvirex.security.store.repository.RepositorySecurityStore;

import org.junit.Test;

public class RepositoryStoreTest extends StoreTest
  {
    @Test
    public void test()
      {
        doTest(RepositorySecurityStore.class);
      }
  }
