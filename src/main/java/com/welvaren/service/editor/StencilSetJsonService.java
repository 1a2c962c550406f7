/*
 * Converts stencil set definitions between the editor's JSON form and the StencilInfoDefinition
 * model, in both directions, for three kinds of stencil set chosen by the numeric stencil type: 2
 * for step, 3 for form, and any other value for BPMN. The generate methods build Jackson trees
 * from the model. For BPMN they also merge default property packages from a classpath resource,
 * reuse view, icon and roles from earlier item nodes passed in as a map (which
 * getStencilItemsFromJson can build), and append a fixed set of editor rules. The process methods
 * parse JSON back and add the resulting items to the StencilInfoDefinition they are given.
 * getCustomStencilItems loads a stored set by id and extracts only the items that have a custom
 * section, all through one shared ObjectMapper and small null-tolerant value helpers.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.AbstractScriptFile;
import com.welvaren.domain.editor.ScriptFile;
import com.welvaren.domain.editor.StencilSet;
import com.welvaren.editor.json.custom.CustomExecutionListener;
import com.welvaren.editor.json.custom.CustomStencilItem;
import com.welvaren.editor.json.custom.CustomStencilProperty;
import com.welvaren.model.editor.stencil.BaseStencilItemDefinition;
import com.welvaren.model.editor.stencil.BpmnStencilItemDefinition;
import com.welvaren.model.editor.stencil.CustomExecutionListenerDefinition;
import com.welvaren.model.editor.stencil.CustomStencilItemDefinition;
import com.welvaren.model.editor.stencil.CustomStencilPropertyDefinition;
import com.welvaren.model.editor.stencil.CustomVariableDefinition;
import com.welvaren.model.editor.stencil.FormStencilItemDefinition;
import com.welvaren.model.editor.stencil.ScriptFileDefinition;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;
import com.welvaren.model.editor.stencil.StencilPropertyDefinition;
import com.welvaren.model.editor.stencil.StencilTabDefinition;
import com.welvaren.model.editor.stencil.StepStencilItemDefinition;
import com.welvaren.repository.editor.ScriptFileRepository;
import com.welvaren.repository.editor.StencilSetRepository;
import com.welvaren.util.StencilItemSvgUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields are set once: the injected collaborators and one ObjectMapper. The
 * methods create new nodes on every call and never reassign a field, so the generated trees are
 * the only per-call state.
 */
@Service
public class StencilSetJsonService {

    /**
     * Used when stored or bundled JSON cannot be read; in both cases the error is logged and a
     * partial or empty result is returned instead of an exception.
     */
    private final Logger log = LoggerFactory.getLogger(StencilSetJsonService.class);
  
    /**
     * Read for the server.contextroot property, which is passed into the SVG views generated for
     * custom BPMN items that have a custom icon.
     */
    @Autowired
    protected Environment env;
    
    /**
     * Used by getCustomStencilItems to load the stored stencil set JSON by id.
     */
    @Autowired
    protected StencilSetRepository stencilSetRepository;
    
    /**
     * Used by processFormStencilSetJson to find the script files that belong to a stencil set, so
     * that form field script references can be resolved.
     */
    @Autowired
    protected ScriptFileRepository scriptFilesRepository;
    
    /**
     * Created here with default settings rather than injected; it builds every node this class
     * emits and parses both the stored and the bundled JSON.
     */
    protected ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Picks the type-specific generator, then attaches the same stencilInfoAttributes object to
     * whatever root it returns. Only the BPMN generator reads stencilItemMap; the step and form
     * generators ignore it. Example: stencilType 3 yields a root with a fieldTypes array plus
     * stencilInfoAttributes holding name, description, 3 and the content type.
     */
    public ObjectNode generateStencilSetJson(Map<String, ObjectNode> stencilItemMap, StencilInfoDefinition stencilInfo) {
        ObjectNode stencilNode = null;
        // Type 2 selects the step layout and type 3 the form layout; every other value, including
        // 0 or 1, falls through to BPMN, matching the dispatch in processStencilSetJson.
        if (stencilInfo.getStencilType() == 2) {
            stencilNode = generateStepStencilSetJson(stencilItemMap, stencilInfo);
        } else if (stencilInfo.getStencilType() == 3) {
            stencilNode = generateFormStencilSetJson(stencilItemMap, stencilInfo);
        } else {
            // Bpmn
            stencilNode = generateBpmnStencilSetJson(stencilItemMap, stencilInfo);
        }

        // Added after the type-specific root is built, so all three kinds of stencil set carry
        // their info under the same key whichever generator produced the root.
        ObjectNode stencilInfoNode = objectMapper.createObjectNode();
        stencilInfoNode.put("name", stencilInfo.getName());
        stencilInfoNode.put("description", stencilInfo.getDescription());
        stencilInfoNode.put("stencilType", stencilInfo.getStencilType());
        stencilInfoNode.put("contentType", stencilInfo.getContentType());
        stencilNode.put("stencilInfoAttributes", stencilInfoNode);

        return stencilNode;
    }
    
    /**
     * Builds the BPMN stencil set in three parts: property packages (bundled defaults overlaid
     * with the item properties), stencils (the diagram root from the map, then active items, then
     * removed items flagged as such), and a fixed block of cardinality, connection, containment
     * and morphing rules that does not depend on the items.
     */
    public ObjectNode generateBpmnStencilSetJson(Map<String, ObjectNode> stencilItemMap, StencilInfoDefinition stencilInfo) {
        objectMapper.getSerializationConfig().without(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY);

        ObjectNode rootNode = objectMapper.createObjectNode();
        rootNode.put("title", "Process editor");
        rootNode.put("namespace", "http://b3mn.org/stencilset/bpmn2.0#");
        rootNode.put("description", "BPMN process editor");
        ArrayNode propertyArray = objectMapper.createArrayNode();
        rootNode.put("propertyPackages", propertyArray);
        // Starts from the defaults read from stencilset_bpmn.json, keyed by property id; an item
        // property with the same id replaces the default. Because the map is keyed by id, each id
        // produces one package however many items share it. Example: two items that both carry a
        // property with id name produce a single namepackage.
        Map<String, StencilPropertyDefinition> propertyMap = generateBpmProcessPropertyPackages();
        for (BaseStencilItemDefinition item : stencilInfo.getStencilItems()) {
            if (item instanceof BpmnStencilItemDefinition) {
                BpmnStencilItemDefinition bpmnStencilItem = (BpmnStencilItemDefinition) item;
                for (StencilPropertyDefinition property : bpmnStencilItem.getStencilProperties()) {
                    propertyMap.put(property.getId(), property);
                }
            }
        }
        // Properties of removed items are merged as well, so the packages they reference still
        // exist when those items are written further down with the removed flag.
        for (BaseStencilItemDefinition item : stencilInfo.getRemovedStencilItems()) {
            if (item instanceof BpmnStencilItemDefinition) {
                BpmnStencilItemDefinition bpmnStencilItem = (BpmnStencilItemDefinition) item;
                for (StencilPropertyDefinition property : bpmnStencilItem.getStencilProperties()) {
                    propertyMap.put(property.getId(), property);
                }
            }
        }
        // Each property becomes its own package named id plus the suffix package, holding exactly
        // one definition. createItemNode refers to packages with the same suffix, so the two
        // naming rules must stay in step. HashMap iteration means the package order in the output
        // is not fixed.
        for (StencilPropertyDefinition property : propertyMap.values()) {
            ObjectNode propertyNode = objectMapper.createObjectNode();
            propertyArray.add(propertyNode);
            propertyNode.put("name", property.getId() + "package");
            ArrayNode propertyDefArray = objectMapper.createArrayNode();
            propertyNode.put("properties", propertyDefArray);
            propertyDefArray.add(createPropertyNode(property));
        }

        ArrayNode itemArray = objectMapper.createArrayNode();
        rootNode.put("stencils", itemArray);
        
        // Only custom items with a custom icon use the context root; when the property is missing
        // or empty the hardcoded default path is used instead.
        String contextRoot = env.getProperty("server.contextroot");
        if (StringUtils.isEmpty(contextRoot)) {
            contextRoot = "/activiti-app";
        }

        // The diagram root is taken as-is from the earlier nodes and always comes first. It is not
        // rebuilt from the model, because processBpmnStencilSetJson skips any node with mayBeRoot
        // and so never puts the diagram into the model.
        itemArray.add(stencilItemMap.get("BPMNDiagram"));
        // existingItemNode is null for items that had no node before; createItemNode then has
        // nothing to fall back to for view, icon and roles.
        for (BaseStencilItemDefinition stencilItem : stencilInfo.getStencilItems()) {
            ObjectNode existingItemNode = stencilItemMap.get(stencilItem.getId());
            if (stencilItem instanceof BpmnStencilItemDefinition) {
                BpmnStencilItemDefinition bpmnStencilItem = (BpmnStencilItemDefinition) stencilItem;
                itemArray.add(createItemNode(bpmnStencilItem, existingItemNode, contextRoot));
            }
        }
        // Removed items are still written, each marked removed true, so that
        // processBpmnStencilSetJson reads them back into the removed list rather than the active
        // one.
        for (BaseStencilItemDefinition stencilItem : stencilInfo.getRemovedStencilItems()) {
            ObjectNode existingItemNode = stencilItemMap.get(stencilItem.getId());
            if (stencilItem instanceof BpmnStencilItemDefinition) {
                BpmnStencilItemDefinition bpmnStencilItem = (BpmnStencilItemDefinition) stencilItem;
                ObjectNode itemNode = createItemNode(bpmnStencilItem, existingItemNode, contextRoot);
                itemNode.put("removed", true);
                itemArray.add(itemNode);
            }
        }

        ObjectNode rulesNode = objectMapper.createObjectNode();
        rootNode.put("rules", rulesNode);

        ArrayNode cardinalityRulesArray = objectMapper.createArrayNode();
        rulesNode.put("cardinalityRules", cardinalityRulesArray);
        // Start events get an incomingEdges rule and end events an outgoingEdges rule, each
        // limiting SequenceFlow to a maximum of 0 through createCardinalityRuleNode, so a start
        // event accepts no incoming sequence flow and an end event no outgoing one.
        cardinalityRulesArray.add(createCardinalityRuleNode("Startevents_all", false));
        cardinalityRulesArray.add(createCardinalityRuleNode("Endevents_all", true));

        ArrayNode connectionRulesArray = objectMapper.createArrayNode();
        rulesNode.put("connectionRules", connectionRulesArray);
        connectionRulesArray.add(createConnectionRuleNode("SequenceFlow", "sequence_start", "sequence_end"));
        // These two lists are read in parallel by index, giving four pairs: sequence_start to
        // TextAnnotation, sequence_end to TextAnnotation, TextAnnotation to sequence_end, and
        // TextAnnotation to sequence_start. An entry added to only one list would shift every
        // later pair.
        List<String> fromAssociations = new ArrayList<>();
        List<String> toAssociations = new ArrayList<>();
        fromAssociations.add("sequence_start");
        toAssociations.add("TextAnnotation");
        fromAssociations.add("sequence_end");
        toAssociations.add("TextAnnotation");
        fromAssociations.add("TextAnnotation");
        toAssociations.add("sequence_end");
        fromAssociations.add("TextAnnotation");
        toAssociations.add("sequence_start");
        connectionRulesArray.add(createConnectionRuleNode("Association", fromAssociations, toAssociations));
        connectionRulesArray.add(createConnectionRuleNode("IntermediateEventOnActivityBoundary", "Activity", "IntermediateEventOnActivityBoundary"));

        ArrayNode containmentRulesArray = objectMapper.createArrayNode();
        rulesNode.put("containmentRules", containmentRulesArray);
        // The role all lets the diagram root contain any element; the other rules list the
        // specific child roles each container may hold.
        containmentRulesArray.add(createContainmentRuleNode("BPMNDiagram", new String[] { "all" }));
        containmentRulesArray.add(createContainmentRuleNode("SubProcess", new String[] { "sequence_start", "sequence_end",
                "from_task_event", "to_task_event", "EventSubprocess", "TextAnnotation" }));
        containmentRulesArray.add(createContainmentRuleNode("EventSubProcess",
                new String[] { "sequence_start", "sequence_end", "from_task_event", "to_task_event", "TextAnnotation" }));
        containmentRulesArray.add(createContainmentRuleNode("Pool", new String[] { "Lane" }));
        containmentRulesArray.add(createContainmentRuleNode("Lane", new String[] { "sequence_start", "sequence_end",
                "EventSubprocess", "TextAnnotation" }));

        ArrayNode morphingRulesArray = objectMapper.createArrayNode();
        rulesNode.put("morphingRules", morphingRulesArray);
        // Only the activities morph keeps the element bounds when morphing; the other rules omit
        // preserveBounds because createMorphingRuleNode writes it only when true.
        morphingRulesArray.add(createMorphingRuleNode("ActivitiesMorph", "UserTask", true));
        morphingRulesArray.add(createMorphingRuleNode("GatewaysMorph", "ExclusiveGateway", false));
        morphingRulesArray.add(createMorphingRuleNode("StartEventsMorph", "StartNoneEvent", false));
        morphingRulesArray.add(createMorphingRuleNode("EndEventsMorph", "StartNoneEvent", false));
        morphingRulesArray.add(createMorphingRuleNode("CatchEventsMorph", "CatchTimerEvent", false));
        morphingRulesArray.add(createMorphingRuleNode("ThrowEventsMorph", "ThrowNoneEvent", false));
        morphingRulesArray.add(createMorphingRuleNode("TextAnnotation", "TextAnnotation", false));

        return rootNode;
    }
    
