/*
 * Caches users, roles, permissions and groups in front of a security store by intercepting its
 * calls through a cglib proxy. Each public method takes a store method's parameters plus the proxy
 * and a MethodProxy. On a miss it runs the store's own method through invokeSuper, points the
 * result at the proxy so later calls from that object also pass through here, and records it.
 * Keyed lookups use ExpiringHashMaps built with STALE_TIMEOUT, while whole-list reads refetch by
 * their own timestamps. Creates, update and doRemove adjust the maps only after the store
 * succeeds.
 */
package ca.pelvirex.security.store.cache;

import ca.pelvirex.java.collection.ExpiringHashMap;
import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.SecurityObjectImpl;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.RoleImpl;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.MethodProxy;

public class CachedSecurityStoreInterceptor extends CustomInterceptor {

	/**
	 * Serves as the maps' timeout and as the age in milliseconds after which a whole-list read
	 * goes back to the store; 300000 ms is five minutes.
	 */
	private final static int STALE_TIMEOUT = 300000;

	/**
	 * Keyed by user name and filled by getUsers, getUser, createUser and update.
	 */
	private final Map<String, User> userByName = new ExpiringHashMap<String, User>(STALE_TIMEOUT);
	/**
	 * Keyed by the email given to getUserByEmail; update adds the user's current email and
	 * doRemove drops it.
	 */
	private final Map<String, User> userByEmail = new ExpiringHashMap<String, User>(STALE_TIMEOUT);
	/**
	 * Time in milliseconds of the last full getUsers fetch; zero, the start value and what flush
	 * resets to, forces the next getUsers to reach the store.
	 */
	private long lastUsersFetch;
	
	private final Map<String, Role> roleByName = new ExpiringHashMap<String, Role>(STALE_TIMEOUT);
	private long lastRoleFetch;
	
	/**
	 * Holds whole lists per role name; any user or role change clears this map entirely instead of
	 * editing the lists.
	 */
	private final Map<String, List<User>> usersByRole = new ExpiringHashMap<String, List<User>>(STALE_TIMEOUT);
	
	/**
	 * Keyed by full name for created, updated and listed permissions, but by the caller's text for
	 * the two getPermission lookups.
	 */
	private final Map<String, Permission> permissionByFullName = new ExpiringHashMap<String, Permission>(STALE_TIMEOUT);
	private long lastPermsFetch;

	private final Map<String, Group> groupByName = new ExpiringHashMap<String, Group>(STALE_TIMEOUT);
	
	/**
	 * Declares the interfaces the proxy implements; listing CachedSecurityStore lets the builder
	 * cast the proxy and later skip wrapping it again.
	 */
	protected void define() {
		implement(CachedSecurityStore.class);
		implement(SecurityStore.class);
	}

	/**
	 * Fetches the whole list from the store at most once per STALE_TIMEOUT and otherwise rebuilds
	 * it from userByName, which also holds users cached since by createUser, getUser or update;
	 * the copy follows the map's order, not the store's.
	 */
	public List<? extends User> getUsers(final Proxy obj, final MethodProxy mProxy) throws Throwable {
		// A fetch at 1,000,000 ms makes a call at 1,200,000 (200,000 ms later) use the cache,
		// while a call at 1,300,001 (300,001 ms later) refetches.
		if ((lastUsersFetch == 0) || (System.currentTimeMillis() - lastUsersFetch > STALE_TIMEOUT)) {
			final List<? extends User> users = (List<? extends User>) mProxy.invokeSuper(obj, NO_ARGS);
			
			for (final User u : users) {
				((UserImpl) u).setStore((SecurityStore) obj);
				userByName.put(u.getName(), u);
			} 
			
			// Stamped only after the loop, so if the store call throws, the old timestamp stays
			// and the next call tries the store again.
			lastUsersFetch = System.currentTimeMillis();
			return users;
		} else {
			return new ArrayList<User>(userByName.values());
		}
	}

