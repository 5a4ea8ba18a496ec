// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes calls made on a proxy: a call goes to this interceptor's public method of the same name
 * whose parameters are the call's followed by (Proxy, MethodProxy). define() names, with
 * implement(), the interfaces that the proxy gets.
 */
public abstract class CustomInterceptor {
	public static final Object[] NO_ARGS = new Object[0];
	private final List<Class<?>> interfaces = new ArrayList<Class<?>>();

	protected abstract void define();

	protected void implement(Class<?> iface) {
		interfaces.add(iface);
	}

	List<Class<?>> getInterfaces() {
		interfaces.clear();
		define();
		return interfaces;
	}
}
