/*
 * Returns two fixed ErrorCodes constants: one from the user-not-set getter and one from the
 * user-not-found getter. It holds no state and does no lookup.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.service.common.ErrorCodes;

public class AlfrescoActionUserErrorProvider implements SpecificUserErrorCodeProvider {

	@Override
	public ErrorCodes getUserNotSetErrorCode() {
		return ErrorCodes.ALFRESCO_ACTION_TASK_NO_USER;
	}

	@Override
	public ErrorCodes getUserNotFoundErrorCode() {
		return ErrorCodes.ALFRESCO_ACTION_TASK_USER_NOT_FOUND;
	}

}
