/*
 * Holder of a list of permissions that can be added, removed by object or by name, and checked by
 * name, by class plus name, or by object. Each boolean check has an assert counterpart that
 * reports failure by throwing instead of returning false.
 */
package ca.pelvirex.security.permission;

import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.SecurityObject;

import java.util.List;

public interface PermissionContainer extends SecurityObject
{
	List<? extends Permission> getPermissions();

	void addPermission(Permission perm);

	boolean hasPermission(String name);

	boolean hasPermission(Class<?> clazz, String name);

	boolean hasPermission(Permission perm);

	void assertPermission(Permission perm)
	throws PermissionDeniedException;
	
	void assertPermission(String perm)
	throws PermissionDeniedException;

	void assertPermission(Class<?>  defClass, String name)
	throws PermissionDeniedException;

	boolean removePermission(Permission perm);
	
	boolean removePermission(String perm);

	void assertPermission(Class<?> defClass);

}
