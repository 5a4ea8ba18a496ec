/*
 * Stores permissions in two places: a journaled list exposed by getPermissions, and a transient
 * map keyed by full name that every lookup uses. addPermission fills both and the removePermission
 * methods clear both. The hasPermission and assertPermission methods answer from the map with
 * administrator shortcuts, and the class- and string-based overloads build Permission objects
 * through the Security store.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.collection.JournaledArrayList;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.PermissionContainer;
import ca.pelvirex.security.user.User;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class PermissionContainerImpl extends StoreSecurityObject
		implements
		PermissionContainer {
	private static final Logger log = Logger
			.getLogger(PermissionContainerImpl.class);

	@GetMethod("getPermissions")
	@AddMethod("addPermission")
	@Required
	private final List<Permission> permissions = new JournaledArrayList<Permission>();

	/**
	 * Only addPermission puts entries here; adding two permissions with the same full name leaves
	 * both in the list but only the later one in the map.
	 */
	private transient final Map<String, Permission> permissionByFullName = new TreeMap<String, Permission>();

	protected PermissionContainerImpl() {
	}

	protected PermissionContainerImpl(String name) {
		super(name);
	}

	public void addPermission(Permission permission) {

		permissions.add(permission);
		permissionByFullName.put(permission.getFullName(), permission);
		if (log.isDebugEnabled()) {
			log.debug("Added permission: " + permission);
		}
	}

	public void addPermissions(List<? extends Permission> ps) {
		for (Permission p : ps)
			addPermission(p);
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public void addPermission(String name) {
		addPermission(Security.getStore().createPermission(name));
	}

	public void addPermission(Class<?> prefix, String suffix) {
		addPermission(Security.getStore().createPermission(prefix, suffix));
	}

	public void assertPermission(Permission perm) throws SecurityException {
		// The bypass tests whether the current user is an administrator, whereas hasPermission
		// tests this container itself when it is a User.
		if (Security.isAdministratorUser()) {
			return;
		}
		if (!hasPermission(perm)) {
			throw new SecurityException("There is no such permission: "
					+ perm.getName());
		}
	}

	public void assertPermission(String name) throws SecurityException {
		if (Security.isAdministratorUser()) {
			return;
		}
		if (!hasPermission(name)) {
			throw new SecurityException("There is no such permission: " + name);
		}
	}

	public boolean hasPermission(String name) {
		if (this instanceof User && ((User) this).isAdminUser()) {
			return true;
		}
		return permissionByFullName.containsKey(name);
	}

	public boolean hasPermission(Class<?> permissionPrefix, String suffix) {
		// The name is the class name, a dot and the suffix: com.x.Foo with "read" gives
		// "com.x.Foo.read".
		return hasPermission(permissionPrefix.getName() + "." + suffix);
	}

	public boolean hasPermission(Permission perm) {
		if (this instanceof User && ((User) this).isAdminUser()) {
			return true;
		}
		// In order: a null request is granted; an unknown full name is refused; a request without
		// params, or a held permission without params, matches; otherwise the params strings must
		// be equal.
		if (perm == null)
			return true;
		Permission found = permissionByFullName.get(perm.getFullName());
		if (found == null) {
			return false;
		}
		if (perm.getParams() == null)
			return true;// no params required
		if (found.getParams() == null)
			return true;// all params allowed;

		return found.getParams().equals(perm.getParams());
	}

	public String toString() {
		String permsStr = "";
		// The map is a TreeMap, so permissions are listed sorted by full name.
		for (Iterator<Permission> i = permissionByFullName.values().iterator(); i
				.hasNext();) {
			permsStr += i.next() + "\n\t";
		}

		return super.toString() + " perms:\n\t" + permsStr;
	}

	public boolean removePermission(Permission permission) {
		for (Permission p : permissions) {
			// The break limits removal to the first list entry with that full name.
			if (p.getFullName().equals(permission.getFullName())) {
				permissions.remove(p);
				break;
			}

		}
		// The result reflects the map only, so a name present just in the list still returns
		// false.
		if (permissionByFullName.remove(permission.getFullName()) != null)
			return true;
		return false;
	}

	public boolean removePermission(String name) {
		for (Permission p : permissions) {
			if (p.getFullName().equals(name)) {
				permissions.remove(p);
				break;
			}
		}
		if (permissionByFullName.remove(name) != null)
			return true;
		return false;
	}

	public void assertPermission(Class<?> inClass, String name)
			throws PermissionDeniedException {
		assertPermission(Security.declarePermission(inClass, name));
	}

	@Override
	public void assertPermission(Class<?> invokePermissionClass) {
		// Shorthand for the permission named "invoke" declared by the given class.
		assertPermission(invokePermissionClass, "invoke");
	}
}
