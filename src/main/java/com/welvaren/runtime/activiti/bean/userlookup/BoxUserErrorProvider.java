/*
 * Hands back two constant ErrorCodes values, for a user that is not set and for one not found,
 * with no state.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.service.common.ErrorCodes;

public class BoxUserErrorProvider implements SpecificUserErrorCodeProvider {

	@Override
	public ErrorCodes getUserNotSetErrorCode() {
		return ErrorCodes.BOX_PUBLISH_TASK_NO_USER;
	}

	@Override
	public ErrorCodes getUserNotFoundErrorCode() {
		return ErrorCodes.BOX_PUBLISH_TASK_USER_NOT_FOUND;
	}


}
