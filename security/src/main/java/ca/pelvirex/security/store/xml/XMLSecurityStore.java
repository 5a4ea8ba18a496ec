/*
 * Keeps users, roles, permissions, groups and ACLs in five in-memory maps and saves each set as an
 * XML file under baseDir. Maps are keyed by name, except permissions, which are keyed by full
 * name. doInit fills the maps from the files, and a file that fails to load is renamed so it is
 * not used. Each change to a map marks it modified and starts the shared Flusher. After a quiet
 * period the Flusher calls flush, which rewrites only the files whose maps were marked.
 */
package ca.pelvirex.security.store.xml;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.acl.ACL;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.GroupImpl;
import ca.pelvirex.security.store.PermissionImpl;
import ca.pelvirex.security.store.RoleImpl;
import ca.pelvirex.security.store.SecurityStoreImpl;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Security store that persists its objects as XML files.
 *
 */
@Position(25)
public class XMLSecurityStore extends SecurityStoreImpl {

	/**
	 * Debounces writes. Each map change calls start(), which pushes lastChange to now. The thread
	 * flushes once five seconds pass with no further change. Example: changes at 0 s and 3 s give
	 * one flush at about 8 to 9 s.
	 */
	public class Flusher implements Runnable {

		/**
		 * Time in milliseconds of the latest change. Zero means no flush is pending.
		 */
		public long lastChange = 0;
		/**
		 * True while a polling thread is alive. start reads it to avoid a second thread, and run's
		 * finally clears it so a later change starts a new thread.
		 */
		private boolean running = false;

		public Flusher() {
		}

