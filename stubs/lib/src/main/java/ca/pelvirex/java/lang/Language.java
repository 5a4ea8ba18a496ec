// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.lang;

import java.util.Locale;

/** A language, by its ISO code. */
public class Language {
	private String shortName;

	private Language() {
	}

	public Language(Locale locale) {
		this.shortName = locale.getLanguage();
	}

	public String getShortName() {
		return shortName;
	}

	public String getName() {
		return new Locale(shortName).getDisplayLanguage(Locale.ENGLISH);
	}
}
