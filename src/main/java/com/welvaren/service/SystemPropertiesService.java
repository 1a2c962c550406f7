package com.welvaren.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * System-wide switches read from the application's settings.
 */
@Service
public class SystemPropertiesService {

    public static final String INVOLVE_BY_EMAIL_ENABLED = "app.runtime.involveByEmail.enabled";

    @Autowired
    protected Environment env;

    /**
     * Whether a person may be involved in a task by email address: the user with that address, or a new pending
     * user when nobody has it yet. Enabled unless the setting says false.
     */
    public boolean allowInvolveByEmail() {
        return env.getProperty(INVOLVE_BY_EMAIL_ENABLED, Boolean.class, Boolean.TRUE);
    }
}
