/*
 * Holds the working state of one app-definition import in a single mutable object that callers
 * fill and read step by step. The four existing-model maps are fixed at construction. Every other
 * map and list starts empty and is filled through add methods or through the live collections the
 * getters return, or replaced through a setter where one exists. Raw payloads are keyed by String
 * and hold JSON text or byte arrays, while the Long-keyed maps link ids to Strings, StencilSets,
 * other Longs or Model objects. One group cache and one user cache are created per instance and
 * shared by every caller holding it.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.Model;
import com.welvaren.domain.editor.StencilSet;
import com.welvaren.domain.idm.EndpointConfiguration;
import com.welvaren.model.editor.AppDefinition;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing in this class clears a collection, so entries last as long as the instance unless a
 * setter swaps in another collection or a caller clears a returned one.
 */
public class AppDefinitionImportCache {
	
    /**
     * These four maps arrive only through the constructor and have getters but no setters; the
     * nested ones are two-level String lookups that end in a Model.
     */
    protected Map<String, Model> existingProcessModelMap;
    protected Map<String, Map<String, Model>> existingSubProcessModelMap;
    protected Map<String, Map<String, Model>> existingFormModelMap;
    protected Map<String, Map<String, Model>> existingDecisionTableMap;

    /**
     * Each add method calls HashMap.put, so a second entry under the same key replaces the first:
     * addForm("a.json", x) followed by addForm("a.json", y) leaves only y under "a.json".
     */
    protected Map<String, String> formMap = new HashMap<String, String>();
    protected Map<String, String> stepModelMap = new HashMap<String, String>();
    protected Map<String, String> bpmnModelMap = new HashMap<String, String>();
    protected Map<String, String> subProcessStepMap = new HashMap<String, String>();
    protected Map<String, String> subProcessBpmnMap = new HashMap<String, String>();
    /**
     * The byte-array maps keep the array reference passed to the add method without copying it, so
     * later writes to that array show through the map.
     */
    protected Map<String, byte[]> thumbnailMap = new HashMap<String, byte[]>();
    protected Map<String, String> stencilMap = new HashMap<String, String>();
    protected Map<String, byte[]> stencilIconMap = new HashMap<String, byte[]>();
    protected Map<String, byte[]> stencilScriptMap = new HashMap<String, byte[]>();
    protected Map<String, byte[]> documentTemplateMap = new HashMap<String, byte[]>();
    protected Map<String, String> decisionTableMap = new HashMap<String, String>();
    protected Map<String, String> dataModelMap = new HashMap<String, String>();
    
    /**
     * Null until setModelStencilNode is called; modelStencilContainsId treats that null as holding
     * no ids at all.
     */
    protected JsonNode modelStencilNode;

    /**
     * Duplicate Long keys overwrite here just as String keys do in the payload maps above.
     */
    protected Map<Long, String> matchFormAndProcessMap = new HashMap<Long, String>();
    protected Map<Long, String> matchSubProcessAndProcessMap = new HashMap<Long, String>();
    protected Map<Long, StencilSet> matchModelAndStencilMap = new HashMap<Long, StencilSet>();
    /**
     * For both Long-to-Long maps, the first argument of the add method becomes the key and the
     * second becomes the value.
     */
    protected Map<Long, Long> matchStencilIconMap = new HashMap<Long, Long>();
    protected Map<Long, Long> matchStencilScriptMap = new HashMap<Long, Long>();
    protected Map<Long, String> matchDecisionTableAndProcessMap = new HashMap<Long, String>();
    
    /**
     * Unlike the maps around it, this one is keyed by String and has no add method, so it is
     * filled through the returned map or replaced through its setter.
     */
    protected Map<String, Long> oldFormKeyToNewFormMap = new HashMap<String, Long>();
    /**
     * These Long-to-Model maps each have an add method, a getter and a setter; an add made after a
     * setter call writes into the map the caller supplied.
     */
    protected Map<Long, Model> oldFormKeyAndModelMap =  new HashMap<Long, Model>();
    protected Map<Long, Model> oldStepSubProcessIdAndModelMap =  new HashMap<Long, Model>();
    protected Map<Long, Model> oldBpmnSubProcessIdAndModelMap =  new HashMap<Long, Model>();
    
