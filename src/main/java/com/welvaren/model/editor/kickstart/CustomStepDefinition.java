package com.welvaren.model.editor.kickstart;

import java.util.Map;

/**
 * A step defined by a stencil item of the model's stencil set (customStepId), with its property
 * values in parameters.
 */
public class CustomStepDefinition extends StepDefinition {

    protected String customStepId;
    protected Map<String, Object> parameters;

    public String getCustomStepId() {
        return customStepId;
    }

    public void setCustomStepId(String customStepId) {
        this.customStepId = customStepId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

}