	/**
	 * The store creates the user first; only then is it pointed at the proxy and cached by name,
	 * so a following getUser needs no store call, while userByEmail is left as it was.
	 */
	public User createUser(final String name, final String pass, final String email, final Proxy obj, final MethodProxy mProxy) throws Throwable {
		User created = (User) mProxy.invokeSuper(obj, new Object[] { name, pass, email });
		((UserImpl) created).setStore((SecurityStore) obj);
		userByName.put(created.getName(), created);
		return created;
	}

	/**
	 * Follows the same refresh rule as getUsers, using lastRoleFetch and roleByName.
	 */
	public List<? extends Role> getRoles(final Proxy obj, final MethodProxy mProxy) throws Throwable {
		if ((lastRoleFetch == 0) || (System.currentTimeMillis() - lastRoleFetch > STALE_TIMEOUT)) {
			final List<? extends Role> roles = (List<? extends Role>) mProxy.invokeSuper(obj, NO_ARGS);
			
			for (final Role r : roles) {
				((RoleImpl) r).setStore((SecurityStore) obj);
				roleByName.put(r.getName(), r);
			} 
			
			lastRoleFetch = System.currentTimeMillis();
			return roles;
		} else {
			return new ArrayList<Role>(roleByName.values());
		}
	}

	
	/**
	 * A hit returns the cached role without reaching the store; a null from the store is not
	 * cached, so every lookup of an unknown name goes to the store again.
	 */
	public Role getRole(final String name, Proxy obj, MethodProxy mProxy) throws Throwable {
		if (roleByName.containsKey(name)) {
			return roleByName.get(name);
		} 
		
		final Role role = (Role) mProxy.invokeSuper(obj, new Object[] { name });		
		
		if (role != null) {
			((RoleImpl) role).setStore((SecurityStore) obj);
			// Cached under the requested name, not under role.getName().
			roleByName.put(name, role);
		}
		return role;
	}

	public Role createRole(String role, Proxy obj, MethodProxy mProxy) throws Throwable {
		final Role created = (Role) mProxy.invokeSuper(obj, new Object[] { role });
		((RoleImpl) created).setStore((SecurityStore) obj);
		roleByName.put(created.getName(), created);
		return created;
	}

	/**
	 * A hit returns the very list cached earlier, so all callers asking for one role share one
	 * list object until the map is cleared.
	 */
	public List<User> getUsersInRole(final String roleName, Proxy obj, MethodProxy mProxy) throws Throwable {
		if (usersByRole.containsKey(roleName)) {
			return usersByRole.get(roleName);
		}
		
		final List<User> uir =  (List<User>) mProxy.invokeSuper(obj, new Object[] { roleName });

		for (final User u : uir) {
			((UserImpl) u).setStore((SecurityStore) obj);
		}
		// Empty lists are cached too. An update or removal of a user or role empties this map.
		usersByRole.put(roleName, uir);
		return uir;
	}


	/**
	 * Each of the three createPermission forms passes its arguments on unchanged and caches the
	 * result under its getFullName.
	 */
	public Permission createPermission(final Class<?> prefix, final String suffix,
			final Object[] params, final Proxy obj, final MethodProxy mProxy) throws Throwable  {
		Permission created = (Permission) mProxy.invokeSuper(obj, new Object[] { prefix, suffix, params });
		((SecurityObjectImpl) created).setStore((SecurityStore) obj);
		permissionByFullName.put(created.getFullName(), created);
		return created;

	}
	
	
	public Permission createPermission(final Class<?> prefix, final String suffix,
			final Proxy obj, final MethodProxy mProxy) throws Throwable {
		Permission created = (Permission) mProxy.invokeSuper(obj, new Object[] { prefix, suffix });
		((SecurityObjectImpl) created).setStore((SecurityStore) obj);
		permissionByFullName.put(created.getFullName(), created);
		return created;
	}

	
	public Permission createPermission(final String name, final Proxy obj, final MethodProxy mProxy) throws Throwable {
		final Permission created = (Permission) mProxy.invokeSuper(obj, new Object[] { name });
		((SecurityObjectImpl) created).setStore((SecurityStore) obj);
		permissionByFullName.put(created.getFullName(), created);
		return created;
	}