    protected Map<Long, Model> oldStepModelIdAndModelMap =  new HashMap<Long, Model>();
    protected Map<Long, Model> oldBpmnModelIdAndModelMap =  new HashMap<Long, Model>();
    protected Map<Long, StencilSet> oldStencilIdAndStencilMap =  new HashMap<Long, StencilSet>();
    protected Map<Long, Model> oldDecisionTableIdAndModelMap =  new HashMap<Long, Model>();
    protected Map<Long, Model> oldDataModelIdAndModelMap =  new HashMap<Long, Model>();
    
    protected Map<String, EndpointConfiguration> endpointMap = new HashMap<String, EndpointConfiguration>();

    /**
     * Built once per cache object. Lookups stored in them persist for as long as this object is
     * used, and no setter replaces them.
     */
    protected AppDefinitionImportGroupCache groupCache = new AppDefinitionImportGroupCache();
    protected AppDefinitionImportUserCache userCache = new AppDefinitionImportUserCache();

    /**
     * False by default until setRenewIdmEntries changes it.
     */
    protected boolean renewIdmEntries;
    
    /**
     * These id lists have no add methods, so callers append through the list the getter returns,
     * or swap the whole list through the setter.
     */
    protected List<Long> reusableFormIds = new ArrayList<Long>();
    protected List<Long> reusableDecisionTableIds = new ArrayList<Long>();
    protected List<Long> reusableDataModelIds = new ArrayList<Long>();
    protected List<Long> reusableSubProcessIds = new ArrayList<Long>();
    
    /**
     * Null until setAppDefinition is called.
     */
    protected AppDefinition appDefinition;

    /**
     * Stores the four references exactly as given, with no copying and no null checks, so a null
     * argument stays null and its getter then returns null.
     */
    public AppDefinitionImportCache(Map<String, Model> existingProcessModelMap, Map<String, Map<String, Model>> existingSubProcessModelMap, 
            Map<String, Map<String, Model>> existingFormModelMap, Map<String, Map<String, Model>> existingDecisionTableMap) {
        this.existingProcessModelMap = existingProcessModelMap;
        this.existingSubProcessModelMap = existingSubProcessModelMap;
        this.existingFormModelMap = existingFormModelMap;
        this.existingDecisionTableMap = existingDecisionTableMap;
    }
    
    /**
     * Returns the constructor-supplied map itself, so any change a caller makes through it also
     * appears in the map that was passed in.
     */
    public Map<String, Model> getExistingProcessModelMap() {
        return existingProcessModelMap;
    }

    public Map<String, Map<String, Model>> getExistingSubProcessModelMap() {
        return existingSubProcessModelMap;
    }

    public Map<String, Map<String, Model>> getExistingFormModelMap() {
        return existingFormModelMap;
    }
    
    public Map<String, Map<String, Model>> getExistingDecisionTableMap() {
        return existingDecisionTableMap;
    }

    /**
     * Returns the live map, so entries put into it directly and entries added through addForm land
     * in the same place.
     */
    public Map<String, String> getFormMap() {
		return formMap;
	}
    
    public void addForm(String filename, String json) {
    	formMap.put(filename, json);
    }
    
	/**
	 * Replaces the map object itself. Later addForm calls write into the supplied map, and a null
	 * argument makes them throw NullPointerException.
	 */
	public void setFormMap(Map<String, String> formMap) {
		this.formMap = formMap;
	}
	
	public Map<String, String> getStepModelMap() {
		return stepModelMap;
	}
	
	public void addStepModel(String filename, String json) {
		stepModelMap.put(filename, json);
	}
	
	public void setStepModelMap(Map<String, String> stepModelMap) {
		this.stepModelMap = stepModelMap;
	}
	
	public Map<String, String> getBpmnModelMap() {
		return bpmnModelMap;
	}
	
	public void addBpmnModel(String filename, String json) {
		bpmnModelMap.put(filename, json);
	}
	
	public void setBpmnModelMap(Map<String, String> bpmnModelMap) {
		this.bpmnModelMap = bpmnModelMap;
	}
	
	public Map<String, String> getSubProcessStepMap() {
		return subProcessStepMap;
	}
	
	public void addSubProcessStepModel(String filename, String json) {
		subProcessStepMap.put(filename, json);
	}
	
	public void setSubProcessStepMap(Map<String, String> subProcessStepMap) {
		this.subProcessStepMap = subProcessStepMap;
	}
	
	public Map<String, String> getSubProcessBpmnMap() {
		return subProcessBpmnMap;
	}
	
	public void addSubProcessBpmnModel(String filename, String json) {
		subProcessBpmnMap.put(filename, json);
	}
	
