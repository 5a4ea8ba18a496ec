package ca.pelvirex.security.store;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.shared.ldap.model.entry.Attribute;
import org.apache.directory.shared.ldap.model.entry.DefaultAttribute;
import org.apache.directory.shared.ldap.model.entry.DefaultEntry;
import org.apache.directory.shared.ldap.model.entry.Entry;
import org.apache.directory.shared.ldap.model.entry.ModificationOperation;
import org.apache.directory.shared.ldap.model.entry.Value;
import org.apache.directory.shared.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.shared.ldap.model.exception.LdapException;
import org.apache.directory.shared.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.shared.ldap.model.message.ModifyRequest;
import org.apache.directory.shared.ldap.model.message.ModifyRequestImpl;
import org.apache.directory.shared.ldap.model.message.SearchScope;
import org.apache.directory.shared.ldap.model.name.Dn;
import org.apache.directory.shared.ldap.model.name.Rdn;
import org.apache.directory.shared.util.GeneralizedTime;
import org.apache.log4j.Logger;

/**
 * Provides a way to communicate with an LDAP server for user, group, and role
 * management.
 */
public class LDAPSecurityBridge {
	public static final Logger log = Logger.getLogger(LDAPSecurityBridge.class);

	private final String ldapHost;
	private final int ldapPort;
	private boolean ldapSSL = false;

	private Dn bindUserDN;
	private String bindPass;

	private String userBase = "ou=people";
	private String[] userClasses = { "person", "inetOrgPerson",
			"organizationalPerson", "top" };
	private boolean userSearchSubtree = false;
	private String userNameAttribute = "uid";
	private String userMailAttribute = "mail";
	private final String userFullNameAttribute = "displayname";
	private String userPassAttribute = "userPassword";
	private String[] userRequiredAttributes = { "cn", "sn" };
	private String roleBase = "ou=roles";
	private String[] roleClasses = { "groupOfUniqueNames", "top" };
	private String roleNameAttribute = "cn";
	private String roleMemberAttribute = "uniqueMember";
	private String groupBase = "ou=groups";
	private String[] groupClasses = { "groupOfUniqueNames", "top" };
	private String groupNameAttribute = "cn";
	private String groupMemberAttribute = "uniqueMember";
	protected String passwordHashMethod = Security.HASH_METHOD_SHA;
	protected boolean passwordIncludeMethod = true;

	public LDAPSecurityBridge(String ldapHost, int ldapPort, boolean ldapSSL) {
		super();
		if (!ldapSSL)
			Security.log
					.info("LDAPSecurityBridge created without ssl.  Data in clear.");

		this.ldapHost = ldapHost;
		this.ldapPort = ldapPort;
		this.ldapSSL = ldapSSL;
	}

	public void setBindUser(String bindUserDN, String bindUserPass) {
		try {
			this.bindUserDN = new Dn(bindUserDN);
		} catch (LdapInvalidDnException e) {
			throw new RuntimeException("Invalid dn: " + bindUserDN);
		}
		this.bindPass = bindUserPass;
	}

	public void setUserBase(String userBase) {
		this.userBase = userBase;
	}

	public void setUserClasses(String[] userClasses) {
		this.userClasses = userClasses;
	}

	public void setUserNameAttribute(String una) {
		this.userNameAttribute = una;
	}

	public void setUserMailAttribute(String uma) {
		this.userMailAttribute = uma;
	}

	/**
	 * Set the attribute holding the hashed user password
	 * 
	 * @param attrName
	 */
	public void setUserHashedPasswordAttribute(String attrName) {
		this.userPassAttribute = attrName;
	}

	public void setUserRequiredAttributes(String[] userRequiredAttributes) {
		this.userRequiredAttributes = userRequiredAttributes;
	}

	public void setSearchUserSubtree(boolean searchUserSubtree) {
		this.userSearchSubtree = searchUserSubtree;
	}

	public void setRoleBase(String roleBase) {
		this.roleBase = roleBase;
	}

	public void setRoleClasses(String[] roleClasses) {
		this.roleClasses = roleClasses;
	}

	public void setRoleNameAttribute(String attrName) {
		this.roleNameAttribute = attrName;
	}

	public void setRoleMemberAttribute(String attrName) {
		this.roleMemberAttribute = attrName;
	}

	public void setGroupBase(String groupBase) {
		this.groupBase = groupBase;
	}

	public void setGroupClasses(String[] groupClasses) {
		this.groupClasses = groupClasses;
	}

	public void setGroupNameAttribute(String attrName) {
		this.groupNameAttribute = attrName;
	}

	public void setGroupMemberAttribute(String attrName) {
		this.groupMemberAttribute = attrName;
	}

	public abstract class LDAPOperation<E>{
		public E run() throws LdapException{
			try {
				LdapConnection conn = getConnection();
				try{
					return doRun(conn);
				} finally{
					conn.close();
				}
			} catch (LdapException e) {
				throw e;
			} catch (IOException e) {
				throw new LdapException("error", e);
			}
		}
		public abstract E doRun(LdapConnection conn) throws LdapException;
	}

	public LdapConnection getConnection() throws LdapException {
		return getConnection(this.bindUserDN, this.bindPass);
	}

	/**
	 * Given a 'user name', bind as the user that getUserDN finds
	 * 
	 * @param userName
	 * @param bindPass
	 * @return
	 * @throws LdapException
	 */
	public LdapConnection getConnection(String userName, String bindPass) throws LdapException {
		try {
			Dn userDN = getUserDN(userName);
			if (userDN == null)
				throw new LdapAuthenticationException("No user: " + userName);
			return getConnection(userDN, bindPass);
		} catch (IOException e) {
			throw new LdapException("error", e);
		}
	}
	
