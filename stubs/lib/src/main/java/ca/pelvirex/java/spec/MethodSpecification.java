// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.spec;

import ca.pelvirex.java.spec.argument.ArgumentContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/** Describes a method and invokes it with the values a context holds for its parameters. */
public class MethodSpecification {
	protected Method method;

	protected MethodSpecification() {
	}

	public MethodSpecification(Method method) throws SpecificationException {
		this.method = method;
		introspectMethodSpec();
	}

	protected void introspectMethodSpec() throws SpecificationException {
		method.setAccessible(true);
	}

	public String getSignature() {
		StringBuilder sb = new StringBuilder(method.getName()).append("(");
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++)
			sb.append(i > 0 ? ", " : "").append(types[i].getSimpleName());
		return sb.append(")").toString();
	}

	/** Each parameter takes the context's value of the parameter's name. */
	public Object invoke(Object on, ArgumentContext ctx)
			throws IllegalArgumentException, IllegalAccessException, Throwable {
		Parameter[] params = method.getParameters();
		Object[] values = new Object[params.length];
		for (int i = 0; i < params.length; i++)
			values[i] = ctx.getValue(params[i].getName());
		try {
			return method.invoke(on, values);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
