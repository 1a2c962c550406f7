package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.idm.User;
import com.welvaren.service.api.UserCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Renders a people variable (a user id) as the user's full name; a value that names no user is
 * returned unchanged.
 */
@Component("peopleVariableRenderer")
public class PeopleVariableRenderer implements VariableRenderer {

    @Autowired
    protected UserCache userCache;

    @Override
    public Object render(Object variableValue) {
        if (variableValue == null) {
            return null;
        }
        User user = userCache.getUserEvenInActive(String.valueOf(variableValue));
        return user != null ? user.getFullName() : variableValue;
    }
}
