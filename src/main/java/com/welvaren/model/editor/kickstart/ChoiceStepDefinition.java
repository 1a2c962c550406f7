/*
 * Step bean holding a list of branches; through StepDefinitionParent it also exposes the steps of
 * all branches as one flat list.
 */
package com.welvaren.model.editor.kickstart;

import java.util.ArrayList;
import java.util.List;

/**
 * Branches the flow: each choice has a condition and its own steps.
 */
public class ChoiceStepDefinition extends StepDefinition implements StepDefinitionParent {

    /**
     * Starts empty, so a new step has no branches, but setChoices can still store null here.
     */
    protected List<ChoiceContainer> choices = new ArrayList<ChoiceContainer>();

    public List<ChoiceContainer> getChoices() {
        return choices;
    }

    public void setChoices(List<ChoiceContainer> choices) {
        this.choices = choices;
    }

    @Override
    public List<StepDefinition> getChildSteps() {
        // Builds a new list on each call, so adding to it changes no branch; order is kept, e.g.
        // branches [A,B] and [C] give [A,B,C], and only the direct steps of each branch are
        // collected. A null choices list gives an empty result, and a branch whose steps are null
        // is left out.
        List<StepDefinition> childSteps = new ArrayList<StepDefinition>();
        if (choices != null) {
            for (ChoiceContainer choice : choices) {
                if (choice.getSteps() != null) {
                    childSteps.addAll(choice.getSteps());
                }
            }
        }
        return childSteps;
    }
}
