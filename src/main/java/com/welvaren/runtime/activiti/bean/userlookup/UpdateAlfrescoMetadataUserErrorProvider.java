package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.service.common.ErrorCodes;

/**
 * Error codes for an Alfresco put-metadata task whose user is unset or not found.
 */
public class UpdateAlfrescoMetadataUserErrorProvider implements SpecificUserErrorCodeProvider {

	@Override
	public ErrorCodes getUserNotSetErrorCode() {
		return ErrorCodes.ALFRESCO_PUT_METADATA_TASK_NO_USER;
	}

	@Override
	public ErrorCodes getUserNotFoundErrorCode() {
		return ErrorCodes.ALFRESCO_PUT_METADATA_TASK_USER_NOT_FOUND;
	}
}
