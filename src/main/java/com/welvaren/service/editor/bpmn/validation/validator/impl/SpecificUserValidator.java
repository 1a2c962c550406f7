/*
 * Asks each configured user retriever in turn to resolve the user named by a service task, and
 * stops at the first result that reports a search element set. If that retriever found no matching
 * user, the user-not-found code is used; if no retriever set a search element, the user-not-set
 * code is used. The returned list therefore holds at most one error, and it is empty when no
 * retrievers are configured or a user matched.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserErrorCodeProvider;
import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserRetrieverProvider;
import com.welvaren.runtime.activiti.bean.userlookup.UserLookUpResult;
import com.welvaren.runtime.activiti.bean.userlookup.UserRetriever;
import com.welvaren.service.editor.bpmn.validation.validator.ErrorBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.collections.CollectionUtils;

public class SpecificUserValidator {

    private SpecificUserRetrieverProvider specificUserRetrieverProvider;

    private ErrorBuilder errorBuilder;

    /**
     * Both collaborators are kept for later validate calls, while the error codes come with each
     * call from the supplied provider.
     */
    public SpecificUserValidator(SpecificUserRetrieverProvider specificUserRetrieverProvider, ErrorBuilder errorBuilder) {
        this.specificUserRetrieverProvider = specificUserRetrieverProvider;
        this.errorBuilder = errorBuilder;
    }

    public List<ValidationError> validate(UserElementInfo userElementInfo, ServiceTask serviceTask, org.activiti.bpmn.model.Process process,
        SpecificUserErrorCodeProvider errorCodeProvider) {
        List<ValidationError> errors = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(specificUserRetrieverProvider.getUserRetrievers())) {
            UserLookUpResult lookUpResult;

            Iterator<UserRetriever> iterator = specificUserRetrieverProvider.getUserRetrievers().iterator();
            // The do-while can call next() before hasNext() because the outer check guarantees at
            // least one retriever.
            do {
                UserRetriever userRetriever = iterator.next();
                lookUpResult = userRetriever.retrieveUser(userElementInfo, serviceTask);

                if (lookUpResult.isSearchElementSet() && lookUpResult.getMatchingUser() == null) {
                    errors.add(errorBuilder.buildError(errorCodeProvider.getUserNotFoundErrorCode(),
                        process, serviceTask));
                }

            } while (iterator.hasNext() && !lookUpResult.isSearchElementSet());

            // lookUpResult holds the last result fetched, and it lacks a set search element only
            // when every retriever was asked and none reported one.
            if (!lookUpResult.isSearchElementSet()) {
                errors.add(errorBuilder.buildError(errorCodeProvider.getUserNotSetErrorCode(),
                    process, serviceTask));
            }
        }

        return errors;
    }
}