		@Override
		public void run() {
			running = true;
			try {
				// The loop ends when lastChange is 0. That happens after a flush, or if the value
				// was cleared before the thread first checks it.
				while (lastChange > 0) {
					// Example: with lastChange at 10000, the check first passes at 15001. Because
					// the loop sleeps one second between checks, the flush runs up to a second
					// after the five-second mark.
					if (lastChange + 5 * 1000 < System.currentTimeMillis()) {
						lastChange = 0;
						flush();
						return;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
			} finally {
				// This reset runs after flush. A change made during flush sets lastChange, but
				// this thread is already finishing and discards it. The map stays marked and is
				// written by whichever flush comes next.
				lastChange = 0;
				running = false;
			}
		}

		public synchronized void start() {
			lastChange = System.currentTimeMillis();
			// A thread already polling will see the new lastChange, so a second thread is not
			// started.
			if (running)
				return;

			// A daemon thread does not keep the JVM running, so changes still waiting when the JVM
			// exits are not written by this thread.
			Thread thread = new Thread(this, "security-flusher");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Being a TreeMap, its values come out in key order, which sets the order of the lists this
	 * store returns and writes. put, remove, putAll and clear each mark the map and start the
	 * flusher.
	 */
	class ModifiedMap<K, V> extends TreeMap<K, V> {

		private static final long serialVersionUID = 1L;
		private boolean modified = false;

		public V put(K key, V value) {
			V v = super.put(key, value);
			setModified();
			return v;
		}

		private void setModified() {
			modified = true;
			flusher.start();
		}

		/**
		 * Removing a key that is absent still marks the map and starts the flusher.
		 */
		public V remove(Object key) {
			V v = super.remove(key);
			setModified();
			return v;
		}

		public void putAll(Map<? extends K, ? extends V> map) {
			super.putAll(map);
			setModified();
		}

		public void clear() {
			super.clear();
			setModified();
		}

		/**
		 * Reads and clears the flag in one call, so flush writes a map only if it changed since
		 * the last flush took the flag.
		 */
		public boolean takeModified() {
			boolean wasMod = modified;
			if (wasMod)
				modified = false;

			return wasMod;
		}
	}

	private static final Logger log = Logger.getLogger(XMLSecurityStore.class);
	File baseDir = new File("etc/security");
	private final ModifiedMap<String, User> userByName = new ModifiedMap<String, User>();
	private final ModifiedMap<String, Role> roleByName = new ModifiedMap<String, Role>();
	private final ModifiedMap<String, Permission> permByName = new ModifiedMap<String, Permission>();
	private final ModifiedMap<String, Group> groupByName = new ModifiedMap<String, Group>();
	private final ModifiedMap<String, ACL> aclByName = new ModifiedMap<String, ACL>();

	/**
	 * One flusher serves all five maps, so changes to any of them share one delay and one flush.
	 */
	private final transient Flusher flusher = new Flusher();

	public XMLSecurityStore() {
		baseDir = new File("etc/security");
	}

	/**
	 * this() sets the default, a path relative to the working directory, and the given directory
	 * then replaces it.
	 */
	public XMLSecurityStore(File baseDir) {
		this();
		this.baseDir = baseDir;
	}

	@Override
	protected void doInit() {
		loadUsers();
		loadRoles();
		loadPermissions();
		loadGroups();
		loadACLs();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadPermissions() {
		File permsFile = new File(baseDir, "permissions.xml");
		if (permsFile.exists()) {
			try {
				// The file holds a serialized list. The raw cast goes unchecked until the loop
				// touches each element as a Permission.
				List<Permission> perms = (List) new ClassTransformer(
						ArrayList.class).from(permsFile);
				for (Permission perm : perms) {
					perm.setStore(this);
					// Keyed by full name, as getPermission, doUpdate and doRemove use.
					permByName.put(perm.getFullName(), perm);
				}
				// The count is of distinct keys. When a file repeats a name, the later entry
				// replaces the earlier one.
				log.info("Loaded " + permByName.size() + " permissions from: "
						+ permsFile.getAbsolutePath());
			} catch (Exception e) {
				setAside(permsFile, e);
			}

		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadRoles() {
		File rolesFile = new File(baseDir, "roles.xml");
		if (rolesFile.exists()) {
			try {
				List<Role> roles = (List) new ClassTransformer(
						ArrayList.class).from(rolesFile);
				for (Role role : roles) {
					role.setStore(this);
					roleByName.put(role.getName(), role);
				}

				log.info("Loaded " + roleByName.size() + " roles from: "
						+ rolesFile.getAbsolutePath());
			} catch (Exception e) {
				setAside(rolesFile, e);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadACLs() {
		File aclsFile = new File(baseDir, "ACLs.xml");
		if (aclsFile.exists()) {
			try {
				List<ACL> acls = (List) new ClassTransformer(
						ArrayList.class).from(aclsFile);
				for (ACL acl : acls) {
					acl.setStore(this);
					aclByName.put(acl.getName(), acl);
				}

				log.info("Loaded " + aclByName.size() + " ACLs from: "
						+ aclsFile.getAbsolutePath());
			} catch (Exception e) {
				setAside(aclsFile, e);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadUsers() {
		File usersFile = new File(baseDir, "users.xml");
		if (usersFile.exists()) {
			try {
				List<User> users = (List) new ClassTransformer(
						ArrayList.class).from(usersFile);
				for (User u : users) {
					u.setStore(this);
					userByName.put(u.getName(), u);
				}

				log.info("Loaded " + userByName.size() + " users from: "
						+ usersFile.getAbsolutePath());
			} catch (Exception e) {
				setAside(usersFile, e);
			}
		}
	}

	/**
	 * Sets aside a file that failed to load, so that the next flush does not write over what it
	 * held.
	 */
	private void setAside(File file, Exception e) {
		log.error("Error loading from: " + file.getAbsolutePath(), e);

		// Set aside the possibly damaged file
		File brokenFile = new File(baseDir, file.getName() + ".broken");
		// If the rename fails, only the error above is logged and the file stays where it was.
		if (file.renameTo(brokenFile)) {
			log.warn("Ignored and renamed broken file to: "
					+ brokenFile.getAbsolutePath());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadGroups() {
		File groupsFile = new File(baseDir, "groups.xml");
		if (groupsFile.exists()) {
			try {
				List<Group> groups = (List) new ClassTransformer(
						ArrayList.class).from(groupsFile);
				for (Group g : groups) {
					g.setStore(this);
					groupByName.put(g.getName(), g);
				}

				log.info("Loaded " + groupByName.size() + " groups from: "
						+ groupsFile.getAbsolutePath());
			} catch (Exception e) {
				setAside(groupsFile, e);
			}
		}
	}

	@Override
	public List<? extends User> getUsers() {
		// A new list in name order. Changing it does not touch the map.
		return new ArrayList<User>(userByName.values());
	}

	@Override
	protected User doCreateUser(String name, String pass, String email) {
		// The superclass builds the user, and putting it here marks the user map for the next
		// flush.
		User u = super.doCreateUser(name, pass, email);
		userByName.put(u.getName(), u);
		return u;
	}

	@Override
	protected boolean doRemove(SecurityObject obj) {
		// Matching is done on the implementation classes. Any other object is logged and false is
		// returned.
		if (obj instanceof UserImpl)
			return removeUser(((UserImpl) obj).getName());
		else if (obj instanceof RoleImpl)
			return removeRole(((Role) obj).getName());
		else if (obj instanceof PermissionImpl)
			return removePermission(((Permission) obj).getFullName());
		else if (obj instanceof GroupImpl)
			return removeGroup(((Group) obj).getName());

		log.warn("Tried to remove unknown object: " + obj + " ("
				+ obj.getClass().getName() + ")");
		return false;
	}

	protected boolean removeUser(String userName) throws SecurityException {
		// True only when a user under that name was present.
		return userByName.remove(userName) != null;
	}

	protected boolean removeRole(String roleName) {
		return roleByName.remove(roleName) != null;
	}

	protected boolean removeGroup(String groupName) {
		return groupByName.remove(groupName) != null;
	}

	protected boolean removePermission(String permName) {
		return permByName.remove(permName) != null;
	}

	@Override
	public List<? extends Role> getRoles() {
		return new ArrayList<Role>(roleByName.values());
	}

	@Override
	public Role getRole(String name) {
		return roleByName.get(name);
	}

	@Override
	public List<User> getUsersInRole(String roleName) {
		Role r = roleByName.get(roleName);
		if (r != null)
			return r.getUsers();

		// An unknown role gives a new empty list, not null.
		return new ArrayList<User>();
	}

	@Override
	public Permission getPermission(String name) {
		return permByName.get(name);
	}

	@Override
	public User getUser(String name) throws SecurityException {
		return userByName.get(name);
	}

	@Override
	public User getUserByEmail(String email) throws SecurityException {
		// Returns the first match in name order. Users whose email is null never match.
		for (User u : userByName.values()) {
			if (email.equals(u.getEmail()))
				return u;
		}

		return null;
	}

	@Override
	public List<? extends Permission> getPermissionsForClass(Class<?> forClass) {
		List<Permission> perms = new ArrayList<Permission>();
		for (Permission p : permByName.values()) {
			// The full name is the class name, a dot, then the permission's name.
			if (p.getFullName().startsWith(forClass.getName() + "."))
				perms.add(p);
		}
		return perms;
	}

	@Override
	public List<? extends Permission> getPermissions() {
		return new ArrayList<Permission>(permByName.values());
	}

	@Override
	public Group getGroup(String name) {
		return groupByName.get(name);
	}

	@Override
	public synchronized void flush() {
		if (userByName.takeModified())
			flushUsers();

		if (roleByName.takeModified())
			flushRoles();

		if (permByName.takeModified())
			flushPermissions();

		if (groupByName.takeModified())
			flushGroups();

		if (aclByName.takeModified())
			flushACLs();

		log.info("Flushed security objects to xml");
	}

	private void flushPermissions() {
		File permsFile = new File(baseDir, "permissions.xml");
		try {
			// A copy of the values is written, so the map is not read while serializing.
			new ClassTransformer<List<Permission>>(new ArrayList<Permission>(
					permByName.values())).to(permsFile);
		} catch (Exception e) {
			e.printStackTrace();
			// Marked dirty again, so a later flush writes the changes.
			permByName.setModified();
		}

	}

	private void flushACLs() {
		File aclsFile = new File(baseDir, "ACLs.xml");
		try {
			new ClassTransformer<List<ACL>>(new ArrayList<ACL>(aclByName
					.values())).to(aclsFile);
		} catch (Exception e) {
			e.printStackTrace();
			aclByName.setModified();
		}

	}

	private void flushGroups() {
		File groupsFile = new File(baseDir, "groups.xml");
		try {
			new ClassTransformer<List<Group>>(new ArrayList<Group>(groupByName
					.values())).to(groupsFile);
		} catch (Exception e) {
			e.printStackTrace();
			groupByName.setModified();
		}

	}

	private void flushRoles() {
		File rolesFile = new File(baseDir, "roles.xml");
		try {
			new ClassTransformer<List<Role>>(new ArrayList<Role>(roleByName.values())).to(rolesFile);
		} catch (Exception e) {
			e.printStackTrace();
			roleByName.setModified();
		}

	}

	private void flushUsers() {
		File usersFile = new File(baseDir, "users.xml");
		try {
			Map<String, User> copy = new TreeMap<String, User>();
			copy.putAll(userByName);
			// The default user is left out of the file, whichever user holds its name in the map.
			copy.remove(Security.getDefaultUser().getName());

			new ClassTransformer<List<User>>(new ArrayList<User>(copy.values()))
					.to(usersFile);
		} catch (Exception e) {
			e.printStackTrace();
			userByName.setModified();
		}
	}

	@Override
	protected <E extends SecurityObject> E add(E obj) throws SecurityException {
		// obj is returned even when doUpdate does not handle its type and returns false.
		doUpdate(obj);
		return obj;
	}

	@Override
	protected boolean doUpdate(SecurityObject obj) {
		// A renamed object is no longer found under its old name.
		if (obj instanceof Group) {
			if (obj.getOldName() != null)
				groupByName.remove(obj.getOldName());
			// The checks run in this order, so an object matching several interfaces goes only
			// into the first matching map.
			groupByName.put(obj.getName(), (Group) obj);
		} else if (obj instanceof Role) {
			if (obj.getOldName() != null)
				roleByName.remove(obj.getOldName());
			roleByName.put(obj.getName(), (Role) obj);
		} else if (obj instanceof User) {
			if (obj.getOldName() != null)
				userByName.remove(obj.getOldName());
			userByName.put(obj.getName(), (User) obj);
		}
		else if (obj instanceof Permission) {
			permByName.put(((Permission) obj).getFullName(), (Permission) obj);
		}
		else if (obj instanceof ACL) {
			if (obj.getOldName() != null)
				aclByName.remove(obj.getOldName());
			aclByName.put(obj.getName(), (ACL) obj);
		}
		else if (obj instanceof UserModule) {
			// Re-putting the owner marks the user map, so the owner is rewritten with the module's
			// changes.
			User user = ((UserModule) obj).getOwner();
			userByName.put(user.getName(), user);
		} else {
			log.warn("Unhandled object: " + obj.getClass().getName());
			return false;
		}

		return true;
	}

	@Override
	public ACL getACL(String name) {
		return aclByName.get(name);
	}

	@Override
	public List<User> getUsersByFullName(String fullName) {
		List<User> found = new ArrayList<User>();
		// Collects every match in name order. Users whose full name is null never match.
		for (User u : userByName.values()) {
			if (fullName.equals(u.getFullName()))
				found.add(u);
		}
		return found;
	}
}
