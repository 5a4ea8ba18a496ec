package ca.pelvirex.security.user;

import java.util.Collection;

public interface Used
  {
    /**
     * Returns the users who use something.
     * @return The users who use the object.
     */
    public Collection<User> getUsers();
  }
