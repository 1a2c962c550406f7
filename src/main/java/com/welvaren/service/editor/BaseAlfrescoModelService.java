package com.welvaren.service.editor;

import com.welvaren.domain.editor.Model;
import com.welvaren.domain.editor.ModelHistory;
import com.welvaren.repository.editor.ModelHistoryRepository;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common base of the services that manage stored models and templates for the REST layer
 * (data models, stencil sets, document and email templates).
 */
public abstract class BaseAlfrescoModelService {

    @Autowired
    protected ModelRepository modelRepository;

    @Autowired
    protected ModelHistoryRepository modelHistoryRepository;

    /**
     * The model with the id; NotFoundException when there is none. A read or edit check lets only
     * users of the model's tenant through.
     */
    protected Model getModel(Long modelId, boolean checkRead, boolean checkEdit) {
        Model model = modelRepository.findById(modelId).orElse(null);
        if (model == null) {
            throw new NotFoundException("Model not found: " + modelId);
        }
        if ((checkRead || checkEdit) && !SecurityUtils.currentUserTenantIdEquals(model.getTenantId())) {
            throw new NotPermittedException("You are not permitted to access this model");
        }
        return model;
    }

    /**
     * A version of the model, checked as getModel checks the model itself.
     */
    protected ModelHistory getModelHistory(Long modelId, Long modelHistoryId, boolean checkRead, boolean checkEdit) {
        Model model = getModel(modelId, checkRead, checkEdit);
        ModelHistory modelHistory = modelHistoryRepository.findById(modelHistoryId).orElse(null);
        if (modelHistory == null || !model.getId().equals(modelHistory.getModelId())) {
            throw new NotFoundException("Model history not found: " + modelHistoryId);
        }
        return modelHistory;
    }

}
