/*
 * Contract for one individual check: implementations append the problems they find to the supplied
 * list instead of returning them, and may read lookup services from the config.
 */
package com.welvaren.service.editor.datamodel.validator;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.validation.DataModelValidationError;
import com.welvaren.service.editor.datamodel.validation.DataModelValidationConfig;

import java.util.List;

public interface DataModelValidator {
	
	void validate(DataModelDefinitionRepresentation dataModel, DataModelValidationConfig config, List<DataModelValidationError> validationErrors);
}
