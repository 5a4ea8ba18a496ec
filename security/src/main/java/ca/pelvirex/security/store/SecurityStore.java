/*
 * Declares a store of security objects: users, roles, permissions, groups and ACLs, with create
 * and lookup calls for each, plus update, remove and flush. It extends Authenticator and is marked
 * @Register.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.security.AlreadyExistsException;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.acl.ACL;
import ca.pelvirex.security.acl.ACLEntry;
import ca.pelvirex.security.authenticate.Authenticator;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;

import java.security.Principal;
import java.util.List;

@Register
public interface SecurityStore extends Authenticator {

	public void init();

	public String getName();

	public boolean isEnabled();

	public void assertIsValid();

	public List<? extends User> getUsers();

	/**
	 * Declared to throw AlreadyExistsException when creating the user is refused because it
	 * already exists.
	 */
	public User createUser(String userName, String password, String email) throws AlreadyExistsException;

	public List<? extends Role> getRoles();

	public Role getRole(String roleName);

	public Role createRole(String roleName);

	public List<User> getUsersInRole(String roleName);

	public Permission createPermission(Class<?> type, String name, String... actions);

	public Permission createPermission(Class<?> type, String name);

	public Permission createPermission(String name);

	public Permission getPermission(Class<?> type, String name);

	public Permission getPermission(String name);

	/**
	 * RoleImpl.getUsers treats a null result as an unknown user and removes that name from the
	 * role.
	 */
	public User getUser(String userName);

	public User getUserByEmail(String email);

	public List<? extends Permission> getPermissionsForClass(Class<?> type);

	public List<? extends Permission> getPermissions();

	/**
	 * Returns a boolean outcome, as remove does.
	 */
	public boolean update(SecurityObject object);

	public void flush();

	public boolean remove(SecurityObject object);

	public Group getGroup(String groupName);

	public Group createGroup(String groupName);

	public ACL getACL(String name);

	public ACL createACL();

	public ACL createACL(String name);

	public ACLEntry createACLEntry(Principal id);

	public boolean storedInstanceModified(SecurityObject object);

	public String createPasswordHash(User user, String password);

	/**
	 * The generic parameter ties the returned module's type to the class passed in.
	 */
	public <E extends UserModule> E createUserModule(Class<E> moduleClass);

	public List<User> getUsersByFullName(String fullName);

}
