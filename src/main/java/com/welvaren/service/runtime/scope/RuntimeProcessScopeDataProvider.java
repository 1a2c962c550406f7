/*
 * Supplies the data a runtime process scope needs and memoizes it per instance: forms by id,
 * decision tables by key, data models by id and already resolved process scopes by model id.
 * Forms, decision tables and data models are fetched from their services on the first request and
 * then served from the map. Resolved processes are only stored and read back, through
 * addResolvedProcess and getResolvedProcess. The tenant id given at construction is fixed for the
 * instance and is used for every decision table lookup.
 */
package com.welvaren.service.runtime.scope;

import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;
import com.welvaren.dmn.model.DmnDefinition;
import com.welvaren.domain.runtime.RuntimeDataModel;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.scope.DecisionTableScopeRepresentation;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;
import com.welvaren.service.editor.StencilSetService;
import com.welvaren.service.editor.scope.resolve.ProcessScope;
import com.welvaren.service.runtime.AlfrescoRuntimeFormService;
import com.welvaren.service.runtime.DecisionTableService;
import com.welvaren.service.runtime.RuntimeDataModelService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class RuntimeProcessScopeDataProvider {
	
	protected ObjectMapper objectMapper;
	protected AlfrescoRuntimeFormService formService;
	protected DecisionTableService decisionTableService;
	protected RuntimeDataModelService dataModelService;
	protected StencilSetService stencilSetService;
	protected String tenantId;
	
	/**
	 * No method here removes entries, so one provider keeps returning each value as it was on its
	 * first lookup.
	 */
	protected HashMap<Long, FormDefinitionRepresentation> formCache = new HashMap<Long, FormDefinitionRepresentation>();
	protected HashMap<String, DecisionTableScopeRepresentation> decisionTableCache = new HashMap<String, DecisionTableScopeRepresentation>();
	protected HashMap<Long, DataModelScopeRepresentation> dataModelCache = new HashMap<Long, DataModelScopeRepresentation>();
	protected HashMap<Long, ProcessScope> processCache = new HashMap<Long, ProcessScope>();
	
	public RuntimeProcessScopeDataProvider(ObjectMapper objectMapper, AlfrescoRuntimeFormService formService, DecisionTableService decisionTableService, 
			RuntimeDataModelService dataModelService, StencilSetService stencilSetService, String tenantId) {
		
		this.objectMapper = objectMapper;
		this.formService = formService;
		this.decisionTableService = decisionTableService;
		this.dataModelService = dataModelService;
		this.stencilSetService = stencilSetService;
		this.tenantId = tenantId;
	}
	
	public ProcessScope getResolvedProcess(Long modelId) {
		// Returns null until addResolvedProcess has stored a scope for this model id.
		return processCache.get(modelId);
	}
	
	public void addResolvedProcess(Long modelId, ProcessScope process) {
		processCache.put(modelId, process);
	}
	
	/**
	 * Not cached, unlike the lookups below: each call goes to the stencil set service again.
	 */
	public StencilInfoDefinition getStencilSetInfo(Long stencilSetId) {
		return stencilSetService.getStencilInfo(stencilSetId);
	}
	
	public FormDefinitionRepresentation getForm(Long runtimeFormId) {
		// The test is containsKey rather than a null check on get, so a null returned by the form
		// service is cached as well and not fetched again.
		if (formCache.containsKey(runtimeFormId)) {
			return formCache.get(runtimeFormId);
		} else {
			FormDefinitionRepresentation form = formService.getFormDefinitionRepresentation(runtimeFormId, false);
			formCache.put(runtimeFormId, form);
			return form;
		}
	}
	
	public DecisionTableScopeRepresentation getDecisionTable(String decisionTableKey) {
		if (decisionTableCache.containsKey(decisionTableKey)) {
			return decisionTableCache.get(decisionTableKey);
		} else {
			
			// The lookup is scoped to this provider's tenant, but the cache key is the decision
			// table key alone. The DMN definition is then loaded from the table's deployment id
			// and resource name.
			DmnDecisionTable decisionTable = decisionTableService.getDmnDecisionTableByKey(decisionTableKey, tenantId);
			DmnDefinition dmnDefinition = decisionTableService.getDmnDefinitionForDecisionTable(decisionTable.getDeploymentId(),
					decisionTable.getResourceName());
			DecisionTableScopeRepresentation decisionTableScope = new DecisionTableScopeRepresentation(
					decisionTable.getId(), decisionTableKey, decisionTable.getName(), dmnDefinition);
			
			decisionTableCache.put(decisionTableKey, decisionTableScope);
			return decisionTableScope;
		}
	}
	
	public DataModelScopeRepresentation getDataModel(Long dataModelId) {
		if (dataModelCache.containsKey(dataModelId)) {
			return dataModelCache.get(dataModelId);
		} else {
			
			// The model's stored definition is parsed by the data model service into a definition
			// representation, which is wrapped with the model's id and name.
			RuntimeDataModel dataModel = dataModelService.getDataModel(dataModelId);
			DataModelDefinitionRepresentation dataModelDefinition = dataModelService.getDataModelDefinitionForJson(dataModel.getDefinition());
			DataModelScopeRepresentation dataModelScope = new DataModelScopeRepresentation(dataModel.getId(), dataModel.getName(), dataModelDefinition);
			dataModelCache.put(dataModelId, dataModelScope);
			return dataModelScope;
		}
	}
}
