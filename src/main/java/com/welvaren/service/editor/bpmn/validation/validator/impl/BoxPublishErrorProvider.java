/*
 * Supplies the Box-specific error codes for a publish task that has no account or no content,
 * adding the PublishErrorCodeProvider contract on top of BoxUserErrorProvider.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.runtime.activiti.bean.userlookup.BoxUserErrorProvider;
import com.welvaren.service.common.ErrorCodes;

public class BoxPublishErrorProvider  extends BoxUserErrorProvider implements PublishErrorCodeProvider {

    @Override
    public ErrorCodes getNoAccountErrorCode() {
        return ErrorCodes.BOX_PUBLISH_TASK_NO_ACCOUNT;
    }

    @Override
    public ErrorCodes getNoContentErrorCode() {
        return ErrorCodes.BOX_PUBLISH_TASK_NO_CONTENT;
    }

}
