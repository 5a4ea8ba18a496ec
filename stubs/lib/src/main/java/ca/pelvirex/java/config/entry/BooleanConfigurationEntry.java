// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.config.entry;

public class BooleanConfigurationEntry extends ConfigurationEntry {
	public BooleanConfigurationEntry(String name, Boolean defaultValue, String description) {
		super(name, defaultValue, description);
	}

	public boolean getBooleanValue() {
		return Boolean.parseBoolean(getStringValue());
	}
}
