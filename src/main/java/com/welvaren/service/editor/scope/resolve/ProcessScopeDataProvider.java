package com.welvaren.service.editor.scope.resolve;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.datamodel.DataModelRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormRepresentation;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;
import com.welvaren.service.editor.AlfrescoDataModelService;
import com.welvaren.service.editor.AlfrescoDecisionTableService;
import com.welvaren.service.editor.AlfrescoFormService;
import com.welvaren.service.editor.AlfrescoModelService;
import com.welvaren.service.editor.StencilSetService;
import com.welvaren.service.exception.BadRequestException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Per-resolution lookup helper that caches models, forms, decision tables, data models, parsed
 * JSON and resolved processes in plain HashMaps. These have no eviction and no synchronization, so
 * entries live as long as the provider and anything they hold is shared by every caller of this
 * instance.
 */
public class ProcessScopeDataProvider {

    protected ObjectMapper objectMapper;
    protected AlfrescoModelService alfrescoModelService;
    protected AlfrescoFormService alfrescoFormService;
    protected AlfrescoDecisionTableService alfrescoDecisionTableService;
    protected AlfrescoDataModelService alfrescoDataModelService;
    protected StencilSetService stencilSetService;

    /**
     * Override applies only when both are non-null. The unsaved JSON then replaces the editor JSON
     * of the model with this id each time it is fetched through getProcessModel.
     */
    protected Long overriddenModelId;
    protected String overriddenModel;

    /**
     * Negative ids cannot collide with persisted models. getProcessModel builds an in-memory Model
     * for them: -1 gets type 0 (BPMN) and -2 gets type 1 (Kickstart). These are the same type
     * values getProcessScopeResolver uses to pick a resolver.
     */
    public static final Long BPMN_STRING_MODEL_ID = -1L;
    public static final Long KICKSTART_STRING_MODEL_ID = -2L;

    /**
     * Shared by getProcessModel and getModel, so a model loaded by either is returned by both
     * afterwards.
     */
    protected HashMap<Long, Model> modelCache = new HashMap<>();
    protected HashMap<Long, FormRepresentation> formCache = new HashMap<>();
    protected HashMap<Long, DecisionTableRepresentation> decisionTableCache = new HashMap<>();
    /**
     * Keyed by the full JSON text. Equal strings get the same JsonNode instance, so a change made
     * to a returned node is seen by later cached lookups.
     */
    protected HashMap<String, JsonNode> jsonNodeCache = new HashMap<>();
    protected HashMap<Long, ProcessScope> processCache = new HashMap<>();
    protected HashMap<Long, DataModelRepresentation> dataModelCache = new HashMap<>();

    public ProcessScopeDataProvider(ObjectMapper objectMapper, AlfrescoModelService modelService, AlfrescoFormService formService,
            AlfrescoDecisionTableService decisionTableService, AlfrescoDataModelService dataModelService, StencilSetService stencilSetService,
            Long overriddenModelId, String overriddenModel) {

        this.objectMapper = objectMapper;
        this.alfrescoModelService = modelService;
        this.alfrescoFormService = formService;
        this.alfrescoDecisionTableService = decisionTableService;
        this.alfrescoDataModelService = dataModelService;
        this.stencilSetService = stencilSetService;
        this.overriddenModelId = overriddenModelId;
        this.overriddenModel = overriddenModel;
    }

    /**
     * Returns the JsonNode representation of the given json, optionally directly from cache.
     */
    public JsonNode getJsonNode(String json, boolean useCache) throws IOException {
        // If readTree throws IOException, nothing is cached and the exception propagates.
        if (useCache) {
            if (jsonNodeCache.containsKey(json)) {
                return jsonNodeCache.get(json);
            } else {
                JsonNode jsonNode = objectMapper.readTree(json);
                jsonNodeCache.put(json, jsonNode);
                return jsonNode;
            }

        } else {
            return objectMapper.readTree(json);
        }
    }

    /**
     * Returns an already resolved process for the given modelId. Null, if not yet present.
     */
    public ProcessScope getResolvedProcess(Long modelId) {
        return processCache.get(modelId);
    }

    /**
     * Adds a new resolved process to the cache.
     */
    public void addResolvedProcess(Long modelId, ProcessScope process) {
        processCache.put(modelId, process);
    }

    /**
     * Returns the model with the given modelId. If the model is already present in the cache, this is returned.
     * Otherwise, it is loaded through the model service.
     */
    public Model getProcessModel(Long modelId) {
        Model model = null;
        // containsKey is used rather than a null check, so a cached null is returned as is and the
        // service is not asked again.
        if (modelCache.containsKey(modelId)) {
            model = modelCache.get(modelId);
        } else {
            // The null check must come first because the equals calls are made on modelId.
            if (modelId != null && (modelId.equals(BPMN_STRING_MODEL_ID) || modelId.equals(KICKSTART_STRING_MODEL_ID))) {
                // This is a fixed case, where the model needs to be created on the fly as it's only used to provide a consistent
                // way of parsing process models which are not persisted yet
                model = new Model();
                model.setId(modelId);
                if (modelId.equals(BPMN_STRING_MODEL_ID)) {
                    model.setModelType(0);
                } else if (modelId.equals(KICKSTART_STRING_MODEL_ID)) {
                    model.setModelType(1);
                }
            } else {
                model = alfrescoModelService.getDataModel(modelId);
            }
            // Sentinel models are cached as well, so repeated calls return the same instance, and
            // the override below mutates that instance.
            modelCache.put(modelId, model);
        }

        // In case the resolver is annotating a process JSON model that is changed but not yet persisted,
        // the JSON model must be overwritten to use the most up to date representation
        if (modelId != null && overriddenModelId != null && overriddenModel != null) {
            // This runs on cache hits too. A model cached before the override was first applied
            // still ends up with the unsaved JSON.
            if (modelId.equals(overriddenModelId)) {
                // NOTE: can be that the value is being replaced twice as the reference which is in modelCache this time is the same one as the
                // overriddenModel that was passed in the constructor, but because we don't know for sure, we need to set it
                model.setModelEditorJson(overriddenModel);
            }
        }

        return model;
    }

