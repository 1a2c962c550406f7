/*
 * Builds a ProcessScope for a process model, listing the forms, decision tables, variables and
 * nested sub processes that are visible up to a given activity. resolve drives the work: it parses
 * the editor JSON, lets the subclass resolve process-level data, takes the activities in scope
 * from the subclass's ActivityReferenceMap, resolves each of them, and runs the data-model
 * expansion before and after that loop. Sub processes are resolved recursively through a resolver
 * obtained from the shared ProcessScopeDataProvider. A ResolverContext carries the visited and
 * excluded model ids across the recursion, and ProcessResolvedListener merges each sub process
 * scope into its parent under the calling activity. The protected helpers turn variable JSON into
 * VariableScopeRepresentation items and replace entity-mapped variables with one variable per
 * entity attribute.
 */
package com.welvaren.service.editor.scope.resolve;

import com.welvaren.domain.editor.Model;
import com.welvaren.editor.json.converter.BpmnJsonConverterUtil;
import com.welvaren.editor.json.converter.util.ActivityReferenceMap;
import com.welvaren.editor.json.converter.util.JsonConverterUtil;
import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableExpressionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableRepresentation;
import com.welvaren.model.editor.form.AttachFileFieldRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormRepresentation;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.model.editor.form.RestFieldRepresentation;
import com.welvaren.model.editor.scope.DecisionTableScopeRepresentation;
import com.welvaren.model.editor.scope.EntityAttributeScopeRepresentation;
import com.welvaren.model.editor.scope.EntityVariableScopeRepresentation;
import com.welvaren.model.editor.scope.FormScopeRepresentation;
import com.welvaren.model.editor.scope.ProcessScopeRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.service.exception.InternalServerErrorException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template for scope resolvers: subclasses implement resolveProcess, resolveActivity and
 * getActivityReferenceMap, and call the protected helpers from them to fill the scope.
 */
public abstract class AbstractProcessScopeResolver implements ProcessScopeResolver {
	
    protected static final Logger logger = LoggerFactory.getLogger(AbstractProcessScopeResolver.class);

    /**
     * Alternative key pair that a subclass can pass as variableNameParameter and
     * variableTypeParameter to retrieveVariables or getVariableScopeRepresentation.
     */
    protected static final String PROCESS_VARIABLE_NAME = "processVariableName";
    protected static final String PROCESS_VARIABLE_TYPE = "processVariableType";
    
    /**
     * Default key pair, used by getExecutionVariableScopeRepresentation.
     */
    protected static final String VARIABLE_NAME = "variableName";
    protected static final String VARIABLE_TYPE = "variableType";
    /**
     * Optional flag read by toVariableScopeRepresentation; when the key is absent the variable is
     * persisted.
     */
    protected static final String PERSIST = "persist";
    
    /**
     * Source of stencil info, parsed JSON, models, forms, decision tables and data models, and the
     * cache of resolved sub process scopes; it is handed on to every sub process resolver, so that
     * cache is shared across the whole recursion.
     */
    protected ProcessScopeDataProvider processScopeDataProvider;
	
	public AbstractProcessScopeResolver(ProcessScopeDataProvider processScopeDataProvider) {
	    this.processScopeDataProvider = processScopeDataProvider;
	}

