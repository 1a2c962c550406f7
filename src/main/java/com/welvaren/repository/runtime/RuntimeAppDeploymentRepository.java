/*
 * Finds the runtime app deployment that holds a given engine deployment id; null when none exists.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.RuntimeAppDeployment;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RuntimeAppDeploymentRepository extends JpaRepository<RuntimeAppDeployment, Long> {

    RuntimeAppDeployment findByDeploymentId(String deploymentId);

}
