/*
 * Plain bean for one process variable in scope: name and type, optional links to a data model,
 * entity, column and mapped variable, and a persist flag. ProcessScopeRepresentation deduplicates
 * these per activity by processVariableName alone, so that name acts as the identity key while the
 * other fields ride along with whichever entry was added first.
 */
package com.welvaren.model.editor.scope;

/** A process variable in scope, possibly mapped to a data-model entity or column. */
public class VariableScopeRepresentation {

    /**
     * Identity key in ProcessScopeRepresentation.addVariables; when null, the entry is never seen
     * as a duplicate.
     */
    private String processVariableName;

    private String processVariableType;

    private String mappedVariableName;

    private Long mappedDataModel;

    private String mappedEntity;

    private String mappedColumn;

    private String mapVariable;

    /**
     * Primitive, so it defaults to false and cannot be null.
     */
    private boolean persist;

    public String getProcessVariableName() {
        return processVariableName;
    }

    public void setProcessVariableName(String processVariableName) {
        this.processVariableName = processVariableName;
    }

    public String getProcessVariableType() {
        return processVariableType;
    }

    public void setProcessVariableType(String processVariableType) {
        this.processVariableType = processVariableType;
    }

    public String getMappedVariableName() {
        return mappedVariableName;
    }

    public void setMappedVariableName(String mappedVariableName) {
        this.mappedVariableName = mappedVariableName;
    }

    public Long getMappedDataModel() {
        return mappedDataModel;
    }

    public void setMappedDataModel(Long mappedDataModel) {
        this.mappedDataModel = mappedDataModel;
    }

    public String getMappedEntity() {
        return mappedEntity;
    }

    public void setMappedEntity(String mappedEntity) {
        this.mappedEntity = mappedEntity;
    }

    public String getMappedColumn() {
        return mappedColumn;
    }

    public void setMappedColumn(String mappedColumn) {
        this.mappedColumn = mappedColumn;
    }

    public String getMapVariable() {
        return mapVariable;
    }

    public void setMapVariable(String mapVariable) {
        this.mapVariable = mapVariable;
    }

    public boolean isPersist() {
        return persist;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    public VariableScopeRepresentation() {
    }

    /**
     * Sets only name and type; the mapping fields stay null and persist false.
     */
    public VariableScopeRepresentation(String processVariableName, String processVariableType) {
        this.processVariableName = processVariableName;
        this.processVariableType = processVariableType;
    }
}