	public void setSubProcessBpmnMap(Map<String, String> subProcessBpmnMap) {
		this.subProcessBpmnMap = subProcessBpmnMap;
	}
	
	/**
	 * Keyed by the id string passed to addThumbnail, not by a filename as the JSON maps are.
	 */
	public Map<String, byte[]> getThumbnailMap() {
		return thumbnailMap;
	}
	
	public void addThumbnail(String id, byte [] thumbnail) {
		thumbnailMap.put(id, thumbnail);
	}
	
	public void setThumbnailMap(Map<String, byte[]> thumbnailMap) {
		this.thumbnailMap = thumbnailMap;
	}

	public Map<String, String> getStencilMap() {
		return stencilMap;
	}
	
	public void addStencil(String filename, String json) {
		stencilMap.put(filename, json);
	}
	
	public void setStencilMap(Map<String, String> stencilMap) {
		this.stencilMap = stencilMap;
	}
	
	public Map<String, byte[]> getStencilIconMap() {
		return stencilIconMap;
	}
	
	public void addStencilIcon(String id, byte [] icon) {
		stencilIconMap.put(id, icon);
	}
	
	public void setStencilIconMap(Map<String, byte[]> stencilIconMap) {
		this.stencilIconMap = stencilIconMap;
	}
	
	public Map<String, byte[]> getStencilScriptMap() {
		return stencilScriptMap;
	}
	
	public void addStencilScript(String id, byte [] script) {
		stencilScriptMap.put(id, script);
	}
	
	public void setStencilScriptMap(Map<String, byte[]> stencilScriptMap) {
		this.stencilScriptMap = stencilScriptMap;
	}
	
	public Map<String, byte[]> getDocumentTemplateMap() {
		return documentTemplateMap;
	}
	
	public void addDocumentTemplate(String id, byte [] template) {
		documentTemplateMap.put(id, template);
	}
	
	public void setDocumentTemplateMap(Map<String, byte[]> documentTemplateMap) {
		this.documentTemplateMap = documentTemplateMap;
	}

	public JsonNode getModelStencilNode() {
		return modelStencilNode;
	}

	/**
	 * Returns false when no stencil node is set. Otherwise it delegates to JsonNode.has, which for
	 * an object node checks for a field of that name: with the node {"a":1}, "a" gives true and
	 * "b" gives false.
	 */
	public boolean modelStencilContainsId(String id) {
			
		if(modelStencilNode == null){
			return false;
		}else{
			return modelStencilNode.has(id);
		}
	}

	/**
	 * Passing null restores the state in which modelStencilContainsId answers false for every id.
	 */
	public void setModelStencilNode(JsonNode modelStencilNode) {
		this.modelStencilNode = modelStencilNode;
	}

	public Map<Long, String> getMatchFormAndProcessMap() {
		return matchFormAndProcessMap;
	}

	public void addMatchFormAndProcess(Long id, String name) {
		this.matchFormAndProcessMap.put(id, name);
	}
	

	/**
	 * Swapping the map discards every pairing added through addMatchFormAndProcess before this
	 * call.
	 */
	public void setMatchFormAndProcessMap(
			Map<Long, String> matchFormAndProcessMap) {
		this.matchFormAndProcessMap = matchFormAndProcessMap;
	}
	
	public Map<Long, String> getMatchDecisionTableAndProcessMap() {
		return matchDecisionTableAndProcessMap;
	}
	
	public void addMatchDecisionTableAndProcess(Long id, String name) {
		this.matchDecisionTableAndProcessMap.put(id, name);
	}
	
	public void setMatchDecisionTableAndProcessMap(
			Map<Long, String> matchDecisionTableAndProcessMap) {
		this.matchDecisionTableAndProcessMap = matchDecisionTableAndProcessMap;
	}
	
	public Map<Long, String> getMatchSubProcessAndProcessMap() {
		return matchSubProcessAndProcessMap;
	}

	public void addMatchSubProcessAndProcess(Long id, String name) {
		this.matchSubProcessAndProcessMap.put(id, name);
	}
	

	public void setMatchSubProcessAndProcessMap(
			Map<Long, String> matchSubProcessAndProcessMap) {
		this.matchSubProcessAndProcessMap = matchSubProcessAndProcessMap;
	}

	public Map<Long, StencilSet> getMatchModelAndStencilMap() {
		return matchModelAndStencilMap;
	}