	 /**
	 * @param bindUserDN
	 * @param bindPass
	 * @return
	 * @throws LdapException 
	 */
	public LdapConnection getConnection(Dn bindUserDN, String bindPass)
			throws LdapException {
		long start = System.currentTimeMillis();
		LdapConnection conn = new LdapNetworkConnection(this.ldapHost, this.ldapPort, this.ldapSSL);
		conn.setTimeOut(10000);
		if (bindUserDN != null) {
			boolean bound = false;
			try {
				conn.bind(bindUserDN, bindPass);
				Entry upae =  conn.lookup(bindUserDN, userNameAttribute, userPassAttribute);
				// an account without a name or a readable password, as a service account, is left as it is
				if (upae != null && upae.containsAttribute(userNameAttribute, userPassAttribute)) {
					String name = upae.get(userNameAttribute).getString();
					String pass = upae.get(userPassAttribute).getString();

					 boolean curentlyHashed = isHashed(pass);
					
					 if(!curentlyHashed){ 
						 this.updateUserPassword(bindUserDN,
						 name, pass, conn);
					 }
				}
				bound = true;
			} catch (IOException e) {
				throw new LdapException("error", e);
			} finally {
				// the caller gets no connection when the bind, lookup or update fails, so it is closed here
				if (!bound)
					try {
						conn.close();
					} catch (IOException e) {
						// the failure above is the one thrown
					}
			}
		}

		log.info("Took " + (System.currentTimeMillis() - start)
				+ "ms to get context.");
		return conn;
	}

    /**
     * List all user dn objects.
     */
    public List<Dn> findUserDNs() throws LdapException, IOException {
        return new LDAPOperation<List<Dn>>(){
			@Override
			public List<Dn> doRun(LdapConnection conn) throws LdapException {
				return findUserDNs(conn);
			}
        }.run();
    }

    /**
     * List all user dn objects.
     */
    public List<Dn> findUserDNs(LdapConnection conn) throws LdapException {
        List<Dn> userDNs = new ArrayList<Dn>();

        String userFind = getUsersFind();

        QuietEntryCursor results = search(this.userBase, userFind, searchUserSubtree(), conn);

        try {

            while (results.next()) {
                Entry entry = results.get();

                userDNs.add(entry.getDn());
            }

        } finally {
            results.close();
        }

        return userDNs;
    }

    protected String getUsersFind() {
        String q = "(&";

        for (String userClass : userClasses)
            q += "(objectClass=" + userClass + ")";

        q += ")";
        return q;
    }

	/**
	 * Find the user with 'userName' and get dn
	 * 
	 * @return user dn if found, null if not found.
	 * @throws LdapException 
	 */
	public Dn getUserDN(final String userName) throws IOException, LdapException {
		return new LDAPOperation<Dn>(){
			@Override
			public Dn doRun(LdapConnection conn) throws LdapException {
				return getUserDN(userName, conn);
			}
		}.run();
	}

	/**
	 * Find the user with 'userName' and get dn
	 * 
	 * @return user dn if found, null if not found.
	 * @throws LdapException 
	 */
	public Dn getUserDN(String userName, LdapConnection conn) throws LdapException {

		String uFindStr = getUserByNameFind(userName);
		if (log.isDebugEnabled()) {
			log.debug("Finding user:" + userName + " within: " + this.userBase
					+ " with: " + uFindStr);
		}

		QuietEntryCursor results = search(this.userBase, uFindStr, searchUserSubtree(), conn);

		try {
			if (!results.next()) {

				if (log.isDebugEnabled()) {
					log.debug("No user found: " + this.userNameAttribute + "="
							+ userName + " within: " + this.userBase);
				}
				return null;
			}

			Entry entry = results.get();
			return entry.getDn();

		} finally {
			results.close();
		}
	}

	private SearchScope searchUserSubtree() {
		return userSearchSubtree ? SearchScope.SUBTREE : SearchScope.ONELEVEL;
	}

