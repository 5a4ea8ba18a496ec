/*
 * Keeps a user's language setting as a module: the short and full language names, a setter, and a
 * flag for whether the user follows the configured default.
 */
package ca.pelvirex.security.user;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.lang.Language;

public interface LanguageUserModule extends UserModule
  {
    /**
     * Interface fields are static final, so every implementation shares this one entry, keyed
     * defaultLanguage with en as its default.
     */
    StringConfigurationEntry CFG_DEFAULT_LANGUAGE = new StringConfigurationEntry("defaultLanguage", "en", "Default language, alt languages sought if they differ from this.");

    public String getLanguageShort();
    public String getLanguage();

    public void setLanguage(Language lang);

    public boolean usesDefaultLanguage();
  }
