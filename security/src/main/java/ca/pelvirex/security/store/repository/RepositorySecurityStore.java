/*
 * Keeps users, roles, permissions, groups and ACLs in the object repository. Reads build JSQLQuery
 * contexts over the Impl classes, adds and updates go through a pooled repository connection and
 * its transaction, and removals run a delete statement on a JDBC connection of their own. Each
 * object handed out has its store set to this instance first. A single-object read that the
 * repository reports missing with NoSuchObjectException returns null, which the caching
 * interceptor in front of this store does not cache.
 */
package ca.pelvirex.security.store.repository;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.acl.ACL;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.ACLImpl;
import ca.pelvirex.security.store.GroupImpl;
import ca.pelvirex.security.store.PermissionImpl;
import ca.pelvirex.security.store.RoleImpl;
import ca.pelvirex.security.store.SecurityStoreImpl;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

@Position(60)
public class RepositorySecurityStore extends SecurityStoreImpl {

	/**
	 * Used only to warn about objects that doRemove cannot delete.
	 */
	static private final Logger log = Logger.getLogger(RepositorySecurityStore.class);
	
	@Override
	public List<? extends User> getUsers() {
		// Returns all users, ordered by the name field.
		QueryContext<UserImpl> ctx = JSQLQuery.getAllObjectsQuery(UserImpl.class);
		ctx.setOrderField("name");
		List<UserImpl> vals = ctx.getObjects();
		
		for (final UserImpl u : vals ) {
			u.setStore(this);
		}
		
		return vals;
	}

	@Override
	public List<? extends Role> getRoles() {
		QueryContext<RoleImpl> ctx = JSQLQuery.getAllObjectsQuery(RoleImpl.class);
		ctx.setOrderField("name");
		List<RoleImpl> vals = ctx.getObjects();
		
		for (final RoleImpl role : vals ) {
			role.setStore(this);
		}
		
		return vals;
	}

	@Override
	public Role getRole(final String name) {
		final QueryContext<RoleImpl> ctx = JSQLQuery.getObjectByFieldQuery(RoleImpl.class, "name", name);
		RoleImpl r;
		try {
			r = ctx.getObject();
		} catch (NoSuchObjectException e) {
			return null;
		}
		r.setStore(this);
				
		return r;
	}


	@Override
	protected <E extends SecurityObject> E add(final E obj) throws SecurityException {
		final ObjectRepository repo = RepositoryManager.getRepository();
		final ObjectRepositoryConnection conn = repo.takeConnection();
		try {
			final Transaction tx = conn.getTransaction();
			final PersistentObject added = conn.add(obj, tx);
			
			//the store is not set on the object returned by the repository, so set it here
			((SecurityObject) added).setStore(this);
			
			// Reached only after the add and setStore succeed, so a failure before it leaves the
			// transaction uncommitted.
			tx.commitTransaction();
			
			return (E) added;
		} finally {
			conn.returnToRepository();
		}
	}

	
	
	@Override
	public List getUsersInRole(final String roleName) {
		QueryContext<UserImpl> ctx = JSQLQuery.getObjectByFieldQuery(UserImpl.class, "roleNames", roleName);
		List<UserImpl> vals = ctx.getObjects();
		
		for (final UserImpl u : vals ) {
			u.setStore(this);
		}
		
		return vals;
	}

	@Override
	public Permission getPermission(final String name) {
		// A permission keeps its class (declarator) and its name part apart: a.b.Foo.read is
		// looked up by "read", then matched on its full name.
		QueryContext<PermissionImpl> ctx = JSQLQuery.getObjectByFieldQuery(PermissionImpl.class, "name", new PermissionImpl(name).getName());
		
		// Several classes can declare a permission with the same name part, so the first result
		// whose full name equals name wins, and none gives null.
		for (PermissionImpl obj : ctx.getObjects()) {
			if (obj.getFullName().equals(name)) {
				obj.setStore(this);
				return obj;
			}
		}
		return null;

	}

	
	@Override
	public User getUser(final String name) {
		QueryContext<UserImpl> ctx;
		try {
			ctx = JSQLQuery.getObjectByFieldQuery(UserImpl.class, "name", name);
			User u = ctx.getObject();		
			u.setStore(this);
			return u;
		} catch (NoSuchObjectException e) {
			return null;
		}		
	}

	@Override
	public User getUserByEmail(final String email) throws SecurityException {
		QueryContext<UserImpl> ctx;
		try {
			ctx = JSQLQuery.getObjectByFieldQuery(UserImpl.class, "email", email);
			User u = ctx.getObject();		
			u.setStore(this);
			return u;
		} catch (NoSuchObjectException e) {
			return null;
		}
	}
	
	
	@Override
	public List<? extends Permission> getPermissionsForClass(final Class<?> forClass) {
		JSQLClassQuery<PermissionImpl> q = new JSQLClassQuery<PermissionImpl>(PermissionImpl.class);
		// Match on the permissions' class (declarator), e.g. a.b.Foo. In LIKE, an underscore in the
		// class name matches any single character.
		q.addFieldFilter("declarator", JSQLClassQuery.Filter.Like, forClass.getName());
		
		List<PermissionImpl> vals = q.createContext().getObjects();
		for (final PermissionImpl curr : vals ) {
			curr.setStore(this);
		}
		return vals;
	}
	
