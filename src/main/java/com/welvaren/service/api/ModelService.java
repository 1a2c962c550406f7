package com.welvaren.service.api;

import com.welvaren.domain.editor.AbstractModel;
import com.welvaren.domain.idm.User;

import org.activiti.bpmn.model.BpmnModel;

/** The BPMN model of a stored process model (or of one of its history versions). */
public interface ModelService {

    BpmnModel getBpmnModel(AbstractModel model, User user, boolean isEnterpriseUser);
}
