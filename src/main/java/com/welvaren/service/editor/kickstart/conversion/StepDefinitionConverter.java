package com.welvaren.service.editor.kickstart.conversion;

import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.StepDefinition;

/**
 * Implementations of this interface convert kickstart step definitions to BPMN 2.0 elements.
 */
public interface StepDefinitionConverter<U extends StepDefinition, T> {

  /**
   * Returns the step definition class this converter handles.
   */
  Class<? extends StepDefinition> getHandledClass();

  /**
   * Converts the given step, taking the optional condition into account.
   */
  T convertStepDefinition(StepDefinition stepDefinition, KickstartModelConversion kickstartModelConversion, FlowCondition condition);

}
