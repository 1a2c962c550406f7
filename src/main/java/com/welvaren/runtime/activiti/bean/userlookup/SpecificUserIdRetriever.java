/*
 * Tries each retriever from the provider in list order and returns the first non-null id. It
 * returns null only when every retriever returns null. With the provider's order, the email lookup
 * runs before the expression lookup.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.editor.json.converter.user.UserElementInfo;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpecificUserIdRetriever implements UserIdRetriever {

    private final SpecificUserIdRetrieverProvider userRetrieverProvider;

    @Autowired
    public SpecificUserIdRetriever(SpecificUserIdRetrieverProvider userRetrieverProvider) {
        this.userRetrieverProvider = userRetrieverProvider;
    }

    @Override
    public Long retrieveUserId(DelegateExecution execution, UserElementInfo userElementInfo) {
        for (UserIdRetriever userIdRetriever : userRetrieverProvider.getUserIdRetrievers()) {
            // An exception from any retriever stops the chain, because it is not caught here. For
            // example, the expression retriever throws when its field is missing.
            Long userId = userIdRetriever.retrieveUserId(execution, userElementInfo);
            if (userId != null) {
                return userId;
            }
        }
        return null;
    }
}
