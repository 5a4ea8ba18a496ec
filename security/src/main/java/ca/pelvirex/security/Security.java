/*
 * Static facade for users, permissions, roles, login, logout and password hashing, backed by one
 * lazily built instance whose class comes from configuration. The first static call that needs the
 * instance constructs it, attaches any store given to setStore, then runs init. Init loads the
 * store, authenticators and authorizers, makes sure the administrator, default and
 * registered-template users exist, and declares the admin permission. The current user is read
 * from the running SecureThread, and runAs starts such a thread and waits for it. Failed logins
 * are counted per thread through AugmentedThread augments and throttled with a growing delay.
 */
package ca.pelvirex.security;

import ca.pelvirex.java.augment.AugmentedThread;
import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.run.Runner;
import ca.pelvirex.java.util.Base64;
import ca.pelvirex.java.util.ClassUtil;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.authenticate.AuthenticationToken;
import ca.pelvirex.security.authenticate.Authenticator;
import ca.pelvirex.security.authenticate.PasswordToken;
import ca.pelvirex.security.authorize.Authorizer;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.InvalidPasswordException;
import ca.pelvirex.security.store.PasswordValidator;
import ca.pelvirex.security.store.PermissionImpl;
import ca.pelvirex.security.store.RoleImpl;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.store.xml.XMLSecurityStore;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class Security {
	public static final Logger log = Logger.getLogger(Security.class);
	public static ClassConfigurationEntry CFG_SECURITY_CLASS = new ClassConfigurationEntry(
			"instanceClass", Security.class,
			"Class to use as security implementation.");
	/**
	 * The system property named after this class plus ".adminName" can replace "admin"; the value
	 * is fixed at class load and is used both for the store lookup and for isAdministratorUser.
	 */
	public static final String USER_NAME_ADMIN = System.getProperty(Security.class.getName() + ".adminName",
			"admin");
	public static final String USER_NAME_REGISTERED = "template:registered";
	public static final String USER_NAME_DEFAULT = "anonymous";
	/**
	 * Keys of per-thread augments holding the failed-login count and the time of the last failure
	 * in milliseconds; both are forgotten after a successful login.
	 */
	private static final String RETRIES = "sec.retries";
	private static final String LAST = "sec.last";
	public static StringConfigurationEntry CFG_SALT = new StringConfigurationEntry(
			"salt", null, "Salt used for password hashing");
	public static final String HASH_METHOD_SHA = "SHA";
	public static final String HASH_METHOD_MD5 = "MD5";

	static {
		// When no salt is configured, a random 6-letter value is set during class loading, so it
		// exists before any later code reads CFG_SALT.
		String v = CFG_SALT.getStringValue();
		if (v == null)
			CFG_SALT.setValue(TextUtil.generateRandomAlphaString(6));
	}

	private static StringConfigurationEntry CFG_HASH_METHOD = new StringConfigurationEntry(
			"hashMethod", HASH_METHOD_SHA,
			"Method used to hash passwords.  Must be accepted by MessageDigest");
	/**
	 * Key under which createSecureRunner puts the user into a Runner's environment.
	 */
	public static final String RUN_USER = Security.class.getName() + ".user";
	/**
	 * Assigned by validateSecurity during init, so it stays null until the instance has been
	 * built.
	 */
	public static Permission PERM_SECURITY_ADMIN;

	private static final Logger secLogger = Logger.getLogger("security");
	private static Security instance = null;

	/**
	 * Makes the non-SecureThread warning in getCurrentUser appear once; any later call from a
	 * SecureThread re-arms it.
	 */
	private static boolean warnedInsecure = false;

	public static final ClassConfigurationEntry CFG_STORE_CLASS = new ClassConfigurationEntry(
			"storeClass", null,
			"SecurityStore class to use.  Defaults to higest priority registered class");
	private static Class<?> storeClass;
	static {
		try {
			// Read once at class load. A bad class name only logs, leaving storeClass null so
			// loadObjects falls through to registered classes; setStoreClass can still replace it
			// before the instance is built.
			storeClass = CFG_STORE_CLASS.getClassValue();
		} catch (Exception e) {
			// ok to be null, then default
			log.warn("Error using store class: "
					+ CFG_STORE_CLASS.getStringValue() + " as given in config: "
					+ CFG_STORE_CLASS.getDisplayName(), e);
		}
	}
	private SecurityStore store;
	/**
	 * Store handed in through setStore; getInstance copies it onto the new instance before init,
	 * which gives it first priority in loadObjects.
	 */
	private static SecurityStore storeInstance;
	public static final StringConfigurationEntry CFG_LOGIN_PAGE = new StringConfigurationEntry(
			"loginURL", "/security/login/", "Page that handles login");
	/**
	 * When set through setLoginURL it takes precedence over CFG_LOGIN_PAGE in getLoginURI.
	 */
	private static String loginURL = null;

	private final List<Authenticator> authenticators = new ArrayList<Authenticator>();
	private final List<Authorizer> authorizers = new ArrayList<Authorizer>();
	private PasswordValidator passwordValidator = new PasswordValidator();
	private User adminUser;
	private User defaultUser;
	private boolean isInitialized = false;

	// FIXME do we want to make this a global, persistent variable
	public static void setStoreClass(Class<? extends SecurityStore> ss) {
		storeClass = ss;
	}

	/**
	 * Must run before the first call that builds the instance, and only once; otherwise it throws
	 * IllegalStateException.
	 */
	public static void setStore(SecurityStore store) {
		if (instance != null)
			throw new IllegalStateException("Instance already taken, call sooner.");
		if (storeInstance != null)
			throw new IllegalStateException("Store cannot be set more than once");
		storeInstance = store;
	}

	protected void setPasswordValidator(PasswordValidator validator) {
		log.info("Password validator overridden: " + validator.getClass().getName()
				+ ".  Ensure you trust this code.");
		this.passwordValidator = validator;
	}

	/**
	 * instance is assigned before init runs, so calls made during init, such as getStore and
	 * declarePermission, get this same object back instead of building another. A configured class
	 * that is missing or cannot be constructed ends the JVM with exit code -1.
	 */
	private static Security getInstance() {
		if (instance == null) {
			try {
				Class<?> secClass = CFG_SECURITY_CLASS.getClassValue();
				if (!secClass.equals(Security.class)) {
					URL loadedFrom = ClassUtil.getLoadLocation(secClass);
					log.info("Using custom security class: " + secClass.getName()
							+ " from: " + loadedFrom);
				}
				instance = (Security) secClass.newInstance();
			} catch (ClassNotFoundException e) {
				System.err
						.println("Custom security class not found: "
								+ CFG_SECURITY_CLASS.getStringValue()
								+ ".  Refusing to start");
				System.exit(-1);
			} catch (Exception e) {
				e.printStackTrace();
				System.err
						.println("Error instantiating custom security class"
								+ CFG_SECURITY_CLASS.getStringValue()
								+ ".  Refusing to start");
				System.exit(-1);
			}
			if (storeInstance != null)
				instance.store = storeInstance;
			instance.init();
		}

		return instance;
	}

	/**
	 * The order matters: validateSecurity reads and creates users through the store that
	 * loadObjects sets up, and doInit runs after both. If any step throws, isInitialized stays
	 * false.
	 */
	private final void init() throws SecurityException {
		this.isInitialized = false;
		loadObjects();
		validateSecurity();
		doInit();
		this.isInitialized = true;
	}

	public static boolean isInitialized() {
		return getInstance().isInitialized;
	}

	/**
	 * The store is chosen in this order: one already assigned through setStore, then storeClass,
	 * then the first class from ResourceValue.loadRegisteredClasses, then an XMLSecurityStore over
	 * etc/security. A failed construction only logs a warning and moves on to the next choice.
	 */
	protected void loadObjects() {
		if (this.store == null && storeClass != null) {
			try {
				this.store = (SecurityStore) storeClass.newInstance();
				String scp = this.store.getClass().getName().replace(".", "/");
				scp += ".class";
				log.info("Explicitly loading store: "
						+ this.store.getClass().getName() + " from: " + scp);
			} catch (Exception e) {
				log.warn(
						"Error creating store: "
								+ CFG_STORE_CLASS.getStringValue(), e);
			}
		}
		if (this.store == null) {
			List<Class<SecurityStore>> storeClasses = ResourceValue
					.loadRegisteredClasses(SecurityStore.class);
			if (!storeClasses.isEmpty()) {
				Class<? extends SecurityStore> sc = storeClasses.get(0);
				try {
					this.store = sc.newInstance();
					String scp = sc.getName().replace(".", "/");
					scp += ".class";
					log.info("Loading registered store class by priority: "
							+ sc.getName()
							+ " from: "
							+ sc.getClassLoader().getResource(scp));
				} catch (Exception e) {
					log.warn("Error creating store: " + sc.getName(), e);
				}
			}
		}

		if (this.store == null) {
			// use default XML
			this.store = new XMLSecurityStore(new File("etc/security"));
			log.info("Loading default security store: "
					+ this.store.getClass().getName());
		} else
			log.info("Using assigned security store: "
					+ this.store.getClass().getName());

		if (this.authenticators.isEmpty()) {
			// by default, store is an authenticator
			this.authenticators.add(this.store);
		}
		String msg = "Using authenticators:";
		for (Authenticator curr : this.authenticators) {
			msg += "\n\t" + curr.getClass().getName();
		}
		log(msg);

		if (this.authorizers.isEmpty()) {
			// look for registered authorizers
			this.authorizers.addAll(ResourceValue
					.loadRegisteredInstances(Authorizer.class));
		}
		msg = "Using authorizers:";
		for (Authorizer curr : this.authorizers) {
			msg += "\n\t" + curr.getClass().getName();
		}
		log(msg);
		// The store is initialized last, after the authenticator and authorizer lists have been
		// filled.
		this.store.init();
	}

	/**
	 * Hook for subclasses, called by init after the system users and the admin permission exist.
	 */
	protected void doInit() {
		// override me
	}

	protected synchronized void validateSecurity() throws SecurityException {
		validateAdministrator();
		validateDefaultUser();
		validateRegisteredUser();
		// Declared after the users. declarePermission takes its prefix class from the call stack,
		// so the prefix depends on the frames above this call.
		PERM_SECURITY_ADMIN = declarePermission("admin");
	}

	// TODO this is here until we can get authentication done with a vanilla
	// object
	protected void validateAdministrator() throws SecurityException {
		// The admin password property is used only when the store has no admin user yet; an
		// existing admin keeps its stored password. The in-memory system flag is set on the user
		// in both cases.
		if (this.adminUser == null) {
			// look to property only on first create
			// FIXME must be a more secure way to do this.
			String adminPassword = System.getProperty(Security.class.getName() + ".adminPassword", null);
			log.debug("Validating administrator: " + Security.USER_NAME_ADMIN);
			// Placeholder so that a nested _getAdministratorUser call during the store lookup
			// finds adminUser non-null and does not re-enter this method.
			this.adminUser = new UserImpl(Security.USER_NAME_ADMIN, null);
			User tUser = getStore().getUser(Security.USER_NAME_ADMIN);
			if (tUser == null) {
				tUser = getStore().createUser(Security.USER_NAME_ADMIN, adminPassword,
						null);
				tUser.setDescription("The superuser will full rights to the system");
				((SecurityObjectImpl) tUser).setIsSystem(true);
				tUser.store();
			}
			// there should be some password storage done by the store
			this.adminUser = tUser;
			((SecurityObjectImpl) tUser).setIsSystem(true);
		}
	}

	protected void validateDefaultUser() throws SecurityException {
		if (this.defaultUser == null) {
			log.debug("Validating default user ("
					+ Security.USER_NAME_DEFAULT + ")...");
			// Same placeholder as for the administrator: a nested _getDefaultUser call during the
			// lookup does not re-enter this method.
			this.defaultUser = new UserImpl(Security.USER_NAME_DEFAULT, null);
			User tUser = getStore().getUser(Security.USER_NAME_DEFAULT);
			if (tUser == null) {
				tUser = getStore().createUser(Security.USER_NAME_DEFAULT, null, null);
				tUser.setDescription("User that is used whenever the visitor is not logged in");
				((SecurityObjectImpl) tUser).setIsSystem(true);
				tUser.store();
			}
			this.defaultUser = tUser;
			((SecurityObjectImpl) tUser).setIsSystem(true);
		}
	}

	/**
	 * Unlike the two methods above, the result is not cached, so the store is queried on every
	 * call. A newly created template has no password or email, and the system flag is set in
	 * memory whether the user was found or created.
	 */
	protected User validateRegisteredUser() throws SecurityException {
		log.debug("Validating registered user ("
				+ Security.USER_NAME_REGISTERED + ")...");
		User user = getStore().getUser(Security.USER_NAME_REGISTERED);
		if (user == null) {
			user = getStore().createUser(Security.USER_NAME_REGISTERED, null, null);
			((SecurityObjectImpl) user).setIsSystem(true);
			user.setDescription("Roles and permissions granted to all registered users.");
			user.store();
		}
		((SecurityObjectImpl) user).setIsSystem(true);
		return user;
	}

	public static Permission declarePermission(String name) {
		// The prefix class is whatever StackUtil reports at depth 3, so adding a helper method
		// between the declaring code and this call shifts the depth and changes the prefix.
		Class<?> where = StackUtil.getStackClass(3);
		Permission p = getInstance()._getStore().getPermission(where, name);
		if (p == null) {
			p = getInstance()._getStore().createPermission(where, name);
			((SecurityObjectImpl) p).setIsSystem(true);
			p.store();
		}
		((SecurityObjectImpl) p).setIsSystem(true);
		return p;
	}

	/**
	 * Unlike the one-argument form, this never sets the system flag on the permission.
	 */
	public static Permission declarePermission(Class<?> prefix, String suffix) {
		Permission p = getInstance()._getStore().getPermission(prefix, suffix);
		if (p == null) {
			p = getInstance()._getStore().createPermission(prefix, suffix);
			p.store();
		}
		return p;
	}

	/**
	 * The user is only placed in the Runner's environment under RUN_USER; no SecureThread is
	 * created here.
	 */
	public static Runner createSecureRunner(User user) {
		Runner runner = new Runner();
		runner.setEnv(RUN_USER, user);
		return runner;
	}

	public static User createUser(String name, String email)
			throws AlreadyExistsException {
		// The new user gets a random 8-letter password.
		return createUser(name, TextUtil.generateRandomAlphaString(8), email);
	}

	public static User createUser(String name, String pass, String email)
			throws AlreadyExistsException {
		return getInstance()._getStore().createUser(name, pass, email);
	}

	public static boolean isDefaultUser() {
		// Compares the thread's user with the cached default user through User.equals.
		return getCurrentUser().equals(getInstance()._getDefaultUser());
	}

	public static boolean isAdministratorUser() {
		// Decided by name only: any current user named USER_NAME_ADMIN counts, and no permission
		// is consulted.
		boolean isAdmin = (getCurrentUser().getName().equals(USER_NAME_ADMIN));
		if (isAdmin)
			return true;

		return false;
		// FIXME also return true if user has administrative privileges
	}

	public static User getUser(String name) {
		return getInstance()._getStore().getUser(name);
	}

	/**
	 * Outside a SecureThread, every caller is treated as the administrator.
	 */
	public static User getCurrentUser() {
		Thread thread = Thread.currentThread();
		if (thread instanceof SecureThread) {
			warnedInsecure = false;
			return ((SecureThread) thread).getUser();
		}
		if (!warnedInsecure) {
			Security.log
					.warn("Not running in a SecureThread, returning administrator as current user.");
			warnedInsecure = true;
		}
		return getInstance()._getAdministratorUser();
	}

	public static User getDefaultUser() {
		return getInstance()._getDefaultUser();
	}

	protected User _getDefaultUser() throws SecurityException {
		if (this.defaultUser == null)
			validateDefaultUser();
		return this.defaultUser;
	}

	public static void assertPermission(Permission toAssert)
			throws PermissionDeniedException {
		SecureThread.assertPermission(toAssert);
	}

	public static void assertPermission(String toAssert)
			throws PermissionDeniedException {
		// Wraps the name in a new PermissionImpl instead of looking the permission up in the
		// store.
		SecureThread.assertPermission(new PermissionImpl(toAssert));
	}

	public static User getUserByEmail(String email) {
		return getInstance()._getStore().getUserByEmail(email);
	}

	public static boolean hasPermission(Permission perm) {
		return getCurrentUser().hasPermission(perm);
	}

	public static void log(String msg) {
		secLogger.info(msg);
	}

	public static boolean logout() {
		return getInstance()._logout();
	}

	/**
	 * MessageBus listeners can veto the logout by clearing continueLogout, and then no authorizer
	 * is told and false is returned. Otherwise each authorizer logs out and a SecureThread's user
	 * is set to null.
	 */
	protected boolean _logout() {
		LogoutEvent evt = new LogoutEvent(currentUser());
		MessageBus.notify(Security.this, evt);
		if (!evt.continueLogout)
			return false;
		for (Authorizer a : this.authorizers) {
			a.logout();
		}

		Thread t = Thread.currentThread();
		if (t instanceof SecureThread) {
			((SecureThread) t).setUser(null);
		}
		return true;
	}

	public static User getRegisteredTemplateUser() {
		return getInstance()._getRegisteredTemplateUser();
	}

	/**
	 * If the store has no template user, validateRegisteredUser creates and stores one.
	 */
	protected User _getRegisteredTemplateUser() {
		User u = getStore().getUser(Security.USER_NAME_REGISTERED);
		if (u == null)
			u = validateRegisteredUser();
		((SecurityObjectImpl) u).setIsSystem(true);
		return u;
	}

	public static Thread createSecureThread(String userName, Runnable runnable) {
		return createSecureThread(Security.getUser(userName), runnable);
	}

	public static Thread createSecureThread(User user, Runnable runnable) {
		return new SecureThread(user, runnable);
	}

	public static void runAs(String userName, Runnable runnable) {
		runAs(Security.getUser(userName), runnable);
	}

	/**
	 * Runs the runnable synchronously on a new SecureThread and blocks until it ends. If the wait
	 * is interrupted, the interrupt flag is restored and the method returns without waiting
	 * further.
	 */
	public static void runAs(User user, Runnable runnable) {
		SecureThread t = (SecureThread) createSecureThread(user, runnable);
		try {
			t.start();
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * assertException is reached only after a completed join, so whatever the runnable reports is
	 * raised in the caller's thread. An interrupt is rethrown rather than swallowed.
	 */
	public static void runAs(User user, DirtyRunnable runnable)
			throws Throwable {
		Thread t = createSecureThread(user, runnable);
		try {
			t.start();
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw e;
		}
		runnable.assertException();
	}

	public static User getAdministratorUser() {
		return getInstance()._getAdministratorUser();
	}

	protected User _getAdministratorUser() {
		if (this.adminUser == null)
			validateAdministrator();
		return this.adminUser;
	}

	public static User currentUser() {
		return getCurrentUser();
	}

	public static SecurityStore getStore() {
		SecurityStore _store = getInstance()._getStore();
		if (_store == null) {
			log.warn("store is null");
		}
		return _store;
	}

	protected SecurityStore _getStore() {
		return this.store;
	}

	/**
	 * Uses the configured method, SHA by default, and prefixes the method tag.
	 */
	public static String hash(String toHash) {
		return hash(toHash, true);
	}

	public static String hash(String toHash, boolean includeMethod) {
		return hash(Security.CFG_HASH_METHOD.getStringValue(), toHash,
				includeMethod);
	}

	/**
	 * Digests the platform-default-charset bytes of toHash and Base64-encodes them; with
	 * includeMethod the result is "{SHA}" followed by the encoding. An unknown method name becomes
	 * a RuntimeException. No salt is added here.
	 */
	public static String hash(String method, String toHash,
			boolean includeMethod) {
		try {
			MessageDigest digest = MessageDigest.getInstance(method);
			digest.update(toHash.getBytes());
			byte[] bytes = digest.digest();
			String enc = new String(Base64.encode(bytes));
			if (includeMethod)
				enc = "{" + method + "}" + enc;
			return enc;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Hash type not found: " + method);
		}
	}

	/**
	 * For example, salt("pw", "admin") gives "pw:admin".
	 */
	public static String salt(String pass, String username) {
		return pass + ":" + username;
	}

	public static Permission createPermission(Class<?> prefix, String suffix) {
		return getStore().createPermission(prefix, suffix);
	}

	public static User authenticate(AuthenticationToken token)
			throws SecurityException {
		return getInstance()._authenticate(token, false);
	}

	public static User authenticate(AuthenticationToken token, boolean remember)
			throws SecurityException {
		return getInstance()._authenticate(token, remember);
	}

	/**
	 * Throttles failed logins kept in AugmentedThread augments. If AugmentedThread throws
	 * IllegalThreadStateException, authentication runs without any counting or delay.
	 */
	protected User _authenticate(AuthenticationToken token, boolean remember) {
		try {
			Long last = (Long) AugmentedThread.getAugment(LAST, 0L);
			Integer retries = (Integer) AugmentedThread.getAugment(RETRIES, 0);
			// Throttling starts after more than 5 recorded failures. The loop adds delay*i each
			// round, so 6 failures give 2000 ms, 7 give 4000 ms and 8 give 4000+8000=12000 ms,
			// counted from the last failure.
			if (last != 0 && retries != null && retries > 5) {
				long since = System.currentTimeMillis() - last;
				long delay = 2000; // 2s to start
				for (int i = 0; i < (retries - 5); i++) {
					delay += delay * i;
				}
				long wait = delay - since;
				// Attempts are let through when no more than half a second remains. The message
				// truncates to whole seconds, so a wait of 3700 ms reads "retry in 3 seconds".
				if (wait > 500) { // add a little wiggle room
					throw new TooManyAttemptsException(
							"Too many failed attempts, retry in "
									+ (wait / 1000) + " seconds");
				}
			}

			User u;
			try {
				u = doAuthenticate(token, remember);
				// A success forgets both the count and the timestamp, so the delay starts over.
				AugmentedThread.forget(RETRIES, LAST);
				return u;
			} catch (SecurityException e) {
				// Each failure increments the count, stamps the time and records the message under
				// "error" on the thread before rethrowing.
				AugmentedThread.augment(RETRIES, retries == null ? 1
						: (retries + 1));
				AugmentedThread.augment(LAST, System.currentTimeMillis());
				AugmentedThread.augment("error", e.getMessage());
				throw e;
			}
		} catch (IllegalThreadStateException e) {
			// we likely are not in a web request
			return doAuthenticate(token, remember);
		}
	}

	/**
	 * The first authenticator that accepts the token's class and returns a user wins. Every
	 * authorizer is then told about that user, and a SecureThread adopts it as its user.
	 */
	protected User doAuthenticate(AuthenticationToken token, boolean remember)
			throws SecurityException {
		boolean handled = false;
		for (Authenticator a : this.authenticators) {
			if (a.accepts(token.getClass())) {
				handled = true;
				User u = a.authenticate(token);
				if (u != null) {
					// authorize any authorizer
					for (Authorizer curr : this.authorizers) {
						curr.authorize(u, remember);
					}
					Thread t = Thread.currentThread();
					if (t instanceof SecureThread) {
						((SecureThread) t).setUser(u);
					}
					return u;
				}
			}
		}
		// handled separates "no authenticator accepts this token type", a plain SecurityException,
		// from "accepted but rejected", an AuthenticationFailedException whose message depends on
		// whether the token is a PasswordToken.
		if (!handled)
			throw new SecurityException(
					"No authenticators to handle token of type: "
							+ token.getClass());
		if (token instanceof PasswordToken)
			throw new AuthenticationFailedException(
					"Invalid username or password");
		else
			throw new AuthenticationFailedException("Authentication failed.");
	}

	public static User authenticate(String user, String password)
			throws SecurityException {
		return authenticate(new PasswordToken(user, password));
	}

	public static User authenticate(String user, String password,
			boolean remember) throws SecurityException {
		return authenticate(new PasswordToken(user, password), remember);
	}

	public static User authorize() {
		return getInstance()._authorize();
	}

	/**
	 * The first authorizer that reports a user wins and later ones are not asked; null means no
	 * authorizer recognized anyone.
	 */
	protected User _authorize() {
		for (Authorizer a : this.authorizers) {
			User au = a.isAuthorized();
			if (au != null) {
				Thread t = Thread.currentThread();
				if (t instanceof SecureThread) {
					((SecureThread) t).setUser(au);
				}
				Security.log.info(au.getName() + " authorized by "
						+ a.getClass().getName());
				return au;
			}
		}
		return null;
	}

	public static Collection<Class<? extends UserModule>> getUserModuleClasses() {
		return getInstance()._getUserModuleClasses();
	}

	/**
	 * Copies the registered classes into a new list, so each caller gets its own collection.
	 */
	protected Collection<Class<? extends UserModule>> _getUserModuleClasses() {
		Collection<Class<? extends UserModule>> moduleClasses = new ArrayList<Class<? extends UserModule>>();
		List<Class<UserModule>> umc = ResourceValue
				.loadRegisteredClasses(UserModule.class);
		for (Class<UserModule> c : umc) {
			moduleClasses.add(c);
		}
		return moduleClasses;
	}

	public static String getLoginURI() {
		return Security.loginURL == null ? Security.CFG_LOGIN_PAGE
				.getStringValue() : Security.loginURL;
	}

	public static void setLoginURL(String url) {
		Security.loginURL = url;
	}

	public static void validatePassword(String pass)
			throws InvalidPasswordException {
		getInstance()._validatePassword(pass);
	}

	/**
	 * A null validator disables the check entirely.
	 */
	protected void _validatePassword(String pass) {
		if (this.passwordValidator != null) {
			this.passwordValidator.validate(pass);
		}
	}

	public static void runAsAdmin(Runnable runnable) {
		runAs(getAdministratorUser(), runnable);
	}

	public static Role declareRole(String name, String description) {
		return getInstance()._declareRole(name, description);
	}

	/**
	 * Works on this.store directly. A new role gets its description and system flag, then store()
	 * runs inside runAsAdmin, so the write happens in a SecureThread acting as the administrator
	 * and this method waits for it to finish.
	 */
	private Role _declareRole(String name, String description) {
		Role r = this.store.getRole(name);
		if (r == null) {
			final Role tr = this.store.createRole(name);
			if (description != null)
				((RoleImpl) tr).setDescription(description);

			((SecurityObjectImpl) tr).setIsSystem(true);
			Security.runAsAdmin(new Runnable() {
				@Override
				public void run() {
					tr.store();
				}
			});
			r = tr;
		}
		((SecurityObjectImpl) r).setIsSystem(true);
		return r;
	}
}