	public Permission getPermission(final Class<?> declaringClass, final String value,
			final Proxy obj, final MethodProxy mProxy) throws Throwable {
		// The key joins class name and value, so a.b.Foo and read give a.b.Foo.read, and
		// getPermission(String) with that same text hits the same entry.
		final String fullName = declaringClass.getName() + "." + value;
		if (permissionByFullName.containsKey(fullName)) {
			return permissionByFullName.get(fullName);
		}

		final Permission perm = (Permission) mProxy.invokeSuper(obj, new Object[] { declaringClass, value });
		
		if (perm != null) {
			((SecurityObjectImpl) perm).setStore((SecurityStore) obj);
			permissionByFullName.put(fullName, perm);
		} 	
		
		return perm;
	}

	
	public Permission getPermission(final String name, final Proxy obj, final MethodProxy mProxy) throws Throwable {
		if (permissionByFullName.containsKey(name)) {
			return permissionByFullName.get(name);
		} 
		
		final Permission perm = (Permission) mProxy.invokeSuper(obj, new Object[] { name }); 
		
				
		if (perm != null) {
			((SecurityObjectImpl) perm).setStore((SecurityStore) obj);
			permissionByFullName.put(name, perm);
		} 	
		
		return perm;
	}
	
	/**
	 * Unlike getRole, the user is cached under its own getName rather than the requested name.
	 */
	public User getUser(final String name, final Proxy obj, final MethodProxy mProxy) throws Throwable {
		if (userByName.containsKey(name)) {
			return userByName.get(name);
		} 
		
		final User user = (User) mProxy.invokeSuper(obj, new Object[] { name });
				
		if (user != null) {
			((SecurityObjectImpl) user).setStore((SecurityStore) obj);
			userByName.put(user.getName(), user);
		}
		
		return user;
	}
	
	/**
	 * A null email returns null without calling the store; a found user is cached only under the
	 * email asked for, not in userByName.
	 */
	public User getUserByEmail(final String email, final Proxy obj, final MethodProxy mProxy) throws Throwable {
		if (email == null) {
			return null;
		}

		if (userByEmail.containsKey(email)) {
			return userByEmail.get(email);
		}
		final User u = (User) mProxy.invokeSuper(obj, new Object[] { email });
		
		if (u != null) {
			((SecurityObjectImpl) u).setStore((SecurityStore) obj);
			userByEmail.put(email, u);	
		}
		
		return u;
	}
	
	
	/**
	 * Follows the same refresh rule as getUsers, using lastPermsFetch.
	 */
	public List<Permission> getPermissions(final Proxy obj, final MethodProxy mProxy) throws Throwable {
		if ((lastPermsFetch == 0) || (System.currentTimeMillis() - lastPermsFetch > STALE_TIMEOUT)) {
			final List<Permission> perms = (List<Permission>) mProxy.invokeSuper(obj, NO_ARGS);
			
			for (final Permission perm : perms) {
				((SecurityObjectImpl) perm).setStore((SecurityStore) obj);
				permissionByFullName.put(perm.getFullName(), perm);
			}
			
			lastPermsFetch = System.currentTimeMillis();
			return perms;
		} else {
			return new ArrayList<Permission>(permissionByFullName.values());
		}
	}

