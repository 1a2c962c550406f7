package com.welvaren.model.editor.form;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a form field into its representation class. The "fieldType" property names the class
 * (its simple name); without a known "fieldType" the "type" value decides ("container",
 * "dynamic-table", "amount", "hyperlink", "upload", "dropdown", "radio-buttons", "typeahead"), and
 * any other field becomes a plain {@link FormFieldRepresentation}. When a subclass is asked for
 * and the JSON names a class that is not one, the asked class is used.
 */
public class FormFieldRepresentationDeserializer extends StdDeserializer<FormFieldRepresentation> implements ContextualDeserializer {

    private static final long serialVersionUID = 1L;

    protected static final Map<String, Class<? extends FormFieldRepresentation>> CLASSES_BY_FIELD_TYPE = new HashMap<>();
    protected static final Map<String, Class<? extends FormFieldRepresentation>> CLASSES_BY_TYPE = new HashMap<>();

    static {
        registerFieldType(FormFieldRepresentation.class);
        registerFieldType(ContainerRepresentation.class);
        registerFieldType(DynamicTableRepresentation.class);
        registerFieldType(AmountFieldRepresentation.class);
        registerFieldType(AttachFileFieldRepresentation.class);
        registerFieldType(RestFieldRepresentation.class);
        registerFieldType(HyperlinkRepresentation.class);

        CLASSES_BY_TYPE.put("container", ContainerRepresentation.class);
        CLASSES_BY_TYPE.put("dynamic-table", DynamicTableRepresentation.class);
        CLASSES_BY_TYPE.put("amount", AmountFieldRepresentation.class);
        CLASSES_BY_TYPE.put("hyperlink", HyperlinkRepresentation.class);
        CLASSES_BY_TYPE.put("upload", AttachFileFieldRepresentation.class);
        CLASSES_BY_TYPE.put("dropdown", RestFieldRepresentation.class);
        CLASSES_BY_TYPE.put("radio-buttons", RestFieldRepresentation.class);
        CLASSES_BY_TYPE.put("typeahead", RestFieldRepresentation.class);
    }

    protected static void registerFieldType(Class<? extends FormFieldRepresentation> fieldClass) {
        CLASSES_BY_FIELD_TYPE.put(fieldClass.getSimpleName(), fieldClass);
    }

    /**
     * The class the caller asked for.
     */
    protected final Class<? extends FormFieldRepresentation> requestedClass;

    /**
     * Bean deserializers per representation class, built once for the mapper this instance
     * belongs to.
     */
    protected final Map<Class<?>, JsonDeserializer<Object>> beanDeserializers = new ConcurrentHashMap<>();

    public FormFieldRepresentationDeserializer() {
        this(FormFieldRepresentation.class);
    }

    protected FormFieldRepresentationDeserializer(Class<? extends FormFieldRepresentation> requestedClass) {
        super(requestedClass);
        this.requestedClass = requestedClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        JavaType contextualType = ctxt.getContextualType();
        if (contextualType != null && FormFieldRepresentation.class.isAssignableFrom(contextualType.getRawClass())
                && contextualType.getRawClass() != requestedClass) {
            return new FormFieldRepresentationDeserializer((Class<? extends FormFieldRepresentation>) contextualType.getRawClass());
        }
        return this;
    }

    @Override
    public FormFieldRepresentation deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        JsonNode node = parser.readValueAsTree();
        if (node == null || node.isNull()) {
            return null;
        }
        if (!node.isObject()) {
            return (FormFieldRepresentation) ctxt.handleUnexpectedToken(requestedClass, parser);
        }

        ObjectNode fieldNode = (ObjectNode) node;
        Class<? extends FormFieldRepresentation> fieldClass = determineClass(fieldNode);
        // The class name is output only: it is not a property to set
        fieldNode.remove("fieldType");

        JsonDeserializer<Object> beanDeserializer = getBeanDeserializer(fieldClass, ctxt);
        try (JsonParser nodeParser = fieldNode.traverse(parser.getCodec())) {
            nodeParser.nextToken();
            return (FormFieldRepresentation) beanDeserializer.deserialize(nodeParser, ctxt);
        }
    }

    protected Class<? extends FormFieldRepresentation> determineClass(JsonNode fieldNode) {
        Class<? extends FormFieldRepresentation> fieldClass = null;

        JsonNode fieldTypeNode = fieldNode.get("fieldType");
        if (fieldTypeNode != null && fieldTypeNode.isTextual()) {
            fieldClass = CLASSES_BY_FIELD_TYPE.get(fieldTypeNode.asText());
        }

        if (fieldClass == null) {
            JsonNode typeNode = fieldNode.get("type");
            if (typeNode != null && typeNode.isTextual()) {
                fieldClass = CLASSES_BY_TYPE.get(typeNode.asText().toLowerCase());
            }
        }

        if (fieldClass == null || !requestedClass.isAssignableFrom(fieldClass)) {
            fieldClass = requestedClass;
        }
        return fieldClass;
    }

    /**
     * Builds the plain bean deserializer of the class, which does not come back to this
     * deserializer for the field itself (only for fields nested in it).
     */
    protected JsonDeserializer<Object> getBeanDeserializer(Class<? extends FormFieldRepresentation> fieldClass,
            DeserializationContext ctxt) throws JsonMappingException {
        JsonDeserializer<Object> deserializer = beanDeserializers.get(fieldClass);
        if (deserializer == null) {
            JavaType type = ctxt.constructType(fieldClass);
            BeanDescription beanDescription = ctxt.getConfig().introspect(type);
            deserializer = ctxt.getFactory().createBeanDeserializer(ctxt, type, beanDescription);
            if (deserializer instanceof ResolvableDeserializer) {
                ((ResolvableDeserializer) deserializer).resolve(ctxt);
            }
            beanDeserializers.put(fieldClass, deserializer);
        }
        return deserializer;
    }

    @Override
    public boolean isCachable() {
        return true;
    }
}
