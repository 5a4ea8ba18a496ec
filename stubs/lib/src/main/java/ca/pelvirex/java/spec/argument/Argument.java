// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.spec.argument;

/** A named argument; its instance value is the default when a context gives none. */
public class Argument {
	private final String name;
	private final String description;
	private Object instanceValue;

	public Argument(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public void setInstanceValue(Object value) {
		this.instanceValue = value;
	}

	public String getValueAsString(ArgumentContext ctx) {
		Object v = ctx.hasValue(name) ? ctx.getValue(name) : instanceValue;
		return v == null ? null : v.toString();
	}

	@Override
	public String toString() {
		return name + "\t" + description;
	}
}
