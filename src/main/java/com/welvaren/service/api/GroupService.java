package com.welvaren.service.api;

import com.welvaren.domain.idm.Group;

import java.util.List;

public interface GroupService {

    /**
     * The group with the given id, or null.
     */
    Group getGroup(Long groupId);

    /**
     * The group with the given id, or null, with its members, parent group and child groups loaded as asked.
     */
    Group getGroup(Long groupId, boolean includeAllUsers, boolean includeCapabilities, boolean includeParentGroup,
            boolean includeChildGroups);

    /**
     * The group with the given id, or null, with its members, parent group, child groups and manager group (with
     * its members) loaded as asked.
     */
    Group getGroup(Long groupId, boolean includeAllUsers, boolean includeCapabilities, boolean includeParentGroup,
            boolean includeChildGroups, boolean includeManagerGroup);

    /**
     * The groups directly below the given group.
     */
    List<Group> getChildrenGroups(Long groupId);

    /**
     * The functional group with the given id, or null when there is none (or it is a system group).
     */
    Group getFunctionalGroup(Long groupId);

    /**
     * The ids of the (not deactivated) groups the user is a member of.
     */
    List<Long> getGroupIdsForUser(Long userId);

}