	/**
	 * Order matters: process-level data is resolved first, then data models are expanded for what
	 * is known, then every activity in scope, then data models again, and the sub process mapping
	 * is applied last.
	 */
	@Override
	public ProcessScope resolve(Model model, String lastActivityId, ResolverContext resolverContext) {
	    ProcessScope processScope = new ProcessScope();
	    processScope.setModel(model);
	    
	    // The stencil set is only looked up for a positive id, so a null or 0 id leaves the
	    // stencil info unset.
	    if (model.getStencilSetId() != null && model.getStencilSetId() > 0) {
	        processScope.setStencilSetInfo(processScopeDataProvider.getStencilSetInfo(model.getStencilSetId()));
	    }
	    
        // A parse failure surfaces as InternalServerErrorException, so no partial scope is ever
        // returned.
        JsonNode processJsonNode = getProcessJsonNode(model);
        // This runs before any activity is resolved, so whatever it adds to the scope is covered
        // by the first resolveDataModels pass.
        resolveProcess(processScope, processJsonNode, lastActivityId);
        
        ActivityReferenceMap activityReferenceMap = getActivityReferenceMap(processJsonNode);
        processScope.setActivityReferenceMap(activityReferenceMap);
        
        // resolveSubProcess passes null as lastActivityId, so a sub process is resolved with
        // whatever null selects here.
        Map<String, JsonConverterUtil.JsonLookupResult> activitiesInScope = activityReferenceMap.getActivitiesInScope(
        		lastActivityId, false);
        
        // Resolve the data models of the variables known so far
        resolveDataModels(processScope);
        
        // The mapping resolver is created from the activities in scope before they are resolved,
        // but it is applied only after the second data model pass has rewritten the variables.
        ProcessScopeSubProcessVariableMappingResolver processScopeSubProcessVariableMappingResolver = new ProcessScopeSubProcessVariableMappingResolver(
        		processScope, activitiesInScope);
        // Keyed by activity id; when the same id appears more than once, only the resource id of
        // the first occurrence is kept.
        Map<String,String> activitySidsByActivityIdMap = new HashMap<String,String>();
        List<String> activityIds = new LinkedList<String>();
        // resolveActivity runs for every lookup result, even one whose id was already seen. Only
        // the registration below is deduplicated, and contains on the LinkedList is a linear scan.
        for (JsonConverterUtil.JsonLookupResult activity : activitiesInScope.values()) {
        	resolveActivity(processScope, activity.getJsonNode(), activity.getId(), resolverContext);
        	
        	// Register each activity id only once
        	if (!activityIds.contains(activity.getId())) {
        	    // Add to the main list of activity ids
        		activityIds.add(activity.getId());
        		
        		// Add to SIDs (model semantic id) map
        		activitySidsByActivityIdMap.put(activity.getId(), activity.getResourceId());
        	}
        }
        // Set before the second data model pass, so it lists every registered activity.
        processScope.setActivitySidsByActivityIdMap(activitySidsByActivityIdMap);
        
        // Now we get all of the final and updated processScope#executionVariables#[scopeId]
        resolveDataModels(processScope);
        
        // Runs last so that it sees the fully expanded variables and the complete activity set.
        processScopeSubProcessVariableMappingResolver.applySubProcessMapping();

        // Add the activities executed during this scope
        processScope.setActivityIds(activityIds);
        
        return processScope;
	}

    /**
     * Any exception from the provider is logged with the model id and rethrown as
     * InternalServerErrorException, without the cause.
     */
    protected JsonNode getProcessJsonNode(Model model) {
        JsonNode processJsonNode = null;
        try {
            processJsonNode = processScopeDataProvider.getJsonNode(model.getModelEditorJson(), true);
        } catch (Exception e) {
            logger.error("Error reading editor json " + model.getId(), e);
            throw new InternalServerErrorException("Error reading editor json " + model.getId());
        }
        return processJsonNode;
    }
	
	/**
	 * Hook for process-level properties; called once per resolve, before the activity map is
	 * built.
	 */
	protected abstract void resolveProcess(ProcessScope processScope, JsonNode processJsonNode, String lastActivityId);
	
    /**
     * Hook called once for each activity lookup result in scope; it may add forms, variables and
     * decision tables, or call resolveSubProcess.
     */
    protected abstract void resolveActivity(ProcessScope processScope, JsonNode activityJsonNode, 
    		String activityId, ResolverContext resolverContext);
    
    /**
     * Supplies the map that decides which activities are in scope for lastActivityId; it is also
     * stored on the scope.
     */
    protected abstract ActivityReferenceMap getActivityReferenceMap(JsonNode processJsonNode);

