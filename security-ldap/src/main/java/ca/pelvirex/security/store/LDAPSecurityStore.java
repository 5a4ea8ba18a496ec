/*
 * Backs users, groups and roles with LDAP through an LDAPSecurityBridge, and keeps permissions,
 * ACLs and user modules in a second "overlay" store. doInit must run before the other methods when
 * the bridge or overlay was not passed in, since it fills both. Reads open one bridge connection
 * per call, build the objects from LDAP entries, attach this store and merge in the overlay's
 * permissions and modules. Writes go through doUpdate and doRemove, which choose by type. They
 * drain the objects' journaled added and removed names into LDAP membership changes, then forward
 * permission and module changes to the overlay.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.collection.JournaledList;
import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.security.AuthenticationFailedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.acl.ACL;
import ca.pelvirex.security.acl.ACLEntry;
import ca.pelvirex.security.authenticate.AuthenticationToken;
import ca.pelvirex.security.authenticate.PasswordToken;
import ca.pelvirex.security.authenticate.UnsupportedTokenException;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.xml.XMLSecurityStore;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.shared.ldap.model.exception.LdapException;
import org.apache.directory.shared.ldap.model.name.Dn;
import org.apache.directory.shared.ldap.model.name.Rdn;
import org.apache.log4j.Logger;

/**
 * Security store backed by LDAP for users, groups and roles.  Data which
 * LDAP does not hold (permissions, ACLs, modules) is kept in an overlay store.
 */
public class LDAPSecurityStore extends SecurityStoreImpl
{
	private static final Logger log = Logger.getLogger(LDAPSecurityStore.class);

	/**
	 * Property override to set host to connect to for LDAP.
	 */
	public static final StringConfigurationEntry CFG_LDAP_HOST = new StringConfigurationEntry("ldapHost","ldap.example", "Host for connecting to LDAP");
	/**
	 * Property override to set port to connect to for LDAP.
	 */
	public static final IntegerConfigurationEntry CFG_LDAP_PORT = new IntegerConfigurationEntry("ldapPort", 10389, "Port for connecting to LDAP");
	/**
	 * Property override to set whether to use SSL for connecting to LDAP.
	 */
	public static final BooleanConfigurationEntry CFG_LDAP_SSL = new BooleanConfigurationEntry("ldapSSL", false, "Use SSL for connecting to LDAP?");
	/**
	 * Property override to set user to connect to for LDAP.
	 */
	public static final StringConfigurationEntry CFG_LDAP_USER = new StringConfigurationEntry("ldapUserDN","uid=ldapbind,ou=people,ou=example", "DN for user connecting to LDAP");
	/**
	 * Property override to set password to connect with for LDAP.
	 */
	public static final StringConfigurationEntry CFG_LDAP_PASS = new StringConfigurationEntry("ldapUserPass","<ldap-bind-password>", "Password for user connecting to LDAP");

	/**
	 * Bridge used to talk to LDAP.
	 */
	protected LDAPSecurityBridge ldap;

	/**
	 * A secondary store which we can use to get additional information
	 * which is not provided by LDAP.
	 */
	protected SecurityStore overlay;
	
	/**
	 * Leaves bridge and overlay unset; doInit picks the default overlay and builds the bridge from
	 * the configuration entries.
	 */
	public LDAPSecurityStore()
	{
		overlay = null;
	}
	
	/**
	 * The bridge stays null until doInit creates it from the configuration entries.
	 */
	public LDAPSecurityStore(SecurityStore overlay)
	{
		this.overlay = overlay;
	}
	
	/**
	 * With no overlay given, doInit loads the default one.
	 */
	public LDAPSecurityStore(LDAPSecurityBridge bridge)
	{
		this.ldap = bridge;
	}

	public LDAPSecurityStore(LDAPSecurityBridge bridge, SecurityStore overlay)
	{
		this.ldap = bridge;
		this.overlay = overlay;
	}
	
