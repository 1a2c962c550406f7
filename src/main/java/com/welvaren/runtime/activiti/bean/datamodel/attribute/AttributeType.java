package com.welvaren.runtime.activiti.bean.datamodel.attribute;

public enum AttributeType {
    STATIC,
    FORM_FIELD,
    VARIABLE,
    /**
     * Allowed only for attributes that are not required.
     */
    UNKNOWN // no mapping value source defined

}
