/*
 * Reports publish-as-user problems of a metadata task with the update-metadata error codes, and
 * inherits all the checking.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl.alfresco;

import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserErrorCodeProvider;
import com.welvaren.runtime.activiti.bean.userlookup.UpdateAlfrescoMetadataUserErrorProvider;
import com.welvaren.service.editor.bpmn.validation.validator.impl.SpecificUserValidator;

public class AlfrescoUpdateMetadataValidator extends AlfrescoMetadataValidator {

    public AlfrescoUpdateMetadataValidator(UserElementInfo userElementInfo,
                                        SpecificUserValidator specificUserValidator) {
        super(userElementInfo, specificUserValidator);
    }

    @Override
    protected SpecificUserErrorCodeProvider getErrorCodeProvider() {
        // The parent consults this only when publishAsType is user, and each call makes a new
        // provider.
        return new UpdateAlfrescoMetadataUserErrorProvider();
    }
}
