// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.objenesis.ObjenesisStd;

/**
 * Makes a cglib subclass of an instance's class that implements Proxy and the interceptors'
 * interfaces. The proxy is made without running a constructor and gets the instance's field
 * values.
 */
public class ProxyBuilder {
	private static final ObjenesisStd objenesis = new ObjenesisStd();
	private final Object instance;
	private final List<CustomInterceptor> interceptors = new ArrayList<CustomInterceptor>();

	public ProxyBuilder(Object instance) {
		this.instance = instance;
	}

	public ProxyBuilder addInterceptor(CustomInterceptor interceptor) {
		interceptors.add(interceptor);
		return this;
	}

	public Object build() {
		final Class<?> resolved = instance instanceof Proxy ? ((Proxy) instance).getResolvedClass()
				: instance.getClass();
		Set<Class<?>> ifaces = new LinkedHashSet<Class<?>>();
		ifaces.add(Proxy.class);
		for (CustomInterceptor i : interceptors)
			ifaces.addAll(i.getInterfaces());
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(resolved);
		enhancer.setInterfaces(ifaces.toArray(new Class<?>[0]));
		enhancer.setCallbackType(MethodInterceptor.class);
		enhancer.setClassLoader(resolved.getClassLoader());
		Class<?> proxyClass = enhancer.createClass();
		Object proxy = objenesis.newInstance(proxyClass);
		((Factory) proxy).setCallback(0, new Dispatcher(resolved, interceptors));
		for (Class<?> c = resolved; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					f.setAccessible(true);
					f.set(proxy, f.get(instance));
				} catch (Exception e) {
					throw new IllegalStateException("Cannot copy field: " + f, e);
				}
			}
		}
		return proxy;
	}

	private static class Dispatcher implements MethodInterceptor {
		/** The handler, if any, of each interceptor class for each method called. */
		private static final Map<List<Object>, Optional<Method>> handlers = new ConcurrentHashMap<List<Object>, Optional<Method>>();
		private final Class<?> resolved;
		private final List<CustomInterceptor> interceptors;

		Dispatcher(Class<?> resolved, List<CustomInterceptor> interceptors) {
			this.resolved = resolved;
			this.interceptors = interceptors;
		}

		@Override
		public Object intercept(Object proxy, Method method, Object[] args, MethodProxy mProxy) throws Throwable {
			if (method.getDeclaringClass() == Proxy.class)
				return resolved;
			for (CustomInterceptor i : interceptors) {
				Method handler = handlers.computeIfAbsent(Arrays.asList(i.getClass(), method),
						k -> Optional.ofNullable(findHandler(i.getClass(), method.getName(), method.getParameterTypes())))
						.orElse(null);
				if (handler != null) {
					Object[] hArgs = new Object[args.length + 2];
					System.arraycopy(args, 0, hArgs, 0, args.length);
					hArgs[args.length] = proxy;
					hArgs[args.length + 1] = mProxy;
					try {
						return handler.invoke(i, hArgs);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
			}
			if (Modifier.isAbstract(method.getModifiers()))
				throw new UnsupportedOperationException("No handler for: " + method);
			return mProxy.invokeSuper(proxy, args);
		}

		private static Method findHandler(Class<?> on, String name, Class<?>[] types) {
			for (Method m : on.getMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (!m.getName().equals(name) || p.length != types.length + 2)
					continue;
				boolean fits = p[types.length] == Proxy.class && p[types.length + 1] == MethodProxy.class;
				for (int k = 0; fits && k < types.length; k++)
					fits = p[k].isAssignableFrom(types[k]);
				if (fits) {
					m.setAccessible(true);
					return m;
				}
			}
			return null;
		}
	}
}
