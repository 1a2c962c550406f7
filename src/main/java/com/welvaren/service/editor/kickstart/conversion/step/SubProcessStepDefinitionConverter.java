/*
 * Converts a sub-process step into a BPMN SubProcess and, when the step points at a known
 * kickstart model, expands that model's steps inside it. The sub-process is first added to the
 * current flow, and then a sub-process scope is pushed on the conversion. The nested steps are
 * converted through the conversion factory, the scope is popped, and the last activity id is reset
 * so that following steps connect from the sub-process.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.KickstartModelRepresentation;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.kickstart.SubProcessStepDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;

import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.springframework.stereotype.Component;

@Component
public class SubProcessStepDefinitionConverter extends BaseStepDefinitionConverter<SubProcessStepDefinition, SubProcess> {
	
	@Override
	public Class<? extends StepDefinition> getHandledClass() {
		return SubProcessStepDefinition.class;
	}

	@Override
	protected SubProcess createProcessArtifact(SubProcessStepDefinition stepDefinition,
			KickstartModelConversion conversion, FlowCondition sequenceFlowCondition) {
		
		SubProcess subProcess = createSubProcess(stepDefinition, conversion, sequenceFlowCondition);
		return subProcess;
	}
	
	protected SubProcess createSubProcess(SubProcessStepDefinition stepDefinition, KickstartModelConversion conversion, FlowCondition sequenceFlowCondition) {
		SubProcess subProcess = new SubProcess();
		subProcess.setId(stepDefinition.getId());
		subProcess.setName(stepDefinition.getName());
		subProcess.setDocumentation(stepDefinition.getDescription());
		
		addFlowElement(conversion, subProcess, true, sequenceFlowCondition);
		
		// Expansion happens only if the referenced definition and its id are non-null and the id
		// is a key in the conversion's sub-process map. Otherwise the sub-process stays empty.
		if (stepDefinition.getSubProcessDefinition() != null && stepDefinition.getSubProcessDefinition().getId() != null 
				&& conversion.getSubProcessMap().containsKey(stepDefinition.getSubProcessDefinition().getId())) {
			
			KickstartModelRepresentation subProcessRepresentation = conversion.getSubProcessMap().get(stepDefinition.getSubProcessDefinition().getId());
			conversion.addSubProcessScope(subProcess);
			
			StartEvent startEvent = new StartEvent();
			// Making the start event the last activity lets the first nested step link from it.
			// For a sub-process with id sp1 the events are startsp1 and endsp1.
			startEvent.setId("start" + subProcess.getId());
			subProcess.addFlowElement(startEvent);
			conversion.setLastActivityId(startEvent.getId());
			
			for (StepDefinition def : subProcessRepresentation.getDefinition().getSteps()) {
				// Nested steps are converted with a null flow condition.
				conversion.getConversionFactory().getStepConverterFor(def).convertStepDefinition(def, conversion, null);
			}
			
			EndEvent endEvent = new EndEvent();
			endEvent.setId("end" + subProcess.getId());
			subProcess.addFlowElement(endEvent);
			
			SequenceFlow sequenceFlow = new SequenceFlow();
			sequenceFlow.setId(conversion.getUniqueNumberedId("sequenceFlow"));
			// The closing flow runs to the end event from whichever activity the last nested step
			// left as the last activity id.
			sequenceFlow.setSourceRef(conversion.getLastActivityId());
			sequenceFlow.setTargetRef(endEvent.getId());
			subProcess.addFlowElement(sequenceFlow);
			
			conversion.removeSubProcessFromScope();
		} 
		conversion.setLastActivityId(subProcess.getId());
		return subProcess;
	}
	
}
