package com.welvaren.service.common;

/**
 * One submitted form field in an audit log: its name, id and displayed value.
 */
public class AuditLogFormData {

    protected String fieldName;
    protected String fieldId;
    protected String value;

    public AuditLogFormData(String fieldName, String fieldId, String value) {
        this.fieldName = fieldName;
        this.fieldId = fieldId;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getValue() {
        return value;
    }
}
