/*
 * Holds one decision table a process can reach, as a plain bean filled either through setters or
 * through the four-argument constructor. The constructor sets id, key, name and the DMN definition
 * but leaves the editor definition null, so the editor definition is only present when set through
 * its setter. Jackson skips the DMN definition, so JSON output carries id, key, name and the
 * editor definition only.
 */
package com.welvaren.model.editor.scope;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvaren.dmn.model.DmnDefinition;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;

/**
 * A decision table in scope: in the editor with its editor definition, at run time with its key
 * and deployed DMN definition.
 */
public class DecisionTableScopeRepresentation {

    private Long id;

    private String key;

    private String name;

    private DecisionTableDefinitionRepresentation decisionTableDefinition;

    /**
     * Jackson ignores this property, so a deserialized instance always has it null until set on
     * the server side.
     */
    @JsonIgnore
    private DmnDefinition dmnDefinition;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DecisionTableDefinitionRepresentation getDecisionTableDefinition() {
        return decisionTableDefinition;
    }

    public void setDecisionTableDefinition(DecisionTableDefinitionRepresentation decisionTableDefinition) {
        this.decisionTableDefinition = decisionTableDefinition;
    }

    public DmnDefinition getDmnDefinition() {
        return dmnDefinition;
    }

    public void setDmnDefinition(DmnDefinition dmnDefinition) {
        this.dmnDefinition = dmnDefinition;
    }

    /**
     * Every field starts null; this form suits bean-style creation such as Jackson binding.
     */
    public DecisionTableScopeRepresentation() {
    }

    /**
     * decisionTableDefinition is not a parameter and stays null.
     */
    public DecisionTableScopeRepresentation(Long id, String key, String name, DmnDefinition dmnDefinition) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.dmnDefinition = dmnDefinition;
    }
}
