// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.xml;

import ca.pelvirex.java.util.TextUtil;

public class XMLUtil {
	/** An element name for a class: "UserManagementModuleImpl" gives "user-management-module-impl". */
	public static String makeXMLClassName(Class<?> c) {
		return TextUtil.separateUpcases(c.getSimpleName(), "-").toLowerCase();
	}
}
