package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The recipient of an e-mail step. Its "type" picks the kind: "user" (one user or a user field),
 * "users" (several users and user fields); anything else, or none, is the process initiator.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true,
        defaultImpl = EmailStepRecipient.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = EmailStepSingleUserRecipient.class, name = "user"),
        @JsonSubTypes.Type(value = EmailStepMultiUserRecipient.class, name = "users")})
public class EmailStepRecipient {

    protected String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JsonIgnore
    public boolean isSingleUserRecipient() {
        return this instanceof EmailStepSingleUserRecipient;
    }

    @JsonIgnore
    public boolean isMultiUserRecipient() {
        return this instanceof EmailStepMultiUserRecipient;
    }

    @JsonIgnore
    public boolean isProcessInitiatorRecipient() {
        return !isSingleUserRecipient() && !isMultiUserRecipient();
    }

    public EmailStepSingleUserRecipient asSingleUserRecipient() {
        return (EmailStepSingleUserRecipient) this;
    }

    public EmailStepMultiUserRecipient asMultiUserRecipient() {
        return (EmailStepMultiUserRecipient) this;
    }
}
