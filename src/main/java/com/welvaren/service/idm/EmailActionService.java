package com.welvaren.service.idm;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserEmailAction;
import com.welvaren.repository.idm.UserEmailActionRepository;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records the actions a user is asked to confirm by email (such as activating an account or
 * resetting a password). Each action gets a random token, which the mailed link carries.
 */
@Service
@Transactional("activitiTransactionManager")
public class EmailActionService {

    private static final int TOKEN_BYTES = 32;

    private final SecureRandom random = new SecureRandom();

    @Autowired
    protected UserEmailActionRepository userEmailActionRepository;

    public UserEmailAction createAction(User user, UserEmailAction.UserEmailActionType type) {
        UserEmailAction action = new UserEmailAction();
        action.setUserId(user.getId());
        action.setType(type);
        action.setToken(newToken());
        action.setCreated(new Date());
        return userEmailActionRepository.save(action);
    }

    public String getActionToken(UserEmailAction action) {
        return action.getToken();
    }

    /**
     * 32 random bytes as URL-safe Base64 without padding (43 characters), so the token fits in a
     * link path as is.
     */
    protected String newToken() {
        byte[] bytes = new byte[TOKEN_BYTES];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
