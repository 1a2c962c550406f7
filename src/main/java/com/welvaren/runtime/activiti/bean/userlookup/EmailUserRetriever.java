/*
 * Looks up a user by the email text in a service task model's extension elements and wraps the
 * outcome in a UserLookUpResult. The flag records whether an email was supplied at all. The user
 * field holds whatever the lookup found, which lets a caller tell "nothing configured" apart from
 * "configured but no match".
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.domain.idm.User;
import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.service.api.UserService;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailUserRetriever implements UserRetriever {

    private UserService userService;

    private ExtensionFinder extensionFinder;

    @Autowired
    public EmailUserRetriever(UserService userService, ExtensionFinder extensionFinder) {
        this.userService = userService;
        this.extensionFinder = extensionFinder;
    }

    @Override
    public UserLookUpResult retrieveUser(UserElementInfo userElementInfo, ServiceTask serviceTask) {
        ExtensionElement emailElement = extensionFinder.findSingleExtensionElement(
                userElementInfo.getEmailDescriptor().getXmlKey(),
                serviceTask.getExtensionElements());
        UserLookUpResult lookUpResult;

        // Both a missing element and null or empty text count as not set, because
        // StringUtils.isNotEmpty treats null and "" alike.
        if (emailElement != null && StringUtils.isNotEmpty(emailElement.getElementText())) {
            User user = userService.findUserByEmail(emailElement.getElementText());
            // The flag is true even when findUserByEmail yields no user, which marks the case as
            // set but unmatched.
            lookUpResult = new UserLookUpResult(true, user);
        } else {
           lookUpResult = new UserLookUpResult(false);
        }
        return lookUpResult;
    }
}
