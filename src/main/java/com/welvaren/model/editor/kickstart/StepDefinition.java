/*
 * Base of every step in a step-based model: it holds the id, type, name and description that all
 * steps share, and tells Jackson how to turn each JSON step into its concrete class. When reading,
 * Jackson takes the value of the existing type property, maps it through the subtype list to a
 * class and, because the id is visible, also stores it in the type field. When writing, type is
 * emitted only as an ordinary property, so a step whose type is null or does not match its class
 * is written without a usable type name.
 */
package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A step of a step-based model. The "type" property of the JSON picks the step class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // Each name must be unique and must match the type string stored in models. An unlisted
        // name fails deserialization under Jackson's default settings, so every new step class
        // needs an entry here.
        @JsonSubTypes.Type(value = HumanStepDefinition.class, name = "human-step"),
        @JsonSubTypes.Type(value = EmailStepDefinition.class, name = "email-step"),
        @JsonSubTypes.Type(value = ChoiceStepDefinition.class, name = "choice-step"),
        @JsonSubTypes.Type(value = EndProcessStepDefinition.class, name = "end-process-step"),
        @JsonSubTypes.Type(value = GotoStepDefinition.class, name = "goto-step"),
        @JsonSubTypes.Type(value = SubProcessStepDefinition.class, name = "subprocess-step"),
        @JsonSubTypes.Type(value = DecisionStepDefinition.class, name = "decision-step"),
        @JsonSubTypes.Type(value = RestCallStepDefinition.class, name = "rest-call-step"),
        @JsonSubTypes.Type(value = GenerateDocumentStepDefinition.class, name = "generate-doc-step"),
        @JsonSubTypes.Type(value = CustomStepDefinition.class, name = "custom-step"),
        @JsonSubTypes.Type(value = AlfrescoPublishStepDefinition.class, name = "alfresco-cloud-publish-step"),
        @JsonSubTypes.Type(value = AlfrescoActionStepDefinition.class, name = "call-alfresco-action-step"),
        @JsonSubTypes.Type(value = AlfrescoGetMetaDataStepDefinition.class, name = "get-alfresco-metadata-action-step"),
        @JsonSubTypes.Type(value = AlfrescoPutMetaDataStepDefinition.class, name = "put-alfresco-metadata-action-step"),
        @JsonSubTypes.Type(value = BoxPublishStepDefinition.class, name = "box-publish-step"),
        @JsonSubTypes.Type(value = GoogleDrivePublishStepDefinition.class, name = "google-drive-publish-step")})
public abstract class StepDefinition {

    protected String id;
    // Filled from JSON because the type id is visible; a step built in code must have this set to
    // its class's listed name, or it cannot be read back.
    protected String type;
    protected String name;
    protected String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
