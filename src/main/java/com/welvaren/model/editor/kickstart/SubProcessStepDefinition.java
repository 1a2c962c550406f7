/*
 * Points a step at another step-based model through a SubProcessDefinition that holds the model's
 * id and name; it is null until set.
 */
package com.welvaren.model.editor.kickstart;

/**
 * Runs another step-based model as an embedded sub-process.
 */
public class SubProcessStepDefinition extends StepDefinition {

    protected SubProcessDefinition subProcessDefinition;

    public SubProcessDefinition getSubProcessDefinition() {
        return subProcessDefinition;
    }

    public void setSubProcessDefinition(SubProcessDefinition subProcessDefinition) {
        this.subProcessDefinition = subProcessDefinition;
    }

}
