// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.config.entry;

/**
 * A named setting: the System property of that name, else what setValue set, else the default.
 */
public abstract class ConfigurationEntry {
	private final String name;
	private final String description;
	private final Object defaultValue;
	private Object value;

	protected ConfigurationEntry(String name, Object defaultValue, String description) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.description = description;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getStringValue() {
		String property = System.getProperty(name);
		if (property != null)
			return property;
		Object v = value != null ? value : defaultValue;
		if (v instanceof Class)
			return ((Class<?>) v).getName();
		return v == null ? null : v.toString();
	}

	public String getDisplayName() {
		return name + " (" + description + ")";
	}
}
