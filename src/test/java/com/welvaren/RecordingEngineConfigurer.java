package com.welvaren;

import com.welvaren.api.engine.ProcessEngineConfigurationConfigurer;

import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.stereotype.Component;

/**
 * A configurer bean of the tests: records whether it was called before the engine was built.
 */
@Component
public class RecordingEngineConfigurer implements ProcessEngineConfigurationConfigurer {

    boolean configuredBeforeBuild;

    @Override
    public void processEngineConfigurationInitialized(SpringProcessEngineConfiguration processEngineConfiguration) {
        configuredBeforeBuild = processEngineConfiguration.getDataSource() != null
                && processEngineConfiguration.getCommandExecutor() == null;
    }
}
