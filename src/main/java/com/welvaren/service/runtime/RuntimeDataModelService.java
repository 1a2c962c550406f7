/*
 * Loads a model row by id, keeps it only when its type is the data model type, and parses its
 * editor JSON into a definition whose id is set from the row.
 */
package com.welvaren.service.runtime;

import com.welvaren.domain.editor.Model;
import com.welvaren.domain.runtime.RuntimeDataModel;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.service.exception.InternalServerErrorException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Gives processes the data models they reference by id: the stored data model (model type 5) in
 * its latest version.
 */
@Service
public class RuntimeDataModelService {

    /**
     * Compared against the model's type; any other type makes a found model count as absent.
     */
    protected static final int MODEL_TYPE_DATA_MODEL = 5;

    @Autowired
    protected ModelRepository modelRepository;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * Null when no data model has the id.
     */
    public RuntimeDataModel getDataModel(Long dataModelId) {
        Model model = modelRepository.findById(dataModelId).orElse(null);
        // The null check comes first because the type is unboxed in the != comparison, which would
        // throw on a null type.
        if (model == null || model.getModelType() == null || model.getModelType() != MODEL_TYPE_DATA_MODEL) {
            return null;
        }
        return new RuntimeDataModel(model.getId(), model.getName(), model.getModelEditorJson());
    }

    /**
     * Null when no data model has the id.
     */
    public DataModelDefinitionRepresentation getDataModelDefinition(Long dataModelId) {
        RuntimeDataModel dataModel = getDataModel(dataModelId);
        if (dataModel == null) {
            return null;
        }
        DataModelDefinitionRepresentation definition = getDataModelDefinitionForJson(dataModel.getDefinition());
        // The id comes from the model row, replacing any id the JSON carried.
        definition.setId(dataModel.getId());
        return definition;
    }

    public DataModelDefinitionRepresentation getDataModelDefinitionForJson(String json) {
        try {
            return objectMapper.readValue(json, DataModelDefinitionRepresentation.class);
        } catch (Exception e) {
            throw new InternalServerErrorException("Could not read data model definition");
        }
    }
}
