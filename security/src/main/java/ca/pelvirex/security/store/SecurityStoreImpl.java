/*
 * Shared logic for a security store. The concrete storage is left to subclasses through add,
 * doUpdate, doRemove and the doCreate hooks. Each create method first looks the name up and
 * returns the existing object or fails, and only then builds, adds and attaches a new object. init
 * runs doInit, loads the bootstrap, merges the roles, permissions and users found in bootstrap
 * files, then runs afterInit. update and remove check the caller's rights and keep the user, role
 * and group name lists in step on both sides. Each successful change is then announced on the
 * message bus as an added, updated or removed event.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.AlreadyExistsException;
import ca.pelvirex.security.AuthenticationFailedException;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.acl.ACL;
import ca.pelvirex.security.acl.ACLEntry;
import ca.pelvirex.security.authenticate.AuthenticationToken;
import ca.pelvirex.security.authenticate.Authenticator;
import ca.pelvirex.security.authenticate.PasswordToken;
import ca.pelvirex.security.authenticate.UnsupportedTokenException;
import ca.pelvirex.security.event.AddedEvent;
import ca.pelvirex.security.event.RemovedEvent;
import ca.pelvirex.security.event.UpdatedEvent;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Lookups such as getUser, getRole, getGroup, getPermission and getACL are not defined here;
 * creation and update rely on them to detect existing objects by name.
 */
public abstract class SecurityStoreImpl implements SecurityStore, Authenticator {
    static final Logger log = Logger.getLogger(SecurityStoreImpl.class);

    private String name;

    protected boolean enabled = false;

    /**
     * Set only by init; update writes the registered user into it, so that path needs init to have
     * run first.
     */
    private SecurityBootstrap bootstrap;

    /**
     * Module classes that failed to construct once; createUserModule returns null for them from
     * then on without retrying, for the life of this store.
     */
    private final List<Class<? extends UserModule>> badModuleClasses = new ArrayList<Class<? extends UserModule>>();

    /**
     * Last number used for generated ACL names; it only grows and lives in memory, so after a
     * restart createACL probes past names that already exist.
     */
    private int aclCounter = 0;

    /**
     * Each instance registers its own JVM shutdown hook, so flush runs through onShutdown when the
     * process exits.
     */
    protected SecurityStoreImpl() {
        Runtime.getRuntime().addShutdownHook(new Thread("store-shutdown") {

            @Override
            public void run() {
                onShutdown();
            }
        });
    }

    public SecurityStoreImpl(String name) {
        // Chaining to this() makes named stores register the shutdown hook too.
        this();
        this.name = name;
    }

    @Override
    public final void init() {
        // doInit runs first so the subclass storage is ready before bootstrap merging calls
        // getRole, createRole and the other lookups; any failure here is rethrown as a
        // SecurityException and aborts initialisation.
        try {
            doInit();
            bootstrap = SecurityBootstrap.load();
            initStoredSecurity();
            afterInit();
        } catch (Exception e) {
            throw new SecurityException("Error initializing", e);
        }
    }

    protected void afterInit() {
    }

    protected void onShutdown() {
        flush();
    }

    @Override
    public boolean storedInstanceModified(SecurityObject obj) {
        return true;
    }

