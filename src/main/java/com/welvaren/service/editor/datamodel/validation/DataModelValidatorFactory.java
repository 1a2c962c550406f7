/*
 * Builds the top-level validator for a config and registers the default validator set, so callers
 * get the data source, repository source, entity/attribute and primary-key checks in one call.
 */
package com.welvaren.service.editor.datamodel.validation;

import com.welvaren.service.editor.datamodel.validator.DataModelValidatorSetFactory;

public class DataModelValidatorFactory {

	public DataModelValidator createDataModelValidator(DataModelValidationConfig config) {
		DataModelValidatorImpl dataModelValidator = new DataModelValidatorImpl(config);
	    dataModelValidator.addValidatorSet(new DataModelValidatorSetFactory().createDataModelDefaultValidatorSet());
	    return dataModelValidator;
	}
	
}