    /**
     * Writes each step item into a stepTypes array. Optional text fields appear only when
     * non-empty and boolean flags only when true, which processStepStencilSetJson reads back as
     * null and false. customIconId is written whenever it is non-null, so 0 is kept here, whereas
     * the form and BPMN writers require a value above 0.
     */
    public ObjectNode generateStepStencilSetJson(Map<String, ObjectNode> stencilItemMap, StencilInfoDefinition stencilInfo) {
        ObjectNode rootNode = objectMapper.createObjectNode();
        ArrayNode stepArray = objectMapper.createArrayNode();
        rootNode.put("stepTypes", stepArray);
        
        for (BaseStencilItemDefinition item : stencilInfo.getStencilItems()) {
            if (item instanceof StepStencilItemDefinition) {
                StepStencilItemDefinition stepStencilItem = (StepStencilItemDefinition) item;
                
                ObjectNode stepNode = objectMapper.createObjectNode();
                stepNode.put("id", stepStencilItem.getId());
                stepNode.put("name", stepStencilItem.getName());
                if (StringUtils.isNotEmpty(stepStencilItem.getDescription())) {
                    stepNode.put("description", stepStencilItem.getDescription());
                }
                if (StringUtils.isNotEmpty(stepStencilItem.getIcon())) {
                    stepNode.put("icon", stepStencilItem.getIcon());
                }
                if (StringUtils.isNotEmpty(stepStencilItem.getTemplate())) {
                    stepNode.put("template", stepStencilItem.getTemplate());
                }
                if (stepStencilItem.isContainer()) {
                    stepNode.put("isContainer", true);
                }
                if (stepStencilItem.isAlwaysExpanded()) {
                    stepNode.put("alwaysExpanded", true);
                }
                if (stepStencilItem.getCustomIconId() != null) {
                    stepNode.put("customIconId", stepStencilItem.getCustomIconId());
                }
                if (StringUtils.isNotBlank(stepStencilItem.getGroup())) {
                    stepNode.put("group", stepStencilItem.getGroup());
                }
    
                // backgroundColor is written only when non-empty, while className, expression,
                // delegateExpression, scriptFormat and script are written even when null. On read,
                // processStepStencilSetJson rebuilds the custom item only if backgroundColor is
                // non-empty, so a custom section without a colour does not survive a round trip.
                if (stepStencilItem.getCustomStencilItem() != null) {
                    String backgroundColor = null;
                    if (StringUtils.isNotEmpty(stepStencilItem.getCustomStencilItem().getBackgroundColor())) {
                        backgroundColor = stepStencilItem.getCustomStencilItem().getBackgroundColor();
                    }
                    
                    ObjectNode customNode = objectMapper.createObjectNode();
                    if (backgroundColor != null) {
                        customNode.put("backgroundColor", backgroundColor);
                    }
                    if (StringUtils.isNotEmpty(stepStencilItem.getCustomStencilItem().getCustomType())) {
                        customNode.put("customType", stepStencilItem.getCustomStencilItem().getCustomType());
                    }
                    customNode.put("className", stepStencilItem.getCustomStencilItem().getClassName());
                    customNode.put("expression", stepStencilItem.getCustomStencilItem().getExpression());
                    customNode.put("delegateExpression", stepStencilItem.getCustomStencilItem().getDelegateExpression());
                    customNode.put("scriptFormat", stepStencilItem.getCustomStencilItem().getScriptFormat());
                    customNode.put("script", stepStencilItem.getCustomStencilItem().getScript());
                    customNode.put("asynchronous", stepStencilItem.getCustomStencilItem().isAsynchronous());
                    customNode.put("exclusive", stepStencilItem.getCustomStencilItem().isExclusive());
                    // Listeners without an event are skipped. If every listener lacks one, an
                    // empty executionListeners array is still written because the check is on the
                    // source list, not on the result.
                    if (CollectionUtils.isNotEmpty(stepStencilItem.getCustomStencilItem().getExecutionListeners())) {
                        ArrayNode executionListenerArray = objectMapper.createArrayNode();
                        for (CustomExecutionListenerDefinition executionListener : stepStencilItem.getCustomStencilItem().getExecutionListeners()) {
                            if (StringUtils.isNotEmpty(executionListener.getEvent())) {
                                ObjectNode executionListenerNode = objectMapper.createObjectNode();
                                executionListenerNode.put("event", executionListener.getEvent());
                                executionListenerNode.put("className", executionListener.getClassName());
                                executionListenerNode.put("expression", executionListener.getExpression());
                                executionListenerNode.put("delegateExpression", executionListener.getDelegateExpression());
                                executionListenerNode.put("implementation", executionListener.getImplementation());
                                executionListenerArray.add(executionListenerNode);
                            }
                        }
                        customNode.put("executionListeners", executionListenerArray);
                    }
                    // Variables without a name are dropped in the same way, and an empty variables
                    // array can be written when none of them qualifies.
                    if (CollectionUtils.isNotEmpty(stepStencilItem.getCustomStencilItem().getVariables())) {
                        ArrayNode variableArray = objectMapper.createArrayNode();
                        for (CustomVariableDefinition variable : stepStencilItem.getCustomStencilItem().getVariables()) {
                            if (StringUtils.isNotEmpty(variable.getName())) {
                                ObjectNode variableNode = objectMapper.createObjectNode();
                                variableNode.put("name", variable.getName());
                                variableNode.put("type", variable.getType());
                                variableArray.add(variableNode);
                            }
                        }
                        customNode.put("variables", variableArray);
                    }
                    
                    stepNode.put("custom", customNode);
                }
    
                // Tabs carry their properties in order. hideLabel and placeholder appear only when
                // set, and a custom node only when the property is marked as a custom property.
                if (CollectionUtils.isNotEmpty(stepStencilItem.getTabs())) {
                    ArrayNode tabArray = objectMapper.createArrayNode();
                    stepNode.put("tabs", tabArray);
                    for (StencilTabDefinition tab : stepStencilItem.getTabs()) {
                        ObjectNode tabNode = objectMapper.createObjectNode();
                        tabNode.put("id", tab.getId());
                        tabNode.put("name", tab.getName());
                        if (CollectionUtils.isNotEmpty(tab.getStencilProperties())) {
                            ArrayNode propertyArray = objectMapper.createArrayNode();
                            tabNode.put("properties", propertyArray);
                            for (StencilPropertyDefinition property : tab.getStencilProperties()) {
                                ObjectNode propertyNode = objectMapper.createObjectNode();
                                propertyNode.put("id", property.getId());
                                propertyNode.put("name", property.getName());
                                propertyNode.put("type", property.getType());
                                if (property.isHideLabel()) {
                                    propertyNode.put("hideLabel", true);
                                }
                                if (StringUtils.isNotEmpty(property.getPlaceholder())) {
                                    propertyNode.put("placeholder", property.getPlaceholder());
                                }
                                
                                // Step properties record includeInXML and xmlPropertyName under
                                // custom; on read, any non-null custom node makes the property
                                // custom again.
                                if (property.getCustomStencilProperty() != null && property.getCustomStencilProperty().isCustomProperty()) {
                                    ObjectNode customNode = objectMapper.createObjectNode();
                                    customNode.put("includeInXML", property.getCustomStencilProperty().isIncludeInXML());
                                    customNode.put("xmlPropertyName", property.getCustomStencilProperty().getXmlPropertyName());
                                    propertyNode.put("custom", customNode);
                                }
                                propertyArray.add(propertyNode);
                            }
                        }
                        tabArray.add(tabNode);
                    }
                }
                stepArray.add(stepNode);
            }
        }
        
        return rootNode;
    }
    
