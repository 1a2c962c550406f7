package com.welvaren.service.runtime;

import com.welvaren.service.editor.StencilSetService;
import com.welvaren.service.runtime.scope.BpmnModelResolver;
import com.welvaren.service.runtime.scope.RuntimeProcessScopeDataProvider;
import com.welvaren.service.runtime.scope.RuntimeProcessScopeRepresentation;
import com.welvaren.service.runtime.scope.RuntimeProcessScopeState;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.RepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * What is in scope at an activity of a deployed process definition: its BPMN model resolved with
 * the forms, decision tables (looked up in the given tenant) and data models it uses. A deployed
 * definition does not name a stencil set, so custom stencil variables are not resolved.
 */
@Service
public class RuntimeProcessScopeService {

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected AlfrescoRuntimeFormService formService;

    @Autowired
    protected DecisionTableService decisionTableService;

    @Autowired
    protected RuntimeDataModelService dataModelService;

    @Autowired
    protected StencilSetService stencilSetService;

    public RuntimeProcessScopeState getProcessScopeState(String processDefinitionId, String activityId, String tenantId) {
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        RuntimeProcessScopeDataProvider dataProvider = new RuntimeProcessScopeDataProvider(objectMapper, formService, decisionTableService,
                dataModelService, stencilSetService, tenantId);
        RuntimeProcessScopeRepresentation processScope = new BpmnModelResolver(dataProvider).resolve(bpmnModel, null);
        return new RuntimeProcessScopeState(processScope, dataProvider, activityId);
    }
}
