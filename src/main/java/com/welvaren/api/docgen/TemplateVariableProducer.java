package com.welvaren.api.docgen;

import com.welvaren.domain.runtime.RuntimeDocumentTemplate;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * Interface that can be implemented to generate all the template variables that are to 
 * be injected in the given {@link RuntimeDocumentTemplate}. A {@link TemplateVariableProducer} 
 * is reusable over multiple document templates. 
 * 
 */
public interface TemplateVariableProducer {
    
    /**
     * Produces all template variables, in a key-value pair map. This method will be used to detect which 
     * variables are available. The interface must be implemented by a Spring bean that is registered in the 
     * {@link ApplicationContext}, preferably with a specific id and constant, 
     * representing the name of the variable. 
     * 
     */
    Map<String, Object> execute(RuntimeDocumentTemplate documentTemplate, DelegateExecution execution);

}
