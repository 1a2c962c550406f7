/*
 * Declares lookups of deployed decision tables for the runtime app: listing them by DMN
 * deployment, fetching one by id or the latest by key for a tenant, loading its parsed DMN
 * definition or editor JSON model, a filtered and paged search, and listing the tables referenced
 * by a process definition.
 */
package com.welvaren.service.runtime;

import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;
import com.welvaren.dmn.model.DmnDefinition;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.runtime.RuntimeDecisionTableRepresentation;
import com.fasterxml.jackson.databind.JsonNode;

public interface DecisionTableService {

    ResultListDataRepresentation<RuntimeDecisionTableRepresentation> getDecisionTables(Long dmnDeploymentId);

    RuntimeDecisionTableRepresentation getDecisionTable(Long decisionTableId);

    JsonNode getEditorJsonModelForDecisionTable(Long decisionTableId);

    DmnDecisionTable getDmnDecisionTable(Long decisionTableId);

    DmnDefinition getDmnDefinitionForDecisionTable(Long decisionTableDeploymentId, String resourceName);

    /**
     * The implementation returns the latest version of the table with this key within the given
     * tenant.
     */
    DmnDecisionTable getDmnDecisionTableByKey(String decisionTableKey, String tenantIdForUser);

    /**
     * The implementation passes every filter, sort and paging argument to the DMN repository and
     * reports the page, the total count and the start offset.
     */
    ResultListDataRepresentation<RuntimeDecisionTableRepresentation> findDmnDecisionTable(String nameLike, String keyLike, String tenantIdLike, Long deploymentId,
                                                                                         String sortBy, String order, Integer start, Integer size);

    ResultListDataRepresentation<RuntimeDecisionTableRepresentation> getProcessDefinitionDecisionTables(String processDefinitionId);

}