	/**
	 * Takes the registered SecurityStore classes, drops this class and uses the first one left, or
	 * XMLSecurityStore if none remain. The chosen class is created through its no-argument
	 * constructor. The log line finds where the class file was loaded from by turning the class
	 * name into a resource path, e.g. a.b.Store becomes a/b/Store.class.
	 */
	private SecurityStore getDefaultOverlay() throws Exception
	{		
		// Get a list of all security stores, and determine the one to use
		List<Class<SecurityStore>> storeClasses = ResourceValue.loadRegisteredClasses(SecurityStore.class);
		// Removing this class keeps the LDAP store from being picked as its own overlay.
		storeClasses.remove(this.getClass()); //don't use this class.
		if (storeClasses.isEmpty())
			storeClasses.add((Class)XMLSecurityStore.class); //fallback when no other store is registered
		
		// The order of the registered list decides which store wins.
		Class<? extends SecurityStore> sc = storeClasses.get(0);
		SecurityStore store = sc.newInstance();
		String scp = sc.getName().replace(".", "/");
		scp+=".class";
		log.info("Loading overlay store class by priority: "+sc.getName()+" from: "+sc.getClassLoader().getResource(scp));
		return store;
	}

	/**
	 * The overlay's init runs even when the overlay came from a constructor.
	 */
	protected void doInit() throws Exception
	{
		if (overlay==null)
			overlay = getDefaultOverlay();
		overlay.init();
		
		if (this.ldap == null)
			ldap = createBridge();		
	}

	/**
	 * Accepts only PasswordToken and checks the password by binding to LDAP as the user, then
	 * closing the connection at once. The salted form from Security.salt(pass, username) is tried
	 * first, then the plain password. An LdapException from the plain bind becomes
	 * AuthenticationFailedException, and an IOException becomes SecurityException. On success the
	 * user is loaded through getUser, which opens its own bridge connection.
	 */
	public User authenticate(AuthenticationToken token) throws SecurityException
	{
		if (!(token instanceof PasswordToken))
			throw new UnsupportedTokenException(token);
		String username = token.getUserName();
		String pass = ((PasswordToken)token).getPassword();
		
		try
		{
			//first try something to see if user is already salt-and-hashed in LDAP...
			String salted = Security.salt(pass, username);
			try
			{
				// Any exception from the salted bind, not only an LdapException, leads to the
				// plain-password attempt.
				ldap.getConnection(username, salted).close();
			}
			catch (Exception e)
			{
				//just go with base pass
				ldap.getConnection(username, pass).close();
				log.warn("User: "+username+" does not have a salted password.  Perform a password reset to add salt.");
			}
			
			return getUser(username);
		}
		catch (IOException e)
		{
			throw new SecurityException("Error authenticating user", e);
		}
		catch (LdapException e)
		{
			throw new AuthenticationFailedException();
		}
	}


	/**
	 * Creates a bridge to LDAP from the configured settings.
	 */
	public static LDAPSecurityBridge createBridge()
	{
		// Settings are read each time this is called, so a changed configuration applies to the
		// next bridge built.
		String ldapHost = CFG_LDAP_HOST.getStringValue();
		int ldapPort = CFG_LDAP_PORT.getIntValue();
		boolean ldapSSL = CFG_LDAP_SSL.getBooleanValue();
		
		String ldapBindUser = CFG_LDAP_USER.getStringValue();
		String ldapBindUserPass = CFG_LDAP_PASS.getStringValue();

		LDAPSecurityBridge bridge = new LDAPSecurityBridge(ldapHost, ldapPort, ldapSSL);
		// The bind user is set only when the configured DN is not null; the password is passed as
		// read.
		if (ldapBindUser!=null)
			bridge.setBindUser(ldapBindUser, ldapBindUserPass);
		
		return bridge;	
	}

	@Override
	protected Group doCreateGroup(String name)
	{
		// Wraps the superclass's group in an LDAP-aware object; updateGroup creates the LDAP entry
		// while the group is transient.
		Group g = super.doCreateGroup(name);
		g = (Group)new LDAPSecurityObjectBuilder(g).build();
		return g;
	}

	@Override
	protected Role doCreateRole(String roleName)
	{
		Role r = super.doCreateRole(roleName);
		r = (Role)new LDAPSecurityObjectBuilder(r).build();
		return r;
	}

