// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.config.entry;

public class IntegerConfigurationEntry extends ConfigurationEntry {
	public IntegerConfigurationEntry(String name, Integer defaultValue, String description) {
		super(name, defaultValue, description);
	}

	public int getIntValue() {
		return Integer.parseInt(getStringValue());
	}
}
