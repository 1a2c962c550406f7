package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.idm.Group;
import com.welvaren.service.api.GroupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Renders a group variable (a group id) as the group's name; a value that names no group is
 * returned unchanged.
 */
@Component("groupVariableRenderer")
public class GroupVariableRenderer implements VariableRenderer {

    @Autowired
    protected GroupService groupService;

    @Override
    public Object render(Object variableValue) {
        if (variableValue == null || !String.valueOf(variableValue).matches("\\d+")) {
            return variableValue;
        }
        Group group = groupService.getGroup(Long.valueOf(String.valueOf(variableValue)));
        return group != null ? group.getName() : variableValue;
    }
}
