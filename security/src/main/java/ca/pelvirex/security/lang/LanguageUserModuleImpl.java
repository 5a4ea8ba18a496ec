/*
 * User module that stores a language, starting from the default language at construction, and
 * reports its full and short names.
 */
package ca.pelvirex.security.lang;

import ca.pelvirex.java.lang.Language;
import ca.pelvirex.java.lang.Languages;
import ca.pelvirex.security.store.UserModuleImpl;
import ca.pelvirex.security.user.LanguageUserModule;

public class LanguageUserModuleImpl extends UserModuleImpl 
implements LanguageUserModule
{
	
	private Language lang;		
	
	protected LanguageUserModuleImpl()
	{
		lang = Languages.getDefaultLanguage();
	}

	@Override
	public String getLanguage()
	{
		return lang.getName();
	}
	@Override
	public String getLanguageShort()
	{
		return lang.getShortName();
	}
	
	@Override
	public void setLanguage(Language lang)
	{
		this.lang = lang;
	}
	
	@Override
	public boolean usesDefaultLanguage()
	{
		// The default is looked up on each call, so changing the default later changes the answer;
		// short names are compared, and lang must not be null.
		return Languages.getDefaultLanguage()
		.getShortName().equals(lang.getShortName());
	}	
}