    private void initStoredSecurity() {
        // Sources are merged in order: the local default file if it exists, then every matching
        // classpath resource; an error in one source is logged and the rest still load.
        List<URL> urls = new ArrayList<URL>();
        {
            try {
                File local = new File(SecurityBootstrap.DEFAULT_LOCATION);
                if (local.exists()) {
                    urls.add(local.toURI().toURL());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        {
            try {
                Enumeration<URL> resources = getClass().getClassLoader().getResources(SecurityBootstrap.RESOURCE_NAME);
                while (resources.hasMoreElements()) {
                    urls.add(resources.nextElement());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        for (URL curr : urls) {
            try {
                log.info("Loading security bootstrap from: " + curr);
                SecurityBootstrap info = (SecurityBootstrap) new ClassTransformer(SecurityBootstrap.class).from(curr);
                // Kept only so the log lines in loadStoredSecurity can name where each entry came
                // from.
                info.source = "" + curr;
                loadStoredSecurity(info);
            } catch (Exception e) {
                log.warn("Error loading bootstrap from: " + curr, e);
            }
        }
    }

    /**
     * The merge only adds. Existing roles, permissions and users are never removed or stripped,
     * and a role is stored only when it was created or gained a permission.
     */
    private void loadStoredSecurity(SecurityBootstrap info) {
        log.info("Loading from: " + info.source + "\n" + new ClassTransformer(info).toString());
        for (Role r : info.getRoles()) {
            String n = r.getName();
            boolean updateRole = false;
            Role existingRole = getRole(n);
            if (existingRole == null) {
                existingRole = createRole(n);
                Security.log.info("Added bootstrap role: " + r.getName() + " from: " + info.source);
                updateRole = true;
            }
            for (Permission p : r.getPermissions()) {
                Permission existingPerm = getPermission(p.getFullName());
                if (existingPerm == null) {
                    // The bootstrap's own permission object is stored when no permission of that
                    // full name exists, and it is then linked to the role either way.
                    p.store();
                    Security.log.info("Added bootstrap permission: " + p.getFullName() + " from: " + info.source);
                }
                if (!existingRole.hasPermission(p)) {
                    existingRole.addPermission(p);
                    Security.log.info("Added bootstrap permission: " + p.getFullName()
                            + " to role: " + r.getName() + " from: " + info.source);
                    updateRole = true;
                }
            }
            if (updateRole) {
                existingRole.store();
            }
        }
        for (User u : info.getUsers()) {
            User existingUser = getUser(u.getName());
            if (existingUser == null) {
                // New bootstrap users get a random 8-letter password that is not logged, and the
                // email comes from the bootstrap entry; existing users keep their password and
                // only gain missing roles.
                existingUser = createUser(u.getName(), TextUtil.generateRandomAlphaString(8), u.getEmail());
                Security.log.info("Created boostrap user: " + u.getName() + " with random pass from: " + info.source);
            }
            boolean updateUser = false;
            for (Role r : u.getRoles()) {
                if (!existingUser.hasRole(r)) {
                    existingUser.addRole(r);
                    updateUser = true;
                }
            }
            if (updateUser) {
                existingUser.store();
            }
        }
    }

    protected void doInit()
            throws Exception {
    }

    @Override
    public String getName() {
        // Falls back to the class name for display, but assertIsValid still rejects a store whose
        // name was never set.
        return this.name == null ? this.getClass().getName() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void assertIsValid()
            throws SecurityException {
        // enabled starts false, so a store fails this check until a subclass turns it on.
        if (!this.enabled) {
            throw new SecurityException(this.getName() + " is disabled");
        }
        if (this.name == null) {
            throw new SecurityException("A name is required");
        }
    }

    @Override
    public User createUser(String name, String pass, String email)
            throws SecurityException, AlreadyExistsException {
        // Anyone may create the user with the admin name; every other name requires the current
        // user to be an administrator.
        if (name.equals(Security.USER_NAME_ADMIN) || Security.isAdministratorUser()) {
            return forceCreateUser(name, pass, email);
        } else {
            throw new PermissionDeniedException("Only admin may create users");
        }
    }

    /**
     * Skips the permission check of createUser and throws AlreadyExistsException for a duplicate
     * name; the admin user is added without init.
     */
    User forceCreateUser(String name, String pass, String email)
            throws AlreadyExistsException {
        User u = this.getUser(name);
        if (u != null) {
            throw new AlreadyExistsException("Tried to create a user that already exists: " + name);
        }
        // The object returned by add is the one attached and returned, since the subclass may hand
        // back a different instance.
        u = this.add(this.doCreateUser(name, pass, email));
        u.setStore(this);
        if (!u.getName().equals(Security.USER_NAME_ADMIN)) {
            u.init();
        }
        return u;
    }

    protected User doCreateUser(String name, String pass, String email) {
        User user = new UserImpl(name, email);
        // A null password leaves no hash on the user, and authenticate then refuses every login
        // for that user.
        if (pass != null) {
            ((UserImpl) user).setPassword(pass);
        }
        return user;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + ":" + this.getName();
    }

    @Override
    public Permission getPermission(Class<?> declaringClass, String value) {
        // A class com.x.Foo with value "read" looks up "com.x.Foo.read".
        return this.getPermission(declaringClass.getName() + "." + value);
    }

    @Override
    public Permission createPermission(Class<?> prefix, String suffix, String... params) {
        // Each param is appended after a colon: class com.x.Foo, suffix "edit" and params "a", "b"
        // give "com.x.Foo.edit:a:b"; null or no params give "com.x.Foo.edit".
        String p = "";
        if (params != null) {
            for (String c : params) {
                p = p + ":" + c;
            }
        }
        return this.createPermission(prefix.getName() + "." + suffix + p);
    }

    @Override
    public Permission createPermission(Class<?> prefix, String suffix)
            throws SecurityException {
        return this.createPermission(prefix.getName() + "." + suffix);
    }

    @Override
    public Permission createPermission(String name) {
        // Idempotent: an existing permission of that name is returned, so callers may call this
        // freely without creating duplicates.
        Permission p = this.getPermission(name);
        if (p == null) {
            p = this.add(this.doCreatePermission(name));
            p.setStore(this);
        }
        return p;
    }

    protected Permission doCreatePermission(String name) {
        return new PermissionImpl(name);
    }

    @Override
    public Role createRole(String role) {
        Role r = this.getRole(role);
        if (r != null) {
            return r;
        }
        r = this.add(this.doCreateRole(role));
        r.setStore(this);
        return r;
    }

    protected Role doCreateRole(String role) {
        return new RoleImpl(role);
    }

    protected abstract <E extends SecurityObject> E add(E obj)
            throws SecurityException;

    @Override
    public Group createGroup(String name) {
        Group g = this.getGroup(name);
        if (g != null) {
            return g;
        }
        g = this.add(this.doCreateGroup(name));
        g.setStore(this);
        return g;
    }

    protected Group doCreateGroup(String name) {
        return new GroupImpl(name);
    }

    @Override
    public ACL createACL() {
        // The counter is bumped before the first probe; with counter 0 and "acl1" taken, the loop
        // tries "acl2", and if that is free it returns it with the counter at 2.
        aclCounter++;
        String aclName = "acl" + aclCounter;
        ACL acl = getACL(aclName);
        while (acl != null) {
            aclCounter++;
            aclName = "acl" + aclCounter;
            acl = getACL(aclName);
        }
        return createACL(aclName);
    }

    @Override
    public final ACL createACL(String name) {
        ACL acl = getACL(name);
        if (acl != null) {
            return acl;
        }
        acl = this.add(this.doCreateACL(name));
        acl.setStore(this);
        return acl;
    }

    protected ACL doCreateACL(String name) {
        return new ACLImpl(name);
    }

    @Override
    public boolean update(SecurityObject obj) {
        // Permissions and user modules may be updated by anyone; every other object needs an
        // administrator or the security-admin permission, otherwise the attempt is logged and
        // denied.
        if (Security.isAdministratorUser() || Security.hasPermission(Security.PERM_SECURITY_ADMIN)
                || obj instanceof Permission || obj instanceof UserModule) {
            //we may update any object
        } else {
            log.warn(obj.getClass().getName() + ": " + obj.getName() + " attempted to be updated by: "
                    + Security.getCurrentUser().getName());
            throw new PermissionDeniedException("Permission denied");
        }
        // Read before doUpdate because a successful update clears the transient flag; it decides
        // between an added and an updated event.
        boolean wasTransient = obj.isTransient();
        if (!wasTransient) {
            String oldName = obj.getOldName();
            // A non-null old name marks a rename; if an object of the same kind already holds the
            // new name the update is refused rather than overwriting it.
            if (oldName != null) {
                boolean fail = ((obj instanceof Role) && this.getRole(obj.getName()) != null);
                fail |= ((obj instanceof Group) && this.getGroup(obj.getName()) != null);
                fail |= ((obj instanceof User) && this.getUser(obj.getName()) != null);
                fail |= ((obj instanceof Permission) && this.getPermission(obj.getName()) != null);
                fail |= ((obj instanceof ACL) && this.getACL(obj.getName()) != null);
                if (fail) {
                    throw new SecurityException("Not overwriting " + obj.getClass().getName() + ": " + obj.getName());
                }
            }
        }

        boolean updated = false;
        if (obj instanceof User) {
            if (((User) obj).getName().equals("testuser")) {
                log.debug("break");
            }
            // Users are stored first; then every role and group in the user's added or removed
            // lists gets this user's name added or dropped, and roles and groups are stored again.
            updated = this.doUpdate(obj);
            if (obj instanceof UserImpl) {
                UserImpl user = (UserImpl) obj;
                for (String rn : user.getRoleNames().takeAdded()) {
                    RoleImpl r = (RoleImpl) getRole(rn);
                    if (r != null) {
                        r.getUserNames().addQuietly(user.getName());
                        r.store();
                    }
                }
                for (String rn : user.getRoleNames().takeRemoved()) {
                    RoleImpl r = (RoleImpl) getRole(rn);
                    if (r != null) {
                        r.getUserNames().removeQuietly(user.getName());
                        r.store();
                    }
                }
                for (String rn : user.getGroupNames().takeAdded()) {
                    GroupImpl g = (GroupImpl) getGroup(rn);
                    if (g != null) {
                        g.getUserNames().addQuietly(user.getName());
                        g.store();
                    }
                }
                for (String rn : user.getGroupNames().takeRemoved()) {
                    GroupImpl g = (GroupImpl) getGroup(rn);
                    if (g != null) {
                        g.getUserNames().removeQuietly(user.getName());
                        g.store();
                    }
                }

            }
            // The registered-user template is also written into the bootstrap and saved, so
            // bootstrap loading can recreate it.
            if (Security.USER_NAME_REGISTERED.equals(obj.getName())) {
                bootstrap.addUser((User) obj);
                bootstrap.save();
            }
        } else if (obj instanceof RoleImpl) {
            RoleImpl role = (RoleImpl) obj;
            // For roles the order is reversed: users named in the role's added or removed lists
            // are changed and stored first, then the role is stored and its pending changes
            // cleared so the next update does not replay them.
            for (String un : role.getUserNames().getAdded()) {
                UserImpl u = (UserImpl) getUser(un);
                if (u != null) {
                    u.getRoleNames().addQuietly(role.getName());
                    u.store();
                }
            }
            for (String un : role.getUserNames().getRemoved()) {
                UserImpl u = (UserImpl) getUser(un);
                if (u != null) {
                    u.getRoleNames().removeQuietly(role.getName());
                    u.store();
                }
            }
            updated = this.doUpdate(obj);
            role.getUserNames().clearModifications();

        } else if (obj instanceof GroupImpl) {
            GroupImpl group = (GroupImpl) obj;
            // Same pattern as roles: users named in the group's added or removed lists are
            // changed, then the group is stored and its pending changes cleared.
            for (String un : group.getUserNames().getAdded()) {
                UserImpl u = (UserImpl) getUser(un);
                if (u != null) {
                    u.getGroupNames().addQuietly(group.getName());
                }
            }
            for (String un : group.getUserNames().getRemoved()) {
                UserImpl u = (UserImpl) getUser(un);
                if (u != null) {
                    u.getGroupNames().removeQuietly(group.getName());
                }
            }
            updated = this.doUpdate(obj);
            group.getUserNames().clearModifications();
        } else {
            updated = this.doUpdate(obj);
        }

        // A failed doUpdate is only logged; no event fires and the transient flag is left as it
        // was.
        if (!updated) {
            log.warn("Object not updated: " + obj.getClass());
        } else {
            // Only objects built on StoreSecurityObject expose the setter, so others keep their
            // transient flag.
            if (obj instanceof StoreSecurityObject) {
                ((StoreSecurityObject) obj).setIsTransient(false);
            }
            if (wasTransient) {
                MessageBus.notify(this, new AddedEvent(obj));
            } else {
                MessageBus.notify(this, new UpdatedEvent(obj));
            }
        }
        return updated;
    }

    protected abstract boolean doUpdate(SecurityObject obj);

    @Override
    public String createPasswordHash(User user, String password) {
        // The hash input is the user name and password joined by a colon, so user "bob" with "pw"
        // hashes "bob:pw"; a null or blank password yields null, which never matches a stored
        // hash.
        if (password != null && password.trim().length() != 0) {
            return Security.hash((user.getName() + ":" + password), true);
        } else {
            return null;
        }
    }

    @Override
    public User authenticate(AuthenticationToken token)
            throws AuthenticationFailedException, SecurityException {
        // Only PasswordToken is handled, matching what accepts reports.
        if (!(token instanceof PasswordToken)) {
            throw new UnsupportedTokenException(token);
        }
        String username = token.getUserName();
        String pass = ((PasswordToken) token).getPassword();
        User u = getUser(username);

        if (u == null) {
            Security.log("User: " + username + " cannot login as no such user exists.");
            throw new AuthenticationFailedException();
        }

        String hashedPass = this.createPasswordHash(u, pass);
        // Assumes every stored user is a UserImpl.
        String storedHashedPass = ((UserImpl) u).getPasswordHash();

        // Three outcomes: no stored hash fails, a matching hash returns the user, and a mismatch
        // logs a warning; every non-returning path ends in AuthenticationFailedException.
        if (storedHashedPass == null) {
            Security.log("User: " + username + " cannot login as no password has been assigned.");
        } else if (u != null && pass != null && hashedPass != null && hashedPass.equals(storedHashedPass)) {
            Security.log.debug("Authenticated user: " + u.getName());
            return u;
        } else {
            Security.log.warn("Failed authentication: " + u.getName());
        }

        if (log.isDebugEnabled()) {
            Security.log("Password hash mismatch for user: " + username);
        }
        throw new AuthenticationFailedException();
    }

    @Override
    public boolean accepts(Class<? extends AuthenticationToken> tokenClass) {
        if (tokenClass.equals(PasswordToken.class)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean remove(SecurityObject obj) {
        // Administrators and holders of the security-admin permission may remove anything; anyone
        // else may remove only their own user account.
        if (Security.isAdministratorUser() || Security.hasPermission(Security.PERM_SECURITY_ADMIN)) {
        } else {
            log.warn(obj.getClass().getName() + ": " + obj.getName() + " attempted to be removed by: "
                    + Security.getCurrentUser().getName());
            if (obj instanceof User
                    && ((User) obj).getName().equals(Security.currentUser().getName())) {
            } else {
                throw new PermissionDeniedException("Permission denied");
            }
        }
        // The removed event fires only when the subclass reports that something was removed.
        boolean removed = doRemove(obj);
        if (removed) {
            MessageBus.notify(this, new RemovedEvent(obj));
        }
        return removed;
    }

    protected abstract boolean doRemove(SecurityObject obj);

    @Override
    public ACLEntry createACLEntry(Principal forUser) {
        return new ACLEntryImpl(forUser);
    }

    @Override
    public final <E extends UserModule> E createUserModule(Class<E> moduleClass) {
        // Classes that failed before short-circuit to null, so callers must handle a null module.
        if (badModuleClasses.contains(moduleClass)) {
            return null;
        }
        try {
            return doCreateUserModule(moduleClass);
        } catch (InstantiationException ee) {
            String msg = "Error creating user module from class: " + moduleClass.getName()
                    + "\nEnsure both constructors: " + moduleClass.getName() + "() and " + moduleClass.getName()
                    + "(User) exist!";
            log.error(msg, ee.getCause());
            log.warn("Adding " + moduleClass + " to list of bad classes.  Will be ignored.");
            badModuleClasses.add(moduleClass);
        } catch (Throwable e) {
            String msg = "Error creating user module from class: " + moduleClass.getName();
            log.error(msg, e);
            log.warn("Adding " + moduleClass + " to list of bad classes.  Will be ignored.");
            badModuleClasses.add(moduleClass);
        }
        return null;
    }

    protected <E extends UserModule> E doCreateUserModule(Class<E> moduleClass) throws InstantiationException {
        return ReflectionCache.getCache(moduleClass).construct(true);
    }

}
