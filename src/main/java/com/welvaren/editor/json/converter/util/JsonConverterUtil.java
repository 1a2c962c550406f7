package com.welvaren.editor.json.converter.util;

import com.welvaren.service.editor.scope.resolve.KickstartProcessResolver;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lookups in the editors' JSON: the references a BPMN model makes to forms, decision tables and
 * sub-process models, and the activity maps of BPMN and step-based models.
 */
public class JsonConverterUtil {

    /** An activity found in the JSON: its element id, its editor resource id and the node found. */
    public static class JsonLookupResult {

        protected String id;
        protected String resourceId;
        protected JsonNode jsonNode;

        public JsonLookupResult(String id, String resourceId, JsonNode jsonNode) {
            this.id = id;
            this.resourceId = resourceId;
            this.jsonNode = jsonNode;
        }

        public String getId() {
            return id;
        }

        public String getResourceId() {
            return resourceId;
        }

        public JsonNode getJsonNode() {
            return jsonNode;
        }
    }

    /** The value of properties.name, or null. */
    public static JsonNode getProperty(String name, JsonNode objectNode) {
        JsonNode properties = objectNode != null ? objectNode.get("properties") : null;
        if (properties != null && properties.has(name) && !properties.get(name).isNull()) {
            return properties.get(name);
        }
        return null;
    }

    /** The element id of a shape: properties.overrideid when set, else its resource id. */
    public static String getElementId(JsonNode shape) {
        JsonNode overrideId = getProperty("overrideid", shape);
        if (overrideId != null && overrideId.isTextual() && !overrideId.asText().isEmpty()) {
            return overrideId.asText();
        }
        return shape.path("resourceId").asText(null);
    }

    public static List<JsonLookupResult> getBpmnProcessModelFormReferences(JsonNode modelNode) {
        return getShapePropertyValues(modelNode, "formreference", null);
    }

    public static List<JsonLookupResult> getBpmnProcessModelDecisionTableReferences(JsonNode modelNode) {
        return getShapePropertyValues(modelNode, "decisiontaskdecisiontablereference", null);
    }

    public static List<JsonLookupResult> getBpmnProcessModelSubProcessReferences(JsonNode modelNode) {
        return getShapePropertyValues(modelNode, "subprocessreference", "SubProcessCollapsed");
    }

    /** The values of a property of all shapes (of one stencil, if given), nested ones included. */
    protected static List<JsonLookupResult> getShapePropertyValues(JsonNode modelNode, String property, String stencilId) {
        List<JsonLookupResult> result = new ArrayList<>();
        for (JsonNode shape : getAllShapes(modelNode)) {
            JsonNode value = getProperty(property, shape);
            if (value != null && value.isObject()
                    && (stencilId == null || stencilId.equals(shape.path("stencil").path("id").asText()))) {
                result.add(new JsonLookupResult(getElementId(shape), shape.path("resourceId").asText(null), value));
            }
        }
        return result;
    }

    protected static List<JsonNode> getAllShapes(JsonNode node) {
        List<JsonNode> shapes = new ArrayList<>();
        JsonNode childShapes = node != null ? node.get("childShapes") : null;
        if (childShapes != null) {
            for (JsonNode shape : childShapes) {
                shapes.add(shape);
                shapes.addAll(getAllShapes(shape));
            }
        }
        return shapes;
    }

    /** The activities of a BPMN model with the flows between them and the sub-processes holding them. */
    public static ActivityReferenceMap getBpmnProcessActivityReferenceMap(JsonNode modelNode) {
        ActivityReferenceMap map = new ActivityReferenceMap();
        addBpmnShapes(modelNode, null, map);
        return map;
    }

    protected static void addBpmnShapes(JsonNode container, String parentResourceId, ActivityReferenceMap map) {
        JsonNode childShapes = container != null ? container.get("childShapes") : null;
        if (childShapes == null) {
            return;
        }
        for (JsonNode shape : childShapes) {
            String resourceId = shape.path("resourceId").asText(null);
            if (resourceId == null) {
                continue;
            }
            map.addActivity(new JsonLookupResult(getElementId(shape), resourceId, shape), parentResourceId);
            for (JsonNode outgoing : shape.path("outgoing")) {
                map.addFlow(resourceId, outgoing.path("resourceId").asText());
            }
            addBpmnShapes(shape, resourceId, map);
        }
    }

    /**
     * The steps of a step-based model. Steps run in list order, so each step follows the one before
     * it; steps in a choice or a container follow the step that holds them. The start form, if any,
     * comes before the first step.
     */
    public static ActivityReferenceMap getStepModelActivityReferenceMap(JsonNode modelNode) {
        ActivityReferenceMap map = new ActivityReferenceMap();
        String startForm = null;
        if (modelNode != null && modelNode.has("startForm")) {
            startForm = KickstartProcessResolver.CACHE_KEY_START_FORM;
            map.addActivity(new JsonLookupResult(startForm, startForm, modelNode.get("startForm")), null);
        }
        addSteps(modelNode != null ? modelNode.get("steps") : null, startForm, map);
        return map;
    }

    protected static String addSteps(JsonNode steps, String previousId, ActivityReferenceMap map) {
        if (steps == null) {
            return previousId;
        }
        String previous = previousId;
        for (JsonNode step : steps) {
            String id = step.path("id").asText(null);
            if (id == null) {
                continue;
            }
            map.addActivity(new JsonLookupResult(id, id, step), null);
            if (previous != null) {
                map.addFlow(previous, id);
            }
            for (JsonNode choice : step.path("choices")) {
                addSteps(choice.get("steps"), id, map);
            }
            addSteps(step.get("childSteps"), id, map);
            previous = id;
        }
        return previous;
    }

    static Map<String, JsonLookupResult> newMap() {
        return new LinkedHashMap<>();
    }
}
