/*
 * Resolves a user id from the email text stored in the current execution's extension elements. It
 * reads the first element under the descriptor's email key and looks the user up by that text. It
 * returns null when the element is absent or no user matches, so a chaining caller can fall
 * through to the next retriever.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.domain.idm.User;
import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.service.api.UserService;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailUserIdRetriever implements UserIdRetriever {

    private ExtensionFinder extensionFinder;

    private UserService userService;

    @Autowired
    public EmailUserIdRetriever(ExtensionFinder extensionFinder, UserService userService) {
        this.extensionFinder = extensionFinder;
        this.userService = userService;
    }

    @Override
    public Long retrieveUserId(DelegateExecution execution, UserElementInfo userElementInfo) {
        User user = null;
        ExtensionElement emailElement = extensionFinder.findSingleExtensionElement(userElementInfo.getEmailDescriptor().getXmlKey(), getExtensionElements(execution));
        if (emailElement != null) {
            // Unlike EmailUserRetriever, empty element text is not filtered out here and is still
            // passed to the email lookup.
            user = userService.findUserByEmail(emailElement.getElementText());
        }

        return user != null ? user.getId() : null;
    }
    
    /**
     * A separate, overridable method that wraps the static DelegateHelper call, so subclasses can
     * substitute the extension elements.
     */
    Map<String, List<ExtensionElement>> getExtensionElements(DelegateExecution execution) {
    	return DelegateHelper.getExtensionElements(execution);
    }

}
