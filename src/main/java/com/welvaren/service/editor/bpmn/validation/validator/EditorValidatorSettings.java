/*
 * Holds per-run validation flags and a map from validator name to an on/off switch, read through
 * isValidatorEnabled.
 */
package com.welvaren.service.editor.bpmn.validation.validator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditorValidatorSettings {

    private static final Logger logger = LoggerFactory.getLogger(EditorValidatorSettings.class);

    protected boolean onPremise;
    
    protected boolean deploymentValidation;
    
    protected Map<String, Boolean> enabledValidators = new HashMap<>();
    
    public boolean isOnPremise() {
        return onPremise;
    }
    
    public void setOnPremise(boolean onPremise) {
        this.onPremise = onPremise;
    }

    public boolean isDeploymentValidation() {
        return deploymentValidation;
    }

    public void setDeploymentValidation(boolean deploymentValidation) {
        this.deploymentValidation = deploymentValidation;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes by the caller are seen here.
     */
    public void setEnabledValidators(Map<String, Boolean> enabledValidators) {
        this.enabledValidators = enabledValidators;
    }
    
    /**
     * A name that is missing, or mapped to null, logs an error and counts as disabled; with an
     * empty map, for example, every name returns false.
     */
    public Boolean isValidatorEnabled(String validatorName) {
        if (enabledValidators.containsKey(validatorName) && enabledValidators.get(validatorName) != null) {
            return enabledValidators.get(validatorName);
        } else {
            logger.error("validator: {} not configured correct", validatorName);
            return Boolean.FALSE;
        }
        
    }
}
