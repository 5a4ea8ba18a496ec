package test.ca.pelvirex.security;

import ca.pelvirex.java.resource.ResourceValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Registers classes in etc/registry.txt while body runs, then leaves the file as it was. */
class Registered {
	static <T> T with(String type, Callable<T> body, Class<?>... classes) throws Exception {
		KeptFile registry = new KeptFile(ResourceValue.LOCAL_FILE);
		registry.before();
		List<ResourceValue> values = new ArrayList<ResourceValue>();
		for (Class<?> c : classes)
			values.add(new ResourceValue(type, c.getName()));
		ResourceValue.add(values);
		try {
			return body.call();
		} finally {
			registry.after();
		}
	}
}
