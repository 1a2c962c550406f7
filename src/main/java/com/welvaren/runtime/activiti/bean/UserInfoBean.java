package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.LightUserRepresentation;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserCache;
import com.welvaren.util.TenantHelper;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Looks up users from the user cache and only returns those in the tenant of the process or of the
 * current user.
 */
@Component("userInfoBean")
public class UserInfoBean {

    @Autowired
    protected UserCache userCache;
    
    @Autowired
    protected GroupService groupService;

    @Autowired
    protected HistoryService historyService;

    /**
     * Returns the cached user only when its tenant matches the execution's tenant. An unknown id
     * and a user from another tenant both give null.
     */
    public User getUser(Long userId, DelegateExecution execution) {
        UserCache.CachedUser cachedUser = userCache.getUser(userId);
        
        if (cachedUser != null && cachedUser.getUser() != null && TenantHelper.tenantIdEquals(cachedUser.getUser(), execution)) {
            return cachedUser.getUser();
        }
        
        return null;
    }

    /**
     * The String overloads parse the id with Long.valueOf, so a null or non-numeric id throws
     * NumberFormatException instead of returning an empty value.
     */
    public User getUser(String userId, DelegateExecution execution) {
        return getUser(Long.valueOf(userId), execution);
    }
    
    public String getEmail(String userId, DelegateExecution execution) {
        return getEmail(Long.valueOf(userId), execution);
    }

    public String getEmail(Long userId, DelegateExecution execution) {
        UserCache.CachedUser user = userCache.getUser(userId);
        
        // Returns an empty string, not null, when the user is missing, belongs to another tenant
        // or has no email.
        String email = "";
        if (user != null && user.getUser() != null && StringUtils.isNotEmpty(user.getUser().getEmail()) && TenantHelper.tenantIdEquals(user.getUser(), execution)) {
            email = user.getUser().getEmail();
        }
        
        return email;
    }

    public String getFirstName(String userId, DelegateExecution execution) {
        return getFirstName(Long.valueOf(userId), execution);
    }

    public String getFirstName(Long userId, DelegateExecution execution) {
        User user = getUser(userId, execution);

        // Returns an empty string when the user is not visible; otherwise the user's own value is
        // returned unchanged.
        String firstName = "";
        if (user != null) {
            firstName = user.getFirstName();
        }

        return firstName;
    }

    public String getLastName(String userId, DelegateExecution execution) {
        return getLastName(Long.valueOf(userId), execution);
    }

    public String getLastName(Long userId, DelegateExecution execution) {
        User user = getUser(userId, execution);

        String lastName = "";
        if (user != null) {
            lastName = user.getLastName();
        }

        return lastName;
    }

    public String getFullName(String userId, DelegateExecution execution) {
        return getFullName(Long.valueOf(userId), execution);
    }

    public String getFullName(Long userId, DelegateExecution execution) {
        User user = getUser(userId, execution);

        String fullName = "";
        if (user != null) {
            fullName = user.getFullName();
        }

        return fullName;
    }
    
    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public User getUser(String userId) {
        return getUser(Long.valueOf(userId));
    }

    /**
     * The tenant compared here is the logged-in user's, not the process's. Throws when no user is
     * active, for example in an asynchronous part of the process.
     */
    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public User getUser(Long userId) {
        if (SecurityUtils.getCurrentActivitiAppUser() == null) {
            throw new ActivitiException("Cannot call this method when no user is currently active (for example in an asynchronous part of the process)");
        }
        
        UserCache.CachedUser cachedUser = userCache.getUser(userId);
        // A user from another tenant gives null, just like an unknown id.
        if (cachedUser != null && cachedUser.getUser() != null && SecurityUtils.currentUserTenantIdEquals(cachedUser.getUser().getTenantId())) {
            return cachedUser.getUser();
        }
        
        return null;
    }
    
    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public String getEmail(String userId) {
        return getEmail(Long.valueOf(userId));
    }

    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public String getEmail(Long userId) {
        if (SecurityUtils.getCurrentActivitiAppUser() == null) {
            throw new ActivitiException("Cannot call this method when no user is currently active (for example in an asynchronous part of the process)");
        }
        
        UserCache.CachedUser user = userCache.getUser(userId);
        
        String email = "";
        if (user != null && user.getUser() != null && StringUtils.isNotEmpty(user.getUser().getEmail()) && SecurityUtils.currentUserTenantIdEquals(user.getUser().getTenantId())) {
            email = user.getUser().getEmail();
        }
        
        return email;
    }

    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public String getFirstName(String userId) {
        return getFirstName(Long.valueOf(userId));
    }

    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public String getFirstName(Long userId) {
        User user = getUser(userId);

        String firstName = "";
        if (user != null) {
            firstName = user.getFirstName();
        }

        return firstName;
    }

    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public String getLastName(String userId) {
        return getLastName(Long.valueOf(userId));
    }

    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public String getLastName(Long userId) {
        User user = getUser(userId);

        String lastName = "";
        if (user != null) {
            lastName = user.getLastName();
        }

        return lastName;
    }
    
    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public String getFullName(String userId) {
        return getFullName(Long.valueOf(userId));
    }
    
    @Deprecated // Use method with execution to make sure tenant id is still the same as when the process was started
    public String getFullName(Long userId) {
        User user = getUser(userId);

        String fullName = "";
        if (user != null) {
            fullName = user.getFullName();
        }

        return fullName;
    }

    /**
     * Returns null when no user is logged in.
     */
    public LightUserRepresentation getCurrentUser() {
        User user = SecurityUtils.getCurrentUserObject();
        if (user != null) {
            return new LightUserRepresentation(user);
        }
        
        return null;
    }
    
    public LightGroupRepresentation getPrimaryGroup(String userId) {
        return getPrimaryGroup(Long.valueOf(userId));
    }
    
    /**
     * Goes through the deprecated getUser(Long), so it needs a current user and filters by that
     * user's tenant. Gives null if the user, its primary group id or the group cannot be found.
     */
    public LightGroupRepresentation getPrimaryGroup(Long userId) {
        User user = getUser(userId);
        if (user != null && user.getPrimaryGroupId() != null) {
            Group primaryGroup = groupService.getGroup(user.getPrimaryGroupId());
            if (primaryGroup != null) {
                return new LightGroupRepresentation(primaryGroup);
            }
        }
        return null;
    }
    
    /**
     * A null id gives null here, unlike the other String overloads, which throw.
     */
    public String getPrimaryGroupName(String userId) {
        if (userId != null) {
            return getPrimaryGroupName(Long.valueOf(userId));
        }
        return null;
    }
    
    public String getPrimaryGroupName(Long userId) {
        LightGroupRepresentation group = getPrimaryGroup(userId);
        if (group != null) {
            return group.getName();
        }
        return null;
    }
    
    /**
     * Only a Long variable yields an id. A missing variable, an empty field name or a value of any
     * other type, including String, gives null.
     */
    public String getUserIdFromField(String field, DelegateExecution execution) {
        return resolveFieldValue(field, execution);
    }
    
    // HELPER
    
    protected String resolveFieldValue(String field, DelegateExecution execution) {
        String value = null;
        if (StringUtils.isNotEmpty(field)) {
            Object fieldVariable = execution.getVariable(field);
            if (fieldVariable != null) {
                if (fieldVariable instanceof Long) {
                    value = String.valueOf(fieldVariable);
                }
            }
        }

        return value;
    }
}
