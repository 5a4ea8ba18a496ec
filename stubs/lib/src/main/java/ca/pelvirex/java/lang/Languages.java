// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.lang;

import java.util.Locale;

public class Languages {
	public static Language getDefaultLanguage() {
		return new Language(Locale.getDefault());
	}

	public static Language getLanguageByShortName(String shortName) {
		return new Language(new Locale(shortName));
	}
}
