package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;

import ca.pelvirex.security.store.xml.XMLSecurityStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs the full StoreTest sequence against XMLSecurityStore.
 */
public class XMLStoreTest extends StoreTest {
	@Test
	public void test(){
		doTest(XMLSecurityStore.class);
	}

	/** A file that fails to load is set aside, so the next flush does not write over it. */
	@Test
	public void damagedFileIsSetAside() throws IOException {
		File dir = Files.createTempDirectory("damaged").toFile();
		Files.write(new File(dir, "permissions.xml").toPath(), "<list><permission".getBytes());
		XMLSecurityStore damaged = new XMLSecurityStore(dir);
		damaged.init();
		damaged.createPermission(XMLStoreTest.class, "added");
		damaged.flush();
		assertEquals("<list><permission", new String(Files.readAllBytes(new File(dir, "permissions.xml.broken").toPath())));
	}
}
