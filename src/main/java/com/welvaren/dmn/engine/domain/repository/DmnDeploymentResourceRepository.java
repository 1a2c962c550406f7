/*
 * Looks up a deployment's resource by name with a parameterised query and maps the row, including
 * the whole RESOURCE_BYTES value as a byte array.
 */
package com.welvaren.dmn.engine.domain.repository;

import com.welvaren.dmn.engine.domain.entity.DmnDeploymentResource;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads the resources of DMN deployments from DMN_DEPLOYMENT_RESOURCE.
 */
public class DmnDeploymentResourceRepository {

    protected JdbcTemplate jdbcTemplate;

    public DmnDeploymentResourceRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The resource of that name in the deployment, or null.
     */
    public DmnDeploymentResource findResourcesByDeploymentIdAndResourceName(Long deploymentId, String resourceName) {
        // If several rows share the deployment and name, the first one the database returns is
        // kept, since no ORDER BY is given; no row gives null.
        List<DmnDeploymentResource> resources = jdbcTemplate.query(
                "SELECT ID, NAME, DEPLOYMENT_ID, RESOURCE_BYTES FROM DMN_DEPLOYMENT_RESOURCE WHERE DEPLOYMENT_ID = ? AND NAME = ?",
                (rs, rowNum) -> {
                    DmnDeploymentResource resource = new DmnDeploymentResource();
                    resource.setId(rs.getLong("ID"));
                    resource.setName(rs.getString("NAME"));
                    resource.setDeploymentId(rs.getObject("DEPLOYMENT_ID", Long.class));
                    // getBytes loads the entire resource into memory, and the array is kept as it
                    // is in the entity.
                    resource.setResourceBytes(rs.getBytes("RESOURCE_BYTES"));
                    return resource;
                }, deploymentId, resourceName);
        return resources.isEmpty() ? null : resources.get(0);
    }
}
