/*
 * Converts a generate-document step into an asynchronous BPMN service task that runs through a
 * delegate expression. The document settings are recorded as field extensions before the task is
 * added to the conversion.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.GenerateDocumentStepDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;

import org.activiti.bpmn.model.ServiceTask;
import org.springframework.stereotype.Component;

@Component
public class GenerateDocumentStepDefinitionConverter extends BaseStepDefinitionConverter<GenerateDocumentStepDefinition, ServiceTask> {
	
	private static final String DELEGATE_EXPRESSION = "${activiti_generateDocumentDelegate}";
    private static final String PDF_OUTPUT = "pdf";
    private static final String WORD_OUTPUT = "word";
	
	@Override
	public Class<? extends StepDefinition> getHandledClass() {
		return GenerateDocumentStepDefinition.class;
	}

	@Override
	protected ServiceTask createProcessArtifact(GenerateDocumentStepDefinition stepDefinition,
			KickstartModelConversion conversion, FlowCondition sequenceFlowCondition) {
		
		ServiceTask serviceTask = createAsyncDelegateExpressionServiceTask(stepDefinition, DELEGATE_EXPRESSION, stepDefinition.getName());
		// Only an output format equal to word, ignoring case, selects Word. Null or any other
		// value, such as docx, falls back to PDF.
		if (stepDefinition.getOutputFormat() != null && stepDefinition.getOutputFormat().equalsIgnoreCase("word")) {
			addFieldExtension("outputFormat", WORD_OUTPUT, serviceTask);
		} else {
			addFieldExtension("outputFormat", PDF_OUTPUT, serviceTask);
		}
		// Template id, template name and variable name are stored as plain string fields. The id
		// is turned into text by concatenating it with an empty string.
		addFieldExtension("templateId", stepDefinition.getTemplate().getId() + "", serviceTask);
		addFieldExtension("templateName", stepDefinition.getTemplate().getName(), serviceTask);
		addFieldExtension("variableName", stepDefinition.getVariable(), serviceTask);
		// fileName is stored with addFieldExtensionExpression rather than addFieldExtension, so
		// its text is kept as an expression for the engine instead of a literal value.
		addFieldExtensionExpression("fileName", stepDefinition.getFileName(), serviceTask);
		
		addFlowElement(conversion, serviceTask, true, sequenceFlowCondition);
		return serviceTask;
	}
	
}
