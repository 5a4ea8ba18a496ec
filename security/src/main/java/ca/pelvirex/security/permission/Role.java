/*
 * Permission container that also keeps a member list, which can be extended by User or by user
 * name, and offers an assertRole check.
 */
package ca.pelvirex.security.permission;

import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.user.User;

import java.util.List;

public interface Role extends PermissionContainer, SecurityObject
{

	List<User> getUsers();

	List<String> getUserNames();

	boolean removeUser(User user);

	void addUser(String userName);

	void addUser(User user);

	void assertRole()
	throws PermissionDeniedException;

}
