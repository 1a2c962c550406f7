/*
 * Holds a data-model entity that is kept as a process variable, and is Serializable so it can be
 * stored with the process. The constructor fixes the variable name, the process definition id and
 * the entity definition. The flow element id, the entity's JSON values and its key are set later
 * through setters and stay null until then.
 */
package com.welvaren.variable;

import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;

/**
 * A process variable holding an entity of a data model: the entity definition, the entity's
 * values as JSON and its key, with the process definition and flow element that set it.
 */
public class VariableEntityWrapper implements Serializable {

    /**
     * A fixed serial version keeps stored instances readable after changes to the class, as long
     * as those changes stay serialization-compatible.
     */
    private static final long serialVersionUID = 1L;

    protected String variableName;
    protected String processDefinitionId;
    protected String flowElementId;
    protected DataModelEntityRepresentation entityDefinition;
    /**
     * The entity's values as a Jackson ObjectNode. setEntity keeps the given node itself, so later
     * changes to that node show through getEntity.
     */
    protected ObjectNode entity;
    /**
     * Declared as Object, so any key type fits; nothing here checks that the key matches a value
     * in the entity.
     */
    protected Object key;

    /**
     * flowElementId, entity and key are not taken here, so callers must set them afterwards.
     */
    public VariableEntityWrapper(String variableName, String processDefinitionId, DataModelEntityRepresentation entityDefinition) {
        this.variableName = variableName;
        this.processDefinitionId = processDefinitionId;
        this.entityDefinition = entityDefinition;
    }

    public String getVariableName() {
        return variableName;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public String getFlowElementId() {
        return flowElementId;
    }

    public void setFlowElementId(String flowElementId) {
        this.flowElementId = flowElementId;
    }

    public DataModelEntityRepresentation getEntityDefinition() {
        return entityDefinition;
    }

    public ObjectNode getEntity() {
        return entity;
    }

    public void setEntity(ObjectNode entity) {
        this.entity = entity;
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }
}
