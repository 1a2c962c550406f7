/*
 * Checks that a model is a BPMN process model, then passes its editor JSON, id, version,
 * last-update time and stencil set to JsonBpmnService for conversion.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.AbstractModel;
import com.welvaren.domain.idm.User;
import com.welvaren.service.api.ModelService;
import com.welvaren.service.exception.BadRequestException;

import org.activiti.bpmn.model.BpmnModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Converts a BPMN process model (model type null or 0) from its editor JSON through JsonBpmnService.
 */
@Service
public class ModelServiceImpl implements ModelService {

    @Autowired
    protected JsonBpmnService jsonBpmnService;

    @Override
    public BpmnModel getBpmnModel(AbstractModel model, User user, boolean isEnterpriseUser) {
        // Only a null type or 0 gets through; a model of type 2, for example, gets a
        // BadRequestException.
        if (model.getModelType() != null && model.getModelType() != 0) {
            throw new BadRequestException("Model " + model.getId() + " is not a BPMN process model");
        }
        return jsonBpmnService.getBpmnModel(model.getModelEditorJson(), model.getId(), model.getVersion(),
                model.getLastUpdated(), model.getStencilSetId(), isEnterpriseUser);
    }
}