    /**
     * Writes each form item into a fieldTypes array. A custom form field puts its id under
     * customType with type set to custom, while a built-in field uses its id as the type;
     * processFormStencilItems reverses this by checking for customType. customIconId is written
     * only when above 0.
     */
    public ObjectNode generateFormStencilSetJson(Map<String, ObjectNode> stencilItemMap, StencilInfoDefinition stencilInfo) {
        ObjectNode rootNode = objectMapper.createObjectNode();
        ArrayNode stepArray = objectMapper.createArrayNode();
        rootNode.put("fieldTypes", stepArray);
        
        for (BaseStencilItemDefinition item : stencilInfo.getStencilItems()) {
            if (item instanceof FormStencilItemDefinition) {
                FormStencilItemDefinition formStencilItem = (FormStencilItemDefinition) item;
                
                ObjectNode fieldNode = objectMapper.createObjectNode();
                if (formStencilItem.isCustomFormField()) {
                    fieldNode.put("type", "custom");
                    fieldNode.put("customType", formStencilItem.getId());
                } else {
                    fieldNode.put("type", formStencilItem.getId());
                }
                fieldNode.put("title", formStencilItem.getName());
                if (StringUtils.isNotEmpty(formStencilItem.getIcon())) {
                    fieldNode.put("icon", formStencilItem.getIcon());
                }
                if (formStencilItem.getCustomIconId() != null && formStencilItem.getCustomIconId() > 0) {
                    fieldNode.put("customIconId", formStencilItem.getCustomIconId());
                }
                if (formStencilItem.isHideFromPalette()) {
                    fieldNode.put("hideFromPalette", true);
                }
                // Width is clamped to at least 1: a width of 0 or 1 is written as 1, and 3 is
                // written as 3. processFormStencilItems applies the same lower bound when reading.
                if (formStencilItem.getWidth() > 1) {
                    fieldNode.put("width", formStencilItem.getWidth());
                } else {
                    fieldNode.put("width", 1);
                }
                if (StringUtils.isNotEmpty(formStencilItem.getTemplate())) {
                    fieldNode.put("template", formStencilItem.getTemplate());
                }
                if (StringUtils.isNotEmpty(formStencilItem.getFormBuilderTemplate())) {
                    fieldNode.put("formBuilderTemplate", formStencilItem.getFormBuilderTemplate());
                }
                if (StringUtils.isNotEmpty(formStencilItem.getComponentControllerCode())) {
                    fieldNode.put("componentControllerCode", formStencilItem.getComponentControllerCode());
                }
                // Both are always written, even when null, and processFormStencilItems supplies
                // value and string as defaults when they come back absent or null.
                fieldNode.put("fieldValue", formStencilItem.getFieldValue());
                fieldNode.put("valueType", formStencilItem.getValueType());
                
                // Only the ids of script files are written; on read they are turned back into full
                // ScriptFileDefinition objects through a map of known script files, and ids not
                // found in that map are dropped.
                List<ScriptFileDefinition> scriptFiles = formStencilItem.getScriptFiles();
                if (CollectionUtils.isNotEmpty(scriptFiles)) {
                    ArrayNode scriptFileArray = objectMapper.createArrayNode();
                    fieldNode.put("scriptFiles", scriptFileArray);
                    for (ScriptFileDefinition scriptFileDefinition : scriptFiles) {
                        ObjectNode fileNode = objectMapper.createObjectNode();
                        fileNode.put("id", scriptFileDefinition.getId());
                        scriptFileArray.add(fileNode);
                    }
                }
                
                if (CollectionUtils.isNotEmpty(formStencilItem.getTabs())) {
                    ArrayNode tabArray = objectMapper.createArrayNode();
                    fieldNode.put("tabs", tabArray);
                    for (StencilTabDefinition tab : formStencilItem.getTabs()) {
                        ObjectNode tabNode = objectMapper.createObjectNode();
                        tabNode.put("id", tab.getId());
                        tabNode.put("name", tab.getName());
                        if (CollectionUtils.isNotEmpty(tab.getStencilProperties())) {
                            ArrayNode propertyArray = objectMapper.createArrayNode();
                            tabNode.put("properties", propertyArray);
                            for (StencilPropertyDefinition property : tab.getStencilProperties()) {
                                ObjectNode propertyNode = objectMapper.createObjectNode();
                                propertyNode.put("id", property.getId());
                                propertyNode.put("name", property.getName());
                                propertyNode.put("type", property.getType());
                                if (property.isHideLabel()) {
                                    propertyNode.put("hideLabel", true);
                                }
                                if (StringUtils.isNotEmpty(property.getPlaceholder())) {
                                    propertyNode.put("placeholder", property.getPlaceholder());
                                }
                                
                                // Form properties keep only a marker flag under custom, with no
                                // XML settings, and processFormStencilItems restores the custom
                                // property only when that flag is true.
                                if (property.getCustomStencilProperty() != null && property.getCustomStencilProperty().isCustomProperty()) {
                                    ObjectNode customNode = objectMapper.createObjectNode();
                                    propertyNode.put("custom", customNode);
                                    customNode.put("isCustomProperty", true);
                                }
                                propertyArray.add(propertyNode);
                            }
                        }
                        tabArray.add(tabNode);
                    }
                }
                
                stepArray.add(fieldNode);
            }
        }
        
        return rootNode;
    }
    
    /**
     * Uses the same type dispatch as generateStencilSetJson. Results are added to the given
     * stencilInfo rather than returned, so the caller must pass an object whose stencil type and,
     * for forms, stencil set id are already set.
     */
    public void processStencilSetJson(JsonNode stencilSetNode, StencilInfoDefinition stencilInfo) {
        if (stencilInfo.getStencilType() == 2) {
            processStepStencilSetJson(stencilSetNode, stencilInfo);
        } else if (stencilInfo.getStencilType() == 3) {
            processFormStencilSetJson(stencilSetNode, stencilInfo);
        } else {
            // BPMN
            processBpmnStencilSetJson(stencilSetNode, stencilInfo);
        }
    }
    
    /**
     * Deploy variant of form parsing: the caller supplies the script file map directly, so no
     * repository lookup by stencil set id takes place.
     */
    public void processFormStencilSetJsonForDeploy(JsonNode stencilSetNode, StencilInfoDefinition stencilInfo, 
                    Map<Long, AbstractScriptFile> scriptFileMap) {
        processFormStencilItems(stencilSetNode, stencilInfo, scriptFileMap);
    }
    
