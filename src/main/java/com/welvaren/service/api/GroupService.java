package com.welvaren.service.api;

import com.welvaren.domain.idm.Group;

public interface GroupService {

    /**
     * The group with the given id, or null.
     */
    Group getGroup(Long groupId);

    /**
     * The group with the given id, or null, with its members and manager group loaded as asked.
     */
    Group getGroup(Long groupId, boolean includeAllUsers, boolean includeCapabilities, boolean includeParentGroup,
            boolean includeChildGroups, boolean includeManagerGroup);

}
