package com.welvaren.model.editor.form;

import java.util.List;

/**
 * An upload field. Its metadata column definitions map properties of the uploaded files to
 * process variables.
 */
public class AttachFileFieldRepresentation extends FormFieldRepresentation {

    protected List<MetaPropertyRepresentation> metaDataColumnDefinitions;

    public List<MetaPropertyRepresentation> getMetaDataColumnDefinitions() {
        return metaDataColumnDefinitions;
    }

    public void setMetaDataColumnDefinitions(List<MetaPropertyRepresentation> metaDataColumnDefinitions) {
        this.metaDataColumnDefinitions = metaDataColumnDefinitions;
    }
}