    /**
     * Runs in two passes. The first collects every property package into a map from the full
     * package name, suffix included, to its definitions; the second reads each stencil and
     * resolves its package names against that map. The packages must therefore be fully read
     * before any stencil is handled.
     */
    public void processBpmnStencilSetJson(JsonNode stencilSetNode, StencilInfoDefinition stencilInfo) {
        JsonNode propertyArrayNode = stencilSetNode.get("propertyPackages");
        Map<String, List<StencilPropertyDefinition>> propertyMap = new HashMap<>();
        if (propertyArrayNode != null) {
            for (JsonNode propertyNode : propertyArrayNode) {
                JsonNode nameNode = propertyNode.get("name");
                if (nameNode != null && nameNode.isNull() == false) {
                    String name = nameNode.asText();
                    JsonNode propertyDefsNode = propertyNode.get("properties");
                    if (propertyDefsNode != null && propertyDefsNode.isNull() == false) {
                        for (JsonNode propertyDefNode : propertyDefsNode) {
                            // Looks up the list already held for this package or starts a new one,
                            // then puts it back, so a package with several definitions ends up
                            // with all of them under one name.
                            List<StencilPropertyDefinition> properties = null;
                            if (propertyMap.containsKey(name)) {
                                properties = propertyMap.get(name);
                            } else {
                                properties = new ArrayList<>();
                            }
                            
                            StencilPropertyDefinition property = new StencilPropertyDefinition();
                            // Each property definition must carry id, title, type and value, since
                            // get returns null for a missing field and asText is then called on
                            // that result.
                            property.setId(propertyDefNode.get("id").asText());
                            property.setName(propertyDefNode.get("title").asText());
                            property.setType(propertyDefNode.get("type").asText());
                            property.setValue(propertyDefNode.get("value").asText());
                            
                            JsonNode descriptionNode = propertyDefNode.get("description");
                            if (descriptionNode != null && descriptionNode.isNull() == false) {
                                property.setDescription(descriptionNode.asText());
                            }
                            JsonNode refToViewNode = propertyDefNode.get("refToView");
                            if (refToViewNode != null && refToViewNode.isNull() == false) {
                                property.setRefToView(refToViewNode.asText());
                            }
                            JsonNode customNode = propertyDefNode.get("custom");
                            // Any non-null custom node marks the property as custom, and both of
                            // its settings fall back to false and null when absent.
                            if (customNode != null && customNode.isNull() == false) {
                                CustomStencilPropertyDefinition customProperty = new CustomStencilPropertyDefinition();
                                customProperty.setCustomProperty(true);
                                customProperty.setIncludeInXML(getJsonBooleanValue(customNode, "includeInXML"));
                                customProperty.setXmlPropertyName(getJsonStringValue(customNode, "xmlPropertyName"));
                                property.setCustomStencilProperty(customProperty);
                            }
                            
                            properties.add(property);
                            propertyMap.put(name, properties);
                        }
                    }
                }
            }
        }

        JsonNode itemArrayNode = stencilSetNode.get("stencils");
        if (itemArrayNode != null) {
            for (JsonNode itemNode : itemArrayNode) {
                // Any node with a non-null mayBeRoot is skipped. createItemNode sets that flag for
                // the diagram group, and the diagram root itself is reused from the earlier nodes
                // rather than stored in the model.
                JsonNode isRootNode = itemNode.get("mayBeRoot");
                if (isRootNode != null && isRootNode.isNull() == false) {
                    // The stencil set includes the BPMN diagram, that is not an actual item, so skipping when reading the stencil json
                    continue;
                }

                BpmnStencilItemDefinition item = new BpmnStencilItemDefinition();
                item.setId(itemNode.get("id").asText());
                item.setName(itemNode.get("title").asText());
                item.setType(itemNode.get("type").asText());
                JsonNode descriptionNode = itemNode.get("description");
                if (descriptionNode != null && descriptionNode.isNull() == false) {
                    item.setDescription(descriptionNode.asText());
                }
                
                item.setIcon(getJsonStringValue(itemNode, "icon"));
                // Missing removed reads as false; this flag decides at the end whether the item
                // joins the active list or the removed list.
                item.setRemoved(getJsonBooleanValue(itemNode, "removed"));
                item.setCustomIconId(getJsonLongObjectValue(itemNode, "customIconId"));
                
                JsonNode customNode = itemNode.get("custom");
                // A custom item is rebuilt only when backgroundColor is non-empty. createItemNode
                // always writes one, falling back to a default colour, so custom items it produced
                // pass this check.
                if (customNode != null) {
                    String backgroundColor = getJsonStringValue(customNode, "backgroundColor");
                    if (StringUtils.isNotEmpty(backgroundColor)) {
                        
                        CustomStencilItemDefinition customItem = new CustomStencilItemDefinition();
                        customItem.setBackgroundColor(backgroundColor);
                        customItem.setCustomType(getJsonStringValue(customNode, "customType"));
                        customItem.setClassName(getJsonStringValue(customNode, "className"));
                        customItem.setExpression(getJsonStringValue(customNode, "expression"));
                        customItem.setDelegateExpression(getJsonStringValue(customNode, "delegateExpression"));
                        customItem.setScriptFormat(getJsonStringValue(customNode, "scriptFormat"));
                        customItem.setScript(getJsonStringValue(customNode, "script"));
                        customItem.setAsynchronous(getJsonBooleanValue(customNode, "asynchronous"));
                        customItem.setExclusive(getJsonBooleanValue(customNode, "exclusive"));

                        JsonNode executionListenersNode = customNode.get("executionListeners");
                        if (executionListenersNode != null && executionListenersNode.isNull() == false && executionListenersNode.size() > 0) {
                            for (JsonNode listenerNode : executionListenersNode) {
                                CustomExecutionListenerDefinition executionListenerDef = new CustomExecutionListenerDefinition();
                                executionListenerDef.setEvent(getJsonStringValue(listenerNode, "event"));
                                executionListenerDef.setClassName(getJsonStringValue(listenerNode, "className"));
                                executionListenerDef.setExpression(getJsonStringValue(listenerNode, "expression"));
                                executionListenerDef.setDelegateExpression(getJsonStringValue(listenerNode, "delegateExpression"));
                                executionListenerDef.setImplementation(getJsonStringValue(listenerNode, "implementation"));
                                customItem.addExecutionListener(executionListenerDef);
                            }
                        }
                        
                        JsonNode variablesNode = customNode.get("variables");
                        if (variablesNode != null && variablesNode.isNull() == false && variablesNode.size() > 0) {
                            for (JsonNode variableNode : variablesNode) {
                                CustomVariableDefinition variableDef = new CustomVariableDefinition();
                                variableDef.setName(getJsonStringValue(variableNode, "name"));
                                variableDef.setType(getJsonStringValue(variableNode, "type"));
                                customItem.addVariable(variableDef);
                            }
                        }
                        
                        item.setCustomStencilItem(customItem);
                    }
                }
                
                JsonNode groupArrayNode = itemNode.get("groups");
                // Only the first group is kept; createItemNode always writes exactly one group, so
                // a single group survives a round trip.
                if (groupArrayNode != null && groupArrayNode.size() > 0 && groupArrayNode.get(0) != null && groupArrayNode.get(0).isNull() == false) {
                    item.setGroup(groupArrayNode.get(0).asText());
                }
                
                // Package names that are not in the map are skipped silently, so a stencil that
                // refers to an unknown package just gets fewer properties.
                JsonNode propertyPackageArrayNode = itemNode.get("propertyPackages");
                if (propertyPackageArrayNode != null) {
                    for (JsonNode propertyNode : propertyPackageArrayNode) {
                        String property = propertyNode.asText();
                        if (propertyMap.containsKey(property)) {
                            item.getStencilProperties().addAll(propertyMap.get(property));
                        }
                    }
                }
                // Hidden packages are added as copies flagged removed. Copying keeps the shared
                // definitions in the map unflagged, so another stencil that lists the same package
                // as visible is not affected. createItemNode later routes removed properties back
                // into hiddenPropertyPackages.
                JsonNode hiddenPropertyPackageArrayNode = itemNode.get("hiddenPropertyPackages");
                if (hiddenPropertyPackageArrayNode != null) {
                    for (JsonNode propertyNode : hiddenPropertyPackageArrayNode) {
                        String property = propertyNode.asText();
                        if (propertyMap.containsKey(property)) {
                            List<StencilPropertyDefinition> hiddenProperties = propertyMap.get(property);
                            for (StencilPropertyDefinition stencilPropertyRepresentation : hiddenProperties) {
                                StencilPropertyDefinition hiddenPropertyDef = copyPropertyDefinition(stencilPropertyRepresentation);
                                hiddenPropertyDef.setRemoved(true);
                                item.getStencilProperties().add(hiddenPropertyDef);
                            }
                        }
                    }
                }

                if (item.isRemoved()) {
                    stencilInfo.addRemovedStencilItem(item);
                } else {
                    stencilInfo.addStencilItem(item);
                }
            }
        }
        
    }
    
