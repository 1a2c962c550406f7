package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.RuntimeAppDeployment;
import com.welvaren.repository.runtime.RuntimeAppDeploymentRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * App deployments as the other run-time services need them.
 */
@Service
public class RuntimeAppDefinitionInternalService {

    @Autowired
    protected RuntimeAppDeploymentRepository runtimeAppDeploymentRepository;

    /**
     * The app deployment that made the engine deployment; null when no app made it.
     */
    public RuntimeAppDeployment getRuntimeAppDeploymentByDeploymentId(String deploymentId) {
        return runtimeAppDeploymentRepository.findByDeploymentId(deploymentId);
    }
}