    /**
     * Has three branches. An excluded model is only recorded against the activity and never
     * loaded. A model not yet visited is resolved completely and cached. A model already visited
     * is taken from the provider cache.
     */
    protected void resolveSubProcess(ProcessScope processScope, String activityId, Long subProcessModelId, ResolverContext resolverContext) {
        // Exclusion is checked first, so an excluded model is never loaded, even when it has
        // already been visited.
        if (resolverContext.excludeProcess(subProcessModelId)) {
            processScope.addActivityWithExcludedSubProcess(activityId);
            processScope.associateCollapsedSubProcessWithActivity(subProcessModelId, activityId, true);
        } else if (!resolverContext.isProcessVisited(subProcessModelId)) {
            // Marked visited before recursing, so a model that refers back to itself reaches the
            // cache branch instead of recursing without end.
            resolverContext.addVisitedProcess(subProcessModelId);
        		    
    		Model subProcessModel = processScopeDataProvider.getProcessModel(subProcessModelId);
    		ProcessScopeResolver resolver = processScopeDataProvider.getProcessScopeResolver(subProcessModel, processScopeDataProvider);
    		
    		// Resolve the sub process first, then merge it into the current scope
    		ProcessScope subProcessScope = resolver.resolve(subProcessModel, null, resolverContext);
            // The scope is cached only after resolve returns, so a model reached again during its
            // own resolution lands in the else branch before its scope is stored.
            processScopeDataProvider.addResolvedProcess(subProcessModelId, subProcessScope);
    		ProcessResolvedListener processResolvedListener = new ProcessResolvedListener(activityId, processScope);
    		processResolvedListener.onSubProcessResolved(subProcessScope);
        } else {
            // Guarded by the null check below; when no scope comes back, nothing is merged for
            // this activity.
            ProcessScope subProcessScope = processScopeDataProvider.getResolvedProcess(subProcessModelId);
            if (subProcessScope != null) {
                ProcessResolvedListener processResolvedListener = new ProcessResolvedListener(activityId, processScope);
                processResolvedListener.onSubProcessResolved(subProcessScope);
            }
        }
    }

    /**
     * Turns one form into a FormScopeRepresentation and files it under the activity. The provider
     * must return a form, since its getters are called directly.
     */
    protected void resolveForm(ProcessScopeRepresentation processScope, 
                               String activityId, Long formModelId) {
        FormRepresentation form = processScopeDataProvider.getForm(formModelId);
        
        FormScopeRepresentation formScope = new FormScopeRepresentation();
        formScope.setId(form.getId());
        formScope.setDescription(form.getDescription());
        formScope.setName(form.getName());
        formScope.setFormDefinition(form.getFormDefinition());
        
        FormDefinitionRepresentation formDefinition = form.getFormDefinition();
        if (formDefinition != null) {
        	// Each field is classified once: container and group fields are skipped, REST and
        	// attach-file fields are always kept, and any other field is kept only when it is not
        	// display-only.
        	List<FormFieldRepresentation> allFormFields = formDefinition.listAllFields();
        	List<FormFieldRepresentation> valueFormFields = new LinkedList<FormFieldRepresentation>();
        	if (allFormFields != null) {
				for (FormFieldRepresentation formField : allFormFields) {
					// Discard the container and group form fields
					if ("container".equals(formField.getType()) || "group".equals(formField.getType())) {
						continue;
					} else if (formField instanceof RestFieldRepresentation) {
                        FormFieldRepresentation formFieldVariableScopeLabel = new FormFieldRepresentation(formField);
                        formFieldVariableScopeLabel.setId(formField.getId() + "_LABEL");
                        formFieldVariableScopeLabel.setName(formField.getName() + " - label");
                        formScope.addFieldVariable(formFieldVariableScopeLabel);

                        FormFieldRepresentation formFieldVariableScopeId = new FormFieldRepresentation(formField);
                        formFieldVariableScopeId.setId(formField.getId());
                        formFieldVariableScopeId.setName(formField.getName() + " - id");
                        formScope.addFieldVariable(formFieldVariableScopeId);
                        
						valueFormFields.add(formField);
					} else if (formField instanceof AttachFileFieldRepresentation) {
                        AttachFileFieldRepresentation attachField = (AttachFileFieldRepresentation) formField;
                        List<MetaPropertyRepresentation> columnDefinitions = attachField.getMetaDataColumnDefinitions();
                        if (columnDefinitions != null) {
                            List<VariableScopeRepresentation> metadataVariables = new LinkedList<VariableScopeRepresentation>();
                            for (MetaPropertyRepresentation metaPropertyRepresentation : columnDefinitions) {
                                metadataVariables.add(new VariableScopeRepresentation(
                                        metaPropertyRepresentation.getProcessVariable().getId(), 
                                        metaPropertyRepresentation.getPropertyType()));
                            }
                            // Registered under the activity only when column definitions exist.
                            processScope.addMetadataVariables(activityId, metadataVariables);
                        }
                        
                        formScope.addFieldVariable(formField);
                        valueFormFields.add(formField);
					} else if (!formField.isDisplayOnly()) {
                        formScope.addFieldVariable(formField);
						valueFormFields.add(formField);
					}
				}
				// The field list is set only when listAllFields returned a list; outcomes are
				// copied whenever a definition exists.
				formScope.setFields(valueFormFields);
			}

            formScope.setOutcomes(formDefinition.getOutcomes());
        }
        // The form scope is added even when the form has no definition, in which case it has no
        // fields or outcomes.
        processScope.addForm(activityId, formScope);
    }

