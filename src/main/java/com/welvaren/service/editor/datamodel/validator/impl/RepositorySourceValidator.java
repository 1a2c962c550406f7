/*
 * Reports a missing repository source for models where isAlfrescoDataSource is true. The model's
 * data source id field serves as the repository reference, and it must be present and resolve to
 * an active repository for the current user's tenant.
 */
package com.welvaren.service.editor.datamodel.validator.impl;

import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.validation.DataModelValidationError;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.editor.datamodel.validation.DataModelValidationConfig;
import com.welvaren.service.editor.datamodel.validator.DataModelProblems;
import com.welvaren.service.editor.datamodel.validator.DataModelValidatorImpl;

import java.util.List;

public class RepositorySourceValidator extends DataModelValidatorImpl {
	
	@Override
	public void validate(DataModelDefinitionRepresentation dataModelDefinition, DataModelValidationConfig config, List<DataModelValidationError> validationErrors) {
		if (dataModelDefinition.isAlfrescoDataSource() && (dataModelDefinition.getDataSourceId() == null 
				        || !repositorySourceExists(dataModelDefinition.getDataSourceId(), config))) {
			addError(validationErrors, DataModelProblems.NO_REPOSITORY_SOURCE, "A repository source is required");
		}
	}
	
	public boolean repositorySourceExists(Long repositorySourceId, DataModelValidationConfig config) {
		
		// The lookup is scoped by the current user's tenant id, and only a null or non-null result
		// is examined: any non-null repository counts as existing.
		Long currentUserTenantId = SecurityUtils.getCurrentUserObject().getTenantId();
		AlfrescoEndpoint repositorySource = config.getRepositorySourceService().getActiveRepository(repositorySourceId, currentUserTenantId);
		if (repositorySource != null) {
			return true;
		} else {
			return false;
		}
	}
}
