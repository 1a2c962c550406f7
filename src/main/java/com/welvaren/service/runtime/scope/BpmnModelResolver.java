/*
 * Builds a runtime description of a BPMN model that records, for each activity, the variables,
 * forms, decision tables and data-model entities it makes available. resolve creates the scope and
 * attaches stencil set info when the id is positive. It then stores the main process's execution
 * variables under a fixed key and walks every process's flow elements, dispatching on element type
 * and recursing into subprocesses. Finally it expands data-model mappings into per-attribute
 * variables. Stencil sets, forms, decision tables and data models come only from the provider, and
 * forms and decision tables are cached in the scope, so each is fetched once and only linked to
 * later activities. resolveDataModels has to run after the walk because it rewrites the maps the
 * walk fills.
 */
package com.welvaren.service.runtime.scope;

import com.welvaren.dmn.model.OutputClause;
import com.welvaren.editor.constants.StencilConstants;
import com.welvaren.editor.json.converter.DecisionTaskJsonConverter;
import com.welvaren.editor.json.converter.GenerateDocumentTaskJsonConverter;
import com.welvaren.editor.json.converter.RestCallTaskJsonConverter;
import com.welvaren.editor.json.converter.StoreEntityTaskJsonConverter;
import com.welvaren.editor.json.converter.util.ActivityReferenceMap;
import com.welvaren.editor.json.converter.util.JsonConverterUtil;
import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.model.editor.form.AttachFileFieldRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.model.editor.form.RestFieldRepresentation;
import com.welvaren.model.editor.scope.DecisionTableScopeRepresentation;
import com.welvaren.model.editor.scope.EntityAttributeScopeRepresentation;
import com.welvaren.model.editor.scope.EntityVariableScopeRepresentation;
import com.welvaren.model.editor.scope.FormScopeRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.model.editor.stencil.BaseStencilItemDefinition;
import com.welvaren.model.editor.stencil.CustomStencilItemDefinition;
import com.welvaren.model.editor.stencil.CustomVariableDefinition;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ReceiveTask;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmnModelResolver implements StencilConstants {

    private static final Logger logger = LoggerFactory.getLogger(BpmnModelResolver.class);

    /**
     * Key under which resolveProcess stores the main process's execution variables, in the same
     * map that other entries key by activity id.
     */
    public static final String CACHE_KEY_ROOT_PROCESS = "__root__process__";

    /**
     * The only source of outside data used here: stencil set info, form definitions, decision
     * tables and data models.
     */
    protected RuntimeProcessScopeDataProvider processScopeDataProvider;

    public BpmnModelResolver(RuntimeProcessScopeDataProvider processScopeDataProvider) {
        this.processScopeDataProvider = processScopeDataProvider;
    }

    /**
     * A null or non-positive stencilSetId leaves the stencil set info unset, so
     * resolveCustomStencilItem later finds nothing and no custom stencil variables are recorded
     * for any activity.
     */
    public RuntimeProcessScopeRepresentation resolve(BpmnModel bpmnModel, Long stencilSetId) {
            
        RuntimeProcessScopeRepresentation processScope = new RuntimeProcessScopeRepresentation();
        processScope.setBpmnModel(bpmnModel);
        if (stencilSetId != null && stencilSetId > 0) {
            processScope.setStencilSetInfo(processScopeDataProvider.getStencilSetInfo(stencilSetId));
        }
        
        // Only the process-level extension elements are read here; the main process's activities
        // are resolved by the loop below, together with those of every other process in the model.
        resolveProcess(processScope, bpmnModel.getMainProcess());
        
        for (org.activiti.bpmn.model.Process process : bpmnModel.getProcesses()) {
            resolveActivity(processScope, process.getFlowElements());
        }
        
        // Must come last: it replaces the variable lists gathered during the walk with their
        // expanded data-model form.
        resolveDataModels(processScope);
        
        return processScope;
    }
    
    /**
     * Delegates to JsonConverterUtil; being protected, subclasses can supply another reference
     * map.
     */
    protected ActivityReferenceMap getActivityReferenceMap(JsonNode editorJsonNode) {
        return JsonConverterUtil.getBpmnProcessActivityReferenceMap(editorJsonNode);
    }
    
    protected void resolveProcess(RuntimeProcessScopeRepresentation processScope, org.activiti.bpmn.model.Process process) {
        processScope.addExecutionVariables(CACHE_KEY_ROOT_PROCESS, retrieveExecutionVariables(process));
    }
    
    /**
     * Each element kind is handled by the first matching branch; element kinds with no branch are
     * ignored, and all results go into the shared scope under the element's own id.
     */
    protected void resolveActivity(RuntimeProcessScopeRepresentation processScope, Collection<FlowElement> flowElements) {
        // Also ends the recursion for subprocesses that contain no elements.
        if (CollectionUtils.isEmpty(flowElements)) return;
        for (FlowElement activityFlowElement : flowElements) {
            // Start events and user tasks can both carry a form key, but only user tasks are
            // checked for a custom stencil extension.
            if (activityFlowElement instanceof StartEvent || activityFlowElement instanceof UserTask) {
                String formKey = null;
                if (activityFlowElement instanceof StartEvent) {
                    StartEvent startEvent = (StartEvent) activityFlowElement;
                    formKey = startEvent.getFormKey();
                
                } else {
                    UserTask userTask = (UserTask) activityFlowElement;
                    formKey = userTask.getFormKey();
                    
                    if (StringUtils.isNotEmpty(userTask.getExtensionId())) {
                        resolveCustomStencilItem(processScope, activityFlowElement.getId(), userTask.getExtensionId());
                    }
                }
                
                // Only numeric keys are looked up, so a key like "42" resolves form 42 while a key
                // like "myForm" is skipped without error.
                if (formKey != null && NumberUtils.isNumber(formKey)) {
                    Long formId = Long.valueOf(formKey);
                    // A failing lookup is logged and the walk goes on, so one broken form does not
                    // stop the rest of the model from resolving.
                    try {
                        resolveForm(processScope, activityFlowElement.getId(), formId);
                        
                    } catch (Exception e) {
                        logger.error("Error retrieving form "+ formId, e);
                    }
                }
                
                // Recorded whether or not a form was found; the list is empty when the element has
                // no complete mapping entries.
                processScope.addFieldToVariableMappings(activityFlowElement.getId(), 
                    retrieveFieldToVariableMappings(activityFlowElement, "field-to-variable-mapping"));
                
            } else if (activityFlowElement instanceof ServiceTask) {
                ServiceTask serviceTask = (ServiceTask) activityFlowElement;
                // A custom stencil extension takes precedence over every built-in service task
                // kind; the checks below are tried in order and the first match wins.
                if (StringUtils.isNotEmpty(serviceTask.getExtensionId())) {
                    resolveCustomStencilItem(processScope, activityFlowElement.getId(), serviceTask.getExtensionId());
                
                } else if (RestCallTaskJsonConverter.isRestCallTask(serviceTask)) {
                    // REST call tasks expose the variables from their response mapping rather than
                    // from execution variables.
                    processScope.addResponseVariables(activityFlowElement.getId(), retrieveResponseVariables(activityFlowElement));
                
                } else if (GenerateDocumentTaskJsonConverter.isGenerateDocumentServiceTask(serviceTask)) {
                    processScope.addExecutionVariables(activityFlowElement.getId(), retrieveExecutionVariables(activityFlowElement));
                 
                } else if (StoreEntityTaskJsonConverter.isStoreEntityServiceTask(serviceTask)) {
                    // A store-entity task yields at most one mapping variable, and nothing is
                    // added when its mapping is incomplete.
                    VariableScopeRepresentation variable = retrieveStoreEntityVariableMapping(activityFlowElement);
                    if (variable != null) {
                        processScope.addExecutionVariable(activityFlowElement.getId(), variable);
                    }
                    
                } else if (DecisionTaskJsonConverter.isExecuteDecisionServiceTask(serviceTask)) {
                    List<FieldExtension> decisionTableElements = serviceTask.getFieldExtensions();
                    if (CollectionUtils.isNotEmpty(decisionTableElements)) {
                        // Only the first field extension is examined, so the reference key must
                        // come first for the table to be resolved.
                        if ("decisionTableReferenceKey".equals(decisionTableElements.get(0).getFieldName())) {
                            String decisionTableKey = decisionTableElements.get(0).getStringValue();
                            if (StringUtils.isNotEmpty(decisionTableKey)) {
                                // Exceptions from the lookup or from reading the table's outputs
                                // are logged here and do not stop the walk.
                                try {
                                    resolveDecisionTable(processScope, activityFlowElement.getId(), decisionTableKey);
                                    
                                } catch (Exception e) {
                                    logger.error("Error retrieving decision table by key " + decisionTableKey, e);
                                }
                            }
                        }
                    }
                    
                } else {
                    // Any other service task falls back to its declared execution variables.
                    processScope.addExecutionVariables(activityFlowElement.getId(), retrieveExecutionVariables(activityFlowElement));
                }
                 
            } else if (activityFlowElement instanceof ReceiveTask) {
                processScope.addExecutionVariables(activityFlowElement.getId(), retrieveExecutionVariables(activityFlowElement));
                
            } else if (activityFlowElement instanceof ScriptTask) {
                processScope.addExecutionVariables(activityFlowElement.getId(), retrieveExecutionVariables(activityFlowElement));
            
            } else if (activityFlowElement instanceof SubProcess) {
                SubProcess subProcess = (SubProcess) activityFlowElement;
                // Nested elements are resolved into the same flat scope under their own ids, so
                // nesting depth is not kept.
                resolveActivity(processScope, subProcess.getFlowElements());
            }
        }
    }
    
    /**
     * Finds the first stencil item whose id equals extensionId and that has a custom definition,
     * then records its variables for the activity.
     */
    protected void resolveCustomStencilItem(RuntimeProcessScopeRepresentation processScope, String activityId, String extensionId) {
        if (processScope.getStencilSetInfo() != null && CollectionUtils.isNotEmpty(processScope.getStencilSetInfo().getStencilItems())) {
            CustomStencilItemDefinition customStencilItem = null;
            for (BaseStencilItemDefinition stencilItem : processScope.getStencilSetInfo().getStencilItems()) {
                // The id comparison is only reached for items that have a custom definition.
                if (stencilItem.getCustomStencilItem() != null && stencilItem.getId().equals(extensionId)) {
                    customStencilItem = stencilItem.getCustomStencilItem();
                    break;
                }
            }
            
            if (customStencilItem != null) {
                if (CollectionUtils.isNotEmpty(customStencilItem.getVariables())) {
                    List<VariableScopeRepresentation> variableScopeList = new ArrayList<VariableScopeRepresentation>();
                    for (CustomVariableDefinition variableDef : customStencilItem.getVariables()) {
                        // Variables missing a name or a type are dropped. If none remain, nothing
                        // is recorded for the activity.
                        if (StringUtils.isEmpty(variableDef.getName()) == false && StringUtils.isEmpty(variableDef.getType()) == false) {
                            VariableScopeRepresentation variableScope = new VariableScopeRepresentation();
                            variableScope.setProcessVariableName(variableDef.getName());
                            variableScope.setProcessVariableType(variableDef.getType());
                            variableScopeList.add(variableScope);
                        }
                    }
                    
                    if (CollectionUtils.isNotEmpty(variableScopeList)) {
                        processScope.addCustomStencilVariables(activityId, variableScopeList);
                    }
                }
            }
        }
    }
    
    /**
     * Reuses a form scope already cached in the process scope when one has the same id. Otherwise
     * it fetches the definition, builds its field variables and caches the result. In both cases
     * the form is then linked to the activity.
     */
    protected void resolveForm(RuntimeProcessScopeRepresentation processScope, String activityId, Long formId) {
        FormScopeRepresentation formScope = null;
        List<FormScopeRepresentation> formScopes = processScope.getForms();
        if (CollectionUtils.isNotEmpty(formScopes)) {
            for (FormScopeRepresentation existingFormScope : formScopes) {
                if (formId != null && formId.equals(existingFormScope.getId())) {
                    formScope = existingFormScope;
                    break;
                }
            }
        }
        
        if (formScope == null) {
            // The provider may return null; the scope is still built with only the requested id
            // and cached, so the same id is not fetched again.
            FormDefinitionRepresentation formDefinition = processScopeDataProvider.getForm(formId);
            formScope = new FormScopeRepresentation();
            formScope.setId(formId);
            formScope.setFormDefinition(formDefinition);
            
            if (formDefinition != null) {
                // The definition's own id replaces the requested one, and that id is used for the
                // activity link below.
                formScope.setId(formDefinition.getId());
                formScope.setName(formDefinition.getName());
                List<FormFieldRepresentation> allFormFields = formDefinition.listAllFields();
                List<FormFieldRepresentation> valueFormFields = new LinkedList<FormFieldRepresentation>();
                
                if (allFormFields != null) {
                    for (FormFieldRepresentation formField : allFormFields) {
                        
                        // Container and group fields yield neither variables nor value fields.
                        if("container".equals(formField.getType()) || "group".equals(formField.getType())) {
                            continue;
                        } else if(formField instanceof RestFieldRepresentation) {
    
                            // Add variable for label name
                            FormFieldRepresentation formFieldVariableScopeLabel =
                                new FormFieldRepresentation(formField);
                            // A REST field yields two variables. For a field with id "country" and
                            // name "Country", they are "country_LABEL" named "Country - label" and
                            // "country" named "Country - id". The field itself is kept only as a
                            // value field.
                            formFieldVariableScopeLabel.setId(formField.getId() + "_LABEL");
                            formFieldVariableScopeLabel.setName(formField.getName() + " - label");
                            formScope.addFieldVariable(formFieldVariableScopeLabel);
    
                            // Add variable for id
                            FormFieldRepresentation formFieldVariableScopeId =
                                new FormFieldRepresentation(formField);
                            formFieldVariableScopeId.setId(formField.getId());
                            formFieldVariableScopeId.setName(formField.getName() + " - id");
                            formScope.addFieldVariable(formFieldVariableScopeId);
    
                            // Add field itself
                            valueFormFields.add(formField);
                        } else if (formField instanceof AttachFileFieldRepresentation) {
                            AttachFileFieldRepresentation attachField = (AttachFileFieldRepresentation) formField;
                            
                            // Adding attached file's metadata column variables
                            List<MetaPropertyRepresentation> columnDefinitions = attachField.getMetaDataColumnDefinitions();
                            // Each metadata column becomes a variable named after its process
                            // variable id and typed by its property type. These are stored per
                            // activity rather than in the form scope.
                            if (columnDefinitions != null) {
                                List<VariableScopeRepresentation> metadataVariables = new LinkedList<VariableScopeRepresentation>();
                                for (MetaPropertyRepresentation metaPropertyRepresentation : columnDefinitions) {
                                    
                                    metadataVariables.add(new VariableScopeRepresentation(
                                        metaPropertyRepresentation.getProcessVariable().getId(),
                                        metaPropertyRepresentation.getPropertyType()));
                                }
                                processScope.addMetadataVariables(activityId, metadataVariables);
                            }
                            
                            // Attach-file fields are added both as a field variable and as a value
                            // field, whether or not they have metadata columns.
                            formScope.addFieldVariable(formField);
                            valueFormFields.add(formField);
                        } else {
                            // Display-only fields are skipped entirely, so they appear neither as
                            // variables nor as value fields.
                            if (formField.isDisplayOnly() == false) {
                                formScope.addFieldVariable(formField);
                                valueFormFields.add(formField);
                            }
                        }
                    }
                    
                    // Fields are set only when the definition lists any; outcomes are copied in
                    // either case.
                    formScope.setFields(valueFormFields);
                }
                
                formScope.setOutcomes(formDefinition.getOutcomes());
            }
            
            processScope.addForm(formScope);
        }
        
        // Runs for both cached and newly built forms, so several activities can share one form
        // scope.
        processScope.associateFormWithActivity(formScope.getId(), activityId);
    }
    
    /**
     * Works like resolveForm but caches by key. The table's output clauses become execution
     * variables of the activity that first loads the table. Later activities using the same key
     * only get the association.
     */
    protected void resolveDecisionTable(RuntimeProcessScopeRepresentation processScope, String activityId, String decisionTableKey) {
        DecisionTableScopeRepresentation decisionTableScope = null;
        List<DecisionTableScopeRepresentation> decisionTableScopes = processScope.getDecisionTables();
        if (decisionTableScopes != null) {
            for (DecisionTableScopeRepresentation existingDecisionTableScope : decisionTableScopes) {
                if (decisionTableKey != null && decisionTableKey.equals(existingDecisionTableScope.getKey())) {
                    decisionTableScope = existingDecisionTableScope;
                    break;
                }
            }
        }
        
        if (decisionTableScope == null) {
            // If the provider returns null, or the table has no DMN definition, this throws.
            // Nothing is cached, and the calling branch in resolveActivity logs the error.
            decisionTableScope = processScopeDataProvider.getDecisionTable(decisionTableKey);
            List<OutputClause> outputClauses = decisionTableScope.getDmnDefinition().getCurrentDecisionTable().getOutputs();
            if (outputClauses != null) {
                List<VariableScopeRepresentation> executionVariables = new LinkedList<VariableScopeRepresentation>();
                for (OutputClause outputClause : outputClauses) {
                    // Each output clause's name and type reference become one execution variable.
                    VariableScopeRepresentation variableScope = new VariableScopeRepresentation(outputClause.getName(), outputClause.getTypeRef());
                    executionVariables.add(variableScope);
                }
                processScope.addExecutionVariables(activityId, executionVariables);
            }
            
            processScope.addDecisionTable(decisionTableScope);
        }
        
        processScope.associateDecisionTableWithActivity(decisionTableKey, activityId);
    }
    
    /**
     * Expands both execution variables and field-to-variable mappings. Both passes write to the
     * same entity variable map, so an activity with non-empty lists in both ends up with the
     * entity list from the second pass.
     */
    protected void resolveDataModels(RuntimeProcessScopeRepresentation processScope) { 
        
        for (String activityId : processScope.getExecutionVariables().keySet()) {
            fillDataModelItems(activityId, processScope.getExecutionVariables(), processScope.getEntityVariables());
        }
        
        for (String activityId : processScope.getFieldToVariableMappings().keySet()) {
            fillDataModelItems(activityId, processScope.getFieldToVariableMappings(), processScope.getEntityVariables());
        }
    }
    
    /**
     * Entries that name an entity, a data model and a variable name are replaced by one variable
     * per entity attribute. All other entries are kept as they are. The activity's list in
     * variableScopeMap is replaced, and its entity list is set, even when that entity list is
     * empty.
     */
    protected void fillDataModelItems(String activityId, Map<String, List<VariableScopeRepresentation>> variableScopeMap, 
                    Map<String, List<EntityVariableScopeRepresentation>> entityVariableMap) {
        List<VariableScopeRepresentation> variableScopes = variableScopeMap.get(activityId);
        // A missing or empty list leaves both maps untouched for this activity.
        if (CollectionUtils.isEmpty(variableScopes)) return;
        
        List<VariableScopeRepresentation> finalVariableScopes = new ArrayList<VariableScopeRepresentation>();
        List<EntityVariableScopeRepresentation> entityVariableScopes = new ArrayList<EntityVariableScopeRepresentation>();
        for (VariableScopeRepresentation variableScope : variableScopes) {
            // All three mapping fields are needed; an entry lacking any of them is passed through
            // unexpanded.
            if (StringUtils.isNotEmpty(variableScope.getMappedEntity()) && variableScope.getMappedDataModel() != null 
                            && StringUtils.isNotEmpty(variableScope.getMappedVariableName())) {
                fillDataModelAttributes(variableScope.getMappedDataModel(), variableScope.getMappedEntity(), 
                                variableScope.getMappedVariableName(), finalVariableScopes, entityVariableScopes);
            } else {
                finalVariableScopes.add(variableScope);
            }
        }
        
        variableScopeMap.put(activityId, finalVariableScopes);
        entityVariableMap.put(activityId, entityVariableScopes);
    }
    
    /**
     * Looks up the data model and, for the first entity whose name matches, adds one entity
     * variable plus one variable per attribute. With mappedVariableName "order" and attributes
     * "id" and "total", this yields "order.id" and "order.total", each tagged with the model,
     * entity and variable name. If the model or entity is not found, nothing is added, so the
     * caller's mapping entry disappears from the result.
     */
    protected void fillDataModelAttributes(Long dataModelId, String mappedEntity, String mappedVariableName,
                    List<VariableScopeRepresentation> variableScopes, List<EntityVariableScopeRepresentation> entityVariableScopes) {  
        DataModelScopeRepresentation dataModel = processScopeDataProvider.getDataModel(dataModelId);
        if (dataModel != null && dataModel.getDataModelDefinition() != null) {
            for (DataModelEntityRepresentation entity : dataModel.getDataModelDefinition().getEntities()) {
                if (entity.getName().equals(mappedEntity)) {
                    
                    // Add the entity variable
                    EntityVariableScopeRepresentation entityVariable = new EntityVariableScopeRepresentation();
                    entityVariable.setEntityName(mappedEntity);
                    entityVariable.setMappedDataModel(dataModelId);
                    entityVariable.setMappedVariableName(mappedVariableName);
                    entityVariableScopes.add(entityVariable);
                    
                    // Add the variables for each of the entity attributes
                    for (DataModelAttributeRepresentation attribute : entity.getAttributes()) {
                        VariableScopeRepresentation attributeVariable = 
                                        new VariableScopeRepresentation(mappedVariableName + "." + attribute.getName(), attribute.getType());
                        attributeVariable.setMappedDataModel(dataModelId);
                        attributeVariable.setMappedEntity(mappedEntity);
                        attributeVariable.setMappedVariableName(mappedVariableName);
                        variableScopes.add(attributeVariable);
                        
                        EntityAttributeScopeRepresentation entityAttribute = new EntityAttributeScopeRepresentation();
                        entityAttribute.setName(attribute.getName());
                        entityAttribute.setType(attribute.getType());
                        entityVariable.addAttribute(entityAttribute);
                    }
                    
                    // Only the first entity with a matching name is used.
                    break;
                }
            }
        }
    }
    
    /**
     * Execution variables come from the element's "executionvariables" extension elements.
     */
    protected List<VariableScopeRepresentation> retrieveExecutionVariables(BaseElement activityElement) {
        return retrieveVariables(activityElement, "executionvariables");
    }
    
    /**
     * Response variables use the same name and type attributes, read from "response-mapping"
     * elements instead.
     */
    protected List<VariableScopeRepresentation> retrieveResponseVariables(BaseElement activityElement) {
        return retrieveVariables(activityElement, "response-mapping");
    }
    
    /**
     * Builds one mapping per extension element that has a numeric data model id, an entity and a
     * variable name. The column is copied as read and may be null. Elements that fail these checks
     * are skipped, and the result is empty rather than null when nothing matches.
     */
    protected List<VariableScopeRepresentation> retrieveFieldToVariableMappings(FlowElement activityElement, String mappingElementName) {
        List<VariableScopeRepresentation> mappings = new ArrayList<VariableScopeRepresentation>();
        List<ExtensionElement> mappingElements = activityElement.getExtensionElements().get(mappingElementName);
        if (CollectionUtils.isNotEmpty(mappingElements)) {
            for (ExtensionElement mappingElement : mappingElements) {
                String mappedDataModel = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedDataModel");
                String mappedEntity = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedEntity");
                String mappedColumn = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedColumn");
                String mappedVariableName = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedVariableName");
                if (StringUtils.isNotEmpty(mappedDataModel) && NumberUtils.isNumber(mappedDataModel) && StringUtils.isNotEmpty(mappedEntity) 
                                && StringUtils.isNotEmpty(mappedVariableName)) {
                    VariableScopeRepresentation mapping = new VariableScopeRepresentation();
                    mapping.setMappedDataModel(Long.valueOf(mappedDataModel));
                    mapping.setMappedEntity(mappedEntity);
                    mapping.setMappedColumn(mappedColumn);
                    mapping.setMappedVariableName(mappedVariableName);
                    mappings.add(mapping);
                }
            }
        }
        return mappings;
    }
    
    /**
     * Only the first "entity-attribute-mapping" element is read. A non-empty newVariableName wins
     * over the existing variable name, so "newVariableName=invoice" with
     * "mapped-variable-name=order" maps to "invoice". The result is null when there is no element
     * or when the model id, entity or chosen name is unusable.
     */
    protected VariableScopeRepresentation retrieveStoreEntityVariableMapping(FlowElement activityElement) {
        VariableScopeRepresentation mapping = null;
        List<ExtensionElement> mappingElements = activityElement.getExtensionElements().get("entity-attribute-mapping");
        if (CollectionUtils.isNotEmpty(mappingElements)) {
            ExtensionElement mappingElement = mappingElements.get(0);
            String mappedDataModel = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedDataModel");
            String mappedEntity = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedEntity");
            String newVariableName = mappingElement.getAttributeValue("http://welvaren.com/modeler", "newVariableName");
            String existingVariableName = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mapped-variable-name");
            String variableName = null;
            if (StringUtils.isNotEmpty(newVariableName)) {
                variableName = newVariableName;
            } else {
                variableName = existingVariableName;
            }
            
            if (StringUtils.isNotEmpty(mappedDataModel) && NumberUtils.isNumber(mappedDataModel) && StringUtils.isNotEmpty(mappedEntity) 
                            && StringUtils.isNotEmpty(variableName)) {
                mapping = new VariableScopeRepresentation();
                mapping.setMappedDataModel(Long.valueOf(mappedDataModel));
                mapping.setMappedEntity(mappedEntity);
                mapping.setMappedVariableName(variableName);
            }
        }
        return mapping;
    }
    
    /**
     * Collects one variable per extension element of the given name that carries both a process
     * variable name and a type. It always returns a list, which is empty when nothing qualifies.
     */
    protected List<VariableScopeRepresentation> retrieveVariables(BaseElement activityElement, String extensionElementName) {
        List<VariableScopeRepresentation> variables = new ArrayList<VariableScopeRepresentation>();
        List<ExtensionElement> mappingElements = activityElement.getExtensionElements().get(extensionElementName);
        if (CollectionUtils.isNotEmpty(mappingElements)) {
            for (ExtensionElement mappingElement : mappingElements) {
                String variableName = mappingElement.getAttributeValue(
                        "http://welvaren.com/modeler", "processVariableName");
                String variableType = mappingElement.getAttributeValue(
                        "http://welvaren.com/modeler", "processVariableType");
                if (StringUtils.isNotEmpty(variableName) && StringUtils.isNotEmpty(variableType)) {
                    VariableScopeRepresentation variable = new VariableScopeRepresentation();
                    variable.setProcessVariableName(variableName);
                    variable.setProcessVariableType(variableType);
                    variables.add(variable);
                }
            }
        }
        return variables;
    }
}
