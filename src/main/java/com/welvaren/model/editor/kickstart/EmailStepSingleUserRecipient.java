package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.idm.UserRepresentation;

/**
 * One recipient: a user (by id or e-mail) or a form field holding a user.
 */
public class EmailStepSingleUserRecipient extends EmailStepRecipient {

    protected UserRepresentation user;
    protected FormFieldRepresentation userField;

    public UserRepresentation getUser() {
        return user;
    }

    public void setUser(UserRepresentation user) {
        this.user = user;
    }

    public FormFieldRepresentation getUserField() {
        return userField;
    }

    public void setUserField(FormFieldRepresentation userField) {
        this.userField = userField;
    }
}
