/*
 * Requires each entity of a database-backed model to have exactly one attribute flagged as primary
 * key. It counts the flags per entity and reports "none" and "more than one" under separate
 * problem codes. Other source kinds, models without entities and entities without attributes get
 * no errors here; EntityAndAttributeValidator reports the last two.
 */
package com.welvaren.service.editor.datamodel.validator.impl;

import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.model.editor.validation.DataModelValidationError;
import com.welvaren.service.editor.datamodel.validation.DataModelValidationConfig;
import com.welvaren.service.editor.datamodel.validator.DataModelProblems;
import com.welvaren.service.editor.datamodel.validator.DataModelValidatorImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class EntityPrimaryKeyValidator extends DataModelValidatorImpl {

	@Override
	public void validate(DataModelDefinitionRepresentation dataModelDefinition, DataModelValidationConfig config,
			List<DataModelValidationError> validationErrors) {
		
		if (dataModelDefinition.isDatabaseDataSource() && CollectionUtils.isNotEmpty(dataModelDefinition.getEntities())) {
			for (DataModelEntityRepresentation entity : dataModelDefinition.getEntities()) {
				
				if (CollectionUtils.isNotEmpty(entity.getAttributes())) {
					
					// The counter resets for each entity: for attributes flagged true, false, true
					// the count is 2, and the multiple-keys error is raised.
					int primaryKeysFound = 0;
					
					for (DataModelAttributeRepresentation attribute : entity.getAttributes()) {
						
						if (attribute.isPrimaryKey()) {
							primaryKeysFound++;
						}
					}
					
					if (primaryKeysFound == 0) {
						addError(validationErrors, entity, DataModelProblems.PRIMARY_KEY_REQUIRED, "Entity '" + entity.getName() + "' has no primary key defined");
					} else if (primaryKeysFound > 1) {
						addError(validationErrors, entity, DataModelProblems.MULTIPLE_PRIMARY_KEYS_DEFINED, "Entity '" + entity.getName() + "' has more than one primary key defined'");
					}
				}
			}
		}
	}

}
