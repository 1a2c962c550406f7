/*
 * Root of a step-based model's JSON: a start form and the ordered list of top-level steps, each
 * read as the StepDefinition subclass its type names. Unknown properties are ignored.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.form.FormRepresentation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A step-based model: an optional start form and the steps, run in list order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KickstartModelDefinition {

    protected FormRepresentation startForm;
    /**
     * Null when the JSON has no steps; nested steps, such as overdue steps, are held inside their
     * parent step rather than in this list.
     */
    protected List<StepDefinition> steps;

    public FormRepresentation getStartForm() {
        return startForm;
    }

    public void setStartForm(FormRepresentation startForm) {
        this.startForm = startForm;
    }

    public List<StepDefinition> getSteps() {
        return steps;
    }

    public void setSteps(List<StepDefinition> steps) {
        this.steps = steps;
    }

}
