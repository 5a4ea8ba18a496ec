package test.ca.pelvirex.security;

import ca.pelvirex.java.resource.ResourceValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Registers classes in etc/registry.txt while body runs, then leaves the file as it was. */
class Registered {
	static <T> T with(String type, Callable<T> body, Class<?>... classes) throws Exception {
		Path file = Paths.get(ResourceValue.LOCAL_FILE);
		byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
		List<ResourceValue> values = new ArrayList<ResourceValue>();
		for (Class<?> c : classes)
			values.add(new ResourceValue(type, c.getName()));
		ResourceValue.add(values);
		try {
			return body.call();
		} finally {
			if (before == null)
				Files.delete(file);
			else
				Files.write(file, before);
		}
	}
}
