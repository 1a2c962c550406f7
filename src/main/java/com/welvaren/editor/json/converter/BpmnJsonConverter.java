/*
 * Converts process editor JSON into a BpmnModel in three steps: prepareShapes walks a copy of the
 * JSON, rewrites custom stencils to standard ones and records one completion callback per element
 * id; the Activiti converter then builds the model from the rewritten JSON; and complete runs each
 * callback on the element with the same id, descending into sub-processes. The completions map and
 * the path set are shared by all recursive prepareShapes calls. Callbacks only read values
 * captured during preparation, so the order is fixed: prepare, convert, complete.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.converter.util.JsonConverterUtil;
import com.welvaren.editor.json.custom.CustomExecutionListener;
import com.welvaren.editor.json.custom.CustomStencilItem;
import com.welvaren.editor.json.custom.CustomStencilProperty;
import com.welvaren.editor.json.custom.ProcessJSONRepresentation;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.apache.commons.lang3.StringUtils;

/**
 * Process editor JSON to BpmnModel. The served Activiti converter does the standard elements; this
 * class first rewrites what it does not know into standard shapes and then completes the elements
 * made from them: custom stencil items of the stencil set become service or script tasks, collapsed
 * sub-processes get the referenced model's shapes inlined, decision tasks call the decision
 * delegate with the referenced table's key, the own task types call their delegates, and a form
 * reference becomes the form key (the form model id).
 */
public class BpmnJsonConverter {

    /**
     * Matched in prepareShapes and rewritten to the standard SubProcess stencil, with the
     * referenced model's shapes inlined.
     */
    public static final String STENCIL_COLLAPSED_SUB_PROCESS = "SubProcessCollapsed";

    /**
     * Checked after the custom items, the collapsed sub-process and the decision task, so a custom
     * stencil item with one of these ids takes precedence.
     */
    protected static final Map<String, String> DELEGATE_TASKS = new HashMap<>();

    static {
        DELEGATE_TASKS.put("RestCallTask", RestCallTaskJsonConverter.DELEGATE_EXPRESSION);
        DELEGATE_TASKS.put("GenerateDocumentTask", GenerateDocumentTaskJsonConverter.DELEGATE_EXPRESSION);
        DELEGATE_TASKS.put("StoreEntityTask", StoreEntityTaskJsonConverter.DELEGATE_EXPRESSION);
    }

    /**
     * modelId, version, lastUpdated and stencilSetId describe the model for the caller; the result
     * depends on the JSON, the custom items and the two maps only. The given JSON is not changed.
     */
    public BpmnModel convertToBpmnModel(JsonNode modelNode, Long modelId, int modelVersion, Date lastUpdated, Long stencilSetId,
            List<CustomStencilItem> customStencilItems, Map<Long, ProcessJSONRepresentation> subProcessMap,
            Map<Long, JsonNode> decisionTableMap, boolean isEnterpriseUser) {

        // With a duplicate id, the later item replaces the earlier one. A null list gives an empty
        // map, so no shape is treated as a custom item.
        Map<String, CustomStencilItem> itemMap = new HashMap<>();
        if (customStencilItems != null) {
            for (CustomStencilItem item : customStencilItems) {
                itemMap.put(item.getId(), item);
            }
        }
        // The copy takes all rewriting and inlining. modelNode must be an object node, or the
        // implicit cast to ObjectNode fails.
        ObjectNode editorJson = modelNode.deepCopy();
        // One completion per element id. A later put for the same id replaces the earlier
        // callback.
        Map<String, Consumer<FlowElement>> completions = new LinkedHashMap<>();
        // Holds the ids of the models being inlined on the current branch. Seeding it with the
        // model's own id stops a sub-process that references its parent model from inlining that
        // model.
        Set<Long> path = new HashSet<>();
        if (modelId != null) {
            path.add(modelId);
        }
        // Must run before the conversion, because the Activiti converter only accepts the standard
        // stencils this step writes.
        prepareShapes(editorJson.get("childShapes"), itemMap, subProcessMap, decisionTableMap, completions, path);

        BpmnModel bpmnModel = new org.activiti.editor.language.json.converter.BpmnJsonConverter().convertToBpmnModel(editorJson);
        for (org.activiti.bpmn.model.Process process : bpmnModel.getProcesses()) {
            // Elements with no entry in completions are left exactly as the converter built them.
            complete(process.getFlowElements(), completions);
            // Registers the flow elements found by type search in the process's id lookup, so
            // elements nested in inlined sub-processes can be found by id.
            process.findFlowElementsOfType(FlowElement.class).forEach(process::addFlowElementToMap);
        }
        return bpmnModel;
    }

