/*
 * Runs a Runnable on a thread tied to a User, so that static calls made on that thread (getUser,
 * setUser, logout, assertPermission) act for that user. The user starts as
 * Security.getDefaultUser(), a non-null constructor argument replaces it, and code inside the
 * thread can change it, with logout resetting it to the default. run executes the body only when
 * Security reports an administrator, or a current user equal to this thread's user. Any Throwable
 * from the body is kept in exception, where the starting code can read it after join.
 */
package ca.pelvirex.security.user;

import ca.pelvirex.java.augment.AugmentedThread;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;

import org.apache.log4j.Logger;

public class SecureThread extends AugmentedThread
  {
    private static final Logger log = Logger.getLogger(SecureThread.class);
    public final static String USER = "user";
    private User user = Security.getDefaultUser();
    /**
     * Set only when the body throws. It stays null on success, and also when run refuses to start
     * the body.
     */
    public Throwable exception;
    /**
     * When a new thread is started, it runs as {@link Security#getDefaultUser()} user.
     * @param body - What to execute
     */
    public SecureThread(Runnable body)
      {
        super(body);
      }
    public SecureThread(User user, Runnable body)
      {
        super(body);
        // A null user keeps the default user from the field initializer, so the thread never
        // starts with no user.
        if (user != null)
          this.user = user;
      }
    public SecureThread()
      {
        super();
      }
    /**
     * These static methods act on the thread that calls them, not on any SecureThread object in
     * hand. On a plain thread, getCurrST throws ClassCastException.
     */
    public static void setUser(User user)
      {
        getCurrST()._setUser(user);
      }
    protected void _setUser(User user)
      {
        this.user = user;
      }
    @Override
    public void run()
      {
        // Here getUser() resolves to this thread, because run executes on the SecureThread itself.
        if (Security.isAdministratorUser() || Security.getCurrentUser().equals(getUser()))
          {
            try
              {
                super.run();
              }
            catch (Throwable t)
              {
                log.warn("Error during run", t);
                exception = t;
              }
          }
        else
          {
            // The throw is outside the try, so this refusal leaves run as an uncaught exception
            // and is never stored in exception.
            throw new SecurityException("Only administrators may run secure threads, not: " + Security.getCurrentUser().getName());
          }
      }

    private static SecureThread getCurrST()
      {
        AugmentedThread t = currentThread();
        if (t instanceof SecureThread)
          {
            return (SecureThread) t;
          }
        else
          {
          throw new ClassCastException("Expected current thread to be a: "
              + SecureThread.class.getName() + " but it is a: "
              + t.getClass().getName() + ".\n  Run within a secure thread to authenticate.");
          }
      }
    /**
     * Gets the user for the current thread (that this methods is invoked on), or throws ClassCastException
     * if the current thread is not a secure thread.
     * @return The user for this thread.
     */
    public static User getUser()
      {
        return getCurrST()._getUser();
      }
    protected User _getUser()
      {
        return user;
      }
    /**
     * Unlike getUser, this works on any thread. Outside a SecureThread it checks the permission
     * against the administrator user and logs a warning on every call.
     */
    public static void assertPermission(Permission toAssert) throws PermissionDeniedException
      {
        // If we are not in a secure thread, run as administrator
        SecureThread owner = null;
        if (Thread.currentThread() instanceof SecureThread)
          owner = (SecureThread) Thread.currentThread();
        User user;
        if (owner == null)
          {
            log.warn("Running as administrator.  Run within a SecureThread to enable security.");
            user = Security.getAdministratorUser();
          }
        else
          {
            user = SecureThread.getUser();
          }
        user.assertPermission(toAssert);
      }
    public static void logout()
      {
        getCurrST()._logout();
      }
    /**
     * Through _setUser, so a subclass that overrides _setUser also sees logouts.
     */
    protected void _logout()
      {
        _setUser( Security.getDefaultUser() );
      }
  }
