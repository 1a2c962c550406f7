/*
 * Contract for supplying the two error codes for a user that is not set and one not found.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.service.common.ErrorCodes;

public interface SpecificUserErrorCodeProvider {

	ErrorCodes getUserNotSetErrorCode();

	ErrorCodes getUserNotFoundErrorCode();

}
