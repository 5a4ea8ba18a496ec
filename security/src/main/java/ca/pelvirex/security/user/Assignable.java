/*
 * Marks objects that can be assigned to a User and tracks who holds them and since when.
 */
package ca.pelvirex.security.user;

import java.util.Date;

public interface Assignable
  {
    public void assignTo(User user);
    public boolean isAssigned();
    public User getAssignedTo();
    public Date getAssignmentDate();
  }
