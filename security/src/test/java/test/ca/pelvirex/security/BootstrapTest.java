/*
 * Checks that the security store gets its objects from two bootstrap sources. One is a local file
 * copied to SecurityBootstrap.DEFAULT_LOCATION, and the other is a resource packed into
 * var/test/security-test.jar on the classpath. init writes any missing fixture under var/test, and
 * if it wrote one, it fails so the test is run again. test swaps in the local file, deletes the
 * stored users, roles and permissions files, and checks the local role, the jar's user with its
 * role and permission, and the template user's permission. It then restores the earlier file from
 * a backup.
 */
package test.ca.pelvirex.security;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.store.SecurityBootstrap;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.user.User;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Assert;
import org.junit.Test;

public class BootstrapTest
  {
    /**
     * init writes these names into the fixtures, and test looks them up again. The permission
     * names are full dotted names.
     */
    static String localRoleName = "testLocalRole";
    static String localPermName = "test.ca.pelvirex.security.BootstrapTest.testLocalPerm";
    static String bootstrapUserName = "bootstrapUser";
    static String bootstrapRoleName = "bootstrapRole";
    static String bootstrapPermName = "test.ca.pelvirex.security.BootstrapTest.testPerm";
    /**
     * Set by init and read by test, which is why test calls init before anything else.
     */
    private File bootstrapLocalFile;
    @Test
    public void test()
      {
        // On a first run this fails after writing the fixtures, so nothing below runs.
        init();
        // Make backup of etc/security/bootstrap.xml = etc/security/bootstrap.xml.backup
        File out = new File(SecurityBootstrap.DEFAULT_LOCATION);
        // Renaming rather than copying frees DEFAULT_LOCATION for the fixture. The finally block
        // renames the file back.
        File backup = new File("etc/security/bootstrap.xml.backup");
        if(out.exists())
          {
            System.out.println("Making backup");
            out.renameTo(backup);
          }
        // The finally block restores the backup even when a copy or an assertion fails.
        try
          {
            // Copy our new bootstrap file to etc/security/bootstrap.xml
            try
              {
                IOUtil.copy(bootstrapLocalFile, out);
              }
            catch (IOException e)
              {
                e.printStackTrace();
                Assert.fail("Error copying");
              }
            // delete:
            // - etc/security/users.xml
            // - etc/security/roles.xml
            // - etc/security/permissions.xml
            String[] toDel = new String[]{"etc/security/users.xml", "etc/security/roles.xml", "etc/security/permissions.xml"};
            // Files that do not exist are skipped. With these gone, the lookups below must come
            // from the bootstrap sources, as their failure messages expect.
            for(String name : toDel)
              {
                File file = new File(name);
                if(file.exists())
                  file.delete();
              }
            // Fetch the local role
            Role r  = Security.getStore().getRole(localRoleName);
            if (r == null)
              Assert.fail("No role: "+localRoleName+" should be in etc/security/bootstrap.xml");
            // Fetch the 'bootstrapUser' user ( declared in security-test.jar provided in classpath )
            User u = Security.getStore().getUser(bootstrapUserName);
            if (u == null)
              Assert.fail("No user: "+bootstrapUserName+".  Should be in security-test.jar on classpath.");
            // - Fetch the 'bootstrapRole' role from the user
            if(!u.hasRole(bootstrapRoleName))
              Assert.fail("User does not have role: "+bootstrapRoleName);
            r = u.getRole(bootstrapRoleName);
            // - From bootstrapRole, get 'bootstrapPerm' permission
            Permission bootstrapPerm = Security.getStore().createPermission(bootstrapPermName);
            if(!r.hasPermission(bootstrapPerm))
              Assert.fail("Role: "+r.getName()+" does not have permission: "+bootstrapPerm.getFullName());
            // - From template user, get 'bootstrapPerm' permission
            u = Security.getRegisteredTemplateUser();
            if(!u.hasPermission(bootstrapPerm))
              Assert.fail("Template user does not have: "+bootstrapPerm.getFullName());
          }
        finally
          {
            // Restore backup:
            if(backup.exists())
              {
                // File.renameTo may not replace an existing file, so the fixture is deleted first.
                out.delete();
                backup.renameTo(out);
                System.out.println("Restored backup");
              }
          }
        System.out.println("Tests passed!");
      }
    private void init()
      {
        // Writes any missing test files; init is false if anything had to be written.
        boolean init = true;
        bootstrapLocalFile = new File("var/test/bootstrap-local.xml");
        if (!bootstrapLocalFile.exists())
          {
            init = false;
            // - Do not declare any users so local etc/security/bootstrap.xml is transient local
            //   configuration.
            // - Do declare some non-permanent local roles/permissions.
            SecurityBootstrap bootstrap = new SecurityBootstrap();

            SecurityStore store = Security.getStore();
            Role r = store.createRole(localRoleName);
            Permission p = store.createPermission(localPermName);
            r.addPermission(p);
            bootstrap.addRole(r);

            try
              {
                new ClassTransformer(bootstrap).to(bootstrapLocalFile);
                System.out.println("Wrote: "+bootstrapLocalFile.getAbsolutePath());
              }
            catch (Exception e)
              {
                e.printStackTrace();
                Assert.fail("Error marshalling");
              }
          }
        File bootstrapResourceFile = new File("var/test/bootstrap-resource.xml");
        if (!bootstrapResourceFile.exists())
          {
            init = false;
            // - Declare a user that we expect to be loaded by the bootstrap.  This user will come from a security-test.jar
            //   file which is created below
            SecurityBootstrap bootstrap = new SecurityBootstrap();

            SecurityStore store = Security.getStore();
            User u = store.createUser(bootstrapUserName, null, "bootstrap.user@mail.example");
            Role r = store.createRole(bootstrapRoleName);
            Permission p = store.createPermission(bootstrapPermName);
            r.addPermission(p);
            u.addRole(r);
            bootstrap.addUser(u);
            // - Get the template user, and give it the 'bootstrapRole' role.
            u = Security.getRegisteredTemplateUser();
            u.addRole(r);
            bootstrap.addUser(u);

            try
              {
                new ClassTransformer(bootstrap).to(bootstrapResourceFile);
                System.out.println("Wrote: "+bootstrapResourceFile.getAbsolutePath());
              }
            catch (Exception e)
              {
                e.printStackTrace();
                Assert.fail("Error marshalling");
              }
          }
        // Built from bootstrapResourceFile, which exists by this point because the block above
        // either found it or wrote it. If writing it had failed, Assert.fail would already have
        // ended the method.
        File securityJarFile = new File("var/test/security-test.jar");
        if (! securityJarFile.exists() )
          {
            init = false;
            try (JarOutputStream jout = new JarOutputStream(new FileOutputStream(securityJarFile));
                FileInputStream in = new FileInputStream(bootstrapResourceFile))
              {
                // Storing the XML under SecurityBootstrap.RESOURCE_NAME lets a class-loader lookup
                // of that name find it once the jar is on the classpath.
                JarEntry je = new JarEntry(SecurityBootstrap.RESOURCE_NAME);
                jout.putNextEntry(je);
                IOUtil.copy(in, jout);
                jout.flush();
                jout.close();
                System.out.println("Wrote: "+securityJarFile.getAbsolutePath());
              }
            catch (Exception e)
              {
                e.printStackTrace();
                Assert.fail("Error writing jar");
              }
          }
        // Example: on a fresh checkout all three files are missing, so all three are written, init
        // is false and the run fails. On the next run nothing is written, so init stays true.
        if(!init)
          Assert.fail("Bootstrap initialized.  Run again to test");
        // This only checks that the file name security-test.jar appears in java.class.path, so any
        // path ending in that name passes.
        if(!System.getProperty("java.class.path").contains(securityJarFile.getName()))
          Assert.fail("Expected var/test/security-test.jar to be on classpath.");
      }
  }
