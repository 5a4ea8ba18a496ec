/*
 * Holds one access-control entry: a single user or group principal kept by name, and a list of
 * permission names, optionally marked negative. Principal and permissions are resolved through the
 * Security store each time they are read, so they follow the store's current contents.
 * checkPermission inverts its answer for negative entries.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.run.ListEnumeration;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.SecurityObjectImpl;
import ca.pelvirex.security.acl.ACLEntry;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.security.Principal;
import java.security.acl.Permission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Domain implementation of ACLEntry.
 */
public class ACLEntryImpl extends SecurityObjectImpl implements ACLEntry {
	private String userName;
	private String groupName;
	@XMLNodeType("attribute")
	private Boolean isNegative; // false by default

	private final List<String> permNames = new ArrayList<String>();

	protected ACLEntryImpl() {
	}

	public ACLEntryImpl(Principal forUser) {
		setPrincipal(forUser);
	}

	/**
	 * At most one of userName and groupName is ever set, and User is tested before Group. Returns
	 * false for null, for unsupported types (after logging a warning) and on any call after the
	 * first success.
	 */
	public boolean setPrincipal(Principal principal) {
		if (userName != null || groupName != null) {
			// already set
			return false;
		}

		if (principal == null) {
			return false;
		}

		if (principal instanceof User) {
			userName = principal.getName();
		} else if (principal instanceof Group) {
			groupName = principal.getName();
		} else {
			Security.log.warn("Unhandled principal: " + principal.getName() + " ("
					+ principal.getClass().getName() + ")");
			return false;
		}

		return true;
	}

	public Principal getPrincipal() {
		if (userName != null) {
			return Security.getUser(userName);
		}
		if (groupName != null) {
			return Security.getStore().getGroup(groupName);
		}

		return null;
	}

	public void setNegativePermissions() {
		isNegative = true;
	}

	public boolean isNegative() {
		// A null flag, as on a fresh entry, counts as not negative.
		if (isNegative == null || !isNegative) {
			return false;
		}
		return true;
	}

	public boolean addPermission(Permission permission) {
		// Permissions are matched by their toString text, so a second permission with the same
		// text is a duplicate and returns false.
		if (permNames.contains(permission.toString())) {
			return false;
		}
		permNames.add(permission.toString());
		return true;
	}

	public boolean removePermission(Permission permission) {
		return permNames.remove(permission.toString());
	}

	public boolean checkPermission(Permission permission) {
		// For a negative entry the listed names are the denied ones: with "read" listed, checking
		// "read" gives false and checking "write" gives true.
		if (isNegative()) {
			if (permNames.contains(permission.toString())) {
				return false;
			}
			return true;
		} else {
			return permNames.contains(permission.toString());
		}
	}

	public Enumeration<Permission> permissions() {
		List<Permission> perms = new ArrayList<Permission>();
		// Names the store no longer resolves are skipped, so fewer items can come back than were
		// added.
		for (String pn : permNames) {
			ca.pelvirex.security.permission.Permission p = Security.getStore()
					.getPermission(pn);
			if (p != null) {
				perms.add(p);
			}
		}
		return new ListEnumeration<Permission>(perms);
	}

	public ACLEntry clone() {
		ACLEntryImpl clone = new ACLEntryImpl();
		clone.groupName = this.groupName;
		clone.userName = this.userName;
		clone.isNegative = this.isNegative;
		// The clone gets its own name list, so later changes to either entry do not affect the
		// other.
		clone.permNames.addAll(this.permNames);
		return clone;
	}
}
