package com.welvaren.variable.rest;

import com.welvaren.model.runtime.RestVariable;

public interface RestVariableConverter {

  /**
   * Format arguments in order: the value, then the type name.
   */
  String ERROR_MESSAGE = "Variable value '%s' is not of type '%s'";

  /**
   * Format arguments in order: the variable name, its value, then the type name.
   */
  String ERROR_MESSAGE_EXTENDED = "Variable '%s' with value '%s' is not of type '%s'";

  String getRestTypeName();

  Class<?> getVariableType();

  /**
   * Returns the variable value held by the given rest variable.
   * @param result
   */
  Object getVariableValue(RestVariable result);

  /**
   * Converts and sets the variable value.
   * @param result
   */
  void convertVariableValue(Object variableValue, RestVariable result);
}
