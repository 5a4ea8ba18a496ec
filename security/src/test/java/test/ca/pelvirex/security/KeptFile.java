package test.ca.pelvirex.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

/** Keeps a file that the tests share, then puts it back as it was (absent, if it was). */
class KeptFile extends ExternalResource {
	private final Path file;
	private byte[] saved;

	KeptFile(String name) {
		file = Paths.get(name);
	}

	@Override
	protected void before() throws IOException {
		saved = Files.exists(file) ? Files.readAllBytes(file) : null;
	}

	@Override
	protected void after() {
		try {
			if (saved == null)
				Files.deleteIfExists(file);
			else
				Files.write(file, saved);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
