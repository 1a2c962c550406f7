/*
 * Step bean that adds four settings to UserRelatedStepDefinition: an account, an action name, its
 * parameters and the field that names the document. Each getter returns what its setter stored,
 * with no checks or defaults, so any setting may be null.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.form.FormFieldRepresentation;

/**
 * Runs a content-repository action on the document in inputSourceField.
 */
public class AlfrescoActionStepDefinition extends UserRelatedStepDefinition {

    protected NamedObject account;
    protected String actionName;
    /**
     * Held as one unparsed string; nothing here splits it or checks it against the action name.
     */
    protected String actionParams;
    /**
     * Keeps the whole field representation, not only an id or name for it.
     */
    protected FormFieldRepresentation inputSourceField;

    public NamedObject getAccount() {
        return account;
    }

    public void setAccount(NamedObject account) {
        this.account = account;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public FormFieldRepresentation getInputSourceField() {
        return inputSourceField;
    }

    public void setInputSourceField(FormFieldRepresentation inputSourceField) {
        this.inputSourceField = inputSourceField;
    }

}
