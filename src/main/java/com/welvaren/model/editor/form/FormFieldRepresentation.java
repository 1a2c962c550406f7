/*
 * Base of every form field in a form definition, read and written by Jackson. The "type" property
 * picks the subclass on read, and because it is an existing, visible property it stays in the type
 * field. Writing emits it from that field without adding a second type entry. Any property without
 * a matching setter goes through setAdditionalProperty into an insertion-ordered map and is
 * written back through getAdditionalProperties. The copy constructor takes over every field this
 * class declares.
 */
package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A field of a form definition. Its "type" value decides the representation class a field is read
 * into; any other type gives a plain field. Properties this class does not name are kept in
 * {@link #getAdditionalProperties()} and written back unchanged.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true,
        defaultImpl = FormFieldRepresentation.class)
@JsonSubTypes({
        // Type names are matched exactly. "container" yields ContainerRepresentation, whose
        // columns FormDefinitionRepresentation.listAllFields walks. One subclass covers three
        // names. A type such as "text" or "readonly" has no entry and falls back to a plain
        // FormFieldRepresentation through defaultImpl.
        @JsonSubTypes.Type(value = ContainerRepresentation.class, name = "container"),
        @JsonSubTypes.Type(value = DynamicTableRepresentation.class, name = "dynamic-table"),
        @JsonSubTypes.Type(value = AmountFieldRepresentation.class, name = "amount"),
        @JsonSubTypes.Type(value = HyperlinkRepresentation.class, name = "hyperlink"),
        @JsonSubTypes.Type(value = AttachFileFieldRepresentation.class, name = "upload"),
        @JsonSubTypes.Type(value = RestFieldRepresentation.class, names = {"dropdown", "radio-buttons", "typeahead"})})
public class FormFieldRepresentation {

    protected String id;
    protected String name;
    // Read by isDisplayOnly and used to pick the subclass on read. Calling setType later does not
    // change the class of an object already built.
    protected String type;
    // Typed Object, so the value keeps whatever JSON shape it was read with.
    protected Object value;
    protected boolean required;
    protected boolean readOnly;
    protected boolean overrideId;
    protected String placeholder;
    protected List<OptionRepresentation> options;
    // A wrapper, so an absent property stays null, unlike an explicit false.
    protected Boolean hasEmptyValue;
    protected String optionType;
    protected String restUrl;
    protected String restIdProperty;
    protected String restLabelProperty;
    // col, row, sizeX and sizeY are primitives, so each defaults to 0 when missing from the JSON.
    protected int col;
    protected int row;
    protected int sizeX;
    protected int sizeY;
    protected LayoutRepresentation layout;
    protected Map<String, Object> params;
    protected ConditionRepresentation visibilityCondition;
    // A LinkedHashMap keeps properties in the order they were read, so writing emits them in that
    // order. There is no setter for the whole map, so this instance is never replaced.
    protected Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    public FormFieldRepresentation() {
    }

    /**
     * Copies every property of the given field. Maps and lists are shared, not copied.
     */
    public FormFieldRepresentation(FormFieldRepresentation field) {
        // Reads only the fields this class declares, so subclass state is not taken over. For
        // example, a ContainerRepresentation passed in gives a copy without its column map.
        this.id = field.id;
        this.name = field.name;
        this.type = field.type;
        this.value = field.value;
        this.required = field.required;
        this.readOnly = field.readOnly;
        this.overrideId = field.overrideId;
        this.placeholder = field.placeholder;
        this.options = field.options;
        this.hasEmptyValue = field.hasEmptyValue;
        this.optionType = field.optionType;
        this.restUrl = field.restUrl;
        this.restIdProperty = field.restIdProperty;
        this.restLabelProperty = field.restLabelProperty;
        this.col = field.col;
        this.row = field.row;
        this.sizeX = field.sizeX;
        this.sizeY = field.sizeY;
        this.layout = field.layout;
        this.params = field.params;
        this.visibilityCondition = field.visibilityCondition;
        // Unlike params, options and the other references, additionalProperties is copied entry by
        // entry into this object's own map. Later puts on either side do not show on the other,
        // though the values themselves are still shared.
        this.additionalProperties.putAll(field.additionalProperties);
    }

    /**
     * Display-only fields show something but take no input, so they hold no variable.
     */
    @JsonIgnore
    public boolean isDisplayOnly() {
        // The literals are on the left, so a null type gives false. Of the three names, only
        // "hyperlink" has its own subclass; "readonly" and "readonly-text" are read as plain
        // fields.
        return "readonly".equals(type) || "readonly-text".equals(type) || "hyperlink".equals(type);
    }

    /**
     * Returns the named param, or null when there are no params or no such param.
     */
    public Object getParam(String name) {
        // When params exist, a missing key also returns null, so a param mapped to null cannot be
        // told apart from an absent one.
        if (params != null) {
            return params.get(name);
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isOverrideId() {
        return overrideId;
    }

    public void setOverrideId(boolean overrideId) {
        this.overrideId = overrideId;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public List<OptionRepresentation> getOptions() {
        return options;
    }

    public void setOptions(List<OptionRepresentation> options) {
        this.options = options;
    }

    public Boolean getHasEmptyValue() {
        return hasEmptyValue;
    }

    public void setHasEmptyValue(Boolean hasEmptyValue) {
        this.hasEmptyValue = hasEmptyValue;
    }

    public String getOptionType() {
        return optionType;
    }

    public void setOptionType(String optionType) {
        this.optionType = optionType;
    }

    public String getRestUrl() {
        return restUrl;
    }

    public void setRestUrl(String restUrl) {
        this.restUrl = restUrl;
    }

    public String getRestIdProperty() {
        return restIdProperty;
    }

    public void setRestIdProperty(String restIdProperty) {
        this.restIdProperty = restIdProperty;
    }

    public String getRestLabelProperty() {
        return restLabelProperty;
    }

    public void setRestLabelProperty(String restLabelProperty) {
        this.restLabelProperty = restLabelProperty;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getSizeX() {
        return sizeX;
    }

    public void setSizeX(int sizeX) {
        this.sizeX = sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public void setSizeY(int sizeY) {
        this.sizeY = sizeY;
    }

    public LayoutRepresentation getLayout() {
        return layout;
    }

    public void setLayout(LayoutRepresentation layout) {
        this.layout = layout;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public ConditionRepresentation getVisibilityCondition() {
        return visibilityCondition;
    }

    public void setVisibilityCondition(ConditionRepresentation visibilityCondition) {
        this.visibilityCondition = visibilityCondition;
    }

    /**
     * The JSON properties of the field that this class does not name.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so a caller's changes go straight into what is written out.
        return additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this once per unnamed property. A repeated name replaces the earlier value
        // but keeps its first position in the map.
        additionalProperties.put(name, value);
    }
}
