/*
 * Top-level contract: checks a whole data model definition and returns the problems found as a
 * list of validation errors.
 */
package com.welvaren.service.editor.datamodel.validation;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.validation.DataModelValidationError;

import java.util.List;

public interface DataModelValidator {

  List<DataModelValidationError> validate(DataModelDefinitionRepresentation dataModelDefinition);
}
