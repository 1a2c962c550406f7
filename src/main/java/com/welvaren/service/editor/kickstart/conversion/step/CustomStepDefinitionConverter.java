/*
 * Turns a custom step from the kickstart model into an Activiti task by matching its custom step
 * id against the conversion's stencil set. createProcessArtifact builds the task through
 * createCustomTask and then registers it with addFlowElement. A matching stencil item whose custom
 * type is "Script task" yields a ScriptTask. Anything else yields a ServiceTask whose
 * implementation is a class, an expression with the step's parameter values substituted in, or a
 * delegate expression, tried in that order. Id, name, documentation, async flags and execution
 * listeners are then copied onto whichever task was built.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.model.editor.kickstart.CustomStepDefinition;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.stencil.BaseStencilItemDefinition;
import com.welvaren.model.editor.stencil.CustomExecutionListenerDefinition;
import com.welvaren.model.editor.stencil.CustomStencilItemDefinition;
import com.welvaren.model.editor.stencil.StencilPropertyDefinition;
import com.welvaren.model.editor.stencil.StencilTabDefinition;
import com.welvaren.model.editor.stencil.StepStencilItemDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CustomStepDefinitionConverter extends BaseStepDefinitionConverter<CustomStepDefinition, Task> {
  
  /**
   * Reports CustomStepDefinition as the step type this converter handles.
   */
  @Override
  public Class<? extends StepDefinition> getHandledClass() {
    return CustomStepDefinition.class;
  }
  
  @Override
  protected Task createProcessArtifact(CustomStepDefinition stepDefinition, KickstartModelConversion conversion, FlowCondition sequenceFlowCondition) {
    
    // The task is fully built before addFlowElement sees it; the true flag and the sequence flow
    // condition are passed through unchanged.
    Task task = createCustomTask(stepDefinition, conversion);
    addFlowElement(conversion, task, true, sequenceFlowCondition);
    return task;
  }
  
  protected Task createCustomTask(CustomStepDefinition customStepDefinition, KickstartModelConversion conversion) {
    
    // Stays null when the conversion has no stencil set or no stencil item id matches; the code
    // then falls back to a ServiceTask with no implementation that carries only id, name and
    // documentation.
    StepStencilItemDefinition stencilItemDefinition = null;
    if (conversion.getStencilSet() != null) {
      List<BaseStencilItemDefinition> stencilItems = conversion.getStencilSet().getStencilItems();
      for (BaseStencilItemDefinition item : stencilItems) {
        // The first item whose id equals the custom step id wins, and a matched item is expected
        // to be a StepStencilItemDefinition for the cast.
        if (item.getId().equals(customStepDefinition.getCustomStepId())) {
          stencilItemDefinition = (StepStencilItemDefinition) item;
          break;
        }
      }
    }
    
    Task resultTask = null;
    // Only an exact, case-sensitive "Script task" custom type produces a script task; a missing
    // custom item also falls through to the service task branch.
    if (stencilItemDefinition != null && 
        stencilItemDefinition.getCustomStencilItem() != null && 
        "Script task".equals(stencilItemDefinition.getCustomStencilItem().getCustomType())) {
        
      ScriptTask task = new ScriptTask();
      // The script task records the stencil item id through an extension element, while the
      // service task branch uses setExtensionId instead.
      addExtensionElement("activiti-extension-id", stencilItemDefinition.getId(), task);
      // Script format and script are copied only when non-empty, so blank stencil values leave the
      // ScriptTask defaults untouched.
      if (StringUtils.isNotEmpty(stencilItemDefinition.getCustomStencilItem().getScriptFormat())) {
        task.setScriptFormat(stencilItemDefinition.getCustomStencilItem().getScriptFormat());
      }
      if (StringUtils.isNotEmpty(stencilItemDefinition.getCustomStencilItem().getScript())) {
        task.setScript(stencilItemDefinition.getCustomStencilItem().getScript());
      }
      
      resultTask = task;
        
    } else {
      ServiceTask task = new ServiceTask();
    
      // Without a custom item the ServiceTask gets no extension id and no implementation.
      if (stencilItemDefinition != null && stencilItemDefinition.getCustomStencilItem() != null) {
        task.setExtensionId(stencilItemDefinition.getId());
        // Class name takes precedence over expression, which takes precedence over delegate
        // expression; only the first non-empty one is used.
        if (StringUtils.isNotEmpty(stencilItemDefinition.getCustomStencilItem().getClassName())) {
          task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
          task.setImplementation(stencilItemDefinition.getCustomStencilItem().getClassName());
          
          // Every tab property flagged includeInXML becomes a field extension named after the
          // property id, valued from the step's parameters; a missing parameter becomes an empty
          // string in addField.
          List<StencilTabDefinition> tabs = stencilItemDefinition.getTabs();
          for (StencilTabDefinition tab : tabs) {
            for (StencilPropertyDefinition property : tab.getStencilProperties()) {
              // Only include properties in XML which are marked for inclusion
              if (property.getCustomStencilProperty() != null) {
                if (property.getCustomStencilProperty().isIncludeInXML()) {
                  // add a field extension for the property
                  addField(property.getId(), customStepDefinition.getParameters().get(property.getId()), task);
                }
              }
            }
          }
        } else if (StringUtils.isNotEmpty(stencilItemDefinition.getCustomStencilItem().getExpression())) {
          task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION);
          
          // Each property id found in the expression text is replaced by the step's value as a
          // quoted, escaped literal. For example, expression ${svc.run(amount)} with property id
          // amount and parameter 5 becomes ${svc.run('5')}.
          String expression = stencilItemDefinition.getCustomStencilItem().getExpression();
          if (StringUtils.isNotEmpty(expression)) {
            
            List<StencilTabDefinition> tabs = stencilItemDefinition.getTabs();
            for (StencilTabDefinition tab : tabs) {
              for (StencilPropertyDefinition property : tab.getStencilProperties()) {
                if (property.getCustomStencilProperty() != null) {
                  // contains and replace work on plain text, so every occurrence of the id string
                  // in the expression is substituted, not only whole identifiers.
                  if (expression.contains(property.getId())) {
                    Object value = customStepDefinition.getParameters().get(property.getId());
                    
                    String valueString = null;
                    // A select-fields value is a map whose "fields" list holds maps; their
                    // non-null "id" entries are joined with semicolons. For example, fields with
                    // ids a, null and b give "a;b", and a null value or missing list gives an
                    // empty string.
                    if ("select-fields".equalsIgnoreCase(property.getType())) {
                      StringBuilder fieldBuilder = new StringBuilder();
                      if (value != null) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> customMap = (Map<String, Object>) value;
                        if (customMap.get("fields") != null) {
                          @SuppressWarnings("unchecked")
                          List<Object> fieldList = (List<Object>) customMap.get("fields");
                          for (Object fieldObject : fieldList) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                            if (fieldMap.containsKey("id") && fieldMap.get("id") != null) {
                              if (fieldBuilder.length() > 0) {
                                fieldBuilder.append(";");
                              }
                              fieldBuilder.append(fieldMap.get("id"));
                            }
                          }
                        }
                      }
                      
                      valueString = fieldBuilder.toString();
                    } else {
                      // Other property types use toString, and a null value becomes an empty
                      // string, so the literal is then ''.
                      if (value != null) {
                        valueString = value.toString();
                      } else {
                        valueString = "";
                      }
                    }
                    
                    // Escaping before quoting keeps a value that contains a quote or backslash
                    // inside the single-quoted literal.
                    expression = expression.replace(property.getId(), "'" + escapeStringLiteral(valueString) + "'");
                  }
                }
              }
            }
          }
          
          // The expression is set even when no property matched, leaving the stencil text
          // unchanged.
          task.setImplementation(expression);
          
        } else if (StringUtils.isNotEmpty(stencilItemDefinition.getCustomStencilItem().getDelegateExpression())) {
          // A delegate expression is copied as is, with no parameter substitution.
          task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
          task.setImplementation(stencilItemDefinition.getCustomStencilItem().getDelegateExpression());
        }
      }
      
      resultTask = task;
    }
    
    // These three are set after the branches so both ScriptTask and ServiceTask get the step's id,
    // name and description.
    resultTask.setId(customStepDefinition.getId());
    resultTask.setName(customStepDefinition.getName());
    resultTask.setDocumentation(customStepDefinition.getDescription());
    
    // Additional information like execution listeners
    if (stencilItemDefinition != null) {
      CustomStencilItemDefinition customItemDef = stencilItemDefinition.getCustomStencilItem();
      if (customItemDef != null) {
        // notExclusive is derived only for asynchronous tasks, as the inverse of the stencil's
        // exclusive flag; a synchronous task keeps its default.
        resultTask.setAsynchronous(customItemDef.isAsynchronous());
        if (resultTask.isAsynchronous()) {
          resultTask.setNotExclusive(!customItemDef.isExclusive());
        }
        if (CollectionUtils.isNotEmpty(customItemDef.getExecutionListeners())) {
          for (CustomExecutionListenerDefinition executionListener : customItemDef.getExecutionListeners()) {
            // A listener is added only if it has an event and at least one implementation; when
            // several are set, class name wins over expression, and expression over delegate
            // expression.
            if (StringUtils.isNotEmpty(executionListener.getEvent()) && 
                (StringUtils.isNotEmpty(executionListener.getClassName()) || StringUtils.isNotEmpty(executionListener.getExpression()) || 
                    StringUtils.isNotEmpty(executionListener.getDelegateExpression()))) {
              ActivitiListener activitiListener = new ActivitiListener();
              activitiListener.setEvent(executionListener.getEvent());
              if (StringUtils.isNotEmpty(executionListener.getClassName())) {
                activitiListener.setImplementation(executionListener.getClassName());
                activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
              } else if (StringUtils.isNotEmpty(executionListener.getExpression())) {
                activitiListener.setImplementation(executionListener.getExpression());
                activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION);
              } else if (StringUtils.isNotEmpty(executionListener.getDelegateExpression())) {
                activitiListener.setImplementation(executionListener.getDelegateExpression());
                activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
              }
              resultTask.getExecutionListeners().add(activitiListener);
            }
          }
        }
      }
    }
    
    return resultTask;
  }
  
  private static String escapeStringLiteral(String value) {
    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
    // doubled again: a\b'c becomes a\\b\'c.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
  
  /**
   * Adds a string-valued field extension and turns null into an empty string, so the field is
   * present even without a parameter value.
   */
  protected void addField(String name, Object value, ServiceTask task) {
    FieldExtension fieldExtension = new FieldExtension();
    fieldExtension.setFieldName(name);
    if (value != null) {
      fieldExtension.setStringValue(value.toString());
    } else {
      fieldExtension.setStringValue("");
    }
    task.getFieldExtensions().add(fieldExtension);
  }

}
