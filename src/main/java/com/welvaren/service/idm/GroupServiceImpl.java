package com.welvaren.service.idm;

import com.welvaren.domain.idm.Group;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.service.api.GroupService;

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
        return getGroup(groupId, includeAllUsers, includeCapabilities, includeParentGroup, includeChildGroups, false);
    }

    @Override
    @Transactional(readOnly = true)
    public Group getGroup(Long groupId, boolean includeAllUsers, boolean includeCapabilities, boolean includeParentGroup,
            boolean includeChildGroups, boolean includeManagerGroup) {
        Group group = getGroup(groupId);
        if (group != null) {
            if (includeAllUsers) {
                Hibernate.initialize(group.getUsers());
            }
            if (includeParentGroup) {
                Hibernate.initialize(group.getParentGroup());
            }
            if (includeChildGroups) {
                Hibernate.initialize(group.getChildGroups());
            }
            if (includeManagerGroup) {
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
    public List<Long> getGroupIdsForUser(Long userId) {
        return groupRepository.findGroupIdsByUserId(userId);
    }
}
