// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.config.entry;

public class StringConfigurationEntry extends ConfigurationEntry {
	public StringConfigurationEntry(String name, String defaultValue, String description) {
		super(name, defaultValue, description);
	}
}