	/**
	 * Keyed by model id, so a second call for the same model replaces the StencilSet stored
	 * earlier.
	 */
	public void addMatchStencil(Long modelId, StencilSet stencil) {
		this.matchModelAndStencilMap.put(modelId, stencil);
	}
	

	public void setMatchModelAndStencilMap(
			Map<Long, StencilSet> matchModelAndStencilMap) {
		this.matchModelAndStencilMap = matchModelAndStencilMap;
	}

	public Map<Long, Long> getMatchStencilIconMap() {
		return matchStencilIconMap;
	}

	public void addMatchStencilIcon(Long oldIconId, Long newIconId) {
		this.matchStencilIconMap.put(oldIconId, newIconId);
	}

	public void setMatchStencilIconMap(Map<Long, Long> matchStencilIconMap) {
		this.matchStencilIconMap = matchStencilIconMap;
	}

	public Map<Long, Long> getMatchStencilScriptMap() {
		return matchStencilScriptMap;
	}

	public void addMatchStencilScript(Long oldScriptId, Long newScriptId) {
		this.matchStencilScriptMap.put(oldScriptId, newScriptId);
	}

	public void setMatchStencilScriptMap(Map<Long, Long> matchStencilScriptMap) {
		this.matchStencilScriptMap = matchStencilScriptMap;
	}

	/**
	 * A lookup with a key that was never stored returns null from the map, not an error.
	 */
	public Map<String, Long> getOldFormKeyToNewFormMap() {

		return oldFormKeyToNewFormMap;
	}

	public void setOldFormKeyToNewFormMap(
		Map<String, Long> oldFormKeyToNewFormMap) {
		this.oldFormKeyToNewFormMap = oldFormKeyToNewFormMap;
	}

	public Map<Long, Model> getOldFormKeyAndModelMap() {
		return oldFormKeyAndModelMap;
	}

	/**
	 * The key is a Long even though the map's name speaks of form keys; callers must use the same
	 * Long when reading it back.
	 */
	public void addOldFormKeyAndModel(Long id, Model model){
		oldFormKeyAndModelMap.put(id, model);
	}

	public void setOldFormKeyAndModelMap(Map<Long, Model> oldFormKeyAndModelMap) {
		this.oldFormKeyAndModelMap = oldFormKeyAndModelMap;
	}

	public Map<Long, Model> getOldStepSubProcessIdAndModelMap() {
		return oldStepSubProcessIdAndModelMap;
	}

	public void addOldStepSubProcessIdAndModel(Long id, Model model){
		oldStepSubProcessIdAndModelMap.put(id, model);
	}

	public void setOldStepSubProcessIdAndModelMap(
		Map<Long, Model> oldStepSubProcessIdAndModelMap) {
		this.oldStepSubProcessIdAndModelMap = oldStepSubProcessIdAndModelMap;
	}

	public Map<Long, Model> getOldBpmnSubProcessIdAndModelMap() {
		return oldBpmnSubProcessIdAndModelMap;
	}

	public void addOldBpmnSubProcessIdAndModel(Long id, Model model){
		oldBpmnSubProcessIdAndModelMap.put(id, model);
	}

	public void setOldBpmnSubProcessIdAndModelMap(
		Map<Long, Model> oldBpmnSubProcessIdAndModelMap) {
		this.oldBpmnSubProcessIdAndModelMap = oldBpmnSubProcessIdAndModelMap;
	}

	public Map<Long, Model> getOldStepModelIdAndModelMap() {

		return oldStepModelIdAndModelMap;
	}

	public void addOldStepModelIdAndModel(Long id, Model model){
		oldStepModelIdAndModelMap.put(id, model);
	}

	public void setOldStepModelIdAndModelMap(
		Map<Long, Model> oldStepModelIdAndModelMap) {
		this.oldStepModelIdAndModelMap = oldStepModelIdAndModelMap;
	}

	public Map<Long, Model> getOldBpmnModelIdAndModelMap() {
		return oldBpmnModelIdAndModelMap;
	}

	public void addOldBpmnModelIdAndModel(Long id, Model model){
		oldBpmnModelIdAndModelMap.put(id, model);
	}

	public void setOldBpmnModelIdAndModelMap(
		Map<Long, Model> oldBpmnModelIdAndModelMap) {
		this.oldBpmnModelIdAndModelMap = oldBpmnModelIdAndModelMap;
	}

