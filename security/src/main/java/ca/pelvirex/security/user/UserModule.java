/*
 * Configurable security object attached to a User. UserModuleHandler looks for concrete
 * implementations of it during class scanning.
 */
package ca.pelvirex.security.user;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.config.Configurable;
import ca.pelvirex.security.SecurityObject;

@Register
public interface UserModule extends Configurable, SecurityObject
  {
    public User getOwner();
  }