    /**
     * Reuses the scope of a table already in the process scope. Only the first activity that
     * references a table loads it and registers its output variables; later activities just get
     * the association.
     */
    protected void resolveDecisionTable(ProcessScopeRepresentation processScope, String activityId, Long decisionTableModelId) {
        DecisionTableScopeRepresentation decisionTableScope = null;
        List<DecisionTableScopeRepresentation> decisionTableScopes = processScope.getDecisionTables();
        if (decisionTableScopes != null) {
        	for (DecisionTableScopeRepresentation existingDecisionTableScope : decisionTableScopes) {
        		// A null decisionTableModelId matches no existing scope, so it always goes to the
        		// provider.
        		if (decisionTableModelId != null && decisionTableModelId.equals(existingDecisionTableScope.getId())) {
        			decisionTableScope = existingDecisionTableScope;
        			break;
        		}
        	}
        }
        if (decisionTableScope == null) {
	        DecisionTableRepresentation decisionTable = processScopeDataProvider.getDecisionTable(decisionTableModelId);
	        
	        decisionTableScope = new DecisionTableScopeRepresentation();
	        decisionTableScope.setId(decisionTable.getId());
	        decisionTableScope.setName(decisionTable.getName());
	        decisionTableScope.setDecisionTableDefinition(decisionTable.getDecisionTableDefinition());
	        
	        DecisionTableDefinitionRepresentation decisionTableDefinition = decisionTable.getDecisionTableDefinition();
	        if (decisionTableDefinition != null) {
	        	List<DecisionTableExpressionRepresentation> outputExpressions = decisionTableDefinition.getOutputExpressions();
	        	if (outputExpressions != null) {
	            List<VariableScopeRepresentation> executionVariables = new LinkedList<VariableScopeRepresentation>();
	        		for (DecisionTableExpressionRepresentation outputExpression : outputExpressions) {
	        			// Only outputs that write to a new process variable become execution
	        			// variables, named by the variable id and typed by the expression type.
	        			if ("variable".equals(outputExpression.getVariableType()) && outputExpression.isNewVariable()) {
	        			    executionVariables.add(new VariableScopeRepresentation(
	        			            outputExpression.getVariableId(), outputExpression.getType()));
	        			}
	        		}
	        		// Called even when no output qualifies, with an empty list.
	        		processScope.addExecutionVariables(activityId, executionVariables);
	        	}
	        }
	        
	        processScope.addDecisionTable(decisionTableScope);
        }
        // Runs for both the reused and the new table, so every referencing activity is linked.
        processScope.associateDecisionTableWithActivity(decisionTableModelId, activityId);
    }
    
    /**
     * Expands the execution variables and the field-to-variable mappings of every activity. Entity
     * variables from both sources go into the same entity variable map, keyed by activity id.
     */
    protected void resolveDataModels(ProcessScope processScope) {
		for (String activityId : processScope.getExecutionVariables().keySet()) {
			fillDataModelItems(activityId, processScope.getExecutionVariables(), processScope.getEntityVariables());
		}

		for (String activityId : processScope.getFieldToVariableMappings().keySet()) {
			fillDataModelItems(activityId, processScope.getFieldToVariableMappings(), processScope.getEntityVariables());
		}
    }

