/*
 * Step bean that keeps a whole decision table and a list of variable mappings; neither is checked
 * or linked to the other here, and both are stored and returned by reference.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.decisiontable.DecisionTableRepresentation;
import com.welvaren.model.editor.scope.VariableMappingRepresentation;

import java.util.List;

/**
 * Runs a decision table on the process variables.
 */
public class DecisionStepDefinition extends StepDefinition {

    /**
     * Embeds the full table representation rather than an id pointing to a stored table.
     */
    protected DecisionTableRepresentation decisionTableDefinition;
    /**
     * Null until set; each entry is a VariableMappingRepresentation from the scope package.
     */
    protected List<VariableMappingRepresentation> variablesMapping;

    public DecisionTableRepresentation getDecisionTableDefinition() {
        return decisionTableDefinition;
    }

    public void setDecisionTableDefinition(DecisionTableRepresentation decisionTableDefinition) {
        this.decisionTableDefinition = decisionTableDefinition;
    }

    public List<VariableMappingRepresentation> getVariablesMapping() {
        return variablesMapping;
    }

    public void setVariablesMapping(List<VariableMappingRepresentation> variablesMapping) {
        this.variablesMapping = variablesMapping;
    }

}
