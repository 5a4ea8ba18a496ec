package test.ca.pelvirex.security;

import static org.junit.Assert.*;

import ca.pelvirex.security.Security;

import org.junit.Test;

/** The storeClass setting, read when Security is first loaded, names the store class. */
public class StoreSettingTest {
	@Test
	public void test() {
		System.setProperty("storeClass", StoreChoiceTest.Unmarked.class.getName());
		assertEquals(StoreChoiceTest.Unmarked.class, Security.getStore().getClass());
	}
}