    /**
     * Gets the stencil set information for the stencil set with the given stencilSetId.
     */
    public StencilInfoDefinition getStencilSetInfo(Long stencilSetId) {
        return stencilSetService.getStencilInfo(stencilSetId);
    }

    /**
     * Returns the full FormRepresentation, resolved from the given modelId, which is expected to refer to a Form Model.
     */
    public FormRepresentation getForm(Long modelId) {
        Model model = getModel(modelId);
        return model != null ? getForm(model) : null;
    }

    /**
     * Returns only the {@link FormDefinitionRepresentation} of the full FormRepresentation, resolved from the given modelId,
     * which is expected to refer to a Form Model.
     */
    public FormDefinitionRepresentation getFormDefinition(Long modelId) {
        FormRepresentation formRepresentation = getForm(modelId);
        return formRepresentation != null ? formRepresentation.getFormDefinition() : null;
    }

    /**
     * Returns the full FormRepresentation for the given formModel.
     * If the form is already resolved before, it is directly returned from the internal cache.
     */
    public FormRepresentation getForm(Model formModel) {
        // The cache is keyed by model id, so different Model instances with the same id share one
        // form. A null result from the service is cached too.
        if (formCache.containsKey(formModel.getId())) {
            return formCache.get(formModel.getId());
        } else {
            FormRepresentation form = alfrescoFormService.getFormRepresentation(formModel);
            formCache.put(formModel.getId(), form);
            return form;
        }
    }

    /**
     * Returns the full DecisionTableRepresentation, resolved from the given modelId, which is expected to refer to a Decision Table Model.
     */
    public DecisionTableRepresentation getDecisionTable(Long modelId) {
        return getDecisionTable(getModel(modelId));
    }

    /**
     * Returns only the {@link DecisionTableDefinitionRepresentation} of the full DecisionTableRepresentation, resolved from the given modelId,
     * which is expected to refer to a Decision Table Model.
     */
    public DecisionTableDefinitionRepresentation getDecisionTableDefinition(Long modelId) {
        Model model = getModel(modelId);
        DecisionTableRepresentation decisionTableRepresentation = model != null ? getDecisionTable(model) : null;
        return decisionTableRepresentation != null ? decisionTableRepresentation.getDecisionTableDefinition() : null;
    }

    /**
     * Returns the full DecisionTableRepresentation for the given decisionTableModel.
     * If the decision table is already resolved before, it is directly returned from the internal cache.
     */
    public DecisionTableRepresentation getDecisionTable(Model decisionTableModel) {
        if (decisionTableCache.containsKey(decisionTableModel.getId())) {
            return decisionTableCache.get(decisionTableModel.getId());
        } else {
            DecisionTableRepresentation decisionTable = alfrescoDecisionTableService.getDecisionTableRepresentation(decisionTableModel);
            decisionTableCache.put(decisionTableModel.getId(), decisionTable);
            return decisionTable;
        }
    }

    /**
     * Returns only the {@link DataModelDefinitionRepresentation} of the full DataModelRepresentation, resolved from the given modelId,
     * which is expected to refer to a Data Model.
     */
    public DataModelDefinitionRepresentation getDataModelDefinition(Long modelId) {
        // A missing model yields null here. An existing one is resolved through the data model
        // cache.
        Model model = getModel(modelId);
        if (model == null) {
            return null;
        } else {
            return getDataModel(model).getDataModelDefinition();
        }
    }

    /**
     * Returns the full DataModelRepresentation for the given dataModel.
     * If the data model is already resolved before, it is directly returned from the internal cache.
     */
    public DataModelRepresentation getDataModel(Model dataModel) {
        if (dataModelCache.containsKey(dataModel.getId())) {
            return dataModelCache.get(dataModel.getId());
        } else {
            DataModelRepresentation dataModelRepresentation = alfrescoDataModelService.getDataModel(dataModel);
            dataModelCache.put(dataModel.getId(), dataModelRepresentation);
            return dataModelRepresentation;
        }
    }
    
    /**
     * Returns the model with the given modelid, or null if it could not be found.
     */
    public Model getModel(Long modelId) {
        // Unlike getProcessModel, a missing model is not cached, so each lookup of an unknown id
        // goes to the service again.
        if (modelCache.containsKey(modelId)) {
            return modelCache.get(modelId);
        } else {
            Model model = alfrescoModelService.getDataModelIfExists(modelId);
            if (model != null) {
                modelCache.put(modelId, model);
            }
            return model;
        }
    }

    /**
     * Returns the {@link ProcessScopeResolver} which is responsible for parsing the given model.
     */
    public ProcessScopeResolver getProcessScopeResolver(Model model, ProcessScopeDataProvider processScopeDataProvider) {
        // The resolver receives the provider passed in, not necessarily this one. A null type is
        // treated as BPMN (0), 1 is Kickstart, and any other type throws BadRequestException.
        AbstractProcessScopeResolver resolver;
        if (model.getModelType() == null || model.getModelType().intValue() == 0) {
            resolver = new BPMNProcessResolver(processScopeDataProvider);

        } else if (model.getModelType().intValue() == 1) {
            resolver = new KickstartProcessResolver(processScopeDataProvider);

        } else {
            throw new BadRequestException("Cannot only get scopes for process models of type 0 or 1. The requested model with id "
                    + model.getId() + " was of type " + model.getModelType());
        }
        return resolver;
    }

}