    /**
     * Returns null for a missing or non-object node, or when the name key is absent or JSON null.
     * The type key is only checked for presence, so a JSON null type becomes its text form. For
     * example {"variableName":"x","variableType":"string"} read with the default keys yields x of
     * type string with persist true.
     */
    protected VariableScopeRepresentation toVariableScopeRepresentation(JsonNode jsonNode, String variableNameParameter, String variableTypeParameter) {
    	VariableScopeRepresentation variableScopeItem = null;
        if ((jsonNode != null) && (jsonNode instanceof ObjectNode)) {
            JsonNode processVariableNameNode = jsonNode.get(variableNameParameter);
            JsonNode processVariableTypeNode = jsonNode.get(variableTypeParameter);
            boolean persistFlag = true;
            // With the key present, asBoolean decides, so JSON null or any value that is not
            // boolean-like gives false; true is the result only when the key is absent or reads as
            // true.
            if(jsonNode.get(PERSIST) != null) {
                JsonNode processPersistType = jsonNode.get(PERSIST);
                persistFlag = Optional.ofNullable(processPersistType.asBoolean()).orElse(true);
            }
            if ((processVariableNameNode != null && !processVariableNameNode.isNull()) && (processVariableTypeNode != null)) {
            	variableScopeItem = new VariableScopeRepresentation(processVariableNameNode.asText(), processVariableTypeNode.asText());
            	
            	// Each optional attribute is null when its key is absent or JSON null, per the
            	// getJson helpers.
            	variableScopeItem.setMapVariable(getJsonStringValue("mapVariable", jsonNode));
            	variableScopeItem.setPersist(persistFlag);
            	variableScopeItem.setMappedDataModel(getJsonLongValue("mappedDataModel", jsonNode));
            	variableScopeItem.setMappedEntity(getJsonStringValue("mappedEntity", jsonNode));
            	variableScopeItem.setMappedColumn(getJsonStringValue("mappedColumn", jsonNode));
            	variableScopeItem.setMappedVariableName(getJsonStringValue("mappedVariableName", jsonNode));
            }
        }
        return variableScopeItem;
    }
    
    /**
     * Assumes the variables sit under the owner's properties, read through
     * JsonConverterUtil.getProperty.
     */
    protected List<VariableScopeRepresentation> retrieveVariables(JsonNode propertyOwnerNode, String property, String variableNameParameter, String variableTypeParameter) {
    	return retrieveVariables(propertyOwnerNode, property, variableNameParameter, variableTypeParameter, true);
    }
    
    /**
     * Always returns a list, empty when the property is absent. Entries that
     * toVariableScopeRepresentation rejects are silently dropped.
     */
    protected List<VariableScopeRepresentation> retrieveVariables(JsonNode propertyOwnerNode, String property, 
    		String variableNameParameter, String variableTypeParameter, boolean hasPropertiesNode) {
        List<VariableScopeRepresentation> variables = new LinkedList<VariableScopeRepresentation>();
        JsonNode variablesNode = null;
        // Chooses between a lookup through the properties wrapper and a direct child of the owner
        // node.
        if (hasPropertiesNode) {
            variablesNode = JsonConverterUtil.getProperty(property, propertyOwnerNode);
        } else {
            variablesNode = propertyOwnerNode.get(property);
        }
        if (variablesNode != null) {
            variablesNode = BpmnJsonConverterUtil.validateIfNodeIsTextual(variablesNode);
            for (JsonNode variableNode : variablesNode) {
            	VariableScopeRepresentation variable = this.toVariableScopeRepresentation(variableNode, variableNameParameter, variableTypeParameter);
                if (variable != null) {
                    variables.add(variable);
                }
            }
        }
        return variables;
    }

