/*
 * Abstract base for the metadata steps, holding the settings they share: the field that names the
 * document and the list of property mappings. Which way values move depends only on the concrete
 * subclass, since this class stores both settings with no logic.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;

import java.util.List;

/**
 * A step that reads or writes the metadata of the document in inputSourceField.
 */
public abstract class AlfrescoBaseMetadataStepDefinition extends UserRelatedStepDefinition {

    protected FormFieldRepresentation inputSourceField;
    /**
     * Each entry maps one file property to a form field or process variable; the list is stored
     * and returned by reference, so callers share it.
     */
    protected List<MetaPropertyRepresentation> metaDataColumnDefinitions;

    public FormFieldRepresentation getInputSourceField() {
        return inputSourceField;
    }

    public void setInputSourceField(FormFieldRepresentation inputSourceField) {
        this.inputSourceField = inputSourceField;
    }

    public List<MetaPropertyRepresentation> getMetaDataColumnDefinitions() {
        return metaDataColumnDefinitions;
    }

    public void setMetaDataColumnDefinitions(List<MetaPropertyRepresentation> metaDataColumnDefinitions) {
        this.metaDataColumnDefinitions = metaDataColumnDefinitions;
    }

}
