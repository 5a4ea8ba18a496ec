package ca.pelvirex.security.store;

import ca.pelvirex.java.collection.JournaledArrayList;
import ca.pelvirex.java.collection.JournaledList;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.user.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Membership is held as user names, not User objects; getUsers resolves them through the store
 * each time it is called.
 */
@MapTo.XMLMapTo(value = "role")
public class RoleImpl extends PermissionContainerImpl implements Role {

	private static final Logger log = Logger.getLogger(RoleImpl.class);

	protected RoleImpl() {
		super();
	}

	public RoleImpl(String name) {
		super(name);
	}

	private final JournaledList<String> userNames = new JournaledArrayList<String>();

	@Override
	public JournaledList<String> getUserNames() {
		return userNames;
	}

	/**
	 * Looks up every user holding this role in the store.
	 */
	@Override
	public List<User> getUsers() {
		List<User> users = new ArrayList<User>();
		List<String> toDel = new ArrayList<String>();
		for (String uname : userNames) {
			// One store lookup per name; the result keeps the order of userNames. Names of users
			// that no longer exist are trimmed after the loop.
			User u = getStore().getUser(uname);
			if (u == null) {
				log.warn("Trimming unknown user: " + uname);
				toDel.add(uname);
			} else {
				users.add(u);
			}
		}
		if (!toDel.isEmpty()) {
			userNames.removeAll(toDel);
		}
		return users;
	}

	@Override
	public boolean removeUser(User user) {
		// The user's own role list is changed only when this role listed the user, and the user is
		// stored only if that removal reports a change.
		boolean removed = userNames.remove(user.getName());
		if (removed) {
			if (user.removeRole(this)) {
				user.store();
			}
		}
		return removed;
	}

	@Override
	public void addUser(String user) {
		addUser(Security.getStore().getUser(user));
	}

	@Override
	public void addUser(User user) {
		// Names stay unique; a repeat is not added but is logged with the caller's stack trace.
		if (!userNames.contains(user.getName())) {
			userNames.add(user.getName());
		} else {
			log.warn("Duplicate role addition attempted from", new RuntimeException("here"));
		}
	}

	/**
	 * Adds the user name silently, ignoring duplicates, with no journal entry.
	 * 
	 * @param userName
	 */
	void _addUser(String userName) {
		userNames.addQuietly(userName);
	}

	@Override
	public void assertRole() throws PermissionDeniedException {
		// Membership is a name match against the current user.
		if (!getUserNames().contains(Security.currentUser().getName())) {
			throw new PermissionDeniedException("User does not have role: " + getName());
		}
	}

}
