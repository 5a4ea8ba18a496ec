/*
 * Collects, during a class scan, the names of concrete user module classes and publishes them as
 * "usermodule" resource values. onScanStart empties the shared vals list, and canHandle filters
 * each class found. handle appends an entry for every class that canHandle accepts, and onScanEnd
 * passes the whole list to ResourceValue.add. Classes that do not implement UserModule are
 * rejected without a log line. The other rejections log their reason.
 */
package ca.pelvirex.security.user;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.scanner.ScannerHandler;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UserModuleHandler extends ScannerHandler
  {
    private static Logger log = LogManager.getLogger(UserModuleHandler.class);
    private final List<ResourceValue> vals = new ArrayList<ResourceValue>();

    @Override
    public boolean canHandle(Class<?> found)
      {
        ReflectionCache<?> cache = ReflectionCache.getCache(found);
        if (cache.eventuallyImplements(UserModule.class))
          {
            // Interfaces carry the abstract modifier too, so any interface found is rejected here.
            if (Modifier.isAbstract(found.getModifiers()))
              {
                log.info("Skipping module: " + found.getName() + " as is abstract");
                return false;
              }
            else
              {
                // Publishing is opt-in: a missing @Publish and @Publish(false) both reject the
                // class, each with its own log line.
                if (found.isAnnotationPresent(Publish.class))
                  {
                    if (found.getAnnotation(Publish.class).value())
                      {
                        return true;
                      }
                    else
                      {
                        log.info("Skipping module: " + found.getName() + " as it has a false @Publish value.");
                      }
                  }
                else
                  {
                    log.info("Skipping module: " + found.getName() + " as it has no @Publish annotation.");
                  }
              }
          }
        return false;
      }
    public void handle(Class<?> found) throws Exception
      {
        log.info("Found module class: " + found.getName());
        // Only the class name is recorded, keyed as "usermodule", to be written out together at
        // scan end.
        vals.add(new ResourceValue("usermodule", found.getName()));
      } 
    @Override
    public void onScanStart()
      {
        vals.clear();
      }
    public void onScanEnd()
      {
        try
          {
            ResourceValue.add(vals);
          }
        catch (IOException e)
          {
            // An IOException is only printed. The collected entries stay in vals until the next
            // onScanStart clears them.
            e.printStackTrace();
          }
      }
  }
