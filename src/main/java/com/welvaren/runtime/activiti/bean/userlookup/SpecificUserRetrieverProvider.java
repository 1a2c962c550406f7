/*
 * Supplies the UserRetriever list in a fixed order, the email retriever then the id retriever,
 * built on the first call and cached.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpecificUserRetrieverProvider {

    private EmailUserRetriever emailUserRetriever;
    private IdUserRetriever idUserRetriever;

    private List<UserRetriever> userRetrievers;

    @Autowired
    public SpecificUserRetrieverProvider(EmailUserRetriever emailUserRetriever, IdUserRetriever idUserRetriever) {
        this.emailUserRetriever = emailUserRetriever;
        this.idUserRetriever = idUserRetriever;
    }

    public List<UserRetriever> getUserRetrievers() {
        if (userRetrievers == null) {
            userRetrievers = new ArrayList<>();
            // The order in which retrievers are added here is the order in which a caller walking
            // the list will try them.
            userRetrievers.add(emailUserRetriever);
            userRetrievers.add(idUserRetriever);
        }
        return userRetrievers;
    }
}