	/**
	 * Escape characters with special meaning in an LDAP filter value
	 */
	private static String escapeFilterValue(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Whether a stored password is hashed: it starts with its scheme, such as {SHA} or {SSHA}
	 */
	private static boolean isHashed(String pass) {
		return pass.matches("(?s)\\{[\\w.-]+\\}.+");
	}

	protected String getUserByNameFind(String userName) {
		return "(&" + getUsersFind() + "(" + this.userNameAttribute + "="
				+ escapeFilterValue(userName) + "))";
	}

	/**
	 * Find a user by Dn and construct object
	 * 
	 * @param dn
	 *            use dn
	 * @return user object or null if not found
	 * @throws LdapException 
	 */
	public User getUserByDN(final Dn dn) throws LdapException {
		return new LDAPOperation<User>(){
			@Override
			public User doRun(LdapConnection conn) throws LdapException {
				return getUserByDN(dn, conn);
			}
		}.run();
	}

	/**
	 * Find a user by Dn and construct object
	 * 
	 * @param dn
	 *            use dn
	 * @return user object or null if not found
	 * @throws LdapException 
	 */
	public User getUserByDN(Dn dn, LdapConnection conn) throws LdapException {
		if (dn == null)
			return null;

		Entry entry;
		entry = conn.lookup(dn);
		if (entry == null)
			return null;

		Attribute una = getRequiredAttribute(entry, this.userNameAttribute);
		String uname = una.getString();

		Attribute uma = entry.get(userMailAttribute);
		String mail = null;
		if (uma != null)
			mail = uma.getString();

		Attribute fna = entry.get(userFullNameAttribute);
		String fn = null;
		if (fna != null)
			fn = fna.getString();

		Attribute upa = entry.get(userPassAttribute);
		String userHashPass = null;

		if (upa != null) {
			userHashPass = upa.getString();
			boolean curentlyHashed = isHashed(userHashPass);

			// Check if currently hashed, if not update;
			if (!curentlyHashed) {
				log.info("Discovered unhashed password for: " + uname
						+ ".  Hashing.");

				userHashPass = hashPassword(uname, userHashPass);

				ModifyRequest req = new ModifyRequestImpl();
				req.setName(dn);
				req.replace(userPassAttribute, userHashPass);
				conn.modify(req);
			}

		}
		UserImpl u = new UserImpl(uname, mail);
		u.setPassword(userHashPass);
		u.setFullName(fn);
		u = (UserImpl) new LDAPSecurityObjectBuilder(u, dn).build();
		List<String> roles = findRoleNamesForUser(dn, uname, conn);
		for (String gn : roles) {
			u._addRole(gn);
		}

		List<String> groups = findGroupNamesForUser(dn, uname, conn);
		for (String gn : groups) {
			u._addGroup(gn);
		}
		return u;
	}

	/**
	 * Find the user with 'email' and get dn
	 * 
	 * @return user dn if found, null if not found
	 * @throws LdapException 
	 */
	public Dn getUserDNForEmail(final String email) throws LdapException {
		return new LDAPOperation<Dn>(){
			@Override
			public Dn doRun(LdapConnection conn) throws LdapException {
				return getUserDNForEmail(email, conn);
			}
		}.run();
	}

	/**
	 * Find the user with 'email' and get dn
	 * 
	 * @return user dn if found, null if not found
	 * @throws LdapException 
	 */
	public Dn getUserDNForEmail(String email, LdapConnection conn) throws LdapException {
		String uFindStr = getUserByMailFind(email);
		log.debug("Finding roles within: " + this.roleBase + " with: "
				+ uFindStr);

		QuietEntryCursor results = this.search(userBase, uFindStr, searchUserSubtree(), conn);

		try {
			if (!results.next()) {

				if (log.isDebugEnabled()) {
					log.debug("No roles found");
				}
				return null;
			}

			Entry user = results.get();
			return user.getDn();

		} finally {
			results.close();
		}
	}
	
    private QuietEntryCursor search(String base, String query, LdapConnection conn) throws LdapException {
    	return this.search(base, query, SearchScope.ONELEVEL, conn);
    }

    private QuietEntryCursor search(String base, String query, SearchScope scope, LdapConnection conn) throws LdapException {
    	return new QuietEntryCursor(conn.search(base, query, scope));
    }

	protected String getUserByMailFind(String email) {
		return "(&" + getUsersFind() + "(" + this.userMailAttribute + "="
				+ escapeFilterValue(email) + "))";
	}

	/**
	 * List all available role names
	 * 
	 * @return list of role names
	 * @throws LdapException 
	 */
	public List<String> findAllRoleNames() throws LdapException {
		return new LDAPOperation<List<String>>(){
			@Override
			public List<String> doRun(LdapConnection conn) throws LdapException {
				return findAllRoleNames(conn);
			}
		}.run();
	}

	/**
	 * List all available role names
	 * 
	 * @return list of role names
	 * @throws LdapException 
	 */
	public List<String> findAllRoleNames(LdapConnection conn) throws LdapException {
		List<String> rnames = new ArrayList<String>();

		String roleFind = getRolesFind();
		QuietEntryCursor results = search(this.roleBase, roleFind, SearchScope.ONELEVEL, conn);

		try {
			if (!results.next()) {
				if (log.isDebugEnabled()) {
					log.debug("No roles found");
				}
			} else {
				do {
					Entry curr = results.get();

					Attribute rna = getRequiredAttribute(curr, this.roleNameAttribute);
					String rname = rna.getString();
					rnames.add(rname);

					if (log.isDebugEnabled()) {
						log.debug("Found role: " + rname);
					}
				} while (results.next());
			}

		} finally {
			results.close();
		}
		return rnames;
	}

	protected String getRolesFind() {
		String q = "(&";
		for (String roleClass : this.roleClasses)
			q += "(objectClass=" + roleClass + ")";
		q += ")";
		return q;
	}

	/**
	 * Find all role names which are related to this user dn
	 * 
	 * @param userDN
	 *            user dn to use as member filter
	 * @param userName
	 *            used for logging
	 * @return list of role names
	 * @throws LdapException 
	 */
	public List<String> findRoleNamesForUser(final Dn userDN,
			final String userName) throws LdapException {
		return new LDAPOperation<List<String>>(){
			@Override
			public List<String> doRun(LdapConnection conn) throws LdapException {
				return findRoleNamesForUser(userDN, userName, conn);
			}
		}.run();
	}

	/**
	 * Find all role names which are related to this user dn
	 * 
	 * @param userDN
	 *            user dn to use as member filter
	 * @param userName
	 *            used for logging
	 * @return list of role names
	 * @throws LdapException 
	 */
	public List<String> findRoleNamesForUser(Dn userDN, String userName, LdapConnection conn)
			throws LdapException {
		List<String> rnames = new ArrayList<String>();
		String rFindStr = getRolesForUserFind(userDN, userName);
		log.debug("Finding roles within: " + this.roleBase + " with: "
				+ rFindStr);

		QuietEntryCursor results = search(this.roleBase, rFindStr, conn);

		try {
			if (!results.next()) {
				if (log.isDebugEnabled()) {
					log.debug("No roles found");
				}
			} else {
				do {
					Entry entry = results.get();
					Attribute rna = getRequiredAttribute(entry,
							this.roleNameAttribute);
					String rname = rna.getString();
					rnames.add(rname);

					if (log.isDebugEnabled()) {
						log.debug("Found role: " + rname + " for: " + userName);
					}
				} while (results.next());
			}

		} finally {
			results.close();
		}
		return rnames;
	}

	protected String getRolesForUserFind(Dn userDN, String userName) {
		return "(&" + getRolesFind() + "(" + this.roleMemberAttribute + "="
				+ escapeFilterValue(userDN.toString()) + "))";
	}

	/**
	 * Find a role by name
	 * 
	 * @param name
	 *            name of the role
	 * @return role information or null if not found
	 * @throws LdapException 
	 */
	public LDAPMembers getRole(final String name) throws LdapException {
		return new LDAPOperation<LDAPMembers>(){
			@Override
			public LDAPMembers doRun(LdapConnection conn) throws LdapException {
				return getRole(name, conn);
			}
			
		}.run();
	}

	/**
	 * Find a role by name
	 * 
	 * @param name
	 *            name of the role
	 * @return role information or null if not found
	 * @throws LdapException 
	 */
	public LDAPMembers getRole(String name, LdapConnection conn)
			throws LdapException {
		String rFindStr = getRoleByNameFind(name);
		log.debug("Finding role named: " + this.roleBase + " with: " + rFindStr);

		QuietEntryCursor results = search(this.roleBase, rFindStr, conn);

		try {
			if (!results.next()) {
				if (log.isDebugEnabled()) {
					log.debug("No roles found");
				}
				return null;
			}
			Entry rsr = results.get();

			LDAPMembers g = new LDAPMembers(rsr.getDn(), name);

			Attribute ma = getRequiredAttribute(rsr, this.roleMemberAttribute);
			for(Iterator<Value<?>> values = ma.iterator();values.hasNext();){
			 String memberDn = values.next().getString();
			 g.memberDNs.add(new Dn(memberDn));
			}
			return g;
		} finally {
			results.close();
		}

	}

	private String getRoleByNameFind(String roleName) {
		return "(&" + getRolesFind() + "(" + this.roleNameAttribute + "="
				+ escapeFilterValue(roleName) + "))";
	}

	/**
	 * Add a user to a role
	 * 
	 * @param userDN
	 *            user dn
	 * @param roleName
	 *            name of the role
	 * @return true if the role was found and addition performed, false
	 *         otherwise
	 */
	public boolean addUserToRole(final Dn userDN, final String roleName) throws LdapException {
		return new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				return addUserToRole(userDN, roleName, conn);
			}
		}.run();
	}
	
	/**
	 * Add a user to a role
	 * 
	 * @param userDN
	 *            user dn
	 * @param roleName
	 *            name of the role
	 * @return true if the role was found and addition performed, false
	 *         otherwise
	 */
	public boolean addUserToRole(final Dn userDN, final String roleName, LdapConnection conn) throws LdapException {
		String rFindStr = getRoleByNameFind(roleName);
		log.debug("Finding role named: " + this.roleBase + " with: " + rFindStr);

		QuietEntryCursor results = search(this.roleBase, rFindStr, conn);

		try {
			if (!results.next()) {
				if (log.isDebugEnabled()) {
					log.debug("No roles found");
				}
				return false;
			}
			Entry rsr = results.get();

			ModifyRequest req = new ModifyRequestImpl();
			req.setName(rsr.getDn());
			req.add(roleMemberAttribute, userDN.toString());
			conn.modify(req);
		} finally {
			results.close();
		}
		
		return true;
	}

	/**
	 * List all available group names
	 * 
	 * @return list of group names
	 * @throws LdapException 
	 */
	public List<String> findAllGroupNames() throws LdapException {
		return new LDAPOperation<List<String>>(){
			@Override
			public List<String> doRun(LdapConnection conn) throws LdapException {
				return findAllGroupNames(conn);
			}
		}.run();
	}
	
	/**
	 * List all available group names
	 * 
	 * @return list of group names
	 * @throws LdapException 
	 */
	public List<String> findAllGroupNames(LdapConnection conn) throws LdapException {
		List<String> gnames = new ArrayList<String>();

		String groupFind = getGroupsFind();
		QuietEntryCursor results = search(this.groupBase, groupFind, conn);

		try {
			if (!results.next()) {
				if (log.isDebugEnabled()) {
					log.debug("No groups found");
				}
			} else {
				do {
					Entry gsr = results.get();
					Attribute gna = getRequiredAttribute(gsr,
							this.groupNameAttribute);

					if (gna == null) {
						throw new LdapException("No " + this.groupNameAttribute
								+ " on group: " + gsr.getDn());
					}
					String gname = String.valueOf(gna.get());
					gnames.add(gname);
					if (log.isDebugEnabled()) {
						log.debug("Found group: " + gname);
					}
				} while (results.next());
			}

		} finally {
			results.close();
		}

		return gnames;
	}

	protected String getGroupsFind() {
		String q = "(&";
		for (String groupClass : this.groupClasses)
			q += "(objectClass=" + groupClass + ")";
		q += ")";
		return q;
	}

	/**
	 * Find all group names which are related to this user dn
	 * 
	 * @param userDN
	 *            user dn to use as member filter
	 * @param userName
	 *            used for logging
	 * @return list of group names
	 * @throws LdapException 
	 */
	public List<String> findGroupNames(final Dn userDN, final String userName)
			throws LdapException {
		return new LDAPOperation<List<String>>(){
			@Override
			public List<String> doRun(LdapConnection conn) throws LdapException {
				return findGroupNamesForUser(userDN, userName, conn);
			}
		}.run();
	}

	/**
	 * Find all group names which are related to this user dn
	 * 
	 * @param userDN
	 *            user dn to use as member filter
	 * @param userName
	 *            used for logging
	 * @return list of group names
	 * @throws LdapException 
	 */
	public List<String> findGroupNamesForUser(Dn userDN, String userName, LdapConnection conn)
			throws LdapException {
		List<String> gnames = new ArrayList<String>();
		String gFindStr = getGroupsForUserFind(userDN, userName);
		if (log.isDebugEnabled()) {
			log.debug("Finding groups within: " + this.groupBase + " with: "
					+ gFindStr);
		}
		QuietEntryCursor results = search(this.groupBase, gFindStr, conn);

		try {
			if (!results.next()) {
				if (log.isDebugEnabled()) {
					log.debug("No groups found");
				}
			} else {
				do {
					Entry gsr = results.get();
					Attribute gna = getRequiredAttribute(gsr,
							this.groupNameAttribute);
					String gname = gna.getString();
					gnames.add(gname);

					if (log.isDebugEnabled()) {
						log.debug("Found group: " + gname + " for: " + userName);
					}
				} while (results.next());
			}

		} finally {
			results.close();
		}

		return gnames;
	}

	protected String getGroupsForUserFind(Dn userDN, String userName) {
		return "(&" + getGroupsFind() + "(" + this.groupMemberAttribute + "="
				+ escapeFilterValue(userDN.toString()) + "))";
	}

	/**
	 * Given a group name, find its dn
	 * 
	 * @param name
	 *            group name to match
	 * @return dn of said group or null if not found
	 * @throws LdapException 
	 */
	public Dn getGroupDN(final String name) throws LdapException {
		return new LDAPOperation<Dn>(){
			@Override
			public Dn doRun(LdapConnection conn) throws LdapException {
				return getGroupDN(name, conn);
			}
		}.run();
	}

	/**
	 * Given a group name, find its dn
	 * 
	 * @param name
	 *            group name to match
	 * @return dn of said group or null if not found
	 * @throws LdapException 
	 */
	public Dn getGroupDN(final String name, LdapConnection conn) throws LdapException {
		String gFindStr = getGroupByNameFind(name);
		log.debug("Finding group named: " + this.groupBase + " with: "
				+ gFindStr);
		QuietEntryCursor results = search(this.groupBase, gFindStr, conn);

		try {
			if (!results.next()) {
				if (log.isDebugEnabled()) {
					log.debug("No group found: " + name);
				}
				return null;
			}

			Entry gsr = results.get();
			return gsr.getDn();

		} finally {
			results.close();
		}
	}

	/**
	 * Get information related to a group
	 * 
	 * @param name
	 *            name of the group
	 * @return found group information or null if not found
	 * @throws LdapException 
	 */
	public LDAPMembers getGroup(final String name) throws LdapException {
		return new LDAPOperation<LDAPMembers>(){
			@Override
			public LDAPMembers doRun(LdapConnection conn) throws LdapException {
				return getGroup(name, conn);
			}
		}.run();
	}

	/**
	 * Get information related to a group
	 * 
	 * @param name
	 *            name of the group
	 * @return found group information or null if not found
	 * @throws LdapException 
	 */
	public LDAPMembers getGroup(final String name, LdapConnection conn) throws LdapException {
		Dn groupDN = getGroupDN(name, conn);
		if (groupDN == null)
			return null;
		Entry entry = conn.lookup(groupDN);
		LDAPMembers g = new LDAPMembers(groupDN, name);
		Attribute ma = getRequiredAttribute(entry, this.groupMemberAttribute);

		for(
				Iterator<Value<?>> i = ma.iterator();i.hasNext();){
		 g.memberDNs.add(new Dn(String.valueOf(i.next())));
		}
		return g;

	}

	private Attribute getRequiredAttribute(Entry entry, String attrName) throws LdapException {
		Attribute attr = entry.get(attrName);
		if (attr == null) {
			throw new LdapException("Expected " + attrName
					+ " attribute on " + entry.getDn());
		}
		return attr;

	}

	private String getGroupByNameFind(String groupName) {
		return "(&" + getGroupsFind() + "(" + this.groupNameAttribute + "="
				+ escapeFilterValue(groupName) + "))";
	}

	/**
	 * Add a member (User or Group Dn) to a group.
	 * 
	 * @param memberDN
	 *            member (User or Group) dn to add to group
	 * @param groupDN
	 *            dn of the group to add the member to
	 * @throws LdapException 
	 */
	public boolean addMemberToGroup(final Dn memberDN, final Dn groupDN) throws LdapException {
		return new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				return addMemberToGroup(memberDN, groupDN, conn);
			}
		}.run();
	}

	/**
	 * Add a member (User or Group Dn) to a group.
	 * 
	 * @param memberDN
	 *            member (User or Group) dn to add to group
	 * @param groupDn
	 *            dn of the group to add the member to
	 * @throws LdapException 
	 */
	public boolean addMemberToGroup(Dn memberDN, Dn groupDn, LdapConnection conn) throws LdapException {
		if (groupDn == null)
			return false;
		ModifyRequest req = new ModifyRequestImpl();
		req.setName(groupDn);
		req.add(groupMemberAttribute, memberDN.toString());
		conn.modify(req);
		return true;
	}

	/**
	 * Remove a member from a group
	 * 
	 * @param memberDN
	 *            the member (User or Group) dn to remove
	 * @param groupDN
	 *            dn of the group to remove the member from
	 * @return true on successful removal, false otherwise
	 * @throws LdapException 
	 */
	public boolean removeMemberFromGroup(final Dn memberDN, final Dn groupDN) throws LdapException {
		return new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				return removeMemberFromGroup(memberDN, groupDN, conn);
			}
		}.run();
	}

	/**
	 * Remove a member from a group
	 * 
	 * @param userDN
	 *            the member (User or Group) dn to remove
	 * @param groupDn
	 *            dn of the group to remove the member from
	 * @return true on successful removal, false otherwise
	 * @throws LdapException 
	 */
	public boolean removeMemberFromGroup(Dn userDN, Dn groupDn, LdapConnection conn) throws LdapException {
		if (groupDn == null)
			return false;
		ModifyRequest req = new ModifyRequestImpl();
		req.setName(groupDn);
		req.remove(groupMemberAttribute, userDN.toString());
		conn.modify(req);
		return true;
	}

	/**
	 * Remove a specific user from a role
	 * 
	 * @param userDN
	 *            dn of the user to remove
	 * @param roleName
	 *            name of the role to have the user removed from
	 * @return true on successful removal, false otherwise
	 * @throws LdapException 
	 */
	public boolean removeUserFromRole(final Dn userDN, final String roleName) throws LdapException {
		return new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				return removeUserFromRole(userDN, roleName, conn);
			}
		}.run();
	}

	/**
	 * Remove a specific user from a role
	 * 
	 * @param userDN
	 *            dn of the user to remove
	 * @param roleName
	 *            name of the role to have the user removed from
	 * @return true on successful removal, false otherwise
	 * @throws LdapException 
	 */
	public boolean removeUserFromRole(Dn userDN, String roleName,
			LdapConnection conn) throws LdapException {
		if (userDN == null)
			return false;
		Dn roleDn = getRoleDN(roleName, conn);
		if (roleDn == null)
			return false;
		ModifyRequest req = new ModifyRequestImpl();
		req.setName(roleDn);
		req.remove(roleMemberAttribute, userDN.toString());
		conn.modify(req);
		return true;
	}

	/**
	 * Find the role dn based on the provided role name
	 * 
	 * @param roleName
	 *            name of the role
	 * @return dn of the role or null if not found
	 * @throws LdapException 
	 */
	public Dn getRoleDN(final String roleName) throws LdapException {
		return new LDAPOperation<Dn>(){

			@Override
			public Dn doRun(LdapConnection conn) throws LdapException {
				return getRoleDN(roleName, conn);
			}
			
		}.run();
	}

	/**
	 * Find the role dn based on the provided role name
	 * 
	 * @param roleName
	 *            name of the role
	 * @return dn of the role or null if not found
	 * @throws LdapException 
	 */
	public Dn getRoleDN(String roleName, LdapConnection conn)
			throws LdapException {
		String rFindStr = getRoleByNameFind(roleName);
		log.debug("Finding role named: " + this.roleBase + " with: " + rFindStr);

		QuietEntryCursor results = search(this.roleBase, rFindStr, conn);

		try {
			if (!results.next()) {
				if (log.isDebugEnabled()) {
					log.debug("No role found: " + roleName);
				}
				return null;
			}

			Entry rsr = results.get();
			return rsr.getDn();

		} finally {
			results.close();
		}
	}

	/**
	 * Remove information related to dn from directory
	 * 
	 * @param dn
	 *            dn of object
	 * @throws LdapException 
	 */
	public void destroyDN(final Dn dn) throws LdapException {
		new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				destroyDN(dn, conn);
				return true;
			}
		}.run();
	}

	/**
	 * Remove information related to dn from directory
	 * 
	 * @param dn
	 *            dn of object
	 * @throws LdapException 
	 */
	public void destroyDN(Dn dn, LdapConnection conn) throws LdapException {
		 conn.delete(dn);
	}

	/**
	 * Update user information
	 * 
	 * @param userDN
	 *            Dn of the user
	 * @param name
	 *            new user name
	 * @param email
	 *            new user email
	 * @param fullName
	 * @param passHash
	 *            pre-hashed password
	 * @throws LdapException 
	 */
	public void updateUser(final Dn userDN, final String name, final String email,
			final String fullName, final String passHash) throws LdapException {
		new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				updateUser(userDN, name, email, fullName, passHash, conn);
				return true;
			}
		}.run();
	}

	/**
	 * Update user information
	 * 
	 * @param userDN
	 *            Dn of the user
	 * @param name
	 *            new user name
	 * @param email
	 *            new user email
	 * @param fullName
	 * @param pass
	 *            password, hashed if not already hashed
	 * @throws LdapException 
	 */
	public void updateUser(final Dn userDN, final String name, final String email,
			final String fullName, String pass, LdapConnection conn) throws LdapException {
		Entry res = conn.lookup(userDN, userMailAttribute, userPassAttribute, userFullNameAttribute);
		boolean hasMailAttribute = res.containsAttribute(userMailAttribute);
		boolean hasPassAttribute = res.containsAttribute(userPassAttribute);
		boolean hasFullNameAttribute = res.containsAttribute(userFullNameAttribute);

		ModifyRequest req = new ModifyRequestImpl();
		req.setName(userDN);
		req.replace(userNameAttribute, name);
		if (email != null) {
			if (hasMailAttribute) {
				req.replace(userMailAttribute, email);

			} else {
				req.addModification(new DefaultAttribute(userMailAttribute, email), ModificationOperation.ADD_ATTRIBUTE);
			}
		}

		if (fullName != null) {
			if (hasFullNameAttribute) {
				req.replace(userFullNameAttribute, fullName);

			} else {
				req.addModification(new DefaultAttribute(userFullNameAttribute, fullName), ModificationOperation.ADD_ATTRIBUTE); 
			}
		}

		if (pass != null) {
			if (pass.length() == 0)
				pass = null; // An empty password removes the password attribute.
			if (pass == null) {
				if (hasPassAttribute) {
					req.remove(new DefaultAttribute(userPassAttribute));
				}
			} else {
				boolean currentlyHashed = isHashed(pass);
				if (!currentlyHashed) {
					pass = hashPassword(name, pass);
				}
                if (hasPassAttribute) {
                	req.replace(userPassAttribute, pass);
                } else {
                	req.addModification(new DefaultAttribute(userPassAttribute, pass), ModificationOperation.ADD_ATTRIBUTE);
				}								
			}
		}
		for (String curr : this.userRequiredAttributes) {
			req.replace(curr, name);
		}
		conn.modify(req);

	}
	

	/**
	 * Update user password
	 * 
	 * @param userDN
	 *            Dn of the user
	 * @param name
	 *            user name
	 * @param clearPass
	 *            password, hashed if not already hashed
	 * @throws LdapException 
	 */
	public void updateUserPassword(final Dn userDN, final String name,
			final String clearPass) throws LdapException {

		new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				updateUserPassword(userDN, name, clearPass, conn);
				return true;
			}
		}.run();
	}

	/**
	 * Update user password
	 * 
	 * @param userDN
	 *            Dn of the user
	 * @param name
	 *            user name
	 * @param clearPass
	 *            password, hashed if not already hashed
	 * @throws LdapException 
	 */
	public void updateUserPassword(final Dn userDN, final String name,
			final String clearPass, LdapConnection conn) throws LdapException {


		ModifyRequest req = new ModifyRequestImpl();
		req.setName(userDN);
		req.replace(userNameAttribute, name);
		
		String hashedPass = clearPass;
		if (!isHashed(clearPass)) {
			hashedPass = hashPassword(name, clearPass);
		}
		req.replace(userPassAttribute, hashedPass);
		
		for (String curr : this.userRequiredAttributes) {
			req.replace(curr, name);
		}
		conn.modify(req);

	}
	

	/**
	 * Update the name of a role
	 * 
	 * @param dn
	 *            dn of the role to rename
	 * @param name
	 *            new role name
	 * @throws LdapException 
	 */
	public void updateRole(final Dn dn, final String name) throws LdapException {
		new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				updateRole(dn, name, conn);
				return true;
			}
		}.run();
	}

	/**
	 * Update the name of a role
	 * 
	 * @param dn
	 *            dn of the role to rename
	 * @param name
	 *            new role name
	 * @throws LdapException 
	 */
	public void updateRole(final Dn dn, final String name, LdapConnection conn) throws LdapException {
		if (dn.getRdn().getNormType().equalsIgnoreCase(roleNameAttribute)) {
			// the name is the entry's name part, so the entry itself is renamed
			conn.rename(dn, new Rdn(roleNameAttribute, name), true);
			return;
		}
		ModifyRequest req = new ModifyRequestImpl();
		req.setName(dn);
		req.replace(roleNameAttribute, name);
		conn.modify(req);
	}

	/**
	 * Update the name of a group
	 * 
	 * @param dn
	 *            dn of the group to rename
	 * @param name
	 *            new group name
	 * @throws LdapException 
	 */
	public void updateGroup(final Dn dn, final String name) throws LdapException {
		new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				updateGroup(dn, name, conn);
				return true;
			}
		}.run();
	}

	/**
	 * Update the name of a group
	 * 
	 * @param dn
	 *            dn of the group to rename
	 * @param name
	 *            new group name
	 * @throws LdapException 
	 */
	public void updateGroup(final Dn dn, final String name, LdapConnection conn) throws LdapException {
		if (dn.getRdn().getNormType().equalsIgnoreCase(groupNameAttribute)) {
			// the name is the entry's name part, so the entry itself is renamed, and the groups
			// that hold it as a member are given its new name
			conn.rename(dn, new Rdn(groupNameAttribute, name), true);
			Dn newDN = getGroupDN(name, conn);
			for (String gn : findGroupNamesForUser(dn, name, conn)) {
				Dn groupDN = getGroupDN(gn, conn);
				removeMemberFromGroup(dn, groupDN, conn);
				addMemberToGroup(newDN, groupDN, conn);
			}
			return;
		}
		ModifyRequest req = new ModifyRequestImpl();
		req.setName(dn);
		req.replace(groupNameAttribute, name);
		conn.modify(req);
	}
	
	private final String attrLastModified = "modifyTimestamp";

	/**
	 * Find when a object specified by dn was last modified
	 * @param dn
	 *            object dn to use as search criteria
	 * @return modification date
	 * @throws LdapException 
	 */
	public Date getLastModifiedDate(final Dn dn) throws LdapException {
		return new LDAPOperation<Date>(){
			@Override
			public Date doRun(LdapConnection conn) throws LdapException {
				return getLastModifiedDate(dn, conn);
			}
		}.run();
	}

	/**
	 * Find when a object specified by dn was last modified
	 * @param dn
	 *            object dn to use as search criteria
	 * @return modification date
	 * @throws LdapException 
	 */
	public Date getLastModifiedDate(Dn dn, LdapConnection conn) throws LdapException {
		if (attrLastModified == null)
			return null;
		 // an operational attribute, returned only when asked for
		 Entry entry = conn.lookup(dn, attrLastModified);
		 Attribute attr = entry.get(attrLastModified);
		 if (attr == null) {
			 return null;
		 }
		 String lms = attr.getString();
		 try {
			 // in generalized time, such as 20120504232000Z
			 return new GeneralizedTime(lms).getCalendar().getTime();
		 } catch (ParseException e) {
			 throw new LdapException("unable to parse time from: " + lms, e);
		 }

	}

	/**
	 * Create a user
	 * 
	 * @param name
	 *            user's name
	 * @param email
	 *            user's email
	 * @param fullName
	 *            user's full name
	 * @param password
	 *            user's clear password
	 * @return Dn of the created user
	 * @throws LdapException 
	 */
	public Dn createUser(final String name, final String email,
			final String fullName, final String password) throws LdapException {
		return new LDAPOperation<Dn>(){
			@Override
			public Dn doRun(LdapConnection conn) throws LdapException {
				return createUser(name, email, fullName, password, conn);
			}
		}.run();
	}

	/**
	 * Create a user
	 * 
	 * @param name
	 *            user's name
	 * @param email
	 *            user's email
	 * @param fullName
	 *            user's full name
	 * @param password
	 *            user's clear password
	 * @return Dn of the created user
	 * @throws LdapException 
	 */
	public Dn createUser(String name, String email,
			String fullName, String password, LdapConnection conn) throws LdapException {

		Dn userDN = new Dn(this.userNameAttribute + "=" + Rdn.escapeValue(name) + ","
				+ this.userBase);

		Entry entry = new DefaultEntry();
		entry.setDn(userDN);
		entry.add(new DefaultAttribute("objectClass", userClasses));
		entry.add(new DefaultAttribute(this.userNameAttribute, name));
		
		if (email != null)
			entry.add(new DefaultAttribute(userMailAttribute , email));
		if (fullName != null) 
			entry.add(new DefaultAttribute(userFullNameAttribute , fullName));
		
		if (password != null)
			entry.add(new DefaultAttribute(userPassAttribute , hashPassword(
					name, password)));
		
		for (String curr : this.userRequiredAttributes) {
			entry.add(new DefaultAttribute(curr,name));
		}
		conn.add(entry);

		return userDN;
	}

	/**
	 * Create a role. The current user is added as a member.
	 * 
	 * @param name
	 *            role name
	 * @return dn of the created role
	 * @throws LdapException 
	 */
	public Dn createRole(final String name) throws LdapException {
		Dn ownerDN = ((LDAPSecurityObject) Security.currentUser()).getDN();

		return createRole(name, ownerDN);
	}

	/**
	 * Create a role with the owner set as a member
	 * 
	 * @param name
	 *            role name
	 * @param ownerDN
	 *            dn of user or group to consider to be an owner
	 * @return dn of created role
	 * @throws LdapException 
	 */
	public Dn createRole(final String name, final Dn ownerDN) throws LdapException {
		return new LDAPOperation<Dn>(){
			@Override
			public Dn doRun(LdapConnection conn) throws LdapException {
				return createRole(name, ownerDN, conn);
			}
		}.run();
	}

	/**
	 * Create a role. The current user is added as a member.
	 * 
	 * @param name
	 *            role name
	 * @param conn
	 * @return dn of the created role
	 * @throws LdapException 
	 */
	public Dn createRole(String name, LdapConnection conn)
			throws LdapException {
		Dn ownerDN = ((LDAPSecurityObject) Security.currentUser()).getDN();

		return createRole(name, ownerDN, conn);
	}

	/**
	 * Create a role with the owner set as a member
	 * 
	 * @param name
	 *            role name
	 * @param ownerDN
	 *            dn of user or group to consider to be an owner
	 * @param conn
	 * @return dn of created role
	 * @throws LdapException 
	 */
	public Dn createRole(String name, Dn ownerDN,
			LdapConnection conn) throws LdapException {
		Dn roleDN = new Dn(this.roleNameAttribute + "=" + Rdn.escapeValue(name) + ","
				+ this.roleBase);

		Entry entry = new DefaultEntry();
		entry.setDn(roleDN);
		entry.add(new DefaultAttribute("objectClass", roleClasses));
		entry.add(new DefaultAttribute(this.roleNameAttribute, name));
		entry.add(new DefaultAttribute(this.roleMemberAttribute, ownerDN.toString()));
		conn.add(entry);

		return roleDN;
	}

	/**
	 * Create a group. The current user is added as a member.
	 * 
	 * @param name
	 *            group name
	 * @return dn of the created group
	 * @throws LdapException 
	 */
	public Dn createGroup(String name) throws LdapException {
		Dn ownerDN = ((LDAPSecurityObject) Security.currentUser()).getDN();

		return createGroup(name, ownerDN);
	}

	/**
	 * Create a group with the owner set as a member
	 * 
	 * @param name
	 *            group name
	 * @param ownerDn
	 *            dn of user or group to consider to be an owner
	 * @return dn of created group
	 * @throws LdapException 
	 */
	public Dn createGroup(final String name, final Dn ownerDn) throws LdapException {
		return new LDAPOperation<Dn>(){
			@Override
			public Dn doRun(LdapConnection conn) throws LdapException {
				return createGroup(name, ownerDn, conn);
			}
		}.run();
	}

	/**
	 * Create a group. The current user is added as a member.
	 * 
	 * @param name
	 *            group name
	 * @param conn
	 * @return dn of the created group
	 * @throws LdapException 
	 */
	public Dn createGroup(String name, LdapConnection conn)
			throws LdapException {
		Dn ownerDN = ((LDAPSecurityObject) Security.currentUser()).getDN();

		return createGroup(name, ownerDN, conn);
	}

	/**
	 * Create a group with the owner set as a member
	 * 
	 * @param name
	 *            group name
	 * @param ownerDN
	 *            dn of user or group to consider to be an owner
	 * @param conn
	 * @return dn of created group
	 * @throws LdapException 
	 */
	public Dn createGroup(String name, Dn ownerDN,
			LdapConnection conn) throws LdapException {
		Dn groupDN = new Dn(this.groupNameAttribute + "=" + Rdn.escapeValue(name) + ","
				+ this.groupBase);
		Entry entry = new DefaultEntry();
		entry.setDn(groupDN);
		entry.add(new DefaultAttribute("objectClass", groupClasses));
		entry.add(new DefaultAttribute(this.groupNameAttribute, name));
		entry.add(new DefaultAttribute(this.groupMemberAttribute, ownerDN.toString()));

		conn.add(entry);

		return groupDN;
	}

	/**
	 * Generate a salted password based on a user name
	 * 
	 * @param username
	 *            user name
	 * @param pass
	 *            password to salt and hash
	 * @return salted and hashed password
	 */
	public String hashPassword(String username, String pass) {
		String salted = Security.salt(pass, username);

		return Security.hash(passwordHashMethod, salted,
				this.passwordIncludeMethod);
	}

	/**
	 * Get group base
	 * 
	 * @return group base
	 */
	public String getGroupBase() {
		return groupBase;
	}

	/**
	 * Get user base
	 * 
	 * @return user base
	 */
	public String getUserBase() {
		return userBase;
	}

	/**
	 * Get role base
	 * 
	 * @return roleBase
	 */
	public String getRoleBase() {
		return roleBase;
	}

	/**
	 * Construct a group object from the specified dn
	 * 
	 * @param dn
	 *            dn to use as search filter
	 * @return group object or null if not found
	 * @throws LdapException 
	 */
	public Group getGroupByDN(final Dn dn) throws LdapException {
		return new LDAPOperation<Group>(){
			@Override
			public Group doRun(LdapConnection conn) throws LdapException {
				return getGroupByDN(dn, conn);
			}
		}.run();
	}

	/**
	 * Construct a group object from the specified dn
	 * 
	 * @param dn
	 *            dn to use as search filter
	 * @return group object or null if not found
	 * @throws LdapException 
	 */
	public Group getGroupByDN(Dn dn, LdapConnection conn) throws LdapException {
		if (dn == null)
			return null;
		Entry entry;
		entry = conn.lookup(dn);
		if (entry == null)
			return null;

		Attribute gna = getRequiredAttribute(entry, this.groupNameAttribute);
		Group g = new GroupImpl(gna.getString());
		g = (Group) new LDAPSecurityObjectBuilder(g, dn).build();
		return g;

	}

	/**
	 * Has password
	 * 
	 * @param userName
	 *            user to check
	 * @return true if user has a set password, false otherwise
	 * @throws LdapException 
	 */
	public boolean userHasPassword(final String userName) throws LdapException {
		return new LDAPOperation<Boolean>(){
			@Override
			public Boolean doRun(LdapConnection conn) throws LdapException {
				return userHasPassword(userName, conn);
			}
		}.run().booleanValue();
	}

	/**
	 * Has password
	 * 
	 * @param userName
	 *            user to check
	 * @return true if user has a set password, false otherwise
	 * @throws LdapException 
	 */
	public Boolean userHasPassword(String userName, LdapConnection conn) throws LdapException {
		try {
			Dn dn = getUserDN(userName);
			if (dn == null)
				return false;
			Entry entry = conn.lookup(
					dn, userPassAttribute);
			 return entry.containsAttribute(userPassAttribute);
		} catch (IOException e) {
			throw new LdapException(e);
		}

	}

	/**
	 * Retrieve username attribute used
	 * 
	 * @return username attribute
	 */
	public String getUserNameAttribute() {
		return userNameAttribute;
	}

	/**
	 * Retrieve password attribute used
	 * 
	 * @return password attribute
	 */
	public String getUserPassAttribute() {
		return userPassAttribute;
	}

	/**
	 * Retrieve email attribute used
	 * 
	 * @return email attribute
	 */
	public String getUserMailAttribute() {
		return userMailAttribute;
	}

	protected String getUserByFullNameFind(String fullName) {
		return "(&" + getUsersFind() + "(" + this.userFullNameAttribute + "="
				+ escapeFilterValue(fullName) + "))";
	}

	/**
	 * Use full name to find matching dn
	 * 
	 * @param fn
	 *            full name to use as search criteria (displayname)
	 * @param conn
	 * @return list of matching dns
	 * @throws LdapException 
	 */
	public List<Dn> getUsersDNForFullName(String fn, LdapConnection conn)
			throws LdapException {
		String uFindStr = getUserByFullNameFind(fn);

		log.debug("Finding roles within: " + this.roleBase + " with: "
				+ uFindStr);

		QuietEntryCursor results = search(this.userBase, uFindStr, this.searchUserSubtree(), conn);
		List<Dn> dns = new ArrayList<Dn>();
		try {
			if (!results.next()) {
				if (log.isDebugEnabled()) {
					log.debug("Found no users will full name: " + fn);
				}
			} else {
				do {
					dns.add(results.get().getDn());
				} while (results.next());
			}

		} finally {
			results.close();
		}

		return dns;

	}
	
	public class LDAPMembers {
		public Dn dn;
		public String name;
		public List<Dn> memberDNs = new ArrayList<Dn>();
		
		public LDAPMembers(Dn dn, String name) {
			this.dn = dn;
			this.name = name;
		}
	}
}
