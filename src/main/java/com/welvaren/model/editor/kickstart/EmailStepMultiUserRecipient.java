/*
 * Recipient kind that Jackson builds when the recipient JSON has type "users". It keeps its two
 * lists side by side, and nothing requires either list to be set or non-empty.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.idm.UserRepresentation;

import java.util.List;

/**
 * Several recipients: users and form fields holding users.
 */
public class EmailStepMultiUserRecipient extends EmailStepRecipient {

    /**
     * Both lists are stored and returned by reference; a null or empty list is not rejected here.
     */
    protected List<UserRepresentation> users;
    protected List<FormFieldRepresentation> userFields;

    public List<UserRepresentation> getUsers() {
        return users;
    }

    public void setUsers(List<UserRepresentation> users) {
        this.users = users;
    }

    public List<FormFieldRepresentation> getUserFields() {
        return userFields;
    }

    public void setUserFields(List<FormFieldRepresentation> userFields) {
        this.userFields = userFields;
    }
}