    /**
     * Replaces the activity's variable list in place. A variable with a mapped entity, a data
     * model and a variable name is swapped for one variable per entity attribute and recorded as
     * an entity variable. For example, mapped entity Customer in data model 7 with variable name
     * cust and attributes name:string and age:integer gives cust.name string and cust.age integer.
     * A missing or empty list leaves both maps untouched.
     */
    protected void fillDataModelItems(String activityId, Map<String, List<VariableScopeRepresentation>> variableScopeMap, 
							          Map<String, List<EntityVariableScopeRepresentation>> entityVariableMap) {
		List<VariableScopeRepresentation> variableScopes = variableScopeMap.get(activityId);
		if (CollectionUtils.isEmpty(variableScopes)) {
			return;
		}
		
		// We will be populating this list with the non-entity variables and the attributes of the entity variables
		List<VariableScopeRepresentation> finalVariableScopes = new ArrayList<VariableScopeRepresentation>();
		
		// We will be populating this list with all the EntityVariableScopes
		List<EntityVariableScopeRepresentation> entityVariableScopes = new ArrayList<EntityVariableScopeRepresentation>(); 
		 
		for (VariableScopeRepresentation variableScope : variableScopes) {
			// All three mapping fields must be set; otherwise the variable is kept as it is.
			if (StringUtils.isNotEmpty(variableScope.getMappedEntity()) && 
				variableScope.getMappedDataModel() != null &&
				StringUtils.isNotEmpty(variableScope.getMappedVariableName())) {
				// Found an entity variable, add all the entity attributes to finalVariableScopes
				fillDataModelAttributes(variableScope.getMappedDataModel(), variableScope.getMappedEntity(), 
						variableScope.getMappedVariableName(), finalVariableScopes, entityVariableScopes);
			} else {
				// Not an entity variable
				finalVariableScopes.add(variableScope);
			}
		}
		
		// Non-entity variables keep their relative order, each entity's attributes standing where
		// its variable was. An entity variable whose data model or entity cannot be found
		// contributes nothing.
		variableScopeMap.put(activityId, finalVariableScopes);
		List<EntityVariableScopeRepresentation> existingEntityVariableScopes = entityVariableMap.get(activityId);
		if (existingEntityVariableScopes != null) {
			// Entries from an earlier pass are placed first, so the second resolveDataModels pass
			// appends to them instead of replacing them.
			entityVariableScopes.addAll(0, existingEntityVariableScopes);
		}
		entityVariableMap.put(activityId, entityVariableScopes);
	}

	/**
	 * Appends to the caller's two lists. Only the first entity whose name equals mappedEntity is
	 * used, and a missing data model adds nothing.
	 */
	protected void fillDataModelAttributes(Long dataModelId, String mappedEntity, String mappedVariableName, 
			List<VariableScopeRepresentation> variableScopes, List<EntityVariableScopeRepresentation> entityVariableScopes) {
		DataModelDefinitionRepresentation dataModel = processScopeDataProvider.getDataModelDefinition(dataModelId);
		if (dataModel == null) {
			return;
		}

		for (DataModelEntityRepresentation entity : dataModel.getEntities()) {
			if (!entity.getName().equals(mappedEntity)) {
				continue;
			}

			EntityVariableScopeRepresentation entityVariable = new EntityVariableScopeRepresentation();
			entityVariable.setEntityName(mappedEntity);
			entityVariable.setMappedDataModel(dataModelId);
			entityVariable.setMappedVariableName(mappedVariableName);
			entityVariableScopes.add(entityVariable);

			for (DataModelAttributeRepresentation attribute : entity.getAttributes()) {
				VariableScopeRepresentation attributeVariable = 
						new VariableScopeRepresentation(mappedVariableName + "." + attribute.getName(), attribute.getType());
				variableScopes.add(attributeVariable);

				EntityAttributeScopeRepresentation entityAttribute = new EntityAttributeScopeRepresentation();
				entityAttribute.setName(attribute.getName());
				entityAttribute.setType(attribute.getType());
				entityVariable.addAttribute(entityAttribute);
			}
			break;
		}
	}

