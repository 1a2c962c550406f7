/*
 * A validation error that extends the editor's ValidationError with where it was found: the
 * process definition by id and name, the source activity by id and name, and a line and column in
 * the XML. All of these are plain fields set through setters.
 */
package com.welvaren.service.editor.bpmn.validation;

import com.welvaren.model.editor.validation.ValidationError;

/** A validation error located in a process of a BPMN model. */
public class EditorProcessValidationError extends ValidationError {

    private String processDefinitionId;

    private String processDefinitionName;

    private String sourceActivityId;

    private String sourceActivityName;

    /**
     * Both position fields are primitive ints, so they read 0 when no position was set.
     */
    private int xmlLineNumber;

    private int xmlColumnNumber;

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getProcessDefinitionName() {
        return processDefinitionName;
    }

    public void setProcessDefinitionName(String processDefinitionName) {
        this.processDefinitionName = processDefinitionName;
    }

    public String getSourceActivityId() {
        return sourceActivityId;
    }

    public void setSourceActivityId(String sourceActivityId) {
        this.sourceActivityId = sourceActivityId;
    }

    public String getSourceActivityName() {
        return sourceActivityName;
    }

    public void setSourceActivityName(String sourceActivityName) {
        this.sourceActivityName = sourceActivityName;
    }

    public int getXmlLineNumber() {
        return xmlLineNumber;
    }

    public void setXmlLineNumber(int xmlLineNumber) {
        this.xmlLineNumber = xmlLineNumber;
    }

    public int getXmlColumnNumber() {
        return xmlColumnNumber;
    }

    public void setXmlColumnNumber(int xmlColumnNumber) {
        this.xmlColumnNumber = xmlColumnNumber;
    }

}
