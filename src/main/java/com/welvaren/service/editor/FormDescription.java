/*
 * An immutable pair of Boolean flags about a form, set once by a constructor and read back through
 * two accessors.
 */
package com.welvaren.service.editor;

public class FormDescription {
    protected Boolean hasAttachFields;
    protected Boolean hasMetadataDefinitions;

    public FormDescription(Boolean hasAttachFields, Boolean hasMetadataDefinitions) {
        this.hasAttachFields = hasAttachFields;
        this.hasMetadataDefinitions = hasMetadataDefinitions;
    }

    /**
     * Sets the metadata flag to false. A null argument is stored as null.
     */
    public FormDescription(Boolean hasAttachFields) {
        this(hasAttachFields, false);
    }

    public Boolean hasAttachFields() {
        return hasAttachFields;
    }

    public Boolean hasMetadataDefinitions() {
        return hasMetadataDefinitions;
    }
}
