/*
 * Reads and writes groups through the repository. The flagged getGroup overloads fetch a group
 * and, inside one read-only transaction, force the chosen lazy associations to load so the caller
 * can use them afterwards; the other lookups pass straight through, several restricted to the
 * functional group type. addUserToGroup refuses a user who is already a member, deleteGroup marks
 * a group inactive instead of removing it, and deleteUserFromGroup removes only the membership
 * row.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.GroupStatus;
import com.welvaren.domain.idm.User;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.service.api.GroupService;

import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GroupServiceImpl implements GroupService {

    @Autowired
    protected GroupRepository groupRepository;

    @Override
    public Group getGroup(Long groupId) {
        return groupRepository.findById(groupId).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public Group getGroup(Long groupId, boolean includeAllUsers, boolean includeCapabilities, boolean includeParentGroup,
            boolean includeChildGroups) {
        // Same as the six-flag overload, with the manager group left unloaded.
        return getGroup(groupId, includeAllUsers, includeCapabilities, includeParentGroup, includeChildGroups, false);
    }

    @Override
    @Transactional(readOnly = true)
    public Group getGroup(Long groupId, boolean includeAllUsers, boolean includeCapabilities, boolean includeParentGroup,
            boolean includeChildGroups, boolean includeManagerGroup) {
        // An unknown id returns null without any association being touched.
        Group group = getGroup(groupId);
        if (group != null) {
            if (includeAllUsers) {
                Hibernate.initialize(group.getUsers());
            }
            if (includeCapabilities) {
                Hibernate.initialize(group.getCapabilities());
            }
            if (includeParentGroup) {
                Hibernate.initialize(group.getParentGroup());
            }
            if (includeChildGroups) {
                Hibernate.initialize(group.getChildGroups());
            }
            if (includeManagerGroup) {
                // The manager group's members are loaded only when a manager group exists.
                Hibernate.initialize(group.getManagerGroup());
                if (group.getManagerGroup() != null) {
                    Hibernate.initialize(group.getManagerGroup().getUsers());
                }
            }
        }
        return group;
    }

    @Override
    public List<Group> getChildrenGroups(Long groupId) {
        return groupRepository.findByParentGroupId(groupId);
    }

    @Override
    public Group getFunctionalGroup(Long groupId) {
        return groupRepository.findByIdAndType(groupId, Group.TYPE_FUNCTIONAL_GROUP);
    }

    @Override
    public Group getFunctionalGroupByExternalIdAndTenantId(String externalId, Long tenantId) {
        return groupRepository.findFirstByExternalIdAndTenantIdAndType(externalId, tenantId, Group.TYPE_FUNCTIONAL_GROUP);
    }

    @Override
    public List<Group> getFunctionalGroupsByNameAndTenantId(String name, Long tenantId) {
        return groupRepository.findByNameAndTenantIdAndType(name, tenantId, Group.TYPE_FUNCTIONAL_GROUP);
    }

    @Override
    public List<Long> getGroupIdsForUser(Long userId) {
        return groupRepository.findGroupIdsByUserId(userId);
    }

    @Override
    public Group getGroupByExternalId(String externalId) {
        return groupRepository.findFirstByExternalIdOrderByIdAsc(externalId);
    }

    @Override
    public Group findByExternalIdAndParentGroupId(String externalId, Long parentGroupId) {
        // With no parent id the match is searched among top-level groups; either way the first of
        // the list is returned, or null when nothing matches.
        List<Group> groups = parentGroupId != null ? groupRepository.findByExternalIdAndParentGroupId(externalId, parentGroupId)
                : groupRepository.findByExternalIdAndParentGroupIsNullOrderByIdAsc(externalId);
        return groups.isEmpty() ? null : groups.get(0);
    }

    @Override
    public List<Group> getSystemGroupsWithCapability(String capability, Long tenantId) {
        return groupRepository.findSystemGroupsWithCapability(capability, tenantId);
    }

    @Override
    public List<Group> getFunctionalGroups(Long tenantId) {
        return groupRepository.findFunctionalGroupsByTenantId(tenantId);
    }

    @Override
    public Group save(Group group) {
        return groupRepository.save(group);
    }

    @Override
    @Transactional
    public Group createGroupFromExternalStore(String name, Long tenantId, int type, Long parentGroupId, String externalId,
            Date lastSyncTimeStamp) {
        Group group = new Group();
        group.setName(name);
        group.setTenantId(tenantId);
        group.setType(type);
        // Groups created from an external store always start active.
        group.setStatus(GroupStatus.ACTIVE);
        group.setExternalId(externalId);
        group.setLastSyncTimeStamp(lastSyncTimeStamp);
        if (parentGroupId != null) {
            // The parent is looked up by id; an unknown id leaves the group with a null parent.
            group.setParent(getGroup(parentGroupId));
        }
        return groupRepository.save(group);
    }

    @Override
    @Transactional
    public boolean addUserToGroup(Group group, User user) {
        Group storedGroup = getGroup(group.getId());
        // Membership is compared by user id, not by object identity, so a separate User instance
        // for the same user still counts as present and false is returned.
        if (storedGroup.getUsers().stream().anyMatch(member -> member.getId().equals(user.getId()))) {
            return false;
        }
        // Added through the loaded group's collection, so the membership is written when the group
        // is saved.
        storedGroup.getUsers().add(user);
        groupRepository.save(storedGroup);
        return true;
    }

    @Override
    @Transactional
    public void deleteUserFromGroup(Group group, User user) {
        // the row alone: callers go through the group's members while they remove
        groupRepository.deleteMembership(user.getId(), group.getId());
    }

    @Override
    @Transactional
    public void deleteGroup(Long groupId) {
        Group group = getGroup(groupId);
        if (group != null) {
            // The row stays and only its status changes; an unknown id is ignored.
            group.setStatus(GroupStatus.INACTIVE);
            groupRepository.save(group);
        }
    }
}
