/*
 * Reads decision audit records, either all those of one process instance or those of one decision
 * key within one DMN deployment.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.DecisionAudit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DecisionAuditRepository extends JpaRepository<DecisionAudit, Long> {

    List<DecisionAudit> findByProcessInstanceId(String processInstanceId);

    List<DecisionAudit> findByDecisionKeyAndDmnDeploymentId(String decisionKey, Long dmnDeploymentId);

}
