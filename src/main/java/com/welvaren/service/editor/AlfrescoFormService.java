/*
 * Builds a form representation from a stored model, copying its id, name and description and
 * parsing its editor JSON into a form definition with the injected mapper.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormRepresentation;
import com.welvaren.service.exception.InternalServerErrorException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Form models: the form editor's JSON of a model read into its definition.
 */
@Service
public class AlfrescoFormService {

    @Autowired
    protected ObjectMapper objectMapper;

    public FormRepresentation getFormRepresentation(Model formModel) {
        FormRepresentation form = new FormRepresentation();
        form.setId(formModel.getId());
        form.setName(formModel.getName());
        form.setDescription(formModel.getDescription());
        try {
            form.setFormDefinition(objectMapper.readValue(formModel.getModelEditorJson(), FormDefinitionRepresentation.class));
        } catch (Exception e) {
            // Any read failure becomes an InternalServerErrorException naming the model id.
            throw new InternalServerErrorException("Could not read the definition of form " + formModel.getId());
        }
        return form;
    }
}
