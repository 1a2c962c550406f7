/*
 * Runs each validator of each registered set against one model, in set order and then validator
 * order, and gathers their errors into one list. Each validator writes into its own fresh list, so
 * the current set's name can be stamped only on that validator's errors before they join the
 * result. The config given at construction is passed unchanged to every validator. Sets must be
 * registered through addValidatorSet or setValidatorSets before validate is called.
 */
package com.welvaren.service.editor.datamodel.validation;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.validation.DataModelValidationError;
import com.welvaren.service.editor.datamodel.validator.DataModelValidatorSet;

import java.util.ArrayList;
import java.util.List;

public class DataModelValidatorImpl implements DataModelValidator {
	
	protected List<DataModelValidatorSet> validatorSets;
	protected DataModelValidationConfig config;
	
	public DataModelValidatorImpl(DataModelValidationConfig config) {
		this.config = config;
	}
	
	@Override
	public List<DataModelValidationError> validate(DataModelDefinitionRepresentation model) {
		List<DataModelValidationError> allErrors = new ArrayList<DataModelValidationError>();
	    for (DataModelValidatorSet validatorSet : validatorSets) {
	    	
	    	// Fully qualified because this package declares an interface with the same simple
	    	// name; this one takes the model, the config and an output list.
	    	for (com.welvaren.service.editor.datamodel.validator.DataModelValidator validator : validatorSet.getValidators()) {
	    		
	    		List<DataModelValidationError> validatorErrors = new ArrayList<DataModelValidationError>();
	    		validator.validate(model, config, validatorErrors);
	    		
	    		if (validatorErrors.size() > 0) {
	    			for (DataModelValidationError error : validatorErrors) {
		    		    error.setValidatorSetName(validatorSet.getName());
		    		}
		    		allErrors.addAll(validatorErrors);
	    		}
	    	}
	    }
	    
	    return allErrors;
	}
	
	public List<DataModelValidatorSet> getValidatorSets() {
		return validatorSets;
	}
	
	public void setValidatorSets(List<DataModelValidatorSet> validatorSets) {
		this.validatorSets = validatorSets;
	}
	
	/**
	 * Creates the list on first use, so adding works even when no list was set. Sets keep the
	 * order they were added in, which is the order validate runs them.
	 */
	public void addValidatorSet(DataModelValidatorSet validatorSet) {
		if (validatorSets == null) {
			validatorSets = new ArrayList<DataModelValidatorSet>();
		}
		validatorSets.add(validatorSet);
	}
}