	/**
	 * The store updates first and the maps change only when it reports success; users, roles and
	 * groups move their entry from getOldName to the current name when an old name is set.
	 */
	public boolean update(final SecurityObject obj, final Proxy instance, final MethodProxy mProxy) throws Throwable {
		final boolean updated = (Boolean) mProxy.invokeSuper(instance, new Object[] { obj });

		if (updated) {
			((SecurityObjectImpl) obj).setStore((SecurityStore) instance);
			if (obj instanceof User) {
				final User asUser = (User) obj;
				if (asUser.getOldName() != null)
					userByName.remove(asUser.getOldName());
				userByName.put(asUser.getName(), asUser);
				// An earlier email of this user no longer finds it. Users without an email are
				// kept out of the email index.
				for (final Iterator<User> i = userByEmail.values().iterator(); i.hasNext();) {
					if (i.next().getName().equals(asUser.getName())) {
						i.remove();
					}
				}
				if (asUser.getEmail() != null) {
				  userByEmail.put(asUser.getEmail(), asUser);
				}
				// Cached role lists may hold an earlier copy of this user, so all of them are
				// dropped rather than patched.
				usersByRole.clear();
			} else if (obj instanceof Role) {
				final Role asRole = (Role) obj;
				if (asRole.getOldName() != null)
					roleByName.remove(asRole.getOldName());
				roleByName.put(asRole.getName(), asRole);
				usersByRole.clear();
			} else if (obj instanceof Permission) {
				final Permission asPermission = (Permission) obj;
				// A permission is put under its current full name only; no earlier key is removed.
				permissionByFullName.put(asPermission.getFullName(), asPermission);
			} else if (obj instanceof Group) {
				final Group asGroup = (Group) obj;
				if (asGroup.getOldName() != null)
					groupByName.remove(asGroup.getOldName());
				groupByName.put(asGroup.getName(), asGroup);
			}
		}
		
		return updated;
	}

	/**
	 * Empties every map and zeroes the three fetch timestamps before passing flush on, so the next
	 * lookups and whole-list reads all reach the store.
	 */
	public void flush(final Proxy obj, final MethodProxy mProxy) throws Throwable {
		userByName.clear();
		userByEmail.clear();
		
		roleByName.clear();
		usersByRole.clear();
		
		permissionByFullName.clear();
		groupByName.clear();
		
		lastRoleFetch = 0;
		lastUsersFetch = 0;
		lastPermsFetch = 0;
		
		// Runs last, so the cache is already empty even if the store's flush throws.
		mProxy.invokeSuper(obj, NO_ARGS);
	}

	// SecurityStoreImpl.remove is final, so the proxy cannot take it: this takes the doRemove that
	// it calls once the caller may remove. The create methods and update are taken directly.
	public boolean doRemove(final SecurityObject obj, final Proxy instance, final MethodProxy mProxy) throws Throwable {
		final boolean removed = (Boolean) mProxy.invokeSuper(instance, new Object[] { obj });
		
		// Entries are dropped only when the store confirms the removal.
		if (removed) {
			if (obj instanceof User) {
				final User asUser = (User) obj;
				userByName.remove(asUser.getName());
				// Only the user's current email is removed; an entry cached under an earlier email
				// stays.
				if (asUser.getEmail() != null) {
  				userByEmail.remove(asUser.getEmail());
				}
				usersByRole.clear();
			} else if (obj instanceof Role) {
				final Role asRole = (Role) obj;
				roleByName.remove(asRole.getName());
				usersByRole.clear();
			} else if (obj instanceof Permission) {
				final Permission asPermission = (Permission) obj;
				permissionByFullName.remove(asPermission.getFullName());
			} else if (obj instanceof Group) {
				final Group asGroup = (Group) obj;
				groupByName.remove(asGroup.getName());
			}
		}
		return removed; 
	}
	
	/**
	 * A store result is cached under the group's own name; a null is not cached.
	 */
	public Group getGroup(final String name, final Proxy instance, final MethodProxy mProxy) throws Throwable {
		if (groupByName.containsKey(name)) {
			return groupByName.get(name);
		} else {
			final Group g = (Group) mProxy.invokeSuper(instance, new Object[] { name });
			if (g != null) {
				((SecurityObjectImpl) g).setStore((SecurityStore) instance);
				groupByName.put(g.getName(), g);
			}
			return g;
		}
	}

	/**
	 * Cached under the created group's name, so a following getGroup by that name skips the store.
	 */
	public Group createGroup(final String name, final Proxy instance, final MethodProxy mProxy) throws Throwable {
		final Group g = (Group) mProxy.invokeSuper(instance, new Object[] { name });
		((SecurityObjectImpl) g).setStore((SecurityStore) instance);
		groupByName.put(g.getName(), g);
		return g;
	}

}
