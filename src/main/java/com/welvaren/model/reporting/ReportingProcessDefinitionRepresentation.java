/*
 * Read-only copy of an Activiti process definition's id, key, name and version, taken once in the
 * constructor.
 */
package com.welvaren.model.reporting;

import org.activiti.engine.repository.ProcessDefinition;

/**
 * A process definition that reports can be made for.
 */
public class ReportingProcessDefinitionRepresentation {

    protected String id;
    protected String key;
    protected String name;
    /**
     * Copied from the engine's version number as a primitive int; process definitions that share a
     * key differ by it.
     */
    protected int version;

    public ReportingProcessDefinitionRepresentation(ProcessDefinition processDefinition) {
        this.id = processDefinition.getId();
        this.key = processDefinition.getKey();
        this.name = processDefinition.getName();
        this.version = processDefinition.getVersion();
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }
}
