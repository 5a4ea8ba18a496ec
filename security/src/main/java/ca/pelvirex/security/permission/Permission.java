/*
 * Permission contract that extends the standard ACL permission with a declaring class, a full
 * name, roles and a free-form params string. The nested runtime annotations mark types or methods
 * with an access rule, which SecureMethodSpecification reads from methods and enforces.
 */
package ca.pelvirex.security.permission;

import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.SecurityObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;

public interface Permission extends SecurityObject, java.security.acl.Permission
{

	Class<?> getDeclarator();

	String getFullName();

	Collection<Role> getRoles();

	String getParams();

	void setParams(String params);

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE,ElementType.METHOD})
	public @ interface RequiresPermission
	{
		String value() default "invoke";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE,ElementType.METHOD})
	public @ interface AnonymousAccess
	{
		boolean value() default true;
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE,ElementType.METHOD})
	public @ interface AnyUserAccess
	{
		boolean value() default true;
	}

	void assertPermission()
	throws PermissionDeniedException;
	
	boolean hasPermission();
}
