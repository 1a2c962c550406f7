package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One branch of a choice step: its condition, its steps, and whether it is the default branch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChoiceContainer {

    /**
     * Read and written as "isDefault"; the default branch is taken when no other condition holds.
     */
    public boolean isDefault;

    protected FlowCondition condition;
    protected List<StepDefinition> steps;

    public FlowCondition getCondition() {
        return condition;
    }

    public void setCondition(FlowCondition condition) {
        this.condition = condition;
    }

    public List<StepDefinition> getSteps() {
        return steps;
    }

    public void setSteps(List<StepDefinition> steps) {
        this.steps = steps;
    }

}
