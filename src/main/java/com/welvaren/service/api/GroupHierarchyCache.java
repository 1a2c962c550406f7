package com.welvaren.service.api;

import com.welvaren.domain.idm.Group;

/**
 * Groups by id with their place in the group hierarchy, kept for a while after they were read.
 */
public interface GroupHierarchyCache {

    /**
     * The group with its chain of parent groups and its tree of child groups loaded; null when the id is not a
     * number or no group has it.
     */
    Group getGroup(String groupId);

}
