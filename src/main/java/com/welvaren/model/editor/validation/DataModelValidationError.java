package com.welvaren.model.editor.validation;

/** A problem found in a data model, with the entity (and its table) it concerns, if any. */
public class DataModelValidationError extends ValidationError {

    private String entityName;

    private String tableName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
