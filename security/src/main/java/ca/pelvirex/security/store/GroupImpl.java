/*
 * Keeps a group's members as two journaled name lists, one for users and one for nested groups,
 * and resolves the names through the Security store when members are listed or searched. Adding or
 * removing a user also updates and stores that user's own group list, while nested groups get no
 * back-link. isMember searches nested groups recursively, and members() drops names whose user or
 * group no longer exists and stores the trimmed group.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.collection.JournaledArrayList;
import ca.pelvirex.java.collection.JournaledList;
import ca.pelvirex.java.run.ListEnumeration;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Domain implementation of Group.
 */
public class GroupImpl extends StoreSecurityObject implements Group {

    @Required
    private final JournaledList<String> userNames = new JournaledArrayList<String>();
    @Required
    private final JournaledList<String> groupNames = new JournaledArrayList<String>();

    protected GroupImpl() {
    }

    public GroupImpl(String name) {
        super(name);
    }

	/**
	 * Returns the live list, so changes made through it alter the group directly.
	 */
	public JournaledList<String> getUserNames() {
		return userNames;
	}
	
	/**
	 * Records a name with addQuietly instead of add and, unlike addMember, leaves the user's group
	 * list untouched. Returns false for a duplicate name or an unsupported principal.
	 */
	boolean _addMember(Principal member) {
		if (member instanceof User) {
			User u = (User) member;
			if (userNames.contains(u.getName())) {
				return false;
			}
			userNames.addQuietly(u.getName());
			return true;
		} else if (member instanceof Group) {
			if (groupNames.contains(member.getName())) {
				return false;
			}
			groupNames.addQuietly(member.getName());
			return true;
		}
		return false;
	}

    public boolean addMember(Principal member) {
        if (member instanceof User) {
            User u = (User) member;
            if (userNames.contains(u.getName())) {
                return false;
            }
            // The user side is changed and stored only after the name is added; a duplicate name
            // returns before either change.
            userNames.add(u.getName());
            u.addGroup(this);
            u.store();
            return true;
        } else if (member instanceof Group) {
            if (groupNames.contains(member.getName())) {
                return false;
            }
            groupNames.add(member.getName());
            return true;
        } else {
            Security.log.warn("Unsupported principal: " + member.getClass().getName());
            return false;
        }
    }

    public boolean removeMember(Principal member) {
        if (member instanceof User) {
            if (userNames.contains(((User) member).getName())) {
                boolean removed = userNames.remove(((User) member).getName());
                if (removed) {
                    User u = (User) member;
                    // The user is stored only when removeGroup reports a change.
                    if (u.removeGroup(this)) {
                        u.store();
                    }
                }
                return removed;
            }
        }

        if (member instanceof Group) {
            if (groupNames.contains(((Group) member).getName())) {
                return groupNames.remove(((Group) member).getName());
            }
        }
        return false;
    }

    public boolean isMember(Principal member) {
        // A new set per call, so each search starts with no group marked as visited.
        return isMember(member, new HashSet<String>());
    }

    // Each group is searched once, so groups nested in each other end the search.
    private boolean isMember(Principal member, Set<String> searched) {
        // Marks this group by name; a second visit, as with two groups containing each other,
        // returns false instead of recursing without end.
        if (!searched.add(getName())) {
            return false;
        }
        if (member instanceof User && userNames.contains(((User) member).getName())) {
            return true;
        }
        if (member instanceof Group && groupNames.contains(((Group) member).getName())) {
            return true;
        }

        // check nested groups
        for (String gn : groupNames) {
            Group g = Security.getStore().getGroup(gn);
            // Nested names the store cannot resolve are skipped.
            if (g != null && ((GroupImpl) g).isMember(member, searched)) {
                return true;
            }
        }
        return false;
    }

	public Enumeration<? extends Principal> members() {
        List<Principal> members = new ArrayList<Principal>();
        List<String> toDelete = new ArrayList();
        for (String userName : this.userNames) {
            User u = Security.getUser(userName);
            if (u == null) {
                Security.log("User no longer exists: " + userName + ".  Trimming from group: " + this.getName());
                toDelete.add(userName);
            } else {
                members.add(u);
            }
        }

        // Removal waits until after the loop because the list is being iterated. The list is
        // cleared so the group pass starts empty.
        if (!toDelete.isEmpty()) {
            userNames.removeAll(toDelete);
            store();
            toDelete.clear();
        }

        for (String groupName : this.groupNames) {
            Group g = Security.getStore().getGroup(groupName);
            if (g == null) {
                Security.log("Group no longer exists: " + groupName + ".  Trimming from group: " + this.getName());
                toDelete.add(groupName);
            } else {
                members.add(g);
            }
        }

        if (!toDelete.isEmpty()) {
            groupNames.removeAll(toDelete);
            store();
        }


        return new ListEnumeration<Principal>(members);
	}
	
	public JournaledList<String> getGroupNames() {
		return groupNames;
	}
}
