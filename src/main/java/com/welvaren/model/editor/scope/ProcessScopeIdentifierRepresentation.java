/*
 * Plain bean pairing a process model id with an activity id inside that model, created empty for
 * bean-style binding or filled at once through the two-argument constructor.
 */
package com.welvaren.model.editor.scope;

/** One step of a path into nested processes: a process model and the activity inside it. */
public class ProcessScopeIdentifierRepresentation {

    private Long processModelId;

    private String processActivityId;

    public Long getProcessModelId() {
        return processModelId;
    }

    public void setProcessModelId(Long processModelId) {
        this.processModelId = processModelId;
    }

    public String getProcessActivityId() {
        return processActivityId;
    }

    public void setProcessActivityId(String processActivityId) {
        this.processActivityId = processActivityId;
    }

    /**
     * Both fields stay null until set.
     */
    public ProcessScopeIdentifierRepresentation() {
    }

    public ProcessScopeIdentifierRepresentation(Long processModelId, String processActivityId) {
        this.processModelId = processModelId;
        this.processActivityId = processActivityId;
    }
}
