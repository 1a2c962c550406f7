/*
 * Base bean for a validation problem. It holds the name of the validator set that raised it, a
 * problem string, a default description, the activity it concerns and a warning flag. Subclasses
 * add model-specific location fields, and all values are filled through setters.
 */
package com.welvaren.model.editor.validation;

/** A problem found in a model; a warning does not block deployment. */
public class ValidationError {

    private String validatorSetName;

    private String problem;

    private String defaultDescription;

    /**
     * Together with activityName this locates the problem in the model; errors that concern no
     * activity leave both null.
     */
    private String activityId;

    private String activityName;

    /**
     * Defaults to false, so an error counts as blocking unless setWarning(true) is called.
     */
    private boolean warning;

    public String getValidatorSetName() {
        return validatorSetName;
    }

    public void setValidatorSetName(String validatorSetName) {
        this.validatorSetName = validatorSetName;
    }

    public String getProblem() {
        return problem;
    }

    public void setProblem(String problem) {
        this.problem = problem;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

}
