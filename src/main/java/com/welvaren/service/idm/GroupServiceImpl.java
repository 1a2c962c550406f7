package com.welvaren.service.idm;

import com.welvaren.domain.idm.Group;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.service.api.GroupService;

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
            boolean includeChildGroups, boolean includeManagerGroup) {
        Group group = getGroup(groupId);
        if (group != null) {
            if (includeAllUsers) {
                Hibernate.initialize(group.getUsers());
            }
            if (includeManagerGroup) {
                Hibernate.initialize(group.getManagerGroup());
            }
        }
        return group;
    }
}