	public Map<Long, StencilSet> getOldStencilIdAndStencilMap() {
		return oldStencilIdAndStencilMap;
	}

	/**
	 * As with the other old-id maps, a repeated id replaces the StencilSet stored before it.
	 */
	public void addOldStencilIdAndStencil(Long id, StencilSet stencil){
		oldStencilIdAndStencilMap.put(id, stencil);
	}

	public void setOldStencilIdAndStencilMap(
		Map<Long, StencilSet> oldStencilIdAndStencilMap) {
		this.oldStencilIdAndStencilMap = oldStencilIdAndStencilMap;
	}

	public Map<String, EndpointConfiguration> getEndpointMap() {
		return endpointMap;
	}

	/**
	 * Keyed by the endpoint string; adding the same string twice keeps only the last
	 * EndpointConfiguration.
	 */
	public void addEndpoint(String endpoint, EndpointConfiguration config) {
		this.endpointMap.put(endpoint, config);
	}
	
	public void setEndpointMap(
			Map<String, EndpointConfiguration> endpointMap) {
		this.endpointMap = endpointMap;
	}
	
	/**
	 * Neither cache has a setter, so these return the instances built when this object was created
	 * unless a subclass reassigns the protected field.
	 */
	public AppDefinitionImportGroupCache getGroupCache() {
        return groupCache;
    }
    
    public AppDefinitionImportUserCache getUserCache() {
        return userCache;
    }
    
    /**
     * Only stored here. No method in this class reads the flag for its own logic.
     */
    public boolean isRenewIdmEntries() {
        return renewIdmEntries;
    }
    
    public void setRenewIdmEntries(boolean renewIdmEntries) {
        this.renewIdmEntries = renewIdmEntries;
    }

    public Map<String, String> getDecisionTableMap() {
        return decisionTableMap;
    }

    /**
     * The decision-table and data-model maps have add methods but no setters, so within this class
     * these maps are never swapped out.
     */
    public void addDecisionTable(String fileName, String json){
        decisionTableMap.put(fileName, json);
    }

    public Map<String, String> getDataModelMap() {
        return dataModelMap;
    }

    public void addDataModel(String fileName, String json){
        dataModelMap.put(fileName, json);
    }

    public Map<Long, Model> getOldDecisionTableIdAndModelMap() {
        return oldDecisionTableIdAndModelMap;
    }
    public void addOldDecisionTableIdAndModel(Long id, Model decisionTable){
        oldDecisionTableIdAndModelMap.put(id, decisionTable);
    }

    public void setOldDecisionTableIdAndModelMap(Map<Long, Model> oldDecisionTableIdAndModelMap) {
        this.oldDecisionTableIdAndModelMap = oldDecisionTableIdAndModelMap;
    }

    public Map<Long, Model> getOldDataModelIdAndModelMap() {
        return oldDataModelIdAndModelMap;
    }
    public void addOldDataModelIdAndModel(Long id, Model dataModel){
        oldDataModelIdAndModelMap.put(id, dataModel);
    }

    public void setOldDataModelIdAndModelMap(Map<Long, Model> oldDataModelIdAndModelMap) {
        this.oldDataModelIdAndModelMap = oldDataModelIdAndModelMap;
    }

	public List<Long> getReusableFormIds() {
		return reusableFormIds;
	}

	/**
	 * Replacing the list drops any ids that callers appended to the old one through the getter.
	 */
	public void setReusableFormIds(List<Long> reusableFormIds) {
		this.reusableFormIds = reusableFormIds;
	}

	public List<Long> getReusableDecisionTableIds() {
		return reusableDecisionTableIds;
	}

	public void setReusableDecisionTableIds(List<Long> reusableDecisionTableIds) {
		this.reusableDecisionTableIds = reusableDecisionTableIds;
	}

	public List<Long> getReusableDataModelIds() {
		return reusableDataModelIds;
	}
	public void setReusableDataModelIds(List<Long> reusableDataModelIds) {
		this.reusableDataModelIds = reusableDataModelIds;
	}

	public List<Long> getReusableSubProcessIds() {
		return reusableSubProcessIds;
	}

	public void setReusableSubProcessIds(List<Long> reusableSubProcessIds) {
		this.reusableSubProcessIds = reusableSubProcessIds;
	}

	public AppDefinition getAppDefinition() {
		return appDefinition;
	}
	
	public void setAppDefinition(AppDefinition appDefinition) {
		this.appDefinition = appDefinition;
	}
}
