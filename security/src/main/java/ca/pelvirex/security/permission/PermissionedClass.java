/*
 * Links a Java class to its permissions, its name and its enclosing PermissionedPackage.
 */
package ca.pelvirex.security.permission;

import java.util.Collection;

public interface PermissionedClass
{

	Class<?> getForClass();

	PermissionedPackage getPermissionedPackage();

	Collection<Permission> getPermissions();

	String getName();
	
}
