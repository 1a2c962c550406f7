package com.welvaren.model.runtime;

import com.welvaren.domain.runtime.UserFilter;

/**
 * A saved process instance filter; its type is always "process".
 */
public class UserProcessInstanceFilterRepresentation extends UserFilterRepresentation<ProcessInstanceFilterRepresentation> {

    public static final String TYPE = "process";

    public UserProcessInstanceFilterRepresentation() {
        this.type = TYPE;
    }

    public UserProcessInstanceFilterRepresentation(UserFilter userFilter) {
        super(userFilter);
    }
}
