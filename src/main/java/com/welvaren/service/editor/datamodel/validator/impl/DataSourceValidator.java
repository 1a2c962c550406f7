/*
 * Reports a missing data source for database-backed models. The model's data source id must be
 * present and must resolve, through the config's data source service, to an undeleted data source
 * in the current user's tenant. Models of other source kinds pass without any lookup.
 */
package com.welvaren.service.editor.datamodel.validator.impl;

import com.welvaren.domain.idm.DataSource;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.validation.DataModelValidationError;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.editor.datamodel.validation.DataModelValidationConfig;
import com.welvaren.service.editor.datamodel.validator.DataModelProblems;
import com.welvaren.service.editor.datamodel.validator.DataModelValidatorImpl;

import java.util.List;

public class DataSourceValidator extends DataModelValidatorImpl {

	@Override
	public void validate(DataModelDefinitionRepresentation dataModelDefinition, DataModelValidationConfig config, List<DataModelValidationError> validationErrors) {
		// The null check short-circuits, so the lookup never receives a null id.
		if (dataModelDefinition.isDatabaseDataSource() && (dataModelDefinition.getDataSourceId() == null 
				        || !dataSourceExists(dataModelDefinition.getDataSourceId(), config))) {
			addError(validationErrors, DataModelProblems.NO_DATA_SOURCE, "A data source is required");
		}
	}
	
	public boolean dataSourceExists(Long datasourceId, DataModelValidationConfig config) {
		DataSource dataSource = config.getDataSourceService().getById(datasourceId);
		// A non-null deleted marker counts as absent, the same as no record.
		if (dataSource != null && dataSource.getDeleted() == null) {
			
			// The data source must belong to the current user's tenant (or both have none)
			Long dataSourceTenantId = dataSource.getTenantId();
	        Long currentUserTenantId = SecurityUtils.getCurrentUserObject().getTenantId();
	        // Tenant ids 5 and 5 match; 5 and 7, or 5 and null, fall through to false.
	        if (dataSourceTenantId != null && currentUserTenantId != null) {
	        	if (dataSourceTenantId.equals(currentUserTenantId)) {
	        		return true;
	        	}
	        } else if (dataSourceTenantId == null && currentUserTenantId == null) {
	  		  return true;
	  	    }
		}
		return false;
	}
}
