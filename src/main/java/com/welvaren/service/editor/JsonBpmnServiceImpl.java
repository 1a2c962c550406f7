/*
 * Turns the editor JSON of a process model into a BpmnModel. It first loads from the model
 * repository every subprocess model the JSON references, directly or through other subprocesses,
 * along with referenced decision tables and, when asked, forms. The string overload of
 * getBpmnModel parses the JSON and walks the references through fillSubProcessMap. It then turns
 * the collected decision tables into a map keyed by model id and passes everything, with custom
 * stencil items, to the shared BpmnJsonConverter. A second fillSubProcessMap overload collects
 * subprocesses into EditorSubProcessContainer entries, with no stencil lookup or decision tables.
 * Failures while loading or parsing are logged and rethrown as InternalServerErrorException.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.Model;
import com.welvaren.editor.json.converter.BpmnJsonConverter;
import com.welvaren.editor.json.converter.util.JsonConverterUtil;
import com.welvaren.editor.json.converter.util.JsonConverterUtil.JsonLookupResult;
import com.welvaren.editor.json.custom.CustomStencilItem;
import com.welvaren.editor.json.custom.ProcessJSONRepresentation;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.service.editor.bpmn.validation.EditorSubProcessContainer;
import com.welvaren.service.exception.BaseModelerRestException;
import com.welvaren.service.exception.InternalServerErrorException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JsonBpmnServiceImpl implements JsonBpmnService {
	
	private final Logger log = LoggerFactory.getLogger(ModelServiceImpl.class);
	  
	  @Autowired
	  protected StencilSetJsonService stencilSetJsonService;
	  
	  @Autowired
	  protected ModelRepository modelRepository;
	  
	  @Autowired
	  protected ObjectMapper objectMapper;
	  
	  /**
	   * Created with the service rather than injected, so one converter instance serves every call
	   * to this bean.
	   */
	  protected BpmnJsonConverter bpmnJsonConverter = new BpmnJsonConverter();

/**
 * The cast requires the top-level JSON to be an object. Forms are not collected on this path
 * because null is passed as the form list.
 */
public BpmnModel getBpmnModel(final String editorJson, final Long modelId, final int modelVersion, final Date lastUpdated, final Long stencilSetId,
		final boolean isEnterpriseUser) {
    	
    	BpmnModel bpmnModel = null;
        try
        {
        	ObjectNode editorJsonNode = (ObjectNode) objectMapper.readTree(editorJson);
        	Map<Long, ProcessJSONRepresentation> subProcessMap = new HashMap<Long, ProcessJSONRepresentation>();
        	List<Pair<Long, Pair<String, JsonNode>>> activityIdDecisiontableList = new LinkedList<Pair<Long, Pair<String, JsonNode>>>();
        	
        	fillSubProcessMap(editorJsonNode, subProcessMap, activityIdDecisiontableList, null);
        	// Keeps only decision-table model id and editor JSON; the referencing activity id in
        	// each pair is dropped.
        	Map<Long, JsonNode> decisiontableMap = convertToDecisionTableMap(activityIdDecisiontableList);
        	
    		bpmnModel = getBpmnModel(editorJsonNode, modelId, modelVersion, lastUpdated, stencilSetId, subProcessMap, decisiontableMap, isEnterpriseUser);
    		
        }
        catch (Exception e)
        {
            // Any exception from parsing, collection or conversion, including a
            // BaseModelerRestException from the inner overload, is replaced here by a new
            // InternalServerErrorException.
            log.error("Could not generate BPMN 2.0 XML for model " + modelId, e);
            throw new InternalServerErrorException("Could not generate BPMN 2.0 xml");
        }
        
        return bpmnModel;
    }

/**
 * If two activities reference the same decision-table model, both pairs share a key and the later
 * one overwrites the earlier. An empty list yields an empty map.
 */
public Map<Long, JsonNode> convertToDecisionTableMap(final List<Pair<Long, Pair<String, JsonNode>>> activityIdDecisiontableList) {
    Map<Long, JsonNode> result = new HashMap<>();

    for (Pair<Long, Pair<String, JsonNode>> activityIdDecisiontable : activityIdDecisiontableList) {
        result.put(activityIdDecisiontable.getKey(), activityIdDecisiontable.getValue().getValue());
    }

    return result;
}
/**
 * Custom stencil items are fetched only for a positive stencil set id. For example, a null or 0 id
 * skips the lookup and hands the converter a null list.
 */
