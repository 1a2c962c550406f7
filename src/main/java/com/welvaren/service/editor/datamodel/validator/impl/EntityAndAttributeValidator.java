/*
 * Checks the names in a model: there must be at least one entity, each with a name and at least
 * one attribute, and each attribute with a name. For database-backed models it also requires table
 * and column names that match the patterns below. Checks do not stop at the first failure, so one
 * entity can yield several errors.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EntityAndAttributeValidator extends DataModelValidatorImpl {
	
	/**
	 * A letter followed by at least one letter, digit or one of $ # @ _, so names are two
	 * characters or more: 'a' fails and 'ab_1' passes.
	 */
	private static final String VALID_TABLE_NAME_REGEX = "^[a-zA-Z][a-zA-Z0-9$#@_]+$";
	/**
	 * Same shape, but only underscore is allowed beyond letters and digits: 'order$' fails and
	 * 'order_id' passes.
	 */
	private static final String VALID_COLUMN_NAME_REGEX = "^[a-zA-Z][a-zA-Z0-9_]+$";
    /**
     * Compiled once per class load and shared, rather than compiled on every check.
     */
    private static final Pattern COLUMN_PATTERN = Pattern.compile(VALID_COLUMN_NAME_REGEX);
    private static final Pattern TABLE_PATTERN = Pattern.compile(VALID_TABLE_NAME_REGEX);

	@Override
	public void validate(DataModelDefinitionRepresentation dataModelDefinition, DataModelValidationConfig config,
			List<DataModelValidationError> validationErrors) {
		
		if (CollectionUtils.isNotEmpty(dataModelDefinition.getEntities())) {
			for (DataModelEntityRepresentation entity : dataModelDefinition.getEntities()) {
				
				if (StringUtils.isEmpty(entity.getName())) {
					addError(validationErrors, entity, DataModelProblems.INVALID_ENTITY_NAME, "Entity name is required");
				}
				
				if (dataModelDefinition.isDatabaseDataSource()) {
				
					if (StringUtils.isEmpty(entity.getTableName())) {
						// The entity name is concatenated as is, so a null name appears as null in
						// this message.
						addError(validationErrors, entity, DataModelProblems.INVALID_ENTITY_NAME, 
								"A table name for entity '" + entity.getName() + "' is required");
						
					} else {
						Matcher matcher = TABLE_PATTERN.matcher(entity.getTableName());
					    // matches() requires the whole table name to fit the pattern, not just a
					    // prefix.
					    if (matcher.matches() == false) {
							addError(validationErrors, entity, DataModelProblems.INVALID_ENTITY_NAME, "Invalid table name");
					    }
					}
				}
				
				if (CollectionUtils.isNotEmpty(entity.getAttributes())) {
					for (DataModelAttributeRepresentation attribute : entity.getAttributes()) {
						if (StringUtils.isEmpty(attribute.getName())) {
							addError(validationErrors, entity, DataModelProblems.INVALID_ATTRIBUTE_NAME, 
									"An attribute name is missing in entity '" + entity.getName() + "'");
						}
						
						if (dataModelDefinition.isDatabaseDataSource()) {
						
							if (StringUtils.isEmpty(attribute.getMappedName())) {
								addError(validationErrors, entity, DataModelProblems.INVALID_COLUMN_NAME, 
										"A column name for attribute '" + attribute.getName() + "' of entity '" + entity.getName() + "' is required");
							} else {
								Matcher columnMatcher = COLUMN_PATTERN.matcher(attribute.getMappedName());
							    if (columnMatcher.matches() == false) {
									addError(validationErrors, entity, DataModelProblems.INVALID_COLUMN_NAME, "Invalid column name");
							    }
							}
						}
					}
				} else {
					// Raised for a null or an empty attribute list alike, since
					// CollectionUtils.isNotEmpty is false for both.
					addError(validationErrors, entity, DataModelProblems.NO_ATTRIBUTES_DEFINED, 
							"At least one attribute should be defined for entity '" + entity.getName() + "'");
				}
			}
		} else {
			// A null or empty entity list gives this single model-level error with no entity
			// attached.
			addError(validationErrors, DataModelProblems.NO_ENTITIES_DEFINED, "At least one entity should be defined");
		}
	}
	
}