    /**
     * Each step type must have id and name, since asText is called on them directly; every other
     * field goes through helpers that give null or false when the field is absent.
     */
    public void processStepStencilSetJson(JsonNode stencilSetNode, StencilInfoDefinition stencilInfo) {
        JsonNode stepTypesNode = stencilSetNode.get("stepTypes");
        if (stepTypesNode != null) {
            for (JsonNode stepTypeNode : stepTypesNode) {
                StepStencilItemDefinition item = new StepStencilItemDefinition();
                item.setId(stepTypeNode.get("id").asText());
                item.setName(stepTypeNode.get("name").asText());
                
                item.setDescription(getJsonStringValue(stepTypeNode, "description"));
                item.setIcon(getJsonStringValue(stepTypeNode, "icon"));
                item.setCustomIconId(getJsonLongObjectValue(stepTypeNode, "customIconId"));
                item.setTemplate(getJsonStringValue(stepTypeNode, "template"));
                item.setContainer(getJsonBooleanValue(stepTypeNode, "isContainer"));
                item.setAlwaysExpanded(getJsonBooleanValue(stepTypeNode, "alwaysExpanded"));
                item.setGroup(getJsonStringValue(stepTypeNode, "group"));
                
                // Same rule as for BPMN items: the custom item is rebuilt only when
                // backgroundColor is non-empty, otherwise the custom section is ignored.
                JsonNode customNode = stepTypeNode.get("custom");
                if (customNode != null) {
                    String backgroundColor = getJsonStringValue(customNode, "backgroundColor");
                    if (StringUtils.isNotEmpty(backgroundColor)) {
                        
                        CustomStencilItemDefinition customItem = new CustomStencilItemDefinition();
                        customItem.setBackgroundColor(backgroundColor);
                        customItem.setCustomType(getJsonStringValue(customNode, "customType"));
                        customItem.setClassName(getJsonStringValue(customNode, "className"));
                        customItem.setExpression(getJsonStringValue(customNode, "expression"));
                        customItem.setDelegateExpression(getJsonStringValue(customNode, "delegateExpression"));
                        customItem.setScriptFormat(getJsonStringValue(customNode, "scriptFormat"));
                        customItem.setScript(getJsonStringValue(customNode, "script"));
                        customItem.setAsynchronous(getJsonBooleanValue(customNode, "asynchronous"));
                        customItem.setExclusive(getJsonBooleanValue(customNode, "exclusive"));

                        JsonNode executionListenersNode = customNode.get("executionListeners");
                        if (executionListenersNode != null && executionListenersNode.isNull() == false && executionListenersNode.size() > 0) {
                            for (JsonNode listenerNode : executionListenersNode) {
                                CustomExecutionListenerDefinition executionListenerDef = new CustomExecutionListenerDefinition();
                                executionListenerDef.setEvent(getJsonStringValue(listenerNode, "event"));
                                executionListenerDef.setClassName(getJsonStringValue(listenerNode, "className"));
                                executionListenerDef.setExpression(getJsonStringValue(listenerNode, "expression"));
                                executionListenerDef.setDelegateExpression(getJsonStringValue(listenerNode, "delegateExpression"));
                                executionListenerDef.setImplementation(getJsonStringValue(listenerNode, "implementation"));
                                customItem.addExecutionListener(executionListenerDef);
                            }
                        }
                        
                        JsonNode variablesNode = customNode.get("variables");
                        if (variablesNode != null && variablesNode.isNull() == false && variablesNode.size() > 0) {
                            for (JsonNode variableNode : variablesNode) {
                                CustomVariableDefinition variableDef = new CustomVariableDefinition();
                                variableDef.setName(getJsonStringValue(variableNode,  "name"));
                                variableDef.setType(getJsonStringValue(variableNode,  "type"));
                                customItem.addVariable(variableDef);
                            }
                        }
                        
                        item.setCustomStencilItem(customItem);
                    }
                }
                
                // Tab id and name are read with asText directly and so must be present, while
                // property fields use the null-tolerant helpers.
                JsonNode tabsNode = stepTypeNode.get("tabs");
                if (tabsNode != null) {
                    for (JsonNode tabNode : tabsNode) {
                        StencilTabDefinition tab = new StencilTabDefinition();
                        tab.setId(tabNode.get("id").asText());
                        tab.setName(tabNode.get("name").asText());
                        JsonNode propertiesNode = tabNode.get("properties");
                        if (propertiesNode != null) {
                            for (JsonNode propertyNode : propertiesNode) {
                                StencilPropertyDefinition property = new StencilPropertyDefinition();
                                property.setId(getJsonStringValue(propertyNode, "id"));
                                property.setName(getJsonStringValue(propertyNode, "name"));
                                property.setType(getJsonStringValue(propertyNode, "type"));
                                property.setHideLabel(getJsonBooleanValue(propertyNode, "hideLabel"));
                                property.setPlaceholder(getJsonStringValue(propertyNode, "placeholder"));
                                
                                JsonNode customPropertyNode = propertyNode.get("custom");
                                // Any non-null custom node marks the property as custom, matching
                                // what generateStepStencilSetJson writes for such properties.
                                if (customPropertyNode != null && customPropertyNode.isNull() == false) {
                                    CustomStencilPropertyDefinition customProperty = new CustomStencilPropertyDefinition();
                                    customProperty.setCustomProperty(true);
                                    customProperty.setIncludeInXML(getJsonBooleanValue(customPropertyNode, "includeInXML"));
                                    customProperty.setXmlPropertyName(getJsonStringValue(customPropertyNode, "xmlPropertyName"));
                                    property.setCustomStencilProperty(customProperty);
                                }
                                tab.addStencilProperty(property);
                            }
                        }
                        item.addTab(tab);
                    }
                }
                stencilInfo.addStencilItem(item);
            }
        }
    }
    
    /**
     * Builds the script file map from the stencil set's stored script files, keeping only those
     * whose script type equals 1; files with a null type are skipped. The map is then used to
     * resolve the script file ids referenced by form fields.
     */
    public void processFormStencilSetJson(JsonNode stencilSetNode, StencilInfoDefinition stencilInfo) {
        List<ScriptFile> scriptFiles = scriptFilesRepository.findByStencilSetId(stencilInfo.getStencilSetId());
        Map<Long, AbstractScriptFile> scriptFileMap = new HashMap<>(); 
        if (CollectionUtils.isNotEmpty(scriptFiles)) {
            for (ScriptFile scriptFile : scriptFiles) {
                if (scriptFile.getScriptType() != null && 1 == scriptFile.getScriptType().intValue()) {
                    scriptFileMap.put(scriptFile.getId(), scriptFile);
                }
            }
        }
        processFormStencilItems(stencilSetNode, stencilInfo, scriptFileMap);
    }
    