public BpmnModel getBpmnModel(final JsonNode editorJsonNode, final Long modelId, final int modelVersion, final Date lastUpdated, final Long stencilSetId,
		final Map<Long, ProcessJSONRepresentation> subProcessMap, final Map<Long, JsonNode> decisionTableMap,
		final boolean isEnterpriseUser) {
	BpmnModel bpmnModel = null;
    try
    {
    	List<CustomStencilItem> customStencilItems = null;
    	if (stencilSetId != null && stencilSetId > 0) {
    		customStencilItems = stencilSetJsonService.getCustomStencilItems(stencilSetId);
    	}
    	
    	bpmnModel = bpmnJsonConverter.convertToBpmnModel(editorJsonNode, modelId, modelVersion, lastUpdated, stencilSetId, customStencilItems, subProcessMap, decisionTableMap, isEnterpriseUser);
        
    } catch (BaseModelerRestException e) {
        // Rethrown unchanged so its own type and message reach the caller, unlike other
        // exceptions.
        throw e;
    } catch (Exception e) {
        log.error("Could not generate BPMN 2.0 XML for model " + modelId, e);
        throw new InternalServerErrorException("Could not generate BPMN 2.0 xml");
    }
    
    return bpmnModel;
}
	
	/**
	 * Decision tables and forms are gathered from this node before its subprocess references are
	 * followed. Each nested subprocess then appends its own references to the same lists. A null
	 * list skips that kind of reference.
	 */
	public void fillSubProcessMap(JsonNode modelNode, Map<Long, ProcessJSONRepresentation> subProcessMap, List<Pair<Long, Pair<String, JsonNode>>> modelIdActivityIdDecisionTableNodePairList, List<Pair<Long, Pair<String, JsonNode>>> modelIdActivityIdFormPairList) {  
	  if(modelIdActivityIdDecisionTableNodePairList != null){
		  fillDecisionTableMap(modelNode, modelIdActivityIdDecisionTableNodePairList);
	  }
	  
	  if(modelIdActivityIdFormPairList != null){
		  fillFormMap(modelNode, modelIdActivityIdFormPairList);
	  }
	  
	  for(JsonLookupResult jsonLookupResult : JsonConverterUtil.getBpmnProcessModelSubProcessReferences(modelNode)) {
		  
	    	JsonNode subProcessReferenceNodes = jsonLookupResult.getJsonNode();

		    // subprocess references
		    JsonNode subProcessIdNode = subProcessReferenceNodes.get("id");
		    // References whose id is absent or JSON null are skipped.
		    if(subProcessIdNode != null && subProcessIdNode.isNull() == false) {
		      Long referencedModelId = subProcessIdNode.asLong();
		      // The entry is put before recursing, so cycles end. For A → B → A, B is put and
		      // walked, then A is loaded and put, and A's second walk finds B already present and
		      // stops.
		      if (!subProcessMap.containsKey(referencedModelId)) {
		        Model subProcessModel = modelRepository.findById(referencedModelId).orElse(null);
		        // An id with no stored model is silently ignored.
		        if(subProcessModel != null) {
		          try {
		            ObjectNode editorJsonNode = (ObjectNode) objectMapper.readTree(subProcessModel.getModelEditorJson());
		            
		            // Each subprocess uses its own stencil set, not the parent's.
		            Map<String, CustomStencilItem> customStencilSetItemsMap = getStencilSetItemMap(subProcessModel.getStencilSetId(), subProcessModel.getId());
		            
		            subProcessMap.put(referencedModelId, new ProcessJSONRepresentation(customStencilSetItemsMap, editorJsonNode));
		            
		            fillSubProcessMap(editorJsonNode, subProcessMap, modelIdActivityIdDecisionTableNodePairList, modelIdActivityIdFormPairList);
		          } catch (Exception e) {
		            // A failure at any depth aborts the whole collection. Nested
		            // InternalServerErrorExceptions are caught here too and replaced.
		            log.error("Could not generate BPMN 2.0 XML for model " + referencedModelId, e);
		            throw new InternalServerErrorException("Could not generate BPMN 2.0 xml");
		          }
		        }
		      }
		    }
	  }
	}

	/**
	 * Maps stencil item id to item. Returns an empty map when the set id is null or not positive,
	 * or when the service returns null. A repeated item id replaces the earlier item.
	 */
	protected Map<String, CustomStencilItem> getStencilSetItemMap(Long customStencilSetId, Long subProcessId) {
	  Map<String, CustomStencilItem> customStencilItemMap = new HashMap<String, CustomStencilItem>();
	  if (customStencilSetId != null && customStencilSetId > 0) {
	    List<CustomStencilItem> customStencilItems = new ArrayList<CustomStencilItem>();
	    
	    customStencilItems = stencilSetJsonService.getCustomStencilItems(customStencilSetId);
	    if (customStencilItems != null) {
	      for (CustomStencilItem customStencilItem : customStencilItems) {
	        customStencilItemMap.put(customStencilItem.getId(), customStencilItem);
	      }
	    }
	  }
	  return customStencilItemMap;
	}
	
	/**
	 * Fill the map with subprocesses to add this subprocess BPMN XML to the main process. If the subprocess
	 * has subprocesses itself, those need to be added to the main BPMN XML as well.
	 */
	public void fillSubProcessMap(JsonNode modelNode, Map<Long, EditorSubProcessContainer> subProcessMap) {
		
		for(JsonLookupResult jsonLookupResult : JsonConverterUtil.getBpmnProcessModelSubProcessReferences(modelNode)) {
			JsonNode subProcessReferenceNodes = jsonLookupResult.getJsonNode();
		    
		    // subprocess references
		    JsonNode subProcessIdNode = subProcessReferenceNodes.get("id");
		    if(subProcessIdNode != null && subProcessIdNode.isNull() == false) {
		      Long referencedModelId = subProcessIdNode.asLong();
		      // Same put-before-recurse order as the other overload, which keeps cyclic references
		      // finite.
		      if (!subProcessMap.containsKey(referencedModelId)) {
		        Model subProcessModel = modelRepository.findById(referencedModelId).orElse(null);
		        if(subProcessModel != null) {
		          try {
		            ObjectNode editorJsonNode = (ObjectNode) objectMapper.readTree(subProcessModel.getModelEditorJson());
		            
		            // Stores the id of the referencing element from the lookup. Later references
		            // to the same model are skipped above, so only the first referrer is recorded.
		            EditorSubProcessContainer subProcessContainer = new EditorSubProcessContainer(jsonLookupResult.getId(), editorJsonNode, subProcessModel.getStencilSetId());
		            subProcessMap.put(referencedModelId, subProcessContainer);
		            
		            fillSubProcessMap(editorJsonNode, subProcessMap);
		            
		          } catch (Exception e) {
		            log.error("Could not generate BPMN 2.0 XML for model " + referencedModelId, e);
		            throw new InternalServerErrorException("Could not generate BPMN 2.0 xml");
		          }
		        }
		      }
		    }
		}
	}
	
	/**
	 * Forms are not deduplicated: each reference reloads its model and appends a pair. A form used
	 * by two activities therefore appears twice, with different activity ids.
	 */
	protected void fillFormMap(JsonNode modelNode, List<Pair<Long, Pair<String, JsonNode>>> modelIdActivityIdFormPairList) {
		  
		  for(JsonLookupResult jsonLookupResult : JsonConverterUtil.getBpmnProcessModelFormReferences(modelNode)) {
			  
		    	JsonNode formReferenceNode = jsonLookupResult.getJsonNode();

			    // form references
			    JsonNode formTableIdNode = formReferenceNode.get("id");
			    if(formTableIdNode != null && formTableIdNode.isNull() == false) {
			      Long formId = formTableIdNode.asLong();
			      Model formModel = modelRepository.findById(formId).orElse(null);
			      if(formModel != null) {
			        try {
			          JsonNode editorJsonNode = objectMapper.readTree(formModel.getModelEditorJson());
			          modelIdActivityIdFormPairList.add(Pair.of(formId, Pair.of(jsonLookupResult.getId(), editorJsonNode)));
			        } catch (Exception e) {
			            log.error("Could not generate editor JSON for form " + formId, e);
			            throw new InternalServerErrorException("Could not generate BPMN 2.0 xml");
			        }
			      }
			    }
		  }
		}
	
	/**
	 * Each entry is (decision-table model id, (referencing element id, parsed editor JSON)). Null
	 * ids and missing models are skipped, and repeated references are reloaded each time.
	 */
	protected void fillDecisionTableMap(JsonNode modelNode, List<Pair<Long, Pair<String, JsonNode>>> modelIdActivityIdDecisionTableNodePairList) {
		  
		for(JsonLookupResult jsonLookupResult : JsonConverterUtil.getBpmnProcessModelDecisionTableReferences(modelNode)) {
			
			JsonNode decisionTableReferenceNode = jsonLookupResult.getJsonNode();
	
		    // decision table references
		    JsonNode decisionTableIdNode = decisionTableReferenceNode.get("id");
		    if(decisionTableIdNode != null && decisionTableIdNode.isNull() == false) {
		      Long decisionTableId = decisionTableIdNode.asLong();
		      Model decisionTableModel = modelRepository.findById(decisionTableId).orElse(null);
		      if(decisionTableModel != null) {
		        try {
		          JsonNode editorJsonNode = objectMapper.readTree(decisionTableModel.getModelEditorJson());
		          // The model id comes first so convertToDecisionTableMap can key the result by
		          // it.
		          modelIdActivityIdDecisionTableNodePairList.add(Pair.of(decisionTableId, Pair.of(jsonLookupResult.getId(), editorJsonNode)));
		        } catch (Exception e) {
		            log.error("Could not generate editor JSON for decision table " + decisionTableId, e);
		            throw new InternalServerErrorException("Could not generate BPMN 2.0 xml");
		        }
		      }
		    }
		}
	}

}
