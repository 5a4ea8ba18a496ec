package ca.pelvirex.security.acl;

import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.SecurityObject;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;

/**
 * Joins the standard Acl with this project's SecurityObject; ACL is the project type, Acl the
 * java.security one.
 */
public interface ACL extends SecurityObject, Acl
{

	boolean isOwner();

	Enumeration<Permission> getPermissions();

	/**
	 * Boolean counterpart of assertPermission, which throws PermissionDeniedException instead.
	 */
	boolean checkPermission(Permission perm);

	/**
	 * @param perm
	 * @throws PermissionDeniedException
	 */
	void assertPermission(Permission perm) throws PermissionDeniedException;

	/**
	 * @param who - Principal to add an entry for in this acl.
	 * @return the acl entry.
	 */
	AclEntry addEntry(Principal who);

}
