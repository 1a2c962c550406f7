/*
 * When an execution reaches a flow node, this listener looks up that node in the deployed BPMN
 * model. For each incoming sequence flow whose source is a start event or user task with a
 * non-empty form key, it passes the execution and that form key to an external content handler.
 * The handler comes from the injected externalContentHandler expression, which
 * getExternalContentHandlerInstance evaluates on first use and then keeps in a field.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.runtime.activiti.bean.ExternalContentHandler;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.context.Context;

public class ContentProcessorExecutionListener implements ExecutionListener {

	protected Expression externalContentHandler;
	protected ExternalContentHandler externalContentHandlerInstance;

	@Override
	public void notify(DelegateExecution execution) {
		// The model is fetched on every notification from the engine configuration bound to the
		// current command context, so this listener must run inside engine execution.
		BpmnModel model = Context.getProcessEngineConfiguration().getRepositoryService().getBpmnModel(execution.getProcessDefinitionId());
		String currentActivityId = execution.getCurrentActivityId();
		FlowElement currentFlowElement = model.getFlowElement(currentActivityId);
		if (currentFlowElement != null && (currentFlowElement instanceof FlowNode)) {
			FlowNode flowNode = (FlowNode) currentFlowElement;
			List<SequenceFlow> incomingFlows = flowNode.getIncomingFlows();
			if (incomingFlows != null && !incomingFlows.isEmpty()) {
				// The handler is resolved only when at least one incoming flow exists. A node with
				// several qualifying flows triggers one handle call per flow.
				ExternalContentHandler externalContentHandler = getExternalContentHandlerInstance(execution);
				for (SequenceFlow sequenceFlow : incomingFlows) {
					String sourceId = sequenceFlow.getSourceRef();
					FlowElement sourceFlowElement = model.getFlowElement(sourceId);
					// Sources of any other type, such as gateways or service tasks, leave the key
					// null and are skipped.
					String formKeyValue = null;
					// Get form key for the source flow element
					if (sourceFlowElement instanceof StartEvent) {
						formKeyValue = ((StartEvent) sourceFlowElement).getFormKey();
					} else if (sourceFlowElement instanceof UserTask) {
						formKeyValue = ((UserTask) sourceFlowElement).getFormKey();
					}
					if ((formKeyValue != null) && !formKeyValue.isEmpty()) {
						externalContentHandler.handle(execution, formKeyValue);
					}
				}
			}
		}
	}

	protected ExternalContentHandler getExternalContentHandlerInstance(DelegateExecution execution) {
		if ((externalContentHandlerInstance == null) && (externalContentHandler != null)) {
			// The evaluated handler is stored and reused while it is non-null, so later
			// notifications on this listener object skip the expression.
			externalContentHandlerInstance = (ExternalContentHandler) externalContentHandler.getValue(execution);
		}
		return externalContentHandlerInstance;
	}

}
