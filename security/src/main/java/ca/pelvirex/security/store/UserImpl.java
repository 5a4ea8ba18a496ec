/*
 * A security user that keeps role and group membership as lists of names and resolves them against
 * the global store each time they are read, dropping names the store no longer knows. Permission
 * checks first try the permissions held directly by the inherited container, then fall back to
 * each resolved role. Per-user modules are cached by resolved class in a transient map and are
 * created through the store on first lookup. init pulls in the required modules and, for ordinary
 * users, copies roles and permissions from the registered template user.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.collection.JournaledArrayList;
import ca.pelvirex.java.collection.JournaledList;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.security.user.UserManagementModuleImpl;
import ca.pelvirex.security.user.UserModule;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

@MapTo.XMLMapTo(value = "user")
public class UserImpl extends PermissionContainerImpl implements User {

	private static final Logger log = Logger.getLogger(UserImpl.class);

	// transient map of (resolved) module class to module
	private final transient Map<Class<?>, UserModule> moduleByClass = new HashMap<Class<?>, UserModule>();
	/**
	 * The annotations route mapping through addModule and getModules, and both of those work on
	 * moduleByClass.
	 */
	@AddMethod("addModule")
	@GetMethod("getModules")
	@Required
	private List<UserModule> modules;

	@XMLNodeType("attribute")
	private String email;

	private String fullName;

	@Required
	private final List<String> roleNames = new JournaledArrayList();

	/**
	 * Resolved the same way by getGroups, which also stores the user after trimming.
	 */
	private final List<String> groupNames = new JournaledArrayList();

	/**
	 * Plain text, kept out of serialized form; setPassword sets it to an empty string when given
	 * null.
	 */
	private transient String password;
	private String passwordHash;

	protected UserImpl() {
		super();
		// See initModules
	}

	public UserImpl(final String name, final String email) {
		super(name);
		setEmail(email);
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Returns the field itself, not a copy, cast so callers can reach the journal operations such
	 * as addQuietly.
	 */
	public JournaledList<String> getRoleNames() {
		return (JournaledList) roleNames;
	}

	public JournaledList<String> getGroupNames() {
		return (JournaledList) groupNames;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public void setFullName(final String fullName) {
		this.fullName = fullName;
	}

	/**
	 * Assert user has role (administrators always pass)
	 *
	 * @param role
	 * @throws PermissionDeniedException
	 */
	@Override
	public void assertRole(final Role role) throws PermissionDeniedException {
		// The call takes no argument, so it does not depend on this user; when it passes, no role
		// name is checked.
		if (Security.isAdministratorUser()) {
			return;
		}
		// Compares stored names directly, without the store lookup hasRole does, so a name the
		// store has dropped still passes here.
		if (!roleNames.contains(role.getName())) {
			throw new PermissionDeniedException("No such role (" + role.getName()
					+ ") in user: " + name);
		}
	}

	@Override
	public void assertPermission(final Permission perm) throws SecurityException {
		// Only a SecurityException from the direct check leads to the role search; other exception
		// types propagate unchanged.
		try {
			super.assertPermission(perm);
			return;
		} catch (final SecurityException e) {
			for (final Role role : getRoles()) {
				if (role.hasPermission(perm)) {
					return;
				}
			}
		}
		throw new PermissionDeniedException("User: " + getName()
				+ " does not have permission: " + perm);

	}

	@Override
	public void assertPermission(final String permName) throws SecurityException {
		// Unlike the Permission overload, this catches any Exception, so any failure of the direct
		// check falls through to the roles.
		try {
			super.assertPermission(permName);
			return;
		} catch (final Exception e) {
			// Built from the name so that each role can be asked with a Permission object.
			final PermissionImpl perm = new PermissionImpl(permName);
			for (final Role role : getRoles()) {
				if (role.hasPermission(perm)) {
					return;
				}
			}
		}
		throw new PermissionDeniedException("User: " + getName()
				+ " does not have permission: " + permName);

	}

	@Override
	public boolean hasRole(final String roleName) {
		// getRoles may trim unknown role names as a side effect of this check.
		for (final Role currRole : getRoles()) {
			if (currRole.getName().equals(roleName)) {
				log.debug(name + " has role: " + roleName);
				return true;
			}
		}
		log.debug(name + " does not have role: " + roleName);
		return false;
	}

	@Override
	public boolean hasRole(final Role role) {
		return hasRole(role.getName());
	}

	@Override
	public boolean hasPermission(final String name) {
		if (super.hasPermission(name)) {
			return true;
		}
		// Reached only when the direct permissions do not grant the name.
		final Permission perm = new PermissionImpl(name);
		for (final Role currRole : getRoles()) {
			if (currRole.hasPermission(perm)) {
				log.debug(getName() + " has permission: " + name);
				return true;
			}
		}
		log.debug(getName() + " does not have permission: " + name);
		return false;
	}

	@Override
	public boolean hasPermission(final Permission perm) {
		if (super.hasPermission(perm)) {
			return true;
		}
		for (final Role currRole : getRoles()) {
			if (currRole.hasPermission(perm)) {
				log.debug(getName() + " has permission: " + perm);
				return true;
			}
		}
		log.debug(getName() + " does not have permission: " + perm);
		return false;
	}

	@Override
	public void addModule(final UserModule module) {
		if (module == null) {
			return;
		}
		// Proxies are keyed by their resolved class, so getModuleByClass finds them under the real
		// implementation class.
		Class<?> aClass = module.getClass();
		if (module instanceof Proxy) {
			aClass = ((Proxy) module).getResolvedClass();
		}
		// A duplicate is only logged; the put below replaces the earlier module for that class.
		if (moduleByClass.containsKey(aClass)) {
			log.debug("already contains module");
		}
		if (module instanceof UserModuleImpl) {
			((UserModuleImpl) module).setOwner(this);
		}
		moduleByClass.put(aClass, module);
	}

	@Override
	public void setEmail(final String email) {
		this.email = email;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public boolean hasPermission(final Class<?> permissionPrefix,
			final String suffix) {
		// For example, a prefix of java.lang.String and a suffix of read check the permission
		// java.lang.String.read.
		return hasPermission(permissionPrefix.getName() + "." + suffix);
	}

	@Override
	public String toString() {
		String rolesStr = "";
		for (final Role role : getRoles()) {
			rolesStr += "\n\t" + role;
		}

		return super.toString() + " roles:" + rolesStr;
	}

	public void setPassword(final String userPassword) {
		if (userPassword == null) {
			password = "";
			passwordHash = null;
		} else {
			// Runs before either field is set, so if it throws, the old password and hash stay in
			// place.
			Security.validatePassword(userPassword);
			password = userPassword;
			passwordHash = Security.getStore().createPasswordHash(this,
					userPassword);
		}

	}

	@Override
	public void addRole(final Role role) {
		// Only the name is recorded; the Role itself is not updated, unlike addGroup, which also
		// updates and stores the group.
		if (!roleNames.contains(role.getName())) {
			roleNames.add(role.getName());
		} else {
			log.warn("Duplicate role member addition prevented",
					new RuntimeException("here"));
		}
	}

	@Override
	public Collection<Role> getRoles() {
		final List<Role> result = new ArrayList<Role>();
		final List<String> toDel = new ArrayList<String>();
		for (final String roleName : roleNames) {
			final Role r = Security.getStore().getRole(roleName);
			if (r == null) {
				log.warn("Trimming unknown role: " + roleName);
				toDel.add(roleName);
			} else {
				result.add(r);
			}
		}
		// Names are collected during the loop and removed afterwards, so the list is not changed
		// while it is being iterated; unlike getGroups, nothing is stored.
		if (!toDel.isEmpty()) {
			roleNames.removeAll(toDel);
		}
		return result;
	}

	@Override
	public boolean removeRole(final Role role) {
		// The role is updated only when the name was present, and it is stored only when it
		// reports that it changed.
		final boolean removed = roleNames.remove(role.getName());
		if (removed) {
			if (role.removeUser(this)) {
				role.store();
			}
		}
		return removed;
	}

	@Override
	public <M extends UserModule> M getModuleByClass(final Class<M> moduleClass) {
		if (moduleByClass.containsKey(moduleClass)) {
			return (M) moduleByClass.get(moduleClass);
		}

		if (moduleClass.equals(UserManagementModuleImpl.class)) {
			if (name.equals("admin")) {
				log.debug("break2 " + name);
			}
		}
		// A null result is not cached, so the next call asks the store again.
		final M module = getStore().createUserModule(moduleClass);
		if (module != null) {
			addModule(module);
		}
		return module;
	}

	@Override
	public boolean hasModuleByClass(final Class<?> moduleClass) {

		// Unlike getModuleByClass, this never creates a module.
		return moduleByClass.containsKey(moduleClass);
	}

	@Override
	public void init() {
		// Creates only the module classes annotated Required.
		for (final Class<? extends UserModule> moduleClass : Security
				.getUserModuleClasses()) {
			if (moduleClass.isAnnotationPresent(Required.class)) {
				getModuleByClass(moduleClass);
			}
		}
		// The default, registered and admin built-in users skip the template copy; any other name
		// receives the template's roles and permissions.
		if (!(name.equals(Security.USER_NAME_DEFAULT)
				|| name.equals(Security.USER_NAME_REGISTERED) || name
				.equals(Security.USER_NAME_ADMIN))) {
			final User template = Security.getRegisteredTemplateUser();
			for (final Role curr : template.getRoles()) {
				// addRole logs a warning with a stack trace for each template role the user
				// already has.
				addRole(curr);
			}
			for (final Permission p : template.getPermissions()) {
				addPermission(p);
			}
		}
	}

	@Override
	public List<UserModule> getModules() {
		// A snapshot copy whose order follows the HashMap and is not specified.
		return new ArrayList<UserModule>(moduleByClass.values());
	}

	@Override
	public boolean isAdminUser() {
		return name.equals(Security.USER_NAME_ADMIN);
	}

	// Adds the name without any store lookup, duplicate warning or journal entry: the LDAP store
	// fills what it read with it.
	void _addRole(final String roleName) {
		getRoleNames().addQuietly(roleName);
	}

	@Override
	public void addRole(final String roleName) {
		// The name is checked before the store lookup, so a role already held costs no fetch.
		if (!roleNames.contains(roleName)) {
			final Role toAdd = Security.getStore().getRole(roleName);
			addRole(toAdd);
		}
	}

	@Override
	public Role getRole(final String roleName) {
		// hasRole resolves through the store, so a name whose role the store no longer knows
		// yields null.
		if (hasRole(roleName)) {
			return Security.getStore().getRole(roleName);
		} else {
			return null;
		}
	}

	@Override
	public List<Group> getGroups() {
		final List<Group> groups = new ArrayList<Group>();
		final List<String> toDel = new ArrayList<String>();
		for (final String gn : groupNames) {
			final Group g = Security.getStore().getGroup(gn);
			if (g == null) {
				log.warn("Trimming unknown group: " + gn);
				toDel.add(gn);
			} else {
				groups.add(g);
			}
		}
		if (!toDel.isEmpty()) {
			groupNames.removeAll(toDel);
			// Persists the trimmed name list.
			store();
		}
		return groups;
	}

	@Override
	public void addGroup(final Group group) {

		// Updates both sides: the name here and the member in the group, which is then stored.
		if (!groupNames.contains(group.getName())) {
			this.groupNames.add(group.getName());
			group.addMember(this);
			group.store();
		}

	}

	/**
	 * The group counterpart of _addRole: the name is added without any store lookup or journal
	 * entry.
	 */
	void _addGroup(final String groupName) {
		getGroupNames().addQuietly(groupName);
	}

	@Override
	public void addGroup(final String groupName) {
		if (!groupNames.contains(groupName)) {
			addGroup(Security.getStore().getGroup(groupName));
		}
	}

	@Override
	public Group getGroup(final String groupName) {
		// Checks names only; a listed name the store has dropped still returns null from the
		// lookup below.
		if (!groupNames.contains(groupName)) {
			return null;
		}
		return Security.getStore().getGroup(groupName);
	}

	@Override
	public void fetchModules() {
		final Collection<Class<? extends UserModule>> moduleClasses = Security
				.getUserModuleClasses();
		for (final Class<? extends UserModule> curr : moduleClasses) {
			getModuleByClass(curr);
		}
	}

	@Override
	public UserManagementModule getManagementModule() {
		return getModuleByClass(UserManagementModuleImpl.class);
	}

	@Override
	public Subject toSubject() {
		// A HashSet, as this user is not Comparable. The Subject is created writable, not
		// read-only.
		final Set<Principal> ps = new HashSet<Principal>();
		ps.add(this);
		final Set<?> pubCreds = new TreeSet<Object>();
		final Set<?> privCreds = new TreeSet<Object>();
		return new Subject(false, ps, pubCreds, privCreds);
	}

	@Override
	public boolean removeGroup(final Group group) {
		// The group is updated only when the name was present, and it is stored only when it
		// reports that it changed.
		final boolean removed = groupNames.remove(group.getName());
		if (removed) {
			if (group.removeMember(this)) {
				group.store();
			}
		}
		return removed;
	}

	@Override
	public boolean removeGroup(final String groupName) {
		// An unknown group returns false and leaves groupNames unchanged, even if the name is
		// listed there.
		final Group group = Security.getStore().getGroup(groupName);
		return group != null && removeGroup(group);
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	void initModules(final List<UserModule> withModules) {
		// The map is cleared first so the given list replaces all modules; each one goes through
		// addModule, which keys proxies by resolved class and sets the owner.
		moduleByClass.clear();
		for (final UserModule m : withModules) {
			addModule(m);
		}
	}
}
