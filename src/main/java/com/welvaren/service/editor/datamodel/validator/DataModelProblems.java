/*
 * Problem codes that the validators store on each error to identify the kind of failure, next to
 * an English default description.
 */
package com.welvaren.service.editor.datamodel.validator;

public interface DataModelProblems {

	String NO_DATA_SOURCE = "no-data-source";
	String NO_REPOSITORY_SOURCE = "no-repository-source";
	String NO_ENTITIES_DEFINED = "no-entities-defined";
	String NO_ATTRIBUTES_DEFINED = "no-attributes-defined";
	String INVALID_ENTITY_NAME = "invalid-entity-name";
	String INVALID_ATTRIBUTE_NAME = "invalid-attribute-name";
	String INVALID_TABLE_NAME = "invalid-entity-name";
	String INVALID_COLUMN_NAME = "invalid-column-name";
	String PRIMARY_KEY_REQUIRED = "primary-key-required";
	String MULTIPLE_PRIMARY_KEYS_DEFINED = "multiple-primary-keys-defined";
}
