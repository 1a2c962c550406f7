package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * A step that holds other steps (choice branches, overdue steps).
 */
public interface StepDefinitionParent {

    /**
     * All steps held directly by this step; never null.
     */
    @JsonIgnore
    List<StepDefinition> getChildSteps();
}
