package com.welvaren.util;

import com.welvaren.domain.idm.User;
import com.welvaren.service.api.GroupService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * User helpers for code without injection; the group service is set when the context starts (by the first
 * context of the JVM, so that a second one, closed again, does not take its place).
 */
@Component
public class UserUtil {

    protected static GroupService groupService;

    @Autowired
    public void setGroupService(GroupService groupService) {
        if (UserUtil.groupService == null) {
            UserUtil.groupService = groupService;
        }
    }

    /** The ids of the groups the user is a member of; empty for no user. */
    public static List<Long> getGroupIds(User user) {
        if (user == null || user.getId() == null || groupService == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(groupService.getGroupIdsForUser(user.getId()));
    }
}
