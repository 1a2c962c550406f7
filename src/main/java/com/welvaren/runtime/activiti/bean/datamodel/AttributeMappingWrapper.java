package com.welvaren.runtime.activiti.bean.datamodel;

import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;

/**
 * A data model attribute with the value evaluated for it; valuePath is set only for form field
 * mappings.
 */
public class AttributeMappingWrapper {

    protected DataModelAttributeRepresentation attribute;
    protected Object value;
    protected String valuePath;

    public AttributeMappingWrapper(DataModelAttributeRepresentation attribute, Object value, String valuePath) {
        this.attribute = attribute;
        this.value = value;
        this.valuePath = valuePath;
    }

    public DataModelAttributeRepresentation getAttribute() {
        return attribute;
    }

    public Object getValue() {
        return value;
    }

    public String getValuePath() {
        return valuePath;
    }
}
