// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.config.entry;

public class ClassConfigurationEntry extends ConfigurationEntry {
	public ClassConfigurationEntry(String name, Class<?> defaultValue, String description) {
		super(name, defaultValue, description);
	}

	/** The named class, or null when none is named. */
	public Class<?> getClassValue() throws ClassNotFoundException {
		String className = getStringValue();
		if (className == null || className.isEmpty())
			return null;
		return Class.forName(className);
	}
}