    /**
     * Reads a single variable object from a property using the variableName and variableType keys.
     */
    protected VariableScopeRepresentation getExecutionVariableScopeRepresentation(JsonNode propertyOwnerNode, String property) {
    	return getVariableScopeRepresentation(propertyOwnerNode, property, VARIABLE_NAME, VARIABLE_TYPE);
    }
    
    /**
     * The property is read through JsonConverterUtil.getProperty, and the result is null when the
     * node is missing or incomplete.
     */
    protected VariableScopeRepresentation getVariableScopeRepresentation(JsonNode propertyOwnerNode, String property, 
    		String variableNameParameter, String variableTypeParameter) {
    	return toVariableScopeRepresentation(
            JsonConverterUtil.getProperty(property, propertyOwnerNode), variableNameParameter, variableTypeParameter);
    }
	
    /**
     * Flattens a sub process scope into the parent under one calling activity. Forms and variables
     * from every sub process activity are filed under that single activity id.
     */
    public class ProcessResolvedListener implements SubProcessResolvedListener {
        
        protected String activityId;
        protected ProcessScope processScope;
        
        public ProcessResolvedListener(String activityId, ProcessScope processScope) {
            this.activityId = activityId;
            this.processScope = processScope;
        }

		@Override
		public void onSubProcessResolved(ProcessScope subProcessScope) {
			// Add the resolved sub process as a collapsed sub process
			processScope.addCollapsedSubProcess(subProcessScope);
			// The directly called model is associated with true; models nested deeper are
			// associated with false further below.
			processScope.associateCollapsedSubProcessWithActivity(subProcessScope.getModelId(), activityId, true);
			
			// Add all of the sub process forms
            if (!subProcessScope.getForms().isEmpty()) {
                // The sub process activity ids are dropped, and every form lands under the calling
                // activity.
                for (Map.Entry<String, List<FormScopeRepresentation>> currentFormMapList : subProcessScope.getForms().entrySet()) {
                	for (FormScopeRepresentation currentFormMap : currentFormMapList.getValue()) {
                	    processScope.addForm(activityId, currentFormMap);
                	}
                }
            }
            
            // Add all the execution variables
            for (List<VariableScopeRepresentation> executionVariables : subProcessScope.getExecutionVariables().values()) {
	            if (CollectionUtils.isNotEmpty(executionVariables)) {
	            	for (VariableScopeRepresentation executionVariable : executionVariables) {
		            	processScope.addExecutionVariable(activityId, executionVariable);
	            	}
	            }
            }
            
            // Add all the response variables
            for (List<VariableScopeRepresentation> responseVariables : subProcessScope.getResponseVariables().values()) {
	            if (CollectionUtils.isNotEmpty(responseVariables)) {
	            	for (VariableScopeRepresentation responseVariable : responseVariables) {
		            	processScope.addResponseVariable(activityId, responseVariable);
	            	}
	            }
            }
            
            // Add all the metadata variables
            for (List<VariableScopeRepresentation> metadataVariables : subProcessScope.getMetadataVariables().values()) {
	            if (CollectionUtils.isNotEmpty(metadataVariables)) {
	            	for (VariableScopeRepresentation metadataVariable : metadataVariables) {
		            	processScope.addMetadataVariable(activityId, metadataVariable);
	            	}
	            }
            }
            
            // Add the decision tables
            if (CollectionUtils.isNotEmpty(subProcessScope.getDecisionTables())) {
            	for (DecisionTableScopeRepresentation decisionTable : subProcessScope.getDecisionTables()) {
	            	processScope.addDecisionTable(decisionTable);
	            	processScope.associateDecisionTableWithActivity(decisionTable.getId(), activityId);
            	}
            }
            
            // Add all the sub sub process collapsed sub processes
            if (CollectionUtils.isNotEmpty(subProcessScope.getCollapsedSubProcesses())) {
            	// Each sub scope already holds the collapsed scopes merged from its own children,
            	// so copying this list one level brings in models at every depth.
            	for (ProcessScope subSubProcessScope : subProcessScope.getCollapsedSubProcesses()) {
	            	processScope.addCollapsedSubProcess(subSubProcessScope);
					processScope.associateCollapsedSubProcessWithActivity(subSubProcessScope.getModelId(), activityId, false);
            	}
            }
            
            // Add activities with excluded sub processes
            if (subProcessScope.hasActivityWithExcludedSubProcess()) {
                processScope.addActivityWithExcludedSubProcess(activityId);
            }
		}
    }

