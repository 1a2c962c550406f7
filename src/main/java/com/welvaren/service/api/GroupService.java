package com.welvaren.service.api;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;

import java.util.Date;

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

    Group getFunctionalGroupByExternalIdAndTenantId(String externalId, Long tenantId);

    List<Group> getFunctionalGroupsByNameAndTenantId(String name, Long tenantId);


    Group getGroupByExternalId(String externalId);

    /**
     * The group with the external id below the given parent (null: a top-level group), or null.
     */
    Group findByExternalIdAndParentGroupId(String externalId, Long parentGroupId);

    /**
     * The tenant's system groups that hold the capability.
     */
    List<Group> getSystemGroupsWithCapability(String capability, Long tenantId);

    List<Group> getFunctionalGroups(Long tenantId);

    Group save(Group group);

    /**
     * A new active group of the tenant for a group of an external identity store.
     */
    Group createGroupFromExternalStore(String name, Long tenantId, int type, Long parentGroupId, String externalId,
            Date lastSyncTimeStamp);

    /**
     * False when the user already was a member.
     */
    boolean addUserToGroup(Group group, User user);

    void deleteUserFromGroup(Group group, User user);

    /**
     * Sets the group INACTIVE; its row stays.
     */
    void deleteGroup(Long groupId);

}
