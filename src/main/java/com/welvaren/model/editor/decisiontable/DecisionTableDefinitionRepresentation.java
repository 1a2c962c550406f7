/*
 * A mutable JSON bean for a decision table definition. Every list starts empty, so a fresh
 * definition has no columns and no rules rather than null, though the setters can store null.
 * Nothing here checks that rule keys match expression ids.
 */
package com.welvaren.model.editor.decisiontable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The decision table editor's JSON: input and output columns and the rules (column id to cell). */
public class DecisionTableDefinitionRepresentation {

    private String id;

    private String modelVersion;

    private String name;

    private String key;

    private String description;

    /**
     * Kept as a free string; no value is checked or defaulted here.
     */
    private String hitIndicator;

    /**
     * Input and output columns use the same expression type. List order is kept as read and
     * written.
     */
    private List<DecisionTableExpressionRepresentation> inputExpressions = new ArrayList<>();

    private List<DecisionTableExpressionRepresentation> outputExpressions = new ArrayList<>();

    /**
     * Cell values are typed Object, so a cell holds whatever JSON value was read (string, number,
     * map or list).
     */
    private List<Map<String, Object>> rules = new ArrayList<>();


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHitIndicator() {
        return hitIndicator;
    }

    public void setHitIndicator(String hitIndicator) {
        this.hitIndicator = hitIndicator;
    }

    public List<DecisionTableExpressionRepresentation> getInputExpressions() {
        return inputExpressions;
    }

    public void setInputExpressions(List<DecisionTableExpressionRepresentation> inputExpressions) {
        this.inputExpressions = inputExpressions;
    }

    public List<DecisionTableExpressionRepresentation> getOutputExpressions() {
        return outputExpressions;
    }

    public void setOutputExpressions(List<DecisionTableExpressionRepresentation> outputExpressions) {
        this.outputExpressions = outputExpressions;
    }

    public List<Map<String, Object>> getRules() {
        return rules;
    }

    public void setRules(List<Map<String, Object>> rules) {
        this.rules = rules;
    }

}
