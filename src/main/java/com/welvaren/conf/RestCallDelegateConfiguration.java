package com.welvaren.conf;

import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.repository.runtime.RuntimeAppDeploymentRepository;
import com.welvaren.runtime.activiti.RestCallDelegate;
import com.welvaren.service.api.EndpointService;
import com.welvaren.service.runtime.RelatedContentService;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.el.FixedValue;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The REST call task under the name that service tasks use as delegate expression
 * (${activiti_restCallDelegate}), with its services given as fixed expressions. One new delegate per
 * resolution, because the engine injects each task's fields into it and it caches its services.
 */
@Configuration
public class RestCallDelegateConfiguration {

    @Bean("activiti_restCallDelegate")
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public RestCallDelegate restCallDelegate(RepositoryService repositoryService, EndpointService endpointService, FormRepository formRepository,
            RuntimeAppDeploymentRepository runtimeAppDeploymentRepository, RelatedContentService relatedContentService) {
        RestCallDelegate delegate = new RestCallDelegate();
        delegate.setRepositoryService(new FixedValue(repositoryService));
        delegate.setEndpointService(new FixedValue(endpointService));
        delegate.setFormRepositoy(new FixedValue(formRepository));
        delegate.setRuntimeAppDeploymentRepository(new FixedValue(runtimeAppDeploymentRepository));
        delegate.setRelatedContentService(new FixedValue(relatedContentService));
        return delegate;
    }
}
