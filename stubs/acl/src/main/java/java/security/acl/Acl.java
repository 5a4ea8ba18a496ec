// Stand-in for the JDK API java.security.acl, removed in Java 14: only the members this project calls.
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Acl extends Owner {
	boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException;

	boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException;

	Enumeration<Permission> getPermissions(Principal user);

	Enumeration<AclEntry> entries();

	boolean checkPermission(Principal principal, Permission permission);
}
