/*
 * Looks up a user by the numeric id held in a service task model's field extension. The outcome is
 * wrapped in a UserLookUpResult with the same split as the email variant: the flag is false when
 * no id is given, and true with the lookup result when one is.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.domain.idm.User;
import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.service.api.UserService;

import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IdUserRetriever implements UserRetriever {

    private UserService userService;

    private ExtensionFinder extensionFinder;

    @Autowired
    public IdUserRetriever(UserService userService, ExtensionFinder extensionFinder) {
        this.userService = userService;
        this.extensionFinder = extensionFinder;
    }

    @Override
    public UserLookUpResult retrieveUser(UserElementInfo userElementInfo, ServiceTask serviceTask) {
        FieldExtension fieldExtension = extensionFinder.findFieldExtension(
                userElementInfo.getUserIdExpressionDescriptor().getXmlKey(),
                serviceTask.getFieldExtensions());
        UserLookUpResult lookUpResult;
        // A missing field, or a null or empty string value, means no id was supplied.
        if (fieldExtension != null && StringUtils.isNotEmpty(fieldExtension.getStringValue())) {
            // Text such as "12a" makes Long.parseLong throw NumberFormatException, which is not
            // caught here. When it parses, the flag is true whatever getUser returns.
            User user = userService.getUser(Long.parseLong(fieldExtension.getStringValue()));
            lookUpResult = new UserLookUpResult(true, user);
        } else {
            lookUpResult = new UserLookUpResult(false);
        }
        return lookUpResult;
    }
}