	@Override
	public List<? extends Permission> getPermissions() {
		QueryContext<PermissionImpl> ctx = JSQLQuery.getAllObjectsQuery(PermissionImpl.class);
		
		List<PermissionImpl> vals = ctx.getObjects();
		
		for (final PermissionImpl curr : vals ) {
			curr.setStore(this);
		}
		
		return vals;		
	
	}

	/**
	 * The caching interceptor empties its own maps before calling this, so a flush through the
	 * proxy still clears that cache.
	 */
	@Override
	public void flush() {
		//not implemented
	}


	@Override
	protected boolean doRemove(SecurityObject obj) {
		// Only users, roles, permissions and groups are deleted, all by name, a permission also by
		// its class (declarator). Anything else, such as an ACL, returns false, so the caching
		// proxy keeps its cached entry.
		if (obj instanceof User) {
			return removeObject(UserImpl.class, "name", obj.getName());
		} else if (obj instanceof Role) {
			return removeObject(RoleImpl.class, "name", obj.getName());
		} else if (obj instanceof Permission) {
			final Class<?> declarator = ((Permission) obj).getDeclarator();
			// A null declarator is bound as SQL null, and is not distinct from then matches only
			// rows whose declarator is also null.
			return removeObject(PermissionImpl.class, "name", obj.getName(), "declarator",
					declarator == null ? null : declarator.getName());
		} else if (obj instanceof Group) {
			return removeObject(GroupImpl.class, "name", obj.getName());
		} else {
			log.warn("Unable to remove object: " + obj.getClass().getName());
			return false;
		}

	}

	/**
	 * Deletes rows of ofClass's mapped table where field equals name; when andFieldValue is given,
	 * it also requires the column named by its first element to be not distinct from its second,
	 * and further elements are ignored. PermissionImpl, name, read, declarator, a.b.Foo runs
	 * delete from <table> where name=? and declarator is not distinct from ? with read and a.b.Foo
	 * bound.
	 */
	private boolean removeObject(final Class<?> ofClass, final String field, final String name,
			final String... andFieldValue) {
		try {
			final JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(ofClass);
			
			final JDBCRepository repo = (JDBCRepository) RepositoryManager.getRepository();
			// This is a separate JDBC connection rather than a pooled repository connection, so
			// this method itself must commit and close it.
			final Connection conn = repo.createSQLConnection();
			try {
				String sql = "delete from " + m.getTableName() + " where " + field + "=?"; 
				if (andFieldValue.length > 0) {
					sql += " and " + andFieldValue[0] + " is not distinct from ?";
				}
				final PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.setString(1, name);
				if (andFieldValue.length > 0) {
					stmt.setString(2, andFieldValue[1]);
				}
				
				// Zero affected rows means nothing matched, so false is returned. The finally
				// block still commits, then closes the connection and with it the statement.
				if (stmt.executeUpdate() == 0) {
					return false;
				}
				
			} finally {
				// If commit throws, the nested finally still closes the connection, and the
				// SQLException becomes a SecurityException below.
				try {
					conn.commit();
				} finally {
					conn.close();
				}
			}
			
		} catch (SQLException e) {
			throw new SecurityException("Error removing object: " + ofClass.getName(), e);
		}
		
		// True once at least one row was deleted; if several rows match, all of them are deleted.
		return true;
	}
	
	@Override
	protected boolean doUpdate(SecurityObject obj) {
		if (obj instanceof UserModule) {
			// A user's modules are kept in the user's row, so the owner is stored.
			obj = ((UserModule) obj).getOwner();
		}
		final ObjectRepository repo = RepositoryManager.getRepository();
		final ObjectRepositoryConnection conn = repo.takeConnection();
		try {
			final Transaction tx = conn.getTransaction();
			conn.update(obj, tx);
			tx.commitTransaction();
		} finally {
			conn.returnToRepository();
		}
		return true;
	}

	@Override
	public Group getGroup(String name) {
		try {
			final QueryContext<GroupImpl> ctx = JSQLQuery.getObjectByFieldQuery(GroupImpl.class, "name", name);
			GroupImpl group = ctx.getObject();
			group.setStore(this);
			return group;
		} catch (NoSuchObjectException e) {
			return null;
		}
	}

	@Override
	public ACL getACL(String name) {
		try {
			final QueryContext<ACLImpl> ctx = JSQLQuery.getObjectByFieldQuery(ACLImpl.class, "name", name);
			ACLImpl acl = ctx.getObject();
			acl.setStore(this);
			return acl;
		} catch (NoSuchObjectException e) {
			return null;
		}
	}

	@Override
	protected <E extends UserModule> E doCreateUserModule(Class<E> moduleClass)
			throws InstantiationException {
		// Builds the module through the superclass, then returns a PersistentObjectBuilder proxy
		// around it in place of the module itself.
		E module = super.doCreateUserModule(moduleClass);
		return (E) new PersistentObjectBuilder(module).build();
	
	}

	@Override
	public List getUsersByFullName(String fn) {
		final QueryContext<UserImpl> ctx = JSQLQuery.getObjectByFieldQuery(UserImpl.class, "fullName", fn);
		final List<UserImpl> us = ctx.getObjects();
		
		for (final UserImpl u : us) {
			u.setStore(this);
		}
		
		return us;
	}
	
}