	@Override
	protected User doCreateUser(String name, String password, String email)
	{
		// Besides wrapping the user, links an overlay user so that permissions and modules have a
		// home. An existing overlay user of the same name is reused; otherwise one is created with
		// null password and email.
		User u = super.doCreateUser(name, password, email);
		u = (User)new LDAPSecurityObjectBuilder(u).build();
		if (overlay!=null)
		{
			User ou = overlay.getUser(name);
			if (ou==null)
				ou = overlay.createUser(name, null, null);
			((LDAPSecurityObject)u).setOverlayObject(ou);
		}
		return u;
	}

	/**
	 * Lists all users over a single connection. Entries the bridge cannot turn into a user are
	 * skipped.
	 */
	public List<? extends User> getUsers()
	{
		try
		{
			// A TreeMap keyed by name sorts the result by name, and a repeated name keeps the last
			// entry read.
			Map<String,User> userByName = new TreeMap<String,User>();
			LdapConnection conn = ldap.getConnection();
			try
			{
				for (Dn udn : ldap.findUserDNs(conn))
				{
					UserImpl u = (UserImpl)ldap.getUserByDN(udn, conn);
					if (u!=null)
					{
						u.setStore(this);
						if (overlay!=null)
						{
							User ou = overlay.getUser(u.getName());
							if (ou!=null)
							{
								List<? extends Permission> ps = ou.getPermissions();
								u.addPermissions(ps);
								// read, not added: the journal stays empty
								((JournaledList) u.getPermissions()).clearModifications();
							}
						}
						userByName.put(u.getName(), u);
					}
				}
			}
			finally
			{
				conn.close();
			}
			return new ArrayList<User>(userByName.values());
		}
		catch (IOException e)
		{
			throw new SecurityException("Error getting users", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error getting users", e);
		}
	}

	/**
	 * Builds each role from its name only through createRole; member lists are not read here,
	 * unlike getRole. Overlay permissions are added without clearing any journal.
	 */
	public List<? extends Role> getRoles()
	{
		try
		{
			List<Role> roles = new ArrayList<Role>();
			for (String rn : ldap.findAllRoleNames())
			{
				RoleImpl role = (RoleImpl)createRole(rn);
				if (overlay!=null)
				{
					Role ou = overlay.getRole(role.getName());
					if (ou!=null)
					{
						List<? extends Permission> ps = ou.getPermissions();
						role.addPermissions(ps);
					}
				}
				roles.add(role);
			}
			return roles;
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error getting groups", e);
		}
	}

	@Override
	public Role getRole(String name)
	{
		try
		{
			// Returns null when the bridge finds no role of that name. The role gets the DN from
			// the lookup, so later updates and removes can reach the entry.
			LdapConnection conn = ldap.getConnection();
			try
			{
				LDAPSecurityBridge.LDAPMembers info = ldap.getRole(name, conn);
				if (info==null)
					return null;
				RoleImpl role = new RoleImpl(name);
				role = (RoleImpl)new LDAPSecurityObjectBuilder(role, info.dn).build();
				role.setStore(this);
				// Members are held as DNs in LDAP and are turned into user names here, one entry
				// read for each member.
				for (Dn memberDN : info.memberDNs)
				{
					User u = ldap.getUserByDN(memberDN, conn);
					// a member whose entry is gone is passed over
					if (u!=null)
						role._addUser(u.getName());
				}
				// Permissions for the role come only from the overlay role of the same name.
				if (overlay!=null)
				{
					Role ou = overlay.getRole(role.getName());
					if (ou!=null)
					{
						List<? extends Permission> ps = ou.getPermissions();
						role.addPermissions(ps);
					}
				}
				return role;
				
			}
			finally
			{
				conn.close();
			}
		}
		catch (IOException e)
		{
			throw new SecurityException("Error getting role", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error getting role", e);
		}
	}

	public List<User> getUsersInRole(String roleName)
	{
		// getRole returns null for an unknown name, which has no users.
		Role role = getRole(roleName);
		return role==null ? new ArrayList<User>() : role.getUsers();
	}

	@Override
	public Permission getPermission(String name)
	{
		// Permissions live only in the overlay; without one this logs a warning and returns null.
		if (overlay!=null)
			return overlay.getPermission(name);
		
		log.warn("Permissions not supported without overlay.");
		return null;
	}

	/**
	 * Creates the overlay user for an LDAP user; run with administrator rights.
	 */
	class UpdateHack implements Runnable
	{
		User ou;
		private final UserImpl u;
		
		public UpdateHack(UserImpl u)
		{
			this.u = u;
		}
		
		@Override
		public void run()
		{
			// The cast means the overlay must be a SecurityStoreImpl. The new overlay user gets
			// the LDAP user's name and email and a null password.
			ou = ((SecurityStoreImpl)overlay).forceCreateUser(u.getName(), null, u.getEmail());
			// The management module is fetched before store(); createOverlayUser fetches it again
			// to attach it to the LDAP user.
			ou.getManagementModule();
			ou.store();
		}
	}
	
	/**
	 * Resolves the name to a DN and then to an entry, returning null when no DN is found. With an
	 * overlay, the user's permissions (journal cleared) and modules are copied from the overlay
	 * user of the same name. If there is none, one is created as administrator. Either way the
	 * overlay user is linked to the returned object.
	 */
	@Override
	public User getUser(String name)
	{
		try
		{
			LdapConnection conn = ldap.getConnection();
			try
			{
				Dn userDN = ldap.getUserDN(name, conn);
				if (userDN==null)
					return null;
				UserImpl ldapUser = (UserImpl)ldap.getUserByDN(userDN, conn);
				if (ldapUser!=null)
				{
					ldapUser.setStore(this);
					if (overlay!=null)
					{
						if (name.equals("admin"))
							log.debug("break");
						User overlayUser = overlay.getUser(ldapUser.getName());
						if (overlayUser!=null)
						{
							List<? extends Permission> ps = overlayUser.getPermissions();
							ldapUser.addPermissions(ps);
							// read, not added: the journal stays empty
							((JournaledList) ldapUser.getPermissions()).clearModifications();
							List<UserModule> overlayModules = overlayUser.getModules();
							// initModules receives the overlay user's module list, so the LDAP
							// user starts with the same modules.
							ldapUser.initModules(overlayModules);
						}
						else
						{
							// createOverlayUser also adds the new management module to ldapUser.
							overlayUser = createOverlayUser(ldapUser);
						}
						((LDAPSecurityObject)ldapUser).setOverlayObject(overlayUser);
						log.debug("changed");
					}
				}
				return ldapUser;
			}
			finally
			{
				conn.close();
			}
		}
		catch (IOException e)
		{
			throw new SecurityException("Error getting user", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error getting user", e);
		}
	}

	/**
	 * Runs UpdateHack as administrator, attaches the management module of the new overlay user to
	 * u, and returns that overlay user.
	 */
	private User createOverlayUser(final UserImpl u)
	{
		final UpdateHack h = new UpdateHack(u);
		Security.runAs(Security.getAdministratorUser(), h);
		u.addModule(h.ou.getManagementModule());
		return h.ou;
	}

	/**
	 * Unlike getUser, the result gets no store and no overlay permissions or modules. Returns null
	 * when no DN matches the email.
	 */
	public User getUserByEmail(String email)
	{
		try
		{
			LdapConnection conn = ldap.getConnection();
			try
			{
				Dn dn = ldap.getUserDNForEmail(email, conn);
				if (dn==null)
					return null;
				return ldap.getUserByDN(dn, conn);
			}
			finally
			{
				conn.close();
			}
		}
		catch (IOException e)
		{
			throw new SecurityException("Error getting user by email", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error getting user by email", e);
		}
	}

	/**
	 * Each DN found for the full name is resolved and added as returned, in the bridge's order,
	 * without setting the store or merging overlay data.
	 */
	public List<User> getUsersByFullName(String fn)
	{
		try
		{
			LdapConnection conn = ldap.getConnection();
			try
			{
				List<Dn> dns = ldap.getUsersDNForFullName(fn, conn);
				List<User> users = new ArrayList<User>();
				for (Dn dn : dns)
				{
					User u  = ldap.getUserByDN(dn, conn);
					users.add(u);
				}
				return users;
			}
			finally
			{
				conn.close();
			}
		}
		catch (IOException e)
		{
			throw new SecurityException("Error getting user by email", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error getting user by email", e);
		}
	}

	@Override
	public List<? extends Permission> getPermissionsForClass(Class<?> forClass)
	{
		// Class-level permissions come only from the overlay; without one this returns null.
		if (overlay!=null)
			return overlay.getPermissionsForClass(forClass);
		
		log.warn("Permissions not supported without overlay.");
		return null;
	}

	@Override
	public List<? extends Permission> getPermissions()
	{
		if (overlay!=null)
			return overlay.getPermissions();
		
		log.warn("Permissions not supported without overlay.");
		return null;
	}

	/**
	 * LDAP changes are sent as each update or remove runs, so only the overlay is flushed.
	 */
	@Override
	public void flush()
	{
		if (overlay!=null)
			overlay.flush();
	}

	/**
	 * Instances are checked as User, then Role, then Group, so an object of more than one of these
	 * types goes to the first match. Any other type is removed from the overlay, or returns false
	 * without one.
	 */
	protected boolean doRemove(SecurityObject obj)
	{
		if (obj instanceof User)
		{
			User u = (User)obj;
			return removeUser(u);
		}
		else if (obj instanceof Role)
		{
			Role r = (Role)obj;
			return removeRole(r);
		}
		else if (obj instanceof Group)
		{
			Group g = (Group)obj;
			return removeGroup(g);
		}
		if (overlay!=null)
			return overlay.remove(obj);
		
		log.warn("Overlay required for removal of: "+obj.getClass().getName());
		return false;
	}
	/**
	 * Takes the user out of each group and role before destroying the entry, so no membership
	 * points at a DN that no longer exists. The group DN comes from casting each group to
	 * LDAPSecurityObject. The overlay copy is removed last.
	 */
	protected boolean removeUser(User u)
	{
		try
		{
			LdapConnection conn = ldap.getConnection();
			try
			{
				Dn userDN = getDN(u, conn);
				for (Group g : u.getGroups())
				{
					Dn groupDN = ((LDAPSecurityObject)g).getDN();
					ldap.removeMemberFromGroup(userDN, groupDN, conn);
				}
				for (Role r : u.getRoles())
					ldap.removeUserFromRole(userDN, r.getName(), conn);				
				ldap.destroyDN(userDN);
				if (overlay!=null)
					overlay.remove(u);
				return true;
			}
			finally
			{
				conn.close();
			}
		}
		catch (IOException e)
		{
			throw new SecurityException("Error getting user by email", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error removing user: "+u.getName(), e); 
		}
	}
	/**
	 * The role's DN is taken from the object itself, so the role must be an LDAPSecurityObject.
	 * After the LDAP entry is destroyed, the overlay copy is removed too.
	 */
	protected boolean removeRole(Role r)
	{
		try
		{
			Dn roleDN = ((LDAPSecurityObject)r).getDN();
			ldap.destroyDN(roleDN);
			if (overlay!=null)
				overlay.remove(r);
			return true;
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error removing role: "+r.getName(), e); 
		}
	}
	/**
	 * Destroys only the LDAP entry; the overlay is not touched for groups.
	 */
	protected boolean removeGroup(Group g)
	{
		try
		{
			Dn groupDN = ((LDAPSecurityObject)g).getDN();
			ldap.destroyDN(groupDN);
			return true;
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error removing group: "+g.getName(), e); 
		}
	}

	/**
	 * Returns null when the bridge finds no group of that name. Otherwise builds the group with
	 * its DN and resolves each member DN to a group or a user.
	 */
	public Group getGroup(String name)
	{
		try
		{
			LdapConnection conn = ldap.getConnection();
			try
			{
				LDAPSecurityBridge.LDAPMembers info = ldap.getGroup(name, conn);
				if (info==null)
					return null;
				GroupImpl g = new GroupImpl(name);
				g = (GroupImpl)new LDAPSecurityObjectBuilder(g, info.dn).build();
				g.setStore(this);
				String gb = ldap.getGroupBase();
				for (Dn memberDN : info.memberDNs)
				{
					// members under the group base are nested groups, others are users
					Principal p;
					// The DN is classed by its text suffix. With a group base "ou=groups,o=x",
					// "cn=dev,ou=groups,o=x" is read as a group and "uid=bob,ou=people,o=x" as a
					// user.
					if (memberDN.toString().endsWith(gb))
						p = ldap.getGroupByDN(memberDN, conn);
					else
						p = ldap.getUserByDN(memberDN, conn);
					g._addMember(p);
				}
				return g;
			}
			finally
			{
				conn.close();
			}
		}
		catch (IOException e)
		{
			throw new SecurityException("Error getting group", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error getting group", e);
		}
	}

	@Override
	public ACL getACL(String name)
	{
		// ACLs live only in the overlay; without one this returns null.
		if (overlay!=null)
			return overlay.getACL(name);
	
		log.warn("ACLs not supported without overlay.");
		return null;	
	}

	@Override
	public ACLEntry createACLEntry(Principal forUser)
	{
		// ACL entries come only from the overlay; without one this returns null.
		if (overlay!=null)
			return overlay.createACLEntry(forUser);

		log.warn("ACLEntries not supported without overlay.");
		return null;
	}

	/**
	 * Uses the same type order as doRemove; any type other than User, Role or Group is handed to
	 * the overlay.
	 */
	protected boolean doUpdate(SecurityObject obj)
	{
		if (obj instanceof User)
			return updateUser((User)obj);
		else if (obj instanceof Role)
			return updateRole((Role)obj);
		else if (obj instanceof Group)
			return updateGroup((Group)obj);	
		if (overlay!=null)
			return overlay.update(obj);
		
		log.warn("Updating no supported without overlay for: "+obj.getClass().getName());
		return false;
	}

	/**
	 * A null DN means the user has no LDAP entry yet, so one is created from name, email, full
	 * name and password, and its DN is kept on the object. An existing entry is renamed if needed
	 * and then its attributes are rewritten. After that, journaled role and group changes and then
	 * permissions and modules are written, all on one connection.
	 */
	protected boolean updateUser(User user)
	{
		try
		{
			LdapConnection conn = ldap.getConnection();
			try
			{
				Dn userDN = getDN(user, conn);
				if (userDN==null)
				{
					userDN = ldap.createUser(user.getName(), user.getEmail(), user.getFullName(), ((UserImpl)user).getPassword(), conn);
					((LDAPSecurityObject)user).setDN(userDN);
				}
				else
				{
					// After a rename, an entry named by the user name is moved to the new name,
					// with its role and group memberships, before the new name is written.
					String name = user.getName();
					// The entry is renamed only when an old name is set and the RDN's attribute
					// type matches the user-name attribute, ignoring case. With attribute "uid",
					// RDN "uid=bob" is renamed; an entry named by "cn" keeps its DN, and only its
					// attributes change.
					if (user.getOldName()!=null && userDN.getRdn().getNormType().equalsIgnoreCase(ldap.getUserNameAttribute()))
					{
						Dn oldDN = userDN;
						conn.rename(oldDN, new Rdn(ldap.getUserNameAttribute(), name), true);
						// The DN is read again after the rename, rather than built here, and
						// stored on the object.
						userDN = ldap.getUserDN(name, conn);
						((LDAPSecurityObject)user).setDN(userDN);
						// Memberships hold the old DN, so each role and group found for it is
						// moved to the new DN: the old member is removed, then the new one added.
						for (String rn : ldap.findRoleNamesForUser(oldDN, name, conn))
						{
							ldap.removeUserFromRole(oldDN, rn, conn);
							ldap.addUserToRole(userDN, rn, conn);
						}
						for (String gn : ldap.findGroupNamesForUser(oldDN, name, conn))
						{
							Dn groupDN = ldap.getGroupDN(gn, conn);
							ldap.removeMemberFromGroup(oldDN, groupDN, conn);
							ldap.addMemberToGroup(userDN, groupDN, conn);
						}
					}
					ldap.updateUser(userDN, name, user.getEmail(), user.getFullName(), ((UserImpl)user).getPassword(), conn);
				}
				
				UserImpl ui = (UserImpl)user;
				// takeAdded and takeRemoved drain the journals, so each change is sent to LDAP
				// once; a second update sends nothing for them.
				for (String rn : ui.getRoleNames().takeAdded())
					ldap.addUserToRole(userDN, rn, conn);
				for (String rn : ui.getRoleNames().takeRemoved())
					ldap.removeUserFromRole(userDN, rn, conn);
				for (String gn : ui.getGroupNames().takeAdded())
				{				
					Dn groupDN = ldap.getGroupDN(gn);
					ldap.addMemberToGroup(userDN, groupDN, conn);
				}
				for (String gn : ui.getGroupNames().takeRemoved())
				{				
					Dn groupDN = ldap.getGroupDN(gn);
					ldap.removeMemberFromGroup(userDN, groupDN, conn);
				}

				if (overlay!=null)
				{
					// Both journals are drained before the overlay user is fetched or created, so
					// these changes are sent only by this call.
					List<Permission> addedPerms = ((JournaledList)ui.getPermissions()).takeAdded();
					List<Permission> removedPerms = ((JournaledList)ui.getPermissions()).takeRemoved();
					
					UserImpl ou = (UserImpl)overlay.getUser(user.getName());
					if (ou==null)
						ou = (UserImpl)createOverlayUser((UserImpl)user);
					// Permissions on the overlay user are touched only when the journal recorded a
					// change.
					if (!addedPerms.isEmpty() || !removedPerms.isEmpty())
					{
						ou.addPermissions(addedPerms);
						for (Permission p : removedPerms)
							ou.removePermission(p);
					}
	
					// The overlay's module list is emptied and refilled from the LDAP user, so
					// afterwards it has the same modules as ui.
					ou.initModules(new ArrayList<UserModule>());
					for (UserModule m : ui.getModules())
						ou.addModule(m);
					
					overlay.update(ou);
				}
				
				// The store is set again after the write, including for users whose LDAP entry was
				// just created.
				ui.setStore(this);
				
				return true;
			}
			finally
			{
				conn.close();
			}
		}
		catch (IOException e)
		{
			throw new SecurityException("Error updating user", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error updating user", e);
		}
	}

	/**
	 * An LDAPSecurityObject gives its stored DN, which may be null. Other objects are looked up by
	 * name as User, Group or Role in that order, and anything else throws a RuntimeException.
	 */
	private Dn getDN(SecurityObject so, LdapConnection conn) throws IOException, LdapException
	{
		if (so instanceof LDAPSecurityObject)
			return ((LDAPSecurityObject)so).getDN();
		if (so instanceof User)
			return ldap.getUserDN(so.getName(), conn);
		if (so instanceof Group)
			return ldap.getGroupDN(so.getName(), conn);
		if (so instanceof Role)
			return ldap.getRoleDN(so.getName(), conn);		
		
		throw new RuntimeException("Unsupported object: "+so.getClass().getName());
	}

	/**
	 * A transient role must not exist in LDAP yet: if a DN is found under its name, this throws,
	 * and otherwise the entry is created. A stored role is renamed only when it has an old name.
	 * User-name journals are then drained. Names with no DN are dropped, though still taken from
	 * the journal. The role is then passed to the overlay's update.
	 */
	protected boolean updateRole(Role role)
	{
		try
		{
			LdapConnection conn = ldap.getConnection();
			try
			{
				if (role.isTransient())
				{
					Dn roleDN = ldap.getRoleDN(role.getName(), conn);
					if (roleDN!=null)
						throw new SecurityException("Unexpected duplicate");
					roleDN = ldap.createRole(role.getName(), conn);
					((LDAPSecurityObject)role).setDN(roleDN);				
				}
				else
				{
					if (role.getOldName()!=null)
					{
						Dn roleDN = getDN(role, conn);
						// The DN is read again after the rename so the object holds the renamed
						// entry.
						ldap.updateRole(roleDN, role.getName());
						((LDAPSecurityObject)role).setDN(ldap.getRoleDN(role.getName(), conn));
					}
				}
				
				RoleImpl ri = (RoleImpl)role;
				for (String un : ri.getUserNames().takeAdded())
				{				
					Dn userDN = ldap.getUserDN(un, conn);
					if (userDN!=null)
						ldap.addUserToRole(userDN, role.getName(), conn);
				}
				for (String un : ri.getUserNames().takeRemoved())
				{		
					Dn userDN = ldap.getUserDN(un, conn);
					if (userDN!=null)
						ldap.removeUserFromRole(userDN, role.getName(), conn);
				}
				
				if (overlay!=null)
					overlay.update(role);
				
				return true;
			}
			finally
			{
				conn.close();
			}
		}
		catch (IOException e)
		{
			throw new SecurityException("Error updating group", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error updating group", e);
		}
	}

	/**
	 * Follows updateRole: a transient group must not exist yet, and a stored group is renamed only
	 * when it has an old name. Both user and nested-group journals are applied, with nested groups
	 * added as members by their DN. The overlay is not updated for groups.
	 */
	protected boolean updateGroup(Group group)
	{
		try
		{
			LdapConnection conn = ldap.getConnection();
			try
			{
				Dn groupDN;
				if (group.isTransient())
				{
					groupDN = ldap.getGroupDN(group.getName(), conn);
					if (groupDN!=null)
						throw new SecurityException("Unexpected duplicate");
					groupDN = ldap.createGroup(group.getName(), conn);
					((LDAPSecurityObject)group).setDN(groupDN);
				}
				else
				{
					groupDN = getDN(group, conn);
					if (group.getOldName()!=null)
					{
						ldap.updateGroup(groupDN, group.getName(), conn);
						groupDN = ldap.getGroupDN(group.getName(), conn);
						((LDAPSecurityObject)group).setDN(groupDN);
					}
				}
				
				GroupImpl gi = (GroupImpl)group;
				for (String un : gi.getUserNames().takeAdded())
				{				
					Dn userDN = ldap.getUserDN(un, conn);
					if (userDN!=null)
						ldap.addMemberToGroup(userDN, groupDN, conn);
				}
				for (String un : gi.getUserNames().takeRemoved())
				{		
					Dn userDN = ldap.getUserDN(un, conn);
					if (userDN!=null)
						ldap.removeMemberFromGroup(userDN, groupDN, conn);
				}

				for (String gn : gi.getGroupNames().takeAdded())
				{				
					Dn memberDN = ldap.getGroupDN(gn, conn);
					if (memberDN!=null)
						ldap.addMemberToGroup(memberDN, groupDN, conn);
				}
				for (String gn : gi.getGroupNames().takeRemoved())
				{		
					Dn memberDN = ldap.getGroupDN(gn, conn);
					if (memberDN!=null)
						ldap.removeMemberFromGroup(memberDN, groupDN, conn);
				}
				return true;
			}
			finally
			{
				conn.close();
			}
		}
		catch (IOException e)
		{
			throw new SecurityException("Error updating group", e);
		}
		catch (LdapException e)
		{
			throw new SecurityException("Error updating group", e);
		}
	}

	/**
	 * Adding runs the same path as an update; for a transient role or group, or a user with no DN,
	 * that path creates the LDAP entry. The same object is returned.
	 */
	protected <E extends SecurityObject> E add(E obj) throws SecurityException
	{
		update(obj);
		return obj;
	}

	/**
	 * Hashes the given password for the user as LDAP stores it.
	 */
	public String createPasswordHash(User user, String password)
	{
		// The bridge does the hashing from the user's name and the password alone.
		return ldap.hashPassword(user.getName(), password);
	}
	
	/**
	 * The overlay lookup needs a current user who has an overlay user. Its result is discarded,
	 * and the module returned always comes from the superclass.
	 */
	@Override
	protected <E extends UserModule> E doCreateUserModule(
			Class<E> moduleClass) throws InstantiationException
	{
		//let the overlay user resolve the module first, then create it here.
		if (overlay!=null)
		{
			User ou = overlay.getUser(Security.currentUser().getName());
			ou.getModuleByClass(moduleClass);
		}
		return super.doCreateUserModule(moduleClass);
	}
}
