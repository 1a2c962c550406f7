/*
 * Parses every expression-bearing attribute of a process with the engine's expression manager and
 * reports each one that fails to parse. executeValidation gathers service tasks, user tasks,
 * sequence flows and call activities, including those inside subprocesses, and passes each
 * relevant string through validateAttribute. It then does the same for expression and
 * delegate-expression execution listeners on every flow element and on the process itself.
 * validateAttribute relies on expressionValid, which returns null for valid or empty input and
 * otherwise a failure text, and turns that text into a formatted syntax error. Only syntax is
 * checked; no expression is evaluated.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.editor.json.converter.GenerateDocumentTaskJsonConverter;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.bpmn.validation.validator.ProcessLevelEditorValidator;

import de.odysseus.el.tree.TreeBuilderException;

import java.util.Collection;
import java.util.Formatter;
import java.util.List;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.IOParameter;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.lang3.StringUtils;

/**
 * Validates the syntax of the expressions used throughout the process definition.
 * 
 */
public class ExpressionValidator extends ProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, 
            EditorValidatorSettings editorValidatorSettings, Process process, List<ValidationError> errors) {
        
    	// The true argument extends the search into subprocesses, as with the other element
    	// searches below.
    	List<ServiceTask> foundServiceTasks = process.findFlowElementsOfType(ServiceTask.class, true);
            if (foundServiceTasks != null && foundServiceTasks.size() > 0) {
                for (ServiceTask serviceTask : foundServiceTasks) {
                    
                    // The skip expression is checked for every service task, whatever its type.
                    String skipExpression = serviceTask.getSkipExpression();
                    validateAttribute(skipExpression, "skip expression", expressionManager, errors, process, serviceTask);
                    
                    // A service task with no type uses a plain implementation. Its implementation
                    // string is parsed only for the expression and delegate-expression types, so
                    // class-based implementations are never parsed.
                    if (serviceTask.getType() == null) {
                        String implementationType = serviceTask.getImplementationType();
                        
                        if (ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION.equals(implementationType)) {
                            String implementation = serviceTask.getImplementation();
                            
                            // Expression implementations of document-generation tasks, as
                            // recognised by the JSON converter, are exempt from the syntax check.
                            if (serviceTask.getImplementation() != null && !GenerateDocumentTaskJsonConverter.isGenerateDocumentServiceTask(serviceTask)) {
                                validateAttribute(implementation, ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION, expressionManager, errors, process, serviceTask);
                            }
                            
                        } else if (ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(implementationType)) {
                            String implementation = serviceTask.getImplementation();
                            validateAttribute(implementation, ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, expressionManager, errors, process, serviceTask);
                            
                        }
                        
                    } else if (serviceTask.getType().equals("mail")) {
                        // For mail tasks, the address, subject and body fields are parsed only
                        // when they hold an expression and no fixed string value.
                        List<FieldExtension> fieldExtensions = serviceTask.getFieldExtensions();
                        
                        if (fieldExtensions != null && fieldExtensions.size() > 0) {
                            for (FieldExtension fieldExtension : fieldExtensions) {
                            	// The field name doubles as the attribute label in the error
                            	// message; for example, a bad to expression is reported under the
                            	// attribute "to".
                            	switch (fieldExtension.getFieldName()) {
                            	case "to": 
	                                    if (fieldExtension.getStringValue() == null && fieldExtension.getExpression() != null) {
		                                    validateAttribute(fieldExtension.getExpression(), "to", expressionManager, errors, process, serviceTask);
		                                }
	                                break;
	                                
                            	case "from": 
	                                    if (fieldExtension.getStringValue() == null && fieldExtension.getExpression() != null) {
		                                    validateAttribute(fieldExtension.getExpression(), "from", expressionManager, errors, process, serviceTask);
		                                }
	                                break;
	                                
                            	case "subject": 
	                                    if (fieldExtension.getStringValue() == null && fieldExtension.getExpression() != null) {
		                                    validateAttribute(fieldExtension.getExpression(), "subject", expressionManager, errors, process, serviceTask);
		                                }
	                                break;
	                                
                            	case "cc": 
	                                    if (fieldExtension.getStringValue() == null && fieldExtension.getExpression() != null) {
		                                    validateAttribute(fieldExtension.getExpression(), "cc", expressionManager, errors, process, serviceTask);
		                                }
	                                break;
	                                
                            	case "bcc": 
	                                    if (fieldExtension.getStringValue() == null && fieldExtension.getExpression() != null) {
		                                    validateAttribute(fieldExtension.getExpression(), "bcc", expressionManager, errors, process, serviceTask);
		                                }
	                                break;
	                                
                            	case "text": 
	                                    if (fieldExtension.getStringValue() == null && fieldExtension.getExpression() != null) {
		                                    validateAttribute(fieldExtension.getExpression(), "text", expressionManager, errors, process, serviceTask);
		                                }
	                                break;
	                                
                            	case "html": 
	                                    if (fieldExtension.getStringValue() == null && fieldExtension.getExpression() != null) {
		                                    validateAttribute(fieldExtension.getExpression(), "html", expressionManager, errors, process, serviceTask);
		                                }
	                                break;
	                                
	                            // Any other mail field name falls through this switch without a
	                            // check.
	                            default: 
                            	
                            	}
                            }
                        }
                    }
                    
                    // This pass runs for every service task and parses any non-empty field
                    // expression under the label Class field. As a result, a mail field such as to
                    // with an invalid expression is reported once above and once here.
                    if (serviceTask.getFieldExtensions() != null && serviceTask.getFieldExtensions().size() > 0) {
                        for (FieldExtension fieldExtension : serviceTask.getFieldExtensions()) {
                            if(StringUtils.isNotEmpty(fieldExtension.getExpression())) {
                                validateAttribute(fieldExtension.getExpression(), "Class field", expressionManager, errors, process, serviceTask);
                            }
                        }
                    }
                }
            }
            
            List<UserTask> foundUserTasks = process.findFlowElementsOfType(UserTask.class, true);
            if (foundUserTasks != null && foundUserTasks.size() > 0) {
                for (UserTask userTask : foundUserTasks) {
                    // Each user task attribute is parsed separately, so one task can yield several
                    // errors; null or empty values pass.
                    String name = userTask.getName();
                    validateAttribute(name, "name", expressionManager, errors, process, userTask);
                    
                    String documentation = userTask.getDocumentation();
                    validateAttribute(documentation, "documentation", expressionManager, errors, process, userTask);
                    
                    String assignee = userTask.getAssignee();
                    validateAttribute(assignee, "assignee", expressionManager, errors, process, userTask);
                    
                    String owner = userTask.getOwner();
                    validateAttribute(owner, "owner", expressionManager, errors, process, userTask);
                    
                    List<String> candidateUsers = userTask.getCandidateUsers();
                    // Each candidate user and candidate group entry is parsed on its own and
                    // labelled after the list it came from.
                    for (String candidateUser : candidateUsers) {
                        validateAttribute(candidateUser, "candidate user", expressionManager, errors, process, userTask);
                    }
                    
                    List<String> candidateGroups = userTask.getCandidateGroups();
                    for (String candidateGroup : candidateGroups) {
                        validateAttribute(candidateGroup, "candidate group", expressionManager, errors, process, userTask);
                    }
                    
                    String dueDate = userTask.getDueDate();
                    validateAttribute(dueDate, "due date", expressionManager, errors, process, userTask);
                    
                    String category = userTask.getCategory();
                    validateAttribute(category, "category", expressionManager, errors, process, userTask);
                    
                    String formKey = userTask.getFormKey();
                    validateAttribute(formKey, "form key", expressionManager, errors, process, userTask);
                    
                    String skipExpression = userTask.getSkipExpression();
                    validateAttribute(skipExpression, "skip expression", expressionManager, errors, process, userTask);
                }
            }
            
            List<SequenceFlow> foundSequenceFlows = process.findFlowElementsOfType(SequenceFlow.class, true);
            if (foundSequenceFlows != null && foundSequenceFlows.size() > 0) {
                for (SequenceFlow sequenceFlow : foundSequenceFlows) {
                    // Both the condition and the skip expression of a flow are optional; only
                    // non-empty ones are parsed.
                    String flowCondition = sequenceFlow.getConditionExpression();
                    validateAttribute(flowCondition, "flow condition", expressionManager, errors, process, sequenceFlow);
                    
                    String skipCondition = sequenceFlow.getSkipExpression();
                    validateAttribute(skipCondition, "skip condition", expressionManager, errors, process, sequenceFlow);
                }
            }
            
            List<CallActivity> foundCallActivities = process.findFlowElementsOfType(CallActivity.class, true);
            if (foundCallActivities != null && foundCallActivities.size() > 0) {
                for (CallActivity callActivity : foundCallActivities) {
                    // The called element is parsed as an expression too. A plain process key
                    // without ${...} parses as literal text and passes.
                    String calledElement = callActivity.getCalledElement();
                    validateAttribute(calledElement, "called element", expressionManager, errors, process, callActivity);
                    
                    List<IOParameter> inParameters = callActivity.getInParameters();
                    // Input and output parameters share the label source expression, and their
                    // errors point at the call activity rather than at the parameter.
                    for (IOParameter inParameter : inParameters) {
                        String sourceExpression = inParameter.getSourceExpression();
                        validateAttribute(sourceExpression, "source expression", expressionManager, errors, process, callActivity);
                    }
                    
                    List<IOParameter> outParameters = callActivity.getOutParameters();
                    for (IOParameter outParameter : outParameters) {
                        String sourceExpression = outParameter.getSourceExpression();
                        validateAttribute(sourceExpression, "source expression", expressionManager, errors, process, callActivity);
                    }
                }
            }
        
        // The search descends into subprocesses, so listeners on elements inside subprocesses
        // are visited as well.
        Collection<FlowElement> flowElements = process.findFlowElementsOfType(FlowElement.class, true);
            if (flowElements != null && flowElements.size() > 0) {
                // Listeners are checked one element at a time so that each error is attached to
                // the element that owns the listener.
                for (FlowElement flowElement : flowElements) {
                    validateExecutionListenersExpressions(flowElement.getExecutionListeners(), errors, process, expressionManager, flowElement);
                }
            }
            
            // Process-level listeners are reported against a new, empty listener object, so the
            // message names ActivitiListener as the element type rather than the process.
            validateExecutionListenersExpressions(process.getExecutionListeners(), errors, process, expressionManager, new ActivitiListener());
    }
    
    /**
     * Builds the detailed message by filling the EXPRESSION_INVALID_SYNTAX message template with
     * the attribute label, the element's simple class name and the parser output. For example, a
     * bad assignee on a user task gives the arguments assignee, UserTask and the parser's text.
     * Nothing is added when expressionValid returns null.
     */
    protected void validateAttribute(String expression, String attribute, ExpressionManager expressionManager, List<ValidationError> errors,
            Process process, BaseElement baseElement) {
        
        String validationOutput = expressionValid(expression, expressionManager);
        if (validationOutput != null) {
            // The Formatter is closed only after its text has been read out with toString.
            Formatter formatter = new Formatter();
            String detailedError = formatter.format(ErrorCodes.EXPRESSION_INVALID_SYNTAX.getMessage(), 
                    attribute, baseElement.getClass().getSimpleName(), validationOutput).toString();
            // Uses the addError overload that takes the code and a detailed message, so the stored
            // error carries the formatted text.
            addError(errors, ErrorCodes.EXPRESSION_INVALID_SYNTAX.getCode(), process, baseElement, detailedError);
            formatter.close();
        }
    }

    /**
     * Returns null when the expression is null, empty or parses, and otherwise a description of
     * the failure. Callers treat any non-null result as an error.
     */
    protected String expressionValid(String expression, ExpressionManager expressionManager) {
        if(StringUtils.isNotEmpty(expression) && expression != null) {
            try {
                // Parsing alone reveals syntax errors; the parsed result itself is not needed
                Expression parsedExpression = expressionManager.createExpression(expression);
            } catch(TreeBuilderException tbe) {
                // Syntax errors found by the JUEL tree builder pass on the parser's own localized
                // message.
                return tbe.getLocalizedMessage();
            } catch(Exception e) {
            	// Any other failure while creating the expression gets a fixed generic message, so
            	// no parsing exception escapes the validator.
            	return "Error occurred while parsing";
            }
        }
        
        // Reached both for skipped empty input and for a successful parse.
        return null;
    }

    /**
     * Only expression and delegate-expression listeners hold expressions, so class-based and other
     * listener types are skipped. Every error found is attached to baseElement, the element that
     * owns the listener list.
     */
    private void validateExecutionListenersExpressions(List<ActivitiListener> executionListeners, 
            List<ValidationError> errors, Process process, ExpressionManager expressionManager, BaseElement baseElement) {
        
        if (executionListeners != null && executionListeners.size() > 0) {
            for (ActivitiListener listener : executionListeners) {
                String implementationType = listener.getImplementationType();
                if (ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION.equals(implementationType)) {
                    String implementation = listener.getImplementation();
                    validateAttribute(implementation, ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION, expressionManager, errors, process, baseElement);
                    
                } else if (ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(implementationType)) {
                    String implementation = listener.getImplementation();
                    validateAttribute(implementation, ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, expressionManager, errors, process, baseElement);
                    
                }
            }
        }
    }
    
}
