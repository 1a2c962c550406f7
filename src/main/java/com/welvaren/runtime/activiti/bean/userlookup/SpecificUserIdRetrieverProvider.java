/*
 * Builds, on first use, the ordered retriever list that SpecificUserIdRetriever walks, and caches
 * it. The email retriever comes first when one was given, then the expression retriever. This
 * order decides which source wins when both could yield an id.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpecificUserIdRetrieverProvider {

    private final ExpressionUserIdRetriever expressionUserIdRetriever;
    private EmailUserIdRetriever emailUserIdRetriever;

    private List<UserIdRetriever> userRetrievers;

    @Autowired
    public SpecificUserIdRetrieverProvider(EmailUserIdRetriever emailUserIdRetriever, ExpressionUserIdRetriever expressionUserIdRetriever) {
        this.emailUserIdRetriever = emailUserIdRetriever;
        this.expressionUserIdRetriever = expressionUserIdRetriever;
    }

    /**
     * With no email retriever, the list holds only the expression retriever, so a missing
     * expression field then throws instead of falling through.
     */
    public SpecificUserIdRetrieverProvider(ExpressionUserIdRetriever expressionUserIdRetriever) {
       this(null, expressionUserIdRetriever);
    }

    public List<UserIdRetriever> getUserIdRetrievers() {
        // The list is built once on the first call, and later calls return the same instance.
        if (userRetrievers == null) {
            userRetrievers = new ArrayList<>();
            if (emailUserIdRetriever != null) {
                userRetrievers.add(emailUserIdRetriever);
            }
            userRetrievers.add(expressionUserIdRetriever);
        }
        return userRetrievers;
    }
}
