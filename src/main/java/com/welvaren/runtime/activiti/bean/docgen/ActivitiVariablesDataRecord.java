/*
 * Builds one mail-merge data record from an Activiti execution, exposing names and values by index
 * to the Aspose reporting engine. The constructor fills two parallel arrays once: first each
 * process variable with its raw value, then any entries from the optional producer, then one last
 * field that holds a TemplateVariablesWrapper. A name and its value always share the same index,
 * and the arrays are not changed after construction.
 */
package com.welvaren.runtime.activiti.bean.docgen;

import com.welvaren.api.docgen.TemplateVariableProcessor;
import com.welvaren.api.docgen.TemplateVariableProducer;
import com.welvaren.domain.runtime.RuntimeDocumentTemplate;
import com.aspose.words.net.System.Data.IDataRecord;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * Creates a mail-merge IDataRecord wrapper around Activiti process variables
 */
public class ActivitiVariablesDataRecord implements IDataRecord {
    
    /**
     * Name of the final field, which templates use to reach the wrapper; a process variable or
     * producer key with this name would show up as a second field of the same name.
     */
    private static final String RESERVED_KEYWORD_VARIABLES = "variables";
    
	protected String[] varNames;
	protected Object[] varValues;
	
	public ActivitiVariablesDataRecord(DelegateExecution execution, 
			RuntimeDocumentTemplate runtimeDocumentTemplate,
			TemplateVariableProcessor templateVariableProcessor, 
			TemplateVariableProducer templateVariableProducer) {
		Map<String,Object> variables = execution.getVariables();
		Set<String> variableNames = variables.keySet();
		
		Map<String,Object> customVariables = null;
		if (templateVariableProducer != null) {
		    customVariables = templateVariableProducer.execute(runtimeDocumentTemplate, execution);
		}
		
		// One slot per process variable, one per producer entry and one for the wrapper; for
		// example 3 variables and 2 producer entries give 6 slots, indexes 0 to 2 for variables, 3
		// and 4 for producer entries, and 5 for the wrapper.
		int arraySize = variableNames.size() + 1; // Also make room for variables field
		if (customVariables != null) {
		    arraySize += customVariables.size();
		}
		
		varNames = new String[arraySize];
        varValues = new Object[arraySize];
		
		int index = 0;
        Iterator<String> variableNameIterator = variableNames.iterator();
        while(variableNameIterator.hasNext()) {
        	String currentVariableName = variableNameIterator.next();
        	varNames[index] = currentVariableName;
        	// The stored value is the raw process variable, unlike the wrapper path, which sends
        	// values through the processor.
        	varValues[index] = variables.get(currentVariableName); // No further, recursive processing here
        	index++;
        }
        
        if (customVariables != null) {
            Iterator<String> customVariableIterator = customVariables.keySet().iterator();
            while(customVariableIterator.hasNext()) {
                String customVariableName = customVariableIterator.next();
                Object customVariableValue = customVariables.get(customVariableName);
                // A producer key that equals a process variable name is not merged; both entries
                // become separate fields.
                varNames[index] = customVariableName;
                varValues[index] = customVariableValue; // No further, recursive processing here
                index++;
            }
        }
        
        // Add execution wrapper for getting variables. Will be processed by aspose
        // as a object -> get fields/properties/methods/literals -> recursive processing possible
        varNames[index] = RESERVED_KEYWORD_VARIABLES;
        // After both loops index equals arraySize - 1, so the wrapper always fills the last slot.
        varValues[index] = new TemplateVariablesWrapper(execution, templateVariableProcessor, runtimeDocumentTemplate);
	}
	
	public Object get(int index) {
		return getValue(index);
	}

	public int getFieldCount() {
		return varNames.length;
	}
	
	public Class getFieldType(int index) {
		// A null value has no runtime class, so Object.class is reported for it instead.
		return varValues[index] != null ? varValues[index].getClass() : Object.class;
	}

	public String getName(int index) {
		return varNames[index];
	}

	public Object getValue(int index) {
		return varValues[index];
	}

}
