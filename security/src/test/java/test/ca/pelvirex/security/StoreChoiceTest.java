package test.ca.pelvirex.security;

import static org.junit.Assert.*;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.xml.XMLSecurityStore;

import org.junit.Test;

/**
 * With no store named, Security makes the registered store class of the lowest @Position (none
 * counts as 50). StoreSettingTest and StoreInstanceTest name one; the other tests get the default.
 */
public class StoreChoiceTest {
	public static class Unmarked extends XMLSecurityStore {
	}

	@Position(40)
	public static class Marked extends XMLSecurityStore {
	}

	@Test
	public void test() throws Exception {
		assertEquals(Marked.class,
				Registered.with("securitystore", Security::getStore, Unmarked.class, Marked.class).getClass());
	}
}
