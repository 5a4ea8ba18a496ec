/*
 * Groups PermissionedClass entries under a Java package and its name.
 */
package ca.pelvirex.security.permission;

import java.util.Collection;

public interface PermissionedPackage
{

	Package getDeclaringPackage();

	String getName();

	Collection<PermissionedClass> getPermissionedClasses();

}
