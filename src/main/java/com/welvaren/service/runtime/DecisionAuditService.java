/*
 * Declares the contract for decision audit trails: saving one from a
 * DecisionExecutionAuditContainer with execution, process definition, process instance, app key
 * and version, and reading one by id or a list by process and process definition.
 */
package com.welvaren.service.runtime;

import com.welvaren.dmn.engine.impl.audit.DecisionExecutionAuditContainer;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.runtime.DecisionAuditRepresentation;

public interface DecisionAuditService {

    public void saveDecisionAuditTrail(String executionId, String processDefinitionId, String processInstanceId, String appKey, String appVersion,
                                       DecisionExecutionAuditContainer auditContainer);

    public DecisionAuditRepresentation getDecisionAuditTrail(Long auditId);

    public ResultListDataRepresentation<DecisionAuditRepresentation> getDecisionAuditTrails(String processId, Long processDefinitionId);
}
