/*
 * Runs one pass of create, fetch and permission checks against whichever SecurityStore is
 * installed in Security, either from a store class or a ready store instance. doTest clears
 * earlier test data, declares two permissions, creates a role, a group with a subgroup, and a user
 * linked to all of them, then re-fetches the user and checks the links from both sides. It ends by
 * starting a SecureThread with that user and this object, so run() can check the current user and
 * the permissions granted through the user and through the role. The permission fields are static
 * and shared between doTest and run().
 */
package test.ca.pelvirex.security;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.test.UnitTest;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;
import ca.pelvirex.xml.io.ClassTransformer;

import java.security.Principal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class StoreTest extends UnitTest implements Runnable{
    
	static {
		// Static initializers run in source order, so logging is loaded before the logger below is
		// created.
		LogManager.loadLogging();
	}
	private static final Logger log = Logger.getLogger(StoreTest.class);
	
	/**
	 * Assigned in doTest and read again in run() on the SecureThread; start() and join() order
	 * these accesses between the two threads.
	 */
	public static Permission PERM_ROLE_TEST;
	public static Permission PERM_USER_TEST;
	public final static String USER_TESTER = "testUser";
    public final static String USER_TESTER_PASS = "testpass";
    public final static String USER_TESTER_EMAIL = "tester@mail.example";
	public final static String ROLE_TESTER = "testRole";
	public final static String GROUP_TESTER = "testGroup";
	public final static String SUBGROUP_TESTER = "testSubgroup";
	
	private SecurityStore store;

	/**
	 * Installs the store class in Security and then runs the whole pass.
	 */
	protected void doTest(Class<? extends SecurityStore> storeClass){
	    Security.setStoreClass(storeClass);
	    doTest();
	}
	protected void doTest(SecurityStore store){
	    Security.setStore(store);
	    doTest();
	}
	/**
	 * Both overloads install a store in Security first; calling this one directly uses whatever
	 * store Security already holds.
	 */
	protected void doTest(){
		
	    store = Security.getStore();
		testSection(Security.class.getSimpleName());
		
		// Removes the role, group and user left by an earlier run, so the create steps start from
		// an empty state.
		this.clean();
		
		try{
			// Declared before any test because the role, the user and run() all refer to these
			// permissions.
			PERM_ROLE_TEST = Security.declarePermission("testRolePerm");
			PERM_USER_TEST = Security.declarePermission("testUserPerm");
	        
	        testAdminUser();
	        testAnonUser();
	        
			// The role and group are made before the user so the user created next can be linked
			// to them by name.
			testCreateRole();
			testCreateGroup();
			User testU = testCreateUser();
			
			// Re-fetched from the store, so the checks and the thread use what getUser returns
			// after storing, not the object built above.
			testU = testGetUser();
			if(testU != null){
			
				SecureThread st = new SecureThread(testU, this );
				st.start();
				try {
					// Waits for run() to finish its checks before testsFinish is called in the
					// finally block; an interrupt is ignored.
					st.join();
				} catch (InterruptedException e) {
				}
			}
		} finally{
			testsFinish();
		}
	}
	
	protected Role testCreateRole(){
		testSection("Create Role");
		
		// An existing role is reused; the permission is added and stored only when it is missing,
		// so repeated runs do not add it twice.
		Role testR = store.getRole(ROLE_TESTER);
		if(testR == null){
			testR = store.createRole(ROLE_TESTER);
		}
		
		if(!testR.hasPermission(PERM_ROLE_TEST)){
			testR.addPermission(PERM_ROLE_TEST);
			testR.store();
		}
		
		testPassed("Created Role");
		
		testSectionEnd();
		return testR;
	}
	
	protected User testCreateUser(){
		testSection("Create User");
		
		User testU = store.getUser(USER_TESTER);
		
		// A leftover user is removed and fetched again to prove the removal before a new one is
		// created.
		if(testU != null){
			store.remove(testU);
			testU = store.getUser(USER_TESTER);
			test("Removed user", testU == null, "Failed to remove " + USER_TESTER);
			
		}
		testU = store.createUser(USER_TESTER, USER_TESTER_PASS, USER_TESTER_EMAIL);
		test("Created user", testU != null, "Failed to create: " + USER_TESTER);
		// The user gets a direct permission plus the role and group by name; nothing is saved
		// until store() is called.
		testU.addPermission(PERM_USER_TEST);
		testU.addRole(ROLE_TESTER);
		testU.addGroup(GROUP_TESTER);
		
		testU.store();
		
		testPassed("Updated user");
		testSectionEnd();
		return testU;
	}
	
	protected Group testCreateGroup(){
		testSection("Create group");
		
		Group testG = store.getGroup(GROUP_TESTER);
		if(testG == null){
			testG = store.createGroup(GROUP_TESTER);
		}
		
		test("Created group",testG != null);
		
		Group testSubG = store.getGroup(SUBGROUP_TESTER);
		if(testSubG == null){
			testSubG = store.createGroup(SUBGROUP_TESTER);
		}
		
		// The subgroup is added on every call and the group saved; isMember then checks the
		// in-memory group.
		testG.addMember(testSubG);
		testG.store();
		testPassed("Added subgroup");
		
		test("Subgroup is member", testG.isMember(testSubG));
		testSectionEnd();
		return testG;
	}
	
	protected User testGetUser(){
		testSection("Get User");
		User testU = store.getUser(USER_TESTER);
		// test returns whether the check passed, and that result guards the checks that would
		// otherwise dereference a null user, role or group.
		if(test("Fetched user", testU != null)){
			Role testR = testU.getRole(ROLE_TESTER);
			
			if(test("Has role", testR != null, "Role not fetched: " + ROLE_TESTER)){
				test("Role has permission", testR.hasPermission(PERM_ROLE_TEST) , "Role did not have permission: " + PERM_ROLE_TEST.getFullName());
				// Checks the link from the role's side too, since the user was the side that added
				// it.
				test("Role has user", testR.getUserNames().contains(USER_TESTER), "User had role: " + ROLE_TESTER + ", but role did not have user: " + USER_TESTER);
			}
			
			Group g = testU.getGroup(GROUP_TESTER);
			
			if(test("Has group", g != null, "User did not have group: " + GROUP_TESTER)){
				test("Has user", g.isMember(testU), "User had group: " + GROUP_TESTER + " but group did not have user: " + USER_TESTER );
				log.info( new ClassTransformer(g).toString());
			}
			
			test("User has direct permission", testU.hasPermission(PERM_USER_TEST)
					, "User did not have permission: " + PERM_USER_TEST.getFullName()
			);
			// This permission was given only to the role, so passing means the user inherits role
			// permissions.
			test("User has role with permission", testU.hasPermission(PERM_ROLE_TEST)
					, "User did not have permission: " + PERM_ROLE_TEST.getFullName()
			);

			// Scans the group's members by name, so the subgroup link is checked on the group
			// fetched through the user.
			boolean hasSubgroup = false;
			if(g != null){
				for(Enumeration<? extends Principal> en = g.members(); en.hasMoreElements(); ){
					if(en.nextElement().getName().equals(SUBGROUP_TESTER)){
						hasSubgroup = true;
						break;
					}
				}
			}
			
			test("Group has subgroup", hasSubgroup, "Expected subgroup: " + SUBGROUP_TESTER);
		}
		testSectionEnd();
		return testU;
	}
	
	protected void testAnonUser(){
	    User anonU = Security.getDefaultUser();
	    if(test("Fetched anon", anonU != null)){
            new ClassTransformer(anonU).to(System.out);
	        
	    }
	}
	protected void testAdminUser(){
        User adminU = Security.getAdministratorUser();
        if(test("Fetched admin", adminU != null)){
            new ClassTransformer(adminU).to(System.out);
            
        }
	}
	
	/**
	 * Runs on the SecureThread started in doTest, where the current user is expected to be the
	 * test user.
	 */
	public void run() {
		testSection(SecureThread.class.getSimpleName());
		User u = Security.currentUser();
		if(test("Has current user",u != null)){
			test("Current is expected", u.getName().equals(USER_TESTER));
		}
		boolean hasPermission = false;
		// assertPermission reports denial by throwing, so the flag is set only when the call
		// returns normally.
		try {
			Security.assertPermission(PERM_USER_TEST);
			hasPermission = true;
		} catch (PermissionDeniedException e) {	}
		
		test("Has permission from user", hasPermission
				, "Unexpected denied: " + PERM_USER_TEST.getFullName() + " to user: " + USER_TESTER);
		
		hasPermission = false;
		try {
			Security.assertPermission(PERM_ROLE_TEST);
			hasPermission = true;
		} catch (PermissionDeniedException e) {	}
		
		test("Has permission from role", hasPermission
				, "Unexpected denied: " + PERM_ROLE_TEST.getFullName() + " to user: " + USER_TESTER);
		
		
		// The reverse case: the security admin permission was never granted, so a thrown
		// PermissionDeniedException is the passing result.
		boolean denied = false;
		try {
			Security.assertPermission(Security.PERM_SECURITY_ADMIN);
		} catch (PermissionDeniedException e) {	
			denied = true;
			System.out.println("Successfully denied permission: " + Security.PERM_SECURITY_ADMIN);
		}
		
		test("Successfully denied", denied
				, "Unexpected allow: " + Security.PERM_SECURITY_ADMIN + " to user: " + USER_TESTER);
		
		
		System.out.println(new ClassTransformer(u).toString());
		testSectionEnd();

	}
	
	/**
	 * Removes the role, group and user in turn, re-fetching each to confirm it is gone; the
	 * subgroup is left in place.
	 */
	protected void clean(){
		testSection("Clean");
		
		Role r = store.getRole(ROLE_TESTER);
		if(r != null){
			r.remove();
			r = store.getRole(ROLE_TESTER);
			if(r != null) log.debug("break");
			test("Role removed", r == null, "Removal of:" + ROLE_TESTER + " failed");
		}
		
		Group g = store.getGroup(GROUP_TESTER);
		if(g != null){
			g.remove();
			g = store.getGroup(GROUP_TESTER);
			test("Group removed", g == null, "Removal of group: " + GROUP_TESTER + " failed");
		}
		
		User u = store.getUser(USER_TESTER);
		if(u != null){
			u.remove();
			u = store.getUser(USER_TESTER);
			test("User removed", u == null, "Removal of user: " + USER_TESTER + " failed");
		}
		
		testSectionEnd();
	}
}
