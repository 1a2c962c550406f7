/*
 * Carries a user lookup outcome: whether a search value was supplied, and the user it matched,
 * which may be null.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.domain.idm.User;

public class UserLookUpResult {

    private boolean searchElementSet;
    private User matchingUser;

    /**
     * Leaves matchingUser null. The shown retrievers use this constructor only when no search
     * value was supplied.
     */
    public UserLookUpResult(boolean searchElementSet) {
        this.searchElementSet = searchElementSet;
    }

    public UserLookUpResult(boolean searchElementSet, User matchingUser) {
        this.searchElementSet = searchElementSet;
        this.matchingUser = matchingUser;
    }

    public User getMatchingUser() {
        return matchingUser;
    }

    public boolean isSearchElementSet() {
        return searchElementSet;
    }
}
