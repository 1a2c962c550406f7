package com.welvaren.api.docgen;

import com.welvaren.domain.runtime.RuntimeDocumentTemplate;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * Interface that can be implemented to process the value of a specific template variable.
 * <br><br>
 * The interface must be implemented by a Spring bean that is registered in the 
 * {@link ApplicationContext}, preferably with a specific id and constant, 
 * representing the name of the variable. 
 * <br><br> 
 * The 'variableName' parameter 
 * in the call back method is implicitly equal to the template variable's name, as defined 
 * in the document template. However, since 
 * a processor can handle multiple variables, 
 * the contract is to use this parameters to detect what variable (which can vary per execution) 
 * is actually being processed. 
 * 
 */
public interface TemplateVariableProcessor {
    
    /**
     * Returns the processed value for the variable named by variableName. Branch on variableName,
     * since one processor may serve several variables and the name can vary per execution.
     */
    Object process(RuntimeDocumentTemplate documentTemplate, DelegateExecution execution, String variableName, Object templateObject);

}
