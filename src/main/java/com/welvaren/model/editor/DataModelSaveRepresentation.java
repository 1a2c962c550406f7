/*
 * Bundles a data model with two save options. The flag is a primitive, so a request that leaves it
 * out reads as false, while the model and the comment stay null.
 */
package com.welvaren.model.editor;

import com.welvaren.model.editor.datamodel.DataModelRepresentation;

/** What a client sends to save or validate a data model. */
public class DataModelSaveRepresentation {

    protected DataModelRepresentation dataModelRepresentation;
    protected boolean newVersion;
    /**
     * May be null, and nothing here requires it.
     */
    protected String comment;

    public DataModelRepresentation getDataModelRepresentation() {
        return dataModelRepresentation;
    }

    public void setDataModelRepresentation(DataModelRepresentation dataModelRepresentation) {
        this.dataModelRepresentation = dataModelRepresentation;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
