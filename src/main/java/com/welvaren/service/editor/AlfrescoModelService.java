package com.welvaren.service.editor;

import com.welvaren.domain.editor.Model;

import org.springframework.stereotype.Service;

/**
 * Stored models (processes, forms, decision tables, data models) by id, for the editor services.
 */
@Service
public class AlfrescoModelService extends BaseAlfrescoModelService {

    /** The model, readable by the current user; NotFoundException when there is none. */
    public Model getDataModel(Long modelId) {
        return getModel(modelId, true, false);
    }

    /** The model, or null when there is none. */
    public Model getDataModelIfExists(Long modelId) {
        return modelId != null ? modelRepository.findById(modelId).orElse(null) : null;
    }
}
