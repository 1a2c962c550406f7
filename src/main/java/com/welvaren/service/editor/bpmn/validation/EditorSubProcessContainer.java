/*
 * Holds one referenced sub-process model as a mutable value object: the id of the activity that
 * refers to it, the model's editor JSON and its stencil set id. The constructor sets all three
 * fields, and the setters can replace any of them later. The JSON node is stored by reference, not
 * copied, so later edits to it show through the getter.
 */
package com.welvaren.service.editor.bpmn.validation;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** A referenced sub-process model: the referring activity id, the model's JSON and its stencil set id. */
public class EditorSubProcessContainer {

    private String activityId;

    private ObjectNode editorJson;

    private Long stencilSetId;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public ObjectNode getEditorJson() {
        return editorJson;
    }

    public void setEditorJson(ObjectNode editorJson) {
        this.editorJson = editorJson;
    }

    public Long getStencilSetId() {
        return stencilSetId;
    }

    public void setStencilSetId(Long stencilSetId) {
        this.stencilSetId = stencilSetId;
    }

    public EditorSubProcessContainer(String activityId, ObjectNode editorJson, Long stencilSetId) {
        this.activityId = activityId;
        this.editorJson = editorJson;
        this.stencilSetId = stencilSetId;
    }
}