    /**
     * Adds an execution variable for each metadata column whose propertyValueType is "static" and
     * whose processVariable has a name and a type. Other columns and a missing
     * metaDataColumnDefinitions key add nothing. The string is read through the passed resolver,
     * not this one.
     */
    protected void createStaticVariableMetadata(JsonNode node, ProcessScope processScope, String activityId, AbstractProcessScopeResolver abstractProcessScopeResolver) {
        JsonNode metadataNode = node.get("metaDataColumnDefinitions");
        if (metadataNode != null) {
            for (JsonNode currentMetadataNode : metadataNode) {
                String propertyValueType = abstractProcessScopeResolver.getJsonStringValue("propertyValueType", currentMetadataNode);
                if ("static".equals(propertyValueType)) {
                    VariableScopeRepresentation variableScopeItem = null;
                    JsonNode processVariableNode = currentMetadataNode.get("processVariable");
                    if (isValidProcessVariable(processVariableNode)) {
                        variableScopeItem = new VariableScopeRepresentation(processVariableNode.get("name").asText(), 
                                processVariableNode.get("type").asText());
                        processScope.addExecutionVariable(activityId, variableScopeItem);
                    }
                }
            }
        }
    }

    /**
     * Checks only that the keys are present, so JSON null values pass and are read as text.
     */
    protected boolean isValidProcessVariable(JsonNode processVariableNode) {
        return processVariableNode != null && processVariableNode.get("name") != null && processVariableNode.get("type") != null;
    }

    /**
     * Builds a mapping with only the data model, entity and variable name set, or returns null.
     * With variableType "existing" the name comes from existingVariable.mappedVariableName;
     * otherwise it comes from newVariableName.
     */
    protected VariableScopeRepresentation retrieveStoreEntityVariableMapping(String property, JsonNode propertyOwnerNode) {
		VariableScopeRepresentation mapping = null;
		JsonNode mappingNode = BpmnJsonConverterUtil.getProperty(property, propertyOwnerNode);
		if (mappingNode != null) {
			mappingNode = BpmnJsonConverterUtil.validateIfNodeIsTextual(mappingNode);
			// path never returns null: a missing id reads as 0 and missing text as "", which the
			// emptiness check below then rejects.
			Long dataModelId = mappingNode.path("mappedDataModel").asLong();
			String entity = mappingNode.path("mappedEntity").asText();
			String variableValueType = mappingNode.path("variableType").asText();
			String variableName = null;
			if ("existing".equals(variableValueType)) {
				variableName = mappingNode.path("existingVariable").path("mappedVariableName").asText();
			} else {
				variableName = mappingNode.path("newVariableName").asText();
			}

			// Requires a non-empty entity and name, but not a data model id, so a mapping may
			// carry a data model of 0.
			if (StringUtils.isNotEmpty(entity) && StringUtils.isNotEmpty(variableName)) {
				mapping = new VariableScopeRepresentation();
				mapping.setMappedDataModel(dataModelId);
				mapping.setMappedEntity(entity);
				mapping.setMappedVariableName(variableName);
			}
		}
		return mapping;
	}

	/**
	 * Returns null when the key is absent or JSON null; other values are converted with asText.
	 */
	protected String getJsonStringValue(String propertyName, JsonNode jsonNode) {
		String value = null;
		JsonNode valueNode = jsonNode.get(propertyName);
		if (valueNode != null && !valueNode.isNull()) {
			value = valueNode.asText();
		}
		return value;
	}
	
	/**
	 * Returns null when the key is absent or JSON null; asLong gives 0 for values that cannot be
	 * converted.
	 */
	protected Long getJsonLongValue(String propertyName, JsonNode jsonNode) {
		Long value = null;
		JsonNode valueNode = jsonNode.get(propertyName);
		if (valueNode != null && !valueNode.isNull()) {
			value = valueNode.asLong();
		}
		return value;
	}
}
