/*
 * Creates both repositories once, on the single JdbcTemplate that DmnEngineConfiguration.init
 * builds after its configurers have run, so both read through the same data source.
 */
package com.welvaren.dmn.engine;

import com.welvaren.dmn.engine.domain.repository.DmnDecisionTableRepository;
import com.welvaren.dmn.engine.domain.repository.DmnDeploymentResourceRepository;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Gives access to the repositories of the DMN tables.
 */
public class DmnRepositoryManager {

    protected DmnDecisionTableRepository decisionTableRepository;
    protected DmnDeploymentResourceRepository deploymentResourceRepository;

    /**
     * Nothing is queried here; each repository only keeps the template for later calls.
     */
    public DmnRepositoryManager(JdbcTemplate jdbcTemplate) {
        this.decisionTableRepository = new DmnDecisionTableRepository(jdbcTemplate);
        this.deploymentResourceRepository = new DmnDeploymentResourceRepository(jdbcTemplate);
    }

    public DmnDecisionTableRepository getDecisionTableRepository() {
        return decisionTableRepository;
    }

    public DmnDeploymentResourceRepository getDeploymentResourceRepository() {
        return deploymentResourceRepository;
    }
}
