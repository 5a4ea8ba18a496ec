package test.ca.pelvirex.security;

import ca.pelvirex.security.store.xml.XMLSecurityStore;

import org.junit.Test;

/**
 * Runs the full StoreTest sequence against XMLSecurityStore.
 */
public class XMLStoreTest extends StoreTest {
	@Test
	public void test(){
		doTest(XMLSecurityStore.class);
	}
}
