/*
 * Holds an access-control list of owner names and entries, where only owners may rename it or
 * change its entries and owners. getPermissions folds a principal's own entries and those of its
 * groups into one effective set, which checkPermission and assertPermission test against. The
 * overloads without a caller act for Security.currentUser(), who also becomes the first owner in
 * the constructor.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.run.ListEnumeration;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.acl.ACL;
import ca.pelvirex.security.acl.ACLEntry;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ACLImpl extends StoreSecurityObject implements ACL {
	/**
	 * Owners are kept by name, so any principal with a listed name counts as an owner.
	 */
	private final List<String> ownerNames = new ArrayList<String>();
	private final List<AclEntry> entries = new ArrayList<AclEntry>();

	public ACLImpl(String name) {
		super(name);
		ownerNames.add(Security.currentUser().getName());
	}

	public void setName(Principal caller, String name) throws NotOwnerException {
		// Both the caller and the current user must be owners, because the delegated setName
		// checks isOwner() again.
		assertOwner(caller);
		setName(name);
	}

	public void setName(String name) throws PermissionDeniedException {
		if (!isOwner()) {
			throw new PermissionDeniedException("not owner");
		}

		super.setName(name);
	}

	public boolean addEntry(Principal caller, AclEntry entry)
			throws NotOwnerException {
		assertOwner(caller);
		entries.add(entry);
		return true;
	}

	private void assertOwner(Principal caller) throws NotOwnerException {
		if (!isOwner(caller))
			throw new NotOwnerException();
	}

	public boolean removeEntry(Principal caller, AclEntry entry)
			throws NotOwnerException {
		assertOwner(caller);
		return entries.remove(entry);
	}

	private static boolean isFor(AclEntry entry, String name) {
		// An entry whose user or group no longer exists has no principal.
		Principal principal = entry.getPrincipal();
		return principal != null && principal.getName().equals(name);
	}

	/**
	 * Precedence, traced: user entries allow read and deny write; one group entry denies read and
	 * delete; another allows write and delete. Read stays allowed because the user allowed it,
	 * write is removed by the user deny, and delete is removed by the group deny.
	 */
	public Enumeration<Permission> getPermissions(Principal user) {
		List<Permission> userPositivePermissions = new ArrayList<Permission>();
		List<Permission> userNegativePermissions = new ArrayList<Permission>();
		for (AclEntry entry : entries) {
			if (isFor(entry, user.getName())) {
				Enumeration<Permission> entryPs = entry.permissions();
				while (entryPs.hasMoreElements()) {
					Permission p = entryPs.nextElement();
					if (entry.isNegative()) {
						userNegativePermissions.add(p);
					} else {
						userPositivePermissions.add(p);
					}
				}
			}
		}

		List<Permission> groupPositivePermissions = new ArrayList<Permission>();
		List<Permission> groupNegativePermissions = new ArrayList<Permission>();
		User u = Security.getUser(user.getName());
		// A group principal or a removed user has no groups of its own.
		List<Group> gs = u == null ? new ArrayList<Group>() : u.getGroups();
		for (Group g : gs) {
			for (AclEntry entry : entries) {
				if (isFor(entry, g.getName())) {
					Enumeration<Permission> entryPs = entry.permissions();
					while (entryPs.hasMoreElements()) {
						Permission p = entryPs.nextElement();
						// A group deny is recorded only when the user's own entries do not allow
						// the permission; otherwise, unless the user denies it, the permission
						// falls through to the group allows.
						if (entry.isNegative()
								&& !userPositivePermissions.contains(p)) {
							groupNegativePermissions.add(p);
						} else if (userNegativePermissions.contains(p)) {
							// already denied by user...
						} else {
							groupPositivePermissions.add(p);
						}
					}
				}
			}
		}

		List<Permission> perms = new ArrayList<Permission>(
				userPositivePermissions);
		perms.addAll(groupPositivePermissions);
		// User denies are removed last, so they override every allow, while group denies override
		// only group allows.
		perms.removeAll(groupNegativePermissions);
		perms.removeAll(userNegativePermissions);
		return new ListEnumeration<Permission>(perms);
	}

	public Enumeration<AclEntry> entries() {
		return new ListEnumeration<AclEntry>(entries);
	}

	public boolean checkPermission(Principal principal,
			Permission permission) {
		Enumeration<Permission> ps = getPermissions(principal);
		while (ps.hasMoreElements()) {
			Permission p = ps.nextElement();
			// Matching relies on Permission.equals against each member of the effective set.
			if (p.equals(permission)) {
				return true;
			}
		}
		return false;
	}

	public boolean addOwner(Principal caller, Principal owner)
			throws NotOwnerException {
		assertOwner(caller);
		// Returns false when an owner with that name is already listed.
		if (ownerNames.contains(owner.getName())) {
			return false;
		}
		ownerNames.add(owner.getName());
		return true;
	}

	public boolean deleteOwner(Principal caller, Principal owner)
			throws NotOwnerException, LastOwnerException {
		assertOwner(caller);
		return ownerNames.remove(owner.getName());
	}

	public boolean isOwner(Principal owner) {
		return ownerNames.contains(owner.getName());
	}

	public boolean isOwner() {
		User u = Security.currentUser();
		return ownerNames.contains(u.getName());
	}

	public Enumeration<Permission> getPermissions() {
		return getPermissions(Security.currentUser());
	}

	public boolean checkPermission(Permission p) {
		return checkPermission(Security.currentUser(), p);
	}

	public void assertPermission(Permission p)
			throws PermissionDeniedException {
		if (!checkPermission(p)) {
			throw new PermissionDeniedException(p.toString());
		}
	}

	public AclEntry addEntry(Principal p) {
		// This overload checks the current user rather than a caller and throws
		// PermissionDeniedException. It returns an existing entry for a principal of the same name
		// instead of adding a second one, and otherwise creates one through the store.
		if (!isOwner()) {
			throw new PermissionDeniedException("not owner");
		}
		for (AclEntry curr : entries) {
			if (isFor(curr, p.getName())) {
				return curr;
			}
		}

		ACLEntry entry = Security.getStore().createACLEntry(p);
		entries.add(entry);
		return entry;
	}
}
