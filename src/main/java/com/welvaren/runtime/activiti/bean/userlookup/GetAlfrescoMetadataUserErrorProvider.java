package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.service.common.ErrorCodes;

/**
 * Error codes for an Alfresco get-metadata task whose user is unset or not found.
 */
public class GetAlfrescoMetadataUserErrorProvider implements SpecificUserErrorCodeProvider {

	@Override
	public ErrorCodes getUserNotSetErrorCode() {
		return ErrorCodes.ALFRESCO_GET_METADATA_TASK_NO_USER;
	}

	@Override
	public ErrorCodes getUserNotFoundErrorCode() {
		return ErrorCodes.ALFRESCO_GET_METADATA_TASK_USER_NOT_FOUND;
	}

}
