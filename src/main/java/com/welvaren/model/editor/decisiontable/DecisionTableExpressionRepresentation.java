/*
 * One input or output column of a decision table as a plain JSON bean. Its id is the column id
 * that the rule maps of DecisionTableDefinitionRepresentation use as keys.
 */
package com.welvaren.model.editor.decisiontable;

public class DecisionTableExpressionRepresentation {

    private String id;

    private String variableId;

    private String variableType;

    private String type;

    private String label;

    /**
     * A primitive, so JSON without this property reads as false.
     */
    private boolean newVariable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVariableId() {
        return variableId;
    }

    public void setVariableId(String variableId) {
        this.variableId = variableId;
    }

    public String getVariableType() {
        return variableType;
    }

    public void setVariableType(String variableType) {
        this.variableType = variableType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isNewVariable() {
        return newVariable;
    }

    public void setNewVariable(boolean newVariable) {
        this.newVariable = newVariable;
    }

}
