/*
 * Checks and adds group memberships by user id and group id.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.Group;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.repository.idm.UserRepository;
import com.welvaren.service.api.UserGroupService;
import com.welvaren.service.exception.NotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserGroupServiceImpl implements UserGroupService {

    @Autowired
    protected GroupRepository groupRepository;

    @Autowired
    protected UserRepository userRepository;

    @Override
    public boolean isMember(Long userId, Long groupId) {
        // True when the repository counts one or more membership rows for the pair.
        return groupRepository.countMembership(userId, groupId) > 0;
    }

    @Override
    @Transactional
    public void save(Long userId, Long groupId) {
        // The group is looked up first, so a missing group is reported even when the user is
        // missing too; each miss throws NotFoundException naming the id.
        Group group = groupRepository.findById(groupId).orElseThrow(() -> new NotFoundException("No group with id " + groupId));
        group.getUsers().add(userRepository.findById(userId).orElseThrow(() -> new NotFoundException("No user with id " + userId)));
        groupRepository.save(group);
    }
}