    protected void prepareShapes(JsonNode shapes, Map<String, CustomStencilItem> itemMap, Map<Long, ProcessJSONRepresentation> subProcessMap,
            Map<Long, JsonNode> decisionTableMap, Map<String, Consumer<FlowElement>> completions, Set<Long> path) {
        // A missing or non-array childShapes ends the recursion for this branch.
        if (shapes == null || !shapes.isArray()) {
            return;
        }
        for (JsonNode node : shapes) {
            if (!node.isObject()) {
                continue;
            }
            ObjectNode shape = (ObjectNode) node;
            // A missing stencil id yields an empty string, which matches no branch, so the shape
            // is only recursed into.
            String stencilId = shape.path("stencil").path("id").asText();
            // Completions are keyed by this id, so it must equal the id the converter gives the
            // element, or complete never finds the callback.
            String elementId = JsonConverterUtil.getElementId(shape);

            if (itemMap.containsKey(stencilId)) {
                CustomStencilItem item = itemMap.get(stencilId);
                // Only the custom type "Script task" becomes a ScriptTask; any other type, null
                // included, becomes a ServiceTask.
                boolean script = "Script task".equals(item.getCustomType());
                setStencil(shape, script ? "ScriptTask" : "ServiceTask");
                Map<String, String> fields = new LinkedHashMap<>();
                for (CustomStencilProperty property : item.getStencilProperties()) {
                    JsonNode value = BpmnJsonConverterUtil.getProperty(property.getId(), shape);
                    // Values are read now, from the shape before conversion. A missing property
                    // gives "", a text or number gives its text, and an object gives its JSON
                    // text: {"a":1} becomes "{\"a\":1}".
                    fields.put(property.getXmlPropertyName(), value == null ? "" : value.isValueNode() ? value.asText() : value.toString());
                }
                completions.put(elementId, element -> completeCustomItem(element, item, fields));

            } else if (STENCIL_COLLAPSED_SUB_PROCESS.equals(stencilId)) {
                setStencil(shape, "SubProcess");
                JsonNode reference = BpmnJsonConverterUtil.getProperty("subprocessreference", shape);
                // A reference without an id gives null, which skips inlining and later marks the
                // element subprocess-id-missing.
                Long referenceId = reference != null && reference.hasNonNull("id") ? reference.get("id").asLong() : null;
                ProcessJSONRepresentation referenced = referenceId != null && subProcessMap != null ? subProcessMap.get(referenceId) : null;
                // A model on the current path is not inlined again, which ends a reference cycle.
                if (referenced != null && !path.contains(referenceId)) {
                    // Deep-copied, so the referenced model's JSON stays unchanged and two
                    // inlinings of the same model never share nodes.
                    JsonNode innerShapes = referenced.getEditorJson().path("childShapes").deepCopy();
                    // The copy's ids get this element's id in front, so two copies of one model keep
                    // distinct element ids; references to shapes outside the copy stay as they are.
                    Set<String> innerIds = new HashSet<>();
                    // findParents("stencil") returns every object with a stencil key at any depth,
                    // so nested shapes are covered too. For element "sub1", overrideid "task2"
                    // becomes "sub1-task2".
                    for (JsonNode inner : innerShapes.findParents("stencil")) {
                        innerIds.add(inner.path("resourceId").asText());
                        String overrideId = inner.path("properties").path("overrideid").asText();
                        if (StringUtils.isNotEmpty(overrideId)) {
                            ((ObjectNode) inner.get("properties")).put("overrideid", elementId + "-" + overrideId);
                        }
                    }
                    // The second pass catches both the shapes and the objects referring to them,
                    // such as outgoing or target. resourceId "sid-5" becomes "sub1-sid-5" only if
                    // "sid-5" belongs to the copy.
                    for (JsonNode idNode : innerShapes.findParents("resourceId")) {
                        if (innerIds.contains(idNode.get("resourceId").asText())) {
                            ((ObjectNode) idNode).put("resourceId", elementId + "-" + idNode.get("resourceId").asText());
                        }
                    }
                    // Added before the recursion and removed after it, so only ancestors block a
                    // model. Siblings may each inline the same model. The inner shapes use the
                    // referenced model's own custom items; a null map becomes an empty one.
                    path.add(referenceId);
                    prepareShapes(innerShapes, referenced.getCustomStencilItemMap() != null ? referenced.getCustomStencilItemMap() : new HashMap<>(),
                            subProcessMap, decisionTableMap, completions, path);
                    path.remove(referenceId);
                    // Replaces whatever children the collapsed shape had with the prepared copy.
                    shape.set("childShapes", innerShapes);
                }
                // Added whether or not inlining happened: with a cycle or an unresolved id the
                // element still gets subprocess-id; with no id it gets the missing marker.
                completions.put(elementId, element -> element.addExtensionElement(referenceId != null
                        ? BpmnJsonConverterUtil.createModelerTextExtensionElement(BpmnJsonConverterUtil.MODELER_PREFIX, "subprocess-id", String.valueOf(referenceId))
                        : BpmnJsonConverterUtil.createModelerTextExtensionElement(BpmnJsonConverterUtil.MODELER_PREFIX, "subprocess-id-missing", "true")));
                // Skips the generic recursion below. The inlined shapes were already prepared in
                // the recursive call above.
                continue;

            } else if ("DecisionTask".equals(stencilId)) {
                setStencil(shape, "ServiceTask");
                // The reference is captured now and resolved against decisionTableMap only when
                // the element is completed.
                JsonNode reference = BpmnJsonConverterUtil.getProperty("decisiontaskdecisiontablereference", shape);
                completions.put(elementId, element -> completeDecisionTask((ServiceTask) element, reference, decisionTableMap));

            } else if (DELEGATE_TASKS.containsKey(stencilId)) {
                String delegateExpression = DELEGATE_TASKS.get(stencilId);
                setStencil(shape, "ServiceTask");
                completions.put(elementId, element -> setDelegateExpression((ServiceTask) element, delegateExpression));

            } else if ("StartNoneEvent".equals(stencilId) || "UserTask".equals(stencilId)) {
                // Only a reference with a non-null id sets a form key, and the key is that id as
                // text: id 42 gives form key "42".
                JsonNode reference = BpmnJsonConverterUtil.getProperty("formreference", shape);
                if (reference != null && reference.hasNonNull("id")) {
                    String formKey = reference.get("id").asText();
                    completions.put(elementId, element -> {
                        // Checked with instanceof because the callback is looked up by id alone.
                        // Any other element type is left unchanged.
                        if (element instanceof UserTask) {
                            ((UserTask) element).setFormKey(formKey);
                        } else if (element instanceof StartEvent) {
                            ((StartEvent) element).setFormKey(formKey);
                        }
                    });
                }
            }
            // Reaches shapes nested in ordinary containers, such as expanded sub-processes or
            // lanes.
            prepareShapes(shape.get("childShapes"), itemMap, subProcessMap, decisionTableMap, completions, path);
        }
    }

