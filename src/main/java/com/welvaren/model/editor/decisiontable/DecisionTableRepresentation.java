/*
 * Pairs a decision table model's basic fields with its parsed definition. It does not extend
 * ModelRepresentation, so it carries only these five values.
 */
package com.welvaren.model.editor.decisiontable;

import com.welvaren.domain.editor.AbstractModel;

/** A decision table model with its parsed definition. */
public class DecisionTableRepresentation {

    private Long id;

    private String name;

    private String description;

    private Integer version;

    private DecisionTableDefinitionRepresentation decisionTableDefinition;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public DecisionTableDefinitionRepresentation getDecisionTableDefinition() {
        return decisionTableDefinition;
    }

    public void setDecisionTableDefinition(DecisionTableDefinitionRepresentation decisionTableDefinition) {
        this.decisionTableDefinition = decisionTableDefinition;
    }

    /**
     * The no-arg constructor leaves every field null, so JSON reading can fill them through the
     * setters.
     */
    public DecisionTableRepresentation() {
    }

    /**
     * Copies id, name, description and version from the model. The definition stays null until
     * setDecisionTableDefinition is called.
     */
    public DecisionTableRepresentation(AbstractModel model) {
        this.id = model.getId();
        this.name = model.getName();
        this.description = model.getDescription();
        this.version = model.getVersion();
    }
}
