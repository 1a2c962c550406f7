package com.welvaren.model.editor.kickstart;

/**
 * A step that acts for a user: publish as the initiator ("process_initiator") or as a given
 * user ("user": the user id in user, or a form field holding it in userField).
 */
public abstract class UserRelatedStepDefinition extends StepDefinition {

    protected String publishAsType;
    protected String user;
    protected NamedObject userField;
    protected String userName;
    protected String userEmail;
    protected String userExternalId;

    public String getPublishAsType() {
        return publishAsType;
    }

    public void setPublishAsType(String publishAsType) {
        this.publishAsType = publishAsType;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public NamedObject getUserField() {
        return userField;
    }

    public void setUserField(NamedObject userField) {
        this.userField = userField;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserExternalId() {
        return userExternalId;
    }

    public void setUserExternalId(String userExternalId) {
        this.userExternalId = userExternalId;
    }

}
