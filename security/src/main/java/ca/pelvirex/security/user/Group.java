/*
 * Joins SecurityObject with java.security.acl.Group and adds no members of its own.
 */
package ca.pelvirex.security.user;

import ca.pelvirex.security.SecurityObject;

public interface Group extends SecurityObject, java.security.acl.Group
  {

  }