    protected void setStencil(ObjectNode shape, String stencilId) {
        // putObject replaces the whole stencil object, so only the new id remains.
        ObjectNode stencil = shape.putObject("stencil");
        stencil.put("id", stencilId);
    }

    protected void complete(java.util.Collection<FlowElement> flowElements, Map<String, Consumer<FlowElement>> completions) {
        for (FlowElement element : flowElements) {
            Consumer<FlowElement> completion = completions.get(element.getId());
            if (completion != null) {
                completion.accept(element);
            }
            if (element instanceof SubProcess) {
                // Depth-first, so callbacks also reach elements inside sub-processes at any depth,
                // inlined ones included.
                complete(((SubProcess) element).getFlowElements(), completions);
            }
        }
    }

    protected void completeCustomItem(FlowElement element, CustomStencilItem item, Map<String, String> fields) {
        if (element instanceof ServiceTask) {
            ServiceTask task = (ServiceTask) element;
            task.setExtensionId(item.getId());
            // Precedence is class, then expression, then delegate expression. With none of them
            // set, the implementation the converter produced stays.
            if (StringUtils.isNotEmpty(item.getClassName())) {
                task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
                task.setImplementation(item.getClassName());
            } else if (StringUtils.isNotEmpty(item.getExpression())) {
                task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION);
                task.setImplementation(item.getExpression());
            } else if (StringUtils.isNotEmpty(item.getDelegateExpression())) {
                task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
                task.setImplementation(item.getDelegateExpression());
            }
            // Fields are appended after any existing ones. They are skipped only for expression
            // tasks, so a delegate expression or class gets every stencil property as a string
            // field.
            if (!ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION.equals(task.getImplementationType())) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    FieldExtension fieldExtension = new FieldExtension();
                    fieldExtension.setFieldName(field.getKey());
                    fieldExtension.setStringValue(field.getValue());
                    task.getFieldExtensions().add(fieldExtension);
                }
            }
        } else if (element instanceof ScriptTask) {
            ScriptTask task = (ScriptTask) element;
            // The script task records the item id as a modeler extension element, while the
            // service task records it through setExtensionId.
            element.addExtensionElement(BpmnJsonConverterUtil.createModelerTextExtensionElement(
                    BpmnJsonConverterUtil.MODELER_PREFIX, "activiti-extension-id", item.getId()));
            if (StringUtils.isNotEmpty(item.getScriptFormat())) {
                task.setScriptFormat(item.getScriptFormat());
            }
            if (StringUtils.isNotEmpty(item.getScript())) {
                task.setScript(item.getScript());
            }
        }
        if (element instanceof FlowNode) {
            FlowNode node = (FlowNode) element;
            // notExclusive is set only for asynchronous items. A synchronous node keeps its
            // previous exclusive setting.
            node.setAsynchronous(item.isAsynchronous());
            if (item.isAsynchronous()) {
                node.setNotExclusive(!item.isExclusive());
            }
        }
        // A listener is skipped when its event is empty or when it has none of class, expression
        // or delegate expression; the precedence is the same as for the task.
        for (CustomExecutionListener listener : item.getExecutionListeners()) {
            if (StringUtils.isEmpty(listener.getEvent())) {
                continue;
            }
            ActivitiListener activitiListener = new ActivitiListener();
            activitiListener.setEvent(listener.getEvent());
            if (StringUtils.isNotEmpty(listener.getClassName())) {
                activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
                activitiListener.setImplementation(listener.getClassName());
            } else if (StringUtils.isNotEmpty(listener.getExpression())) {
                activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION);
                activitiListener.setImplementation(listener.getExpression());
            } else if (StringUtils.isNotEmpty(listener.getDelegateExpression())) {
                activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
                activitiListener.setImplementation(listener.getDelegateExpression());
            } else {
                continue;
            }
            element.getExecutionListeners().add(activitiListener);
        }
    }

    /**
     * The table's key goes into the field decisionTableReferenceKey when the referenced table was
     * resolved; the reference itself is kept in the extension element decisiontable-reference.
     */
    protected void completeDecisionTask(ServiceTask task, JsonNode reference, Map<Long, JsonNode> decisionTableMap) {
        // Set before the reference check, so a decision task without a table reference still runs
        // the decision delegate.
        setDelegateExpression(task, DecisionTaskJsonConverter.DELEGATE_EXPRESSION);
        if (reference == null || !reference.hasNonNull("id")) {
            return;
        }
        Long tableId = reference.get("id").asLong();
        JsonNode table = decisionTableMap != null ? decisionTableMap.get(tableId) : null;
        // asText(null) returns null for a missing key, so the key field is only written when the
        // table has a non-empty key. Index 0 puts it before any other field.
        if (table != null && StringUtils.isNotEmpty(table.path("key").asText(null))) {
            FieldExtension keyField = new FieldExtension();
            keyField.setFieldName("decisionTableReferenceKey");
            keyField.setStringValue(table.get("key").asText());
            task.getFieldExtensions().add(0, keyField);
        }
        // Written whenever the reference has an id, even if the table was not found. A missing
        // name leaves the name attribute null.
        ExtensionElement referenceElement = BpmnJsonConverterUtil.createModelerNodeExtensionElement("decisiontable-reference");
        addAttribute(referenceElement, "decisiontablereferenceid", String.valueOf(tableId));
        addAttribute(referenceElement, "decisiontablereferencename", reference.path("name").asText(null));
        task.addExtensionElement(referenceElement);
    }

    protected void addAttribute(ExtensionElement element, String name, String value) {
        ExtensionAttribute attribute = new ExtensionAttribute(BpmnJsonConverterUtil.MODELER_NAMESPACE, name);
        attribute.setNamespacePrefix(BpmnJsonConverterUtil.MODELER_PREFIX);
        attribute.setValue(value);
        element.addAttribute(attribute);
    }

    protected void setDelegateExpression(ServiceTask task, String delegateExpression) {
        // Clears the type the element had, so the task is described by the delegate expression
        // alone.
        task.setType(null);
        task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
        task.setImplementation(delegateExpression);
    }
}
