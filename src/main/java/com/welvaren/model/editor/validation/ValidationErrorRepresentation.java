/*
 * Read-only copy of a data model validation error's fields for the response. Values are taken once
 * in the constructor, and no setters exist to change them afterwards.
 */
package com.welvaren.model.editor.validation;

/** A validation problem as the REST layer returns it. */
public class ValidationErrorRepresentation {

    private String validatorSetName;

    private String problem;

    private String defaultDescription;

    private String entityName;

    private String tableName;

    private boolean warning;

    /**
     * Accepts only the data model subtype, so entity and table names are copied but the base
     * class's activity id and name are left out. A null error throws a NullPointerException.
     */
    public ValidationErrorRepresentation(DataModelValidationError error) {
        this.validatorSetName = error.getValidatorSetName();
        this.problem = error.getProblem();
        this.defaultDescription = error.getDefaultDescription();
        this.entityName = error.getEntityName();
        this.tableName = error.getTableName();
        this.warning = error.isWarning();
    }

    public String getValidatorSetName() {
        return validatorSetName;
    }

    public String getProblem() {
        return problem;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isWarning() {
        return warning;
    }

}