    /**
     * Returns an empty list when no stencil set has this id or its JSON cannot be parsed (the
     * parse error is logged). Otherwise it collects XML-relevant properties per package, then
     * builds a CustomStencilItem for every stencil or step type that has a custom section,
     * attaching only the qualifying properties of the packages it lists.
     */
    public List<CustomStencilItem> getCustomStencilItems(Long stencilSetId) {
        List<CustomStencilItem> customItems = new ArrayList<>();
        Optional<StencilSet> stencilSetOptional = stencilSetRepository.findById(stencilSetId);
        if (stencilSetOptional.isPresent()) {
            StencilSet stencilSet = stencilSetOptional.get();
            JsonNode stencilSetNode = null;
            try {
                stencilSetNode = objectMapper.readTree(stencilSet.getStencilSetJson());
            } catch (Exception e) {
                log.error("Error reading stencil set json for id " + stencilSetId, e);
                return customItems;
            }
            
            JsonNode propertyArrayNode = stencilSetNode.get("propertyPackages");
            Map<String, List<CustomStencilProperty>> propertyMap = new HashMap<>();
            if (propertyArrayNode != null) {
                for (JsonNode propertyNode : propertyArrayNode) {
                    JsonNode nameNode = propertyNode.get("name");
                    if (nameNode != null && nameNode.isNull() == false) {
                        String name = nameNode.asText();
                        JsonNode propertyDefsNode = propertyNode.get("properties");
                        if (propertyDefsNode != null && propertyDefsNode.isNull() == false) {
                            for (JsonNode propertyDefNode : propertyDefsNode) {
                                // A package enters the map only once one of its properties
                                // qualifies, so a package with no qualifying property is never
                                // matched later.
                                List<CustomStencilProperty> properties = null;
                                if (propertyMap.containsKey(name)) {
                                    properties = propertyMap.get(name);
                                } else {
                                    properties = new ArrayList<>();
                                }
                                
                                CustomStencilProperty property = new CustomStencilProperty();
                                property.setId(propertyDefNode.get("id").asText());
                                property.setType(propertyDefNode.get("type").asText());
                                
                                JsonNode customNode = propertyDefNode.get("custom");
                                if (customNode != null && customNode.isNull() == false) {
                                    // A property qualifies only if includeInXML is true and the
                                    // XML property name is non-empty. Example: includeInXML false
                                    // leaves xmlPropertyName unset, so the property is dropped
                                    // even when the JSON names one.
                                    boolean includeInXML = getJsonBooleanValue(customNode, "includeInXML");
                                    if (includeInXML) {
                                        property.setXmlPropertyName(getJsonStringValue(customNode, "xmlPropertyName"));
                                    }
                                    
                                    if (StringUtils.isNotEmpty(property.getXmlPropertyName())) {
                                        properties.add(property);
                                        propertyMap.put(name, properties);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            JsonNode itemArrayNode = stencilSetNode.get("stencils");
            // Falls back to stepTypes when stencils is missing or empty, so both BPMN and step
            // stencil sets can be scanned with the same loop.
            if (itemArrayNode == null || itemArrayNode.size() == 0) {
                itemArrayNode = stencilSetNode.get("stepTypes");
            }
            if (itemArrayNode != null) {
                for (JsonNode itemNode : itemArrayNode) {
                    // Any custom field that is present counts, even a JSON null, and unlike the
                    // process methods there is no backgroundColor check; each such item must have
                    // an id.
                    JsonNode customNode = itemNode.get("custom");
                    if (customNode != null) {
                        String id = itemNode.get("id").asText();
                        String customType = getJsonStringValue(customNode, "customType");
                        String className = getJsonStringValue(customNode, "className");
                        String expression = getJsonStringValue(customNode, "expression");
                        String delegateExpression = getJsonStringValue(customNode, "delegateExpression");
                        String scriptFormat = getJsonStringValue(customNode, "scriptFormat");
                        String script = getJsonStringValue(customNode, "script");
                        boolean asynchronous = getJsonBooleanValue(customNode, "asynchronous");
                        boolean exclusive = getJsonBooleanValue(customNode, "exclusive");
                        
                        JsonNode executionListenerArray = customNode.get("executionListeners");
                        
                        CustomStencilItem item = new CustomStencilItem();
                        item.setId(id);
                        if (StringUtils.isNotEmpty(customType)) {
                            item.setCustomType(customType);
                        }
                        // Only one implementation is kept, in priority order: className first,
                        // then expression, then delegateExpression. Example: with both className
                        // and expression set, only className is stored. When the first two are
                        // empty, delegateExpression is set even if it is null.
                        if (StringUtils.isNotEmpty(className)) {
                            item.setClassName(className);
                        } else if (StringUtils.isNotEmpty(expression)) {
                            item.setExpression(expression);
                        } else {
                            item.setDelegateExpression(delegateExpression);
                        }
                        
                        if (StringUtils.isNotEmpty(scriptFormat)) {
                            item.setScriptFormat(scriptFormat);
                        }
                        
                        if (StringUtils.isNotEmpty(script)) {
                            item.setScript(script);
                        }
                        
                        item.setAsynchronous(asynchronous);
                        item.setExclusive(exclusive);
                        
                        item.setBackgroundColor(getJsonStringValue(customNode, "backgroundColor"));
                        item.setIconId(getJsonLongObjectValue(itemNode, "customIconId"));
                        
                        // Listeners are read only when the field is a non-null array; each
                        // listener copies event, className, expression and delegateExpression.
                        if (executionListenerArray != null && executionListenerArray.isNull() == false && executionListenerArray.isArray()) {
                            for (JsonNode executionListenerNode : executionListenerArray) {
                                CustomExecutionListener executionListener = new CustomExecutionListener();
                                executionListener.setEvent(getJsonStringValue(executionListenerNode, "event"));
                                executionListener.setClassName(getJsonStringValue(executionListenerNode, "className"));
                                executionListener.setExpression(getJsonStringValue(executionListenerNode, "expression"));
                                executionListener.setDelegateExpression(getJsonStringValue(executionListenerNode, "delegateExpression"));
                                
                                item.addExecutionListener(executionListener);
                            }
                        }
                        
                        // Only packages present in the filtered map contribute, so each item ends
                        // up with just the properties that carry an XML property name.
                        JsonNode propertyPackageArrayNode = itemNode.get("propertyPackages");
                        if (propertyPackageArrayNode != null) {
                            for (JsonNode propertyNode : propertyPackageArrayNode) {
                                String property = propertyNode.asText();
                                if (propertyMap.containsKey(property)) {
                                    item.getStencilProperties().addAll(propertyMap.get(property));
                                }
                            }
                        }
                        
                        customItems.add(item);
                    }
                }
            }
        }
        return customItems;
    }
    
    /**
     * Maps each stencil id to its node, cast to ObjectNode and not copied, so changes to a
     * returned node change the given tree. A later stencil with the same id replaces an earlier
     * one. generateBpmnStencilSetJson uses this map for the diagram root and for view, icon and
     * roles.
     */
    public Map<String, ObjectNode> getStencilItemsFromJson(JsonNode stencilSetNode) {
        Map<String, ObjectNode> itemMap = new HashMap<>();
        
        JsonNode itemArrayNode = stencilSetNode.get("stencils");
        if (itemArrayNode != null) {
            for (JsonNode itemNode : itemArrayNode) {
                itemMap.put(itemNode.get("id").asText(), (ObjectNode) itemNode);
            }
        }
        
        return itemMap;
    }
    
    /**
     * Shared by the editor and deploy paths; it differs only in where the script file map comes
     * from. Unlike the step parser, tab and property fields all go through the null-tolerant
     * helpers, so a missing id or name gives null instead of failing.
     */
    protected void processFormStencilItems(JsonNode stencilSetNode, StencilInfoDefinition stencilInfo, Map<Long, AbstractScriptFile> scriptFileMap) {
        JsonNode fieldTypesNode = stencilSetNode.get("fieldTypes");
        if (fieldTypesNode != null) {
            for (JsonNode fieldTypeNode : fieldTypesNode) {
                FormStencilItemDefinition item = new FormStencilItemDefinition();
                
                String customType = getJsonStringValue(fieldTypeNode, "customType");
                // A non-empty customType takes precedence: it becomes the id and marks the field
                // as custom. Otherwise type is the id, reversing what generateFormStencilSetJson
                // writes.
                if (StringUtils.isNotEmpty(customType)) {
                    item.setId(getJsonStringValue(fieldTypeNode, "customType"));
                    item.setCustomFormField(true);
                } else {
                    item.setId(getJsonStringValue(fieldTypeNode, "type"));
                }
                item.setName(getJsonStringValue(fieldTypeNode, "title"));
                item.setDescription(getJsonStringValue(fieldTypeNode, "description"));
                item.setIcon(getJsonStringValue(fieldTypeNode, "icon"));
                item.setCustomIconId(getJsonLongObjectValue(fieldTypeNode, "customIconId"));
                item.setHideFromPalette(getJsonBooleanValue(fieldTypeNode, "hideFromPalette"));
                // A missing width reads as 0 through getJsonIntValue and is then raised to 1, the
                // same minimum the generator writes.
                item.setWidth(getJsonIntValue(fieldTypeNode, "width"));
                if (item.getWidth() < 1) {
                    item.setWidth(1);
                }
                
                // The three-argument helper supplies value and string as defaults when these
                // fields are absent or JSON null.
                item.setFieldValue(getJsonStringValue(fieldTypeNode, "fieldValue", "value"));
                item.setValueType(getJsonStringValue(fieldTypeNode, "valueType", "string"));
                item.setTemplate(getJsonStringValue(fieldTypeNode, "template"));
                item.setFormBuilderTemplate(getJsonStringValue(fieldTypeNode, "formBuilderTemplate"));
                item.setComponentControllerCode(getJsonStringValue(fieldTypeNode, "componentControllerCode"));
                
                JsonNode scriptFileArray = fieldTypeNode.get("scriptFiles");
                if (scriptFileArray != null && !scriptFileArray.isNull()) {
                    for (JsonNode scriptFileNode : scriptFileArray) {
                        JsonNode fileIdNode = scriptFileNode.get("id");
                        // Only ids present in the map are kept, so a reference to a file of
                        // another script type or another stencil set is dropped. asLong turns
                        // non-numeric text into 0, which matches only if 0 is a key.
                        if (fileIdNode != null && !fileIdNode.isNull() && scriptFileMap.containsKey(fileIdNode.asLong())) {
                            AbstractScriptFile scriptFile = scriptFileMap.get(fileIdNode.asLong());
                            ScriptFileDefinition fileDef = new ScriptFileDefinition(scriptFile);
                            item.addScriptFile(fileDef);
                        }
                    }
                }
                
                JsonNode tabsNode = fieldTypeNode.get("tabs");
                if (tabsNode != null) {
                    for (JsonNode tabNode : tabsNode) {
                        StencilTabDefinition tab = new StencilTabDefinition();
                        tab.setId(getJsonStringValue(tabNode, "id"));
                        tab.setName(getJsonStringValue(tabNode, "name"));
                        JsonNode propertiesNode = tabNode.get("properties");
                        if (propertiesNode != null) {
                            for (JsonNode propertyNode : propertiesNode) {
                                StencilPropertyDefinition property = new StencilPropertyDefinition();
                                property.setId(getJsonStringValue(propertyNode, "id"));
                                property.setName(getJsonStringValue(propertyNode, "name"));
                                property.setType(getJsonStringValue(propertyNode, "type"));
                                property.setHideLabel(getJsonBooleanValue(propertyNode, "hideLabel"));
                                property.setPlaceholder(getJsonStringValue(propertyNode, "placeholder"));
                                
                                JsonNode customPropertyNode = propertyNode.get("custom");
                                if (customPropertyNode != null && customPropertyNode.isNull() == false) {
                                    JsonNode customPropertyValueNode = customPropertyNode.get("isCustomProperty");
                                    // Only a literal true marks the property custom; booleanValue
                                    // gives false for any non-boolean node.
                                    if (customPropertyValueNode != null && customPropertyValueNode.isNull() == false && customPropertyValueNode.booleanValue()) {
                                        CustomStencilPropertyDefinition customProperty = new CustomStencilPropertyDefinition();
                                        customProperty.setCustomProperty(true);
                                        property.setCustomStencilProperty(customProperty);
                                    }
                                }
                                
                                tab.addStencilProperty(property);
                            }
                        }
                        item.addTab(tab);
                    }
                }

                stencilInfo.addStencilItem(item);
            }
        }
    }
    
    /** Helper methods begin */
    
    protected ObjectNode createItemNode(BpmnStencilItemDefinition stencilItem, ObjectNode existingItemNode, String contextRoot) {
        // Builds one BPMN stencil. description defaults to an empty string, a diagram group sets
        // mayBeRoot and hide (which makes the parser skip the node), an edge type gets the
        // sequence flow layout, and the pool id gets the pool layout.
        ObjectNode itemNode = objectMapper.createObjectNode();
        itemNode.put("type", stencilItem.getType());
        itemNode.put("id", stencilItem.getId());
        itemNode.put("title", stencilItem.getName());
        if (StringUtils.isNotEmpty(stencilItem.getDescription())) {
            itemNode.put("description", stencilItem.getDescription());
        } else {
            itemNode.put("description", "");
        }
        // The groups array always holds exactly one element, the item's group, even when that
        // group is null.
        ArrayNode groupArray = objectMapper.createArrayNode();
        groupArray.add(stencilItem.getGroup());
        itemNode.put("groups", groupArray);
        if ("diagram".equalsIgnoreCase(stencilItem.getGroup())) {
            itemNode.put("mayBeRoot", true);
            itemNode.put("hide", true);
        }

        if ("edge".equalsIgnoreCase(stencilItem.getType())) {
            ArrayNode layoutTypeArray = objectMapper.createArrayNode();
            itemNode.put("layout", layoutTypeArray);
            ObjectNode layoutTypeNode = objectMapper.createObjectNode();
            layoutTypeArray.add(layoutTypeNode);
            layoutTypeNode.put("type", "layout.bpmn2_0.sequenceflow");
        }
        
        if ("pool".equalsIgnoreCase(stencilItem.getId())) {
            ArrayNode layoutTypeArray = objectMapper.createArrayNode();
            itemNode.put("layout", layoutTypeArray);
            ObjectNode layoutTypeNode = objectMapper.createObjectNode();
            layoutTypeArray.add(layoutTypeNode);
            layoutTypeNode.put("type", "layout.bpmn2_0.pool");
        }

        ArrayNode propertyRefArray = objectMapper.createArrayNode();
        itemNode.put("propertyPackages", propertyRefArray);
        
        ArrayNode hiddenPropertyRefArray = objectMapper.createArrayNode();
        itemNode.put("hiddenPropertyPackages", hiddenPropertyRefArray);
        
        // Properties are split by their removed flag into visible and hidden package references,
        // using the same id plus package suffix as the package list. Example: a removed property
        // with id name adds namepackage to hiddenPropertyPackages.
        for (StencilPropertyDefinition propertyOrder : stencilItem.getStencilProperties()) {
            if (propertyOrder.isRemoved()) {
                hiddenPropertyRefArray.add(propertyOrder.getId() + "package");
            } else {
                propertyRefArray.add(propertyOrder.getId() + "package");
            }
        }

        if (stencilItem.getCustomIconId() != null && stencilItem.getCustomIconId() > 0) {
            itemNode.put("customIconId", stencilItem.getCustomIconId());
        }

        // For custom items the view is generated rather than reused. Three cases (a Script task
        // custom type, a visible multiinstance_type property, or neither) are each combined with
        // whether a custom icon is set, giving six generators. Example: icon id 7 with a visible
        // multiinstance_type calls the service task generator with colour, 7 and the context root.
        if (stencilItem.getCustomStencilItem() != null) {
            String backgroundColor = "#f9f9f9";
            if (StringUtils.isNotEmpty(stencilItem.getCustomStencilItem().getBackgroundColor())) {
                backgroundColor = stencilItem.getCustomStencilItem().getBackgroundColor();
            }
            
            // A multiinstance_type property that is marked removed does not count, so a hidden
            // multi-instance setting selects the no-multi-instance view.
            boolean hasMultiInstanceType = false;
            for (StencilPropertyDefinition property : stencilItem.getStencilProperties()) {
                if ("multiinstance_type".equalsIgnoreCase(property.getId())) {
                    if (property.isRemoved() == false) {
                        hasMultiInstanceType = true;
                        break;
                    }
                }
            }

            // Relies on customIconId having been written just above, which happens only for ids
            // above 0, so this block must stay after that step.
            if (itemNode.has("customIconId")) {
                if ("Script task".equals(stencilItem.getCustomStencilItem().getCustomType())) {
                    itemNode.put("view", StencilItemSvgUtil.generateScriptTaskSvgWithCustomIconAndBackgroundColor(backgroundColor, String.valueOf(stencilItem.getCustomIconId()), contextRoot));
                } else if (hasMultiInstanceType) {
                    itemNode.put("view", StencilItemSvgUtil.generateServiceTaskWithCustomIconAndBackgroundColor(backgroundColor, String.valueOf(stencilItem.getCustomIconId()), contextRoot));
                } else {
                    itemNode.put("view", StencilItemSvgUtil.generateServiceTaskNoMultiInstanceWithCustomIconAndBackgroundColor(backgroundColor, String.valueOf(stencilItem.getCustomIconId()), contextRoot));
                }
                
            } else {
                if ("Script task".equals(stencilItem.getCustomStencilItem().getCustomType())) {
                    itemNode.put("view", StencilItemSvgUtil.generateScriptTaskSvgWithCustomBackgroundColor(backgroundColor));
                } else if (hasMultiInstanceType) {
                    itemNode.put("view", StencilItemSvgUtil.generateServiceTaskSvgWithCustomBackgroundColor(backgroundColor));
                } else {
                    itemNode.put("view", StencilItemSvgUtil.generateServiceTaskNoMultiInstanceSvgWithCustomBackgroundColor(backgroundColor));
                }
            }
            // Custom items always get this fixed role list, which also stops the fallback below
            // from copying roles from the earlier node.
            itemNode.put("roles", createCustomRolesProperty());
            
            ObjectNode customNode = objectMapper.createObjectNode();
            // Always written, falling back to the default colour, because both parsers rebuild the
            // custom item only when backgroundColor is non-empty.
            customNode.put("backgroundColor", backgroundColor);
            if (StringUtils.isNotEmpty(stencilItem.getCustomStencilItem().getCustomType())) {
                customNode.put("customType", stencilItem.getCustomStencilItem().getCustomType());
            }
            customNode.put("className", stencilItem.getCustomStencilItem().getClassName());
            customNode.put("expression", stencilItem.getCustomStencilItem().getExpression());
            customNode.put("delegateExpression", stencilItem.getCustomStencilItem().getDelegateExpression());
            customNode.put("scriptFormat", stencilItem.getCustomStencilItem().getScriptFormat());
            customNode.put("script", stencilItem.getCustomStencilItem().getScript());
            customNode.put("asynchronous", stencilItem.getCustomStencilItem().isAsynchronous());
            customNode.put("exclusive", stencilItem.getCustomStencilItem().isExclusive());
            
            if (CollectionUtils.isNotEmpty(stencilItem.getCustomStencilItem().getExecutionListeners())) {
                ArrayNode executionListenerArray = objectMapper.createArrayNode();
                for (CustomExecutionListenerDefinition executionListener : stencilItem.getCustomStencilItem().getExecutionListeners()) {
                    if (StringUtils.isNotEmpty(executionListener.getEvent())) {
                        ObjectNode executionListenerNode = objectMapper.createObjectNode();
                        executionListenerNode.put("event", executionListener.getEvent());
                        executionListenerNode.put("className", executionListener.getClassName());
                        executionListenerNode.put("expression", executionListener.getExpression());
                        executionListenerNode.put("delegateExpression", executionListener.getDelegateExpression());
                        executionListenerNode.put("implementation", executionListener.getImplementation());
                        executionListenerArray.add(executionListenerNode);
                    }
                }
                customNode.put("executionListeners", executionListenerArray);
            }
            
            if (CollectionUtils.isNotEmpty(stencilItem.getCustomStencilItem().getVariables())) {
                ArrayNode variableArray = objectMapper.createArrayNode();
                for (CustomVariableDefinition variable : stencilItem.getCustomStencilItem().getVariables()) {
                    if (StringUtils.isNotEmpty(variable.getName())) {
                        ObjectNode variableNode = objectMapper.createObjectNode();
                        variableNode.put("name", variable.getName());
                        variableNode.put("type", variable.getType());
                        variableArray.add(variableNode);
                    }
                }
                customNode.put("variables", variableArray);
            }
            itemNode.put("custom", customNode);
            
        }

        // For items that had a node before, view and roles are copied only when this method did
        // not set them, so custom items keep their generated values, while icon is always taken
        // from the earlier node.
        if (existingItemNode != null) {
            if (itemNode.has("view") == false) {
                itemNode.put("view", existingItemNode.get("view"));
            }
            itemNode.put("icon", existingItemNode.get("icon"));
            if (itemNode.has("roles") == false) {
                itemNode.put("roles", existingItemNode.get("roles"));
            }
        }
        
        return itemNode;
    }
    
    /**
     * Role list given to every custom item; it places the item in the activity, sequence flow and
     * activity morph roles used by the rules in generateBpmnStencilSetJson.
     */
    protected ArrayNode createCustomRolesProperty() {
        ArrayNode roleArray = objectMapper.createArrayNode();
        roleArray.add("Activity");
        roleArray.add("sequence_start");
        roleArray.add("sequence_end");
        roleArray.add("ActivitiesMorph");
        roleArray.add("all");
        return roleArray;
    }
    
    /**
     * Writes one property definition for a package. value and description fall back to empty
     * strings, popular is always true, and a custom node with the XML settings is added only for
     * properties marked as custom.
     */
    protected ObjectNode createPropertyNode(StencilPropertyDefinition property) {
        ObjectNode propertyNode = objectMapper.createObjectNode();
        propertyNode.put("id", property.getId());
        propertyNode.put("type", property.getType());
        propertyNode.put("title", property.getName());
        if (property.getValue() != null) {
            propertyNode.put("value", property.getValue());
        } else {
            propertyNode.put("value", "");
        }
        if (StringUtils.isNotEmpty(property.getDescription())) {
            propertyNode.put("description", property.getDescription());
        } else {
            propertyNode.put("description", "");
        }
        propertyNode.put("popular", true);
        
        if (StringUtils.isNotEmpty(property.getRefToView())) {
            propertyNode.put("refToView", property.getRefToView());
        }
        
        if (property.getCustomStencilProperty() != null && property.getCustomStencilProperty().isCustomProperty()) {
            ObjectNode customNode = objectMapper.createObjectNode();
            customNode.put("includeInXML", property.getCustomStencilProperty().isIncludeInXML());
            customNode.put("xmlPropertyName", property.getCustomStencilProperty().getXmlPropertyName());
            propertyNode.put("custom", customNode);
        }
        return propertyNode;
    }
    
    /**
     * Copies field by field so that processBpmnStencilSetJson can set the removed flag on the copy
     * while the shared definition in its package map stays unchanged.
     */
    protected StencilPropertyDefinition copyPropertyDefinition(StencilPropertyDefinition toCopy) {
        StencilPropertyDefinition result = new StencilPropertyDefinition();
        result.setId(toCopy.getId());
        result.setName(toCopy.getName());
        result.setDescription(toCopy.getDescription());
        result.setPlaceholder(toCopy.getPlaceholder());
        result.setRefToView(toCopy.getRefToView());
        result.setType(toCopy.getType());
        result.setValue(toCopy.getValue());
        result.setHideLabel(toCopy.isHideLabel());
        result.setRemoved(toCopy.isRemoved());
        
        result.setCustomStencilProperty(toCopy.getCustomStencilProperty());
        
        return result;
    }
    
    /**
     * Returns the default when the field is absent or JSON null; otherwise asText converts the
     * node, so a number 5 is returned as the text 5.
     */
    protected String getJsonStringValue(JsonNode parentNode, String name, String defaultValue) {
        String value = defaultValue;
        JsonNode node = parentNode.get(name);
        if (node != null && node.isNull() == false) {
            value = node.asText();
        }
        return value;
    }
    
    /**
     * Same as the three-argument version with a null default, so callers must allow for a null
     * result.
     */
    protected String getJsonStringValue(JsonNode parentNode, String name) {
        String value = null;
        JsonNode node = parentNode.get(name);
        if (node != null && node.isNull() == false) {
            value = node.asText();
        }
        return value;
    }
    
    /**
     * Returns false when the field is absent or JSON null; otherwise Jackson's asBoolean converts
     * the node.
     */
    protected boolean getJsonBooleanValue(JsonNode parentNode, String name) {
        boolean value = false;
        JsonNode node = parentNode.get(name);
        if (node != null && node.isNull() == false) {
            value = node.asBoolean();
        }
        return value;
    }
    
    /**
     * Returns 0 when the field is absent or JSON null, and asInt also gives 0 for non-numeric
     * text; the int is boxed on return, so the result is never null.
     */
    protected Integer getJsonIntValue(JsonNode parentNode, String name) {
        int value = 0;
        JsonNode node = parentNode.get(name);
        if (node != null && node.isNull() == false) {
            value = node.asInt();
        }
        return value;
    }
    
    /**
     * Returns null rather than 0 when the field is absent or JSON null, which keeps an unset icon
     * id distinct from a stored 0.
     */
    protected Long getJsonLongObjectValue(JsonNode parentNode, String name) {
        Long value = null;
        JsonNode node = parentNode.get(name);
        if (node != null && node.isNull() == false) {
            value = node.asLong();
        }
        return value;
    }

    /**
     * Writes one edge rule limiting SequenceFlow to a maximum of 0; the flag only picks whether it
     * goes under outgoingEdges or incomingEdges.
     */
    protected ObjectNode createCardinalityRuleNode(String rolename, boolean outgoing) {
        ObjectNode ruleNode = objectMapper.createObjectNode();
        ruleNode.put("role", rolename);

        ArrayNode edgesArray = objectMapper.createArrayNode();
        if (outgoing) {
            ruleNode.put("outgoingEdges", edgesArray);
        } else {
            ruleNode.put("incomingEdges", edgesArray);
        }

        edgesArray.add(createEdgeRuleNode("SequenceFlow", 0));

        return ruleNode;
    }

    protected ObjectNode createEdgeRuleNode(String rolename, int maximum) {
        ObjectNode ruleNode = objectMapper.createObjectNode();
        ruleNode.put("role", rolename);
        ruleNode.put("maximum", maximum);
        return ruleNode;
    }

    /**
     * Pairs the lists by index, so toList must be at least as long as fromList, since each from
     * value is matched with toList.get at the same index.
     */
    protected ObjectNode createConnectionRuleNode(String rolename, List<String> fromList, List<String> toList) {
        ObjectNode ruleNode = objectMapper.createObjectNode();
        ruleNode.put("role", rolename);

        ArrayNode connectsArray = objectMapper.createArrayNode();
        ruleNode.put("connects", connectsArray);
        for (int i = 0; i < fromList.size(); i++) {
            connectsArray.add(createConnectionRuleNode(fromList.get(i), toList.get(i)));
        }

        return ruleNode;
    }

    /**
     * Same rule shape with a single from and to pair.
     */
    protected ObjectNode createConnectionRuleNode(String rolename, String from, String to) {
        ObjectNode ruleNode = objectMapper.createObjectNode();
        ruleNode.put("role", rolename);

        ArrayNode connectsArray = objectMapper.createArrayNode();
        ruleNode.put("connects", connectsArray);
        connectsArray.add(createConnectionRuleNode(from, to));

        return ruleNode;
    }

    /**
     * to is always written as an array with one role, even though the rule format allows several
     * targets.
     */
    protected ObjectNode createConnectionRuleNode(String from, String to) {
        ObjectNode ruleNode = objectMapper.createObjectNode();
        ruleNode.put("from", from);
        ArrayNode toArray = objectMapper.createArrayNode();
        toArray.add(to);
        ruleNode.put("to", toArray);
        return ruleNode;
    }

    /**
     * Child roles are written in the order given.
     */
    protected ObjectNode createContainmentRuleNode(String rolename, String[] childRoles) {
        ObjectNode ruleNode = objectMapper.createObjectNode();
        ruleNode.put("role", rolename);

        ArrayNode containsArray = objectMapper.createArrayNode();
        ruleNode.put("contains", containsArray);

        for (String child : childRoles) {
            containsArray.add(child);
        }

        return ruleNode;
    }

    /**
     * preserveBounds is written only when true and left out otherwise.
     */
    protected ObjectNode createMorphingRuleNode(String rolename, String baseMorph, boolean preserveBounds) {
        ObjectNode ruleNode = objectMapper.createObjectNode();
        ruleNode.put("role", rolename);

        ArrayNode morphArray = objectMapper.createArrayNode();
        morphArray.add(baseMorph);
        ruleNode.put("baseMorphs", morphArray);

        if (preserveBounds) {
            ruleNode.put("preserveBounds", true);
        }

        return ruleNode;
    }

    /**
     * Reads the bundled stencilset_bpmn.json and keeps, for each package, only its first property,
     * keyed by property id. Any failure, such as a missing resource or field, is logged and the
     * entries collected so far are returned, which may be none. textValue gives null for non-text
     * nodes.
     */
    protected Map<String, StencilPropertyDefinition> generateBpmProcessPropertyPackages() {
        Map<String, StencilPropertyDefinition> propertyMap = new HashMap<>();
        try {
            JsonNode stencilNode = objectMapper.readTree(getClass().getClassLoader().getResourceAsStream("stencilset_bpmn.json"));
            JsonNode propertyPackagesNode = stencilNode.get("propertyPackages");
            if (propertyPackagesNode.isArray()) {
                for (JsonNode objNode : propertyPackagesNode) {
                    JsonNode propertiesNode = objNode.get("properties");
                    // Packages with an empty or non-array properties field are skipped, and any
                    // properties after the first are ignored; the generator itself writes exactly
                    // one property per package.
                    if (propertiesNode.isArray() && propertiesNode.size() > 0) {
                        StencilPropertyDefinition propertyDefinition = new StencilPropertyDefinition();
                        JsonNode node = propertiesNode.get(0);
                        propertyDefinition.setId(node.get("id").textValue());
                        propertyDefinition.setName(node.get("title").textValue());
                        propertyDefinition.setDescription(node.get("description").textValue());
                        propertyDefinition.setType(node.get("type").textValue());
                        propertyDefinition.setValue(node.get("value").textValue());

                        propertyMap.put(propertyDefinition.getId(), propertyDefinition);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error reading propertyPackages from bpmn stencil set json", e);
        }
        return propertyMap;
    }
}
