package com.welvaren.editor.json.custom;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/** A referenced process model's editor JSON with the custom stencil items of its stencil set, by id. */
public class ProcessJSONRepresentation {

    private Map<String, CustomStencilItem> customStencilItemMap;

    private ObjectNode editorJson;

    public ProcessJSONRepresentation(Map<String, CustomStencilItem> customStencilItemMap, ObjectNode editorJson) {
        this.customStencilItemMap = customStencilItemMap;
        this.editorJson = editorJson;
    }

    public Map<String, CustomStencilItem> getCustomStencilItemMap() {
        return customStencilItemMap;
    }

    public ObjectNode getEditorJson() {
        return editorJson;
    }
}
