/*
 * Declares how editor model JSON, given as a String or as a parsed JsonNode, becomes an Activiti
 * BpmnModel. It also declares helpers that build Long-keyed decision-table and sub-process lookups
 * for those conversions.
 */
package com.welvaren.service.editor;

import com.welvaren.editor.json.custom.ProcessJSONRepresentation;
import com.welvaren.service.editor.bpmn.validation.EditorSubProcessContainer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.apache.commons.lang3.tuple.Pair;

public interface JsonBpmnService {
    BpmnModel getBpmnModel(String modelJson, Long modelId, int version, Date date, Long id, boolean bool);

    /**
     * Each input pair carries a Long with a String and a JsonNode; the result keeps the Long as
     * key and the JsonNode as value.
     */
    Map<Long, JsonNode> convertToDecisionTableMap(List<Pair<Long, Pair<String, JsonNode>>> list);
    
    BpmnModel getBpmnModel(JsonNode modelJson, Long modelId, int version, Date date, Long id, 
                           Map<Long, ProcessJSONRepresentation> modelCache, Map<Long, JsonNode> decisionTableModels, boolean bool);
    
    /**
     * Both overloads return void, so callers pass in the maps and lists that are to be filled.
     */
    void fillSubProcessMap(JsonNode modelNode, Map<Long, ProcessJSONRepresentation> modelMap, 
            List<Pair<Long, Pair<String, JsonNode>>> stepSubProcessModels, List<Pair<Long, Pair<String, JsonNode>>> bpmnSubProcessModels);
    
    void fillSubProcessMap(JsonNode modelNode, Map<Long, EditorSubProcessContainer> subProcessMap);
}
