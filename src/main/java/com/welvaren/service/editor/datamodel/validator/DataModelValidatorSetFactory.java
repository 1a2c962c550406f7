/*
 * Assembles the default set of four checks under one set name; DataModelValidatorImpl stamps that
 * name on each error these checks produce.
 */
package com.welvaren.service.editor.datamodel.validator;

import com.welvaren.service.editor.datamodel.validator.impl.DataSourceValidator;
import com.welvaren.service.editor.datamodel.validator.impl.EntityAndAttributeValidator;
import com.welvaren.service.editor.datamodel.validator.impl.EntityPrimaryKeyValidator;
import com.welvaren.service.editor.datamodel.validator.impl.RepositorySourceValidator;

public class DataModelValidatorSetFactory {
	
	protected String DATAMODELEDITOR_VALID_DATAMODEL = "datamodeleditor-valid-datamodel";
	
	public DataModelValidatorSet createDataModelDefaultValidatorSet() {
		DataModelValidatorSet validatorSet = new DataModelValidatorSet(DATAMODELEDITOR_VALID_DATAMODEL);
	    
	    // The order added here is the order validate runs them, and so the order of their errors:
	    // data source, repository source, entities and attributes, then primary keys.
	    validatorSet.addValidator(new DataSourceValidator());
	    validatorSet.addValidator(new RepositorySourceValidator());
	    validatorSet.addValidator(new EntityAndAttributeValidator());
	    validatorSet.addValidator(new EntityPrimaryKeyValidator());
	    
	    return validatorSet;
	}
}
