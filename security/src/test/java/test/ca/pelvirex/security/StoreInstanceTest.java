package test.ca.pelvirex.security;

import static org.junit.Assert.*;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.xml.XMLSecurityStore;

import java.io.File;

import org.junit.Test;

/** Security.setStore: the store given is the one used, and it is set once, before first use. */
public class StoreInstanceTest {
	@Test
	public void test() {
		SecurityStore store = new XMLSecurityStore(new File("etc/security"));
		Security.setStore(store);
		assertSame(store, Security.getStore());
		try {
			Security.setStore(new XMLSecurityStore(new File("etc/security")));
			fail("a store set after first use");
		} catch (IllegalStateException e) {
		}
	}
}
