// Stand-in for the JDK API java.security.acl, removed in Java 14: only the members this project calls.
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface AclEntry extends Cloneable {
	boolean setPrincipal(Principal user);

	Principal getPrincipal();

	void setNegativePermissions();

	boolean isNegative();

	boolean addPermission(Permission permission);

	boolean removePermission(Permission permission);

	boolean checkPermission(Permission permission);

	Enumeration<Permission> permissions();
}
