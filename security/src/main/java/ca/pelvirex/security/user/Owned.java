/*
 * Lets an object report the Principal that owns it.
 */
package ca.pelvirex.security.user;

import java.security.Principal;

public interface Owned
  {
    Principal getOwner();
  }
