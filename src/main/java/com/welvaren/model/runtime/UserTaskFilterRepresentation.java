package com.welvaren.model.runtime;

import com.welvaren.domain.runtime.UserFilter;

/**
 * A saved task filter; its type is always "task".
 */
public class UserTaskFilterRepresentation extends UserFilterRepresentation<TaskFilterRepresentation> {

    public static final String TYPE = "task";

    public UserTaskFilterRepresentation() {
        this.type = TYPE;
    }

    public UserTaskFilterRepresentation(UserFilter userFilter) {
        super(userFilter);
    }
}
