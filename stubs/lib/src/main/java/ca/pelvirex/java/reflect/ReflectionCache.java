// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.reflect;

import java.lang.reflect.Constructor;

/** Reflection over one class. */
public class ReflectionCache<T> {
	private final Class<T> type;

	private ReflectionCache(Class<T> type) {
		this.type = type;
	}

	public static <T> ReflectionCache<T> getCache(Class<T> type) {
		return new ReflectionCache<T>(type);
	}

	public boolean eventuallyImplements(Class<?> iface) {
		return iface.isAssignableFrom(type);
	}

	/** A new instance through the declared no-argument constructor; nonPublic lets a protected or private one run. */
	public T construct(boolean nonPublic) throws InstantiationException {
		try {
			Constructor<T> c = type.getDeclaredConstructor();
			if (nonPublic)
				c.setAccessible(true);
			return c.newInstance();
		} catch (InstantiationException e) {
			throw e;
		} catch (Exception e) {
			InstantiationException ie = new InstantiationException("Cannot construct " + type.getName());
			ie.initCause(e);
			throw ie;
		}
	}
}
