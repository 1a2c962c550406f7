/*
 * Supplies the Google Drive error codes to the shared publish-task validation through the
 * PublishErrorCodeProvider contract: one code for a publish task with no account and one for a
 * task with no content.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.runtime.activiti.bean.userlookup.GoogleDriveUserErrorProvider;
import com.welvaren.service.common.ErrorCodes;

public class GoogleDrivePublishErrorProvider extends GoogleDriveUserErrorProvider implements PublishErrorCodeProvider {

    @Override
    public ErrorCodes getNoAccountErrorCode() {
        return ErrorCodes.GOOGLE_DRIVE_PUBLISH_TASK_NO_ACCOUNT;
    }

    @Override
    public ErrorCodes getNoContentErrorCode() {
        return ErrorCodes.GOOGLE_DRIVE_PUBLISH_TASK_NO_CONTENT;
    }
}
