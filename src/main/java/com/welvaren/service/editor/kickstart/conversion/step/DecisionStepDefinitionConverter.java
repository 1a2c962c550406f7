/*
 * Turns a decision step into a synchronous ServiceTask that calls the
 * ${activiti_executeDecisionDelegate} delegate expression. createProcessArtifact rejects steps
 * without a decision table. It adds a decisionTableReferenceKey field when the conversion's
 * decision table map knows the table and records the table's id and name in a modeler extension
 * element. It then appends one variablesMapping extension per variable mapping and finally
 * registers the task with addFlowElement.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.editor.json.converter.BpmnJsonConverterUtil;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.kickstart.DecisionStepDefinition;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.scope.VariableMappingRepresentation;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;

import java.util.List;

import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;
import org.springframework.stereotype.Component;

@Component
public class DecisionStepDefinitionConverter extends BaseStepDefinitionConverter<DecisionStepDefinition, ServiceTask> {
  
  /**
   * Every decision task built here gets this same delegate expression; only the field extension
   * and extension elements added per task differ.
   */
  private static final String DELEGATE_EXPRESSION = "${activiti_executeDecisionDelegate}";

  @Override
  public Class<? extends StepDefinition> getHandledClass() {
    return DecisionStepDefinition.class;
  }
  
  @Override
  protected ServiceTask createProcessArtifact(DecisionStepDefinition stepDefinition, 
      KickstartModelConversion conversion, FlowCondition sequenceFlowCondition) {

    // A missing table fails with IllegalArgumentException before any task is built or registered.
    if (stepDefinition.getDecisionTableDefinition() == null) {
      throw new IllegalArgumentException("A decision table definition is required");
    }

    // A null step name falls back to "Decision table" as the task name.
    String serviceName = stepDefinition.getName() != null ? stepDefinition.getName() : "Decision table";
    ServiceTask serviceTask = createSyncDelegateExpressionServiceTask(stepDefinition, DELEGATE_EXPRESSION, serviceName);
    
    // The reference key is looked up in the conversion's decision table map by the step's table
    // id. If the id is absent, no decisionTableReferenceKey field is added, but the extension
    // element below is still written.
    if (conversion.getDecisionTablesMap().containsKey(stepDefinition.getDecisionTableDefinition().getId())) {
      DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation = conversion.getDecisionTablesMap().get(stepDefinition.getDecisionTableDefinition().getId());
      FieldExtension decisionTableRefExtension = new FieldExtension();
      decisionTableRefExtension.setFieldName("decisionTableReferenceKey");
      decisionTableRefExtension.setStringValue(decisionTableDefinitionRepresentation.getKey());
      serviceTask.getFieldExtensions().add(decisionTableRefExtension);
    }

    // The modeler extension element holds the table's id, as text via String.valueOf, and its name
    // as attributes, whether or not the key lookup succeeded.
    ExtensionElement extensionElementRef = new ExtensionElement();
    extensionElementRef.setNamespace("http://welvaren.com/modeler");
    extensionElementRef.setNamespacePrefix("modeler");
    extensionElementRef.setName("decisiontable-reference");

    ExtensionAttribute extensionAttributeRefId = new ExtensionAttribute("http://welvaren.com/modeler", "decisiontablereferenceid");
    extensionAttributeRefId.setNamespacePrefix("modeler");
    extensionAttributeRefId.setValue(String.valueOf(stepDefinition.getDecisionTableDefinition().getId()));
    extensionElementRef.addAttribute(extensionAttributeRefId);

    ExtensionAttribute extensionAttributeRefName = new ExtensionAttribute("http://welvaren.com/modeler", "decisiontablereferencename");
    extensionAttributeRefName.setNamespacePrefix("modeler");
    extensionAttributeRefName.setValue(stepDefinition.getDecisionTableDefinition().getName());
    extensionElementRef.addAttribute(extensionAttributeRefName);

    serviceTask.addExtensionElement(extensionElementRef);

    // A null or empty mapping list adds no mapping elements.
    if (stepDefinition.getVariablesMapping() != null && !stepDefinition.getVariablesMapping().isEmpty()) {
      addVariableMapping(stepDefinition.getVariablesMapping(), serviceTask);
    }

    // Registered last, so the task passed to addFlowElement already carries all its fields and
    // extensions.
    addFlowElement(conversion, serviceTask, true, sequenceFlowCondition);
    return serviceTask;
  }
  
  /**
   * Adds one variablesMapping extension element per mapping, in list order.
   */
  protected void addVariableMapping(List<VariableMappingRepresentation> variableMappingStepEditorRepresentation, 
          ServiceTask serviceTask) {
    for (VariableMappingRepresentation currentVariableMapping : variableMappingStepEditorRepresentation) {
      ExtensionElement extensionElement = BpmnJsonConverterUtil.createModelerNodeExtensionElement("variablesMapping");
      // The mapped, in-process and out-process variable names and the mapping type become child
      // elements only when non-null.
      if (currentVariableMapping.getMappedVariable() != null) {
        extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "mappedVariable", currentVariableMapping.getMappedVariable()));
      }
      if (currentVariableMapping.getInProcessVariable() != null) {
        extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "inProcessVariable", currentVariableMapping.getInProcessVariable()));
      }
      if (currentVariableMapping.getTypeOfMapping() != null) {
        extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "typeOfMapping", currentVariableMapping.getTypeOfMapping()));
      }
      if (currentVariableMapping.getOutProcessVariable() != null) {
        extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "outProcessVariable", currentVariableMapping.getOutProcessVariable()));
      }
      // The in and out variable types are added unconditionally, even when null.
      extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "inVariableType", currentVariableMapping.getInVariableType()));
      extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "outVariableType", currentVariableMapping.getOutVariableType()));
      serviceTask.addExtensionElement(extensionElement);
    }
  }
  
}
