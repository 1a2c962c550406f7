/*
 * Base class for concrete validators, supplying addError helpers that build an error and append it
 * to the caller's list. The shorter overloads fill in no entity and a non-warning flag, delegate
 * to the five-argument form, and that form ends in the single list-append method.
 */
package com.welvaren.service.editor.datamodel.validator;

import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.model.editor.validation.DataModelValidationError;

import java.util.List;

public abstract class DataModelValidatorImpl implements DataModelValidator {
	
	public void addError(List<DataModelValidationError> validationErrors, DataModelValidationError error) {
		validationErrors.add(error);
	}
	
	protected void addError(List<DataModelValidationError> validationErrors, String problem, String description) {
		addError(validationErrors, null, problem, description, false);
	}
	
	
	protected void addError(List<DataModelValidationError> validationErrors, DataModelEntityRepresentation entity, String problem, String description) {
		addError(validationErrors, entity, problem, description, false);
	}
	
	protected void addError(List<DataModelValidationError> validationErrors, DataModelEntityRepresentation entity, String problem, String description, boolean isWarning) {
	    DataModelValidationError error = new DataModelValidationError();
	    // Model-level problems pass null here, which leaves the entity and table name unset on the
	    // error.
	    if (entity != null) {
	    	error.setEntityName(entity.getName());
	    	error.setTableName(entity.getTableName());
	    }
	    
	    error.setWarning(isWarning);
	    error.setProblem(problem);
	    error.setDefaultDescription(description);
	    addError(validationErrors, error);
	}
}
