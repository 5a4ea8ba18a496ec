/*
 * Contract for an account: a Principal that holds permissions, roles, groups and pluggable
 * modules, and can be turned into a JAAS Subject. Roles and groups can be added or removed either
 * as objects or by name. Account state such as confirmation and disabling lives in the
 * UserManagementModule that getManagementModule returns.
 */
package ca.pelvirex.security.user;

import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.SecurityObject;
import ca.pelvirex.security.permission.PermissionContainer;
import ca.pelvirex.security.permission.Role;

import java.security.Principal;
import java.util.Collection;
import java.util.List;

import javax.security.auth.Subject;

public interface User extends Principal, PermissionContainer, SecurityObject
  {
    public void assertRole(Role role) throws PermissionDeniedException;
    public boolean hasRole(String role);
    public boolean hasRole(Role role);
    public boolean hasModuleByClass(Class<?> moduleClass);
    public void fetchModules();
    /**
     * The generic return type gives callers the requested module class without a cast. The tests
     * use this to read a LanguageUserModuleImpl directly.
     */
    public <M extends UserModule> M getModuleByClass(Class<M> moduleClass);
    public void addModule(UserModule module);
    public void setEmail(String email);
    public String getEmail();
    public String getFullName();
    public Collection<Role> getRoles();
    public boolean removeRole(Role role);
    public void init();
    public boolean isAdminUser();
    public List<UserModule> getModules();
    public void addRole(Role role);
    /**
     * Each role and group mutator has a String overload that takes the name instead of the object.
     */
    public void addRole(String role);
    public Role getRole(String roleName);
    public void setDescription(String description);
    public List<Group> getGroups();
    public void addGroup(Group group);
    public void addGroup(String groupName);
    public boolean removeGroup(Group group);
    public boolean removeGroup(String groupName);
    public Group getGroup(String groupName);
    public UserManagementModule getManagementModule();
    public Subject toSubject();
    public void setFullName(String fullName);
  }
