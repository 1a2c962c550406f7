/*
 * Turns lookups by id, deployment, key and tenant into WHERE and ORDER BY fragments with ?
 * parameters, and hands them to the decision table repository; where one table is wanted it keeps
 * the first row. The repository is fetched from DmnEngineConfiguration on each call, so the
 * configuration's init must already have built the manager. Tenant lookups switch between
 * TENANT_ID = ? and TENANT_ID IS NULL, because an SQL equality never matches NULL. The filtered
 * search and its count share condition(), so both see the same rows.
 */
package com.welvaren.dmn.engine;

import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;
import com.welvaren.dmn.engine.domain.entity.DmnDeploymentResource;
import com.welvaren.dmn.engine.domain.repository.DmnDecisionTableRepository;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Queries on the deployed decision tables and their resources, over the DMN engine's repositories.
 * A null tenant id stands for tables without a tenant.
 */
@Service
public class DmnRepositoryService {

    /**
     * Maps each sortBy name to its column as name:COLUMN pairs; only these columns can reach the
     * ORDER BY clause.
     */
    protected static final String COLUMNS_BY_SORT = "name:NAME,key:DECISION_KEY,version:VERSION_,deploymentId:DEPLOYMENT_ID,tenantId:TENANT_ID,id:ID";

    @Autowired
    protected DmnEngineConfiguration dmnEngineConfiguration;

    protected DmnDecisionTableRepository decisionTables() {
        return dmnEngineConfiguration.getDmnRepositoryManager().getDecisionTableRepository();
    }

    public List<DmnDecisionTable> getDecisionTables() {
        return decisionTables().findDecisionTables(null, "ID", null, null);
    }

    public List<DmnDecisionTable> getDecisionTablesByDeploymentId(Long deploymentId) {
        return decisionTables().findDecisionTables("DEPLOYMENT_ID = ?", "ID", null, null, deploymentId);
    }

    public List<DmnDecisionTable> getDecisionTablesByTenantId(String tenantId) {
        return tenantId != null ? decisionTables().findDecisionTables("TENANT_ID = ?", "ID", null, null, tenantId)
                : decisionTables().findDecisionTables("TENANT_ID IS NULL", "ID", null, null);
    }

    public DmnDecisionTable getDecisionTable(Long decisionTableId) {
        return first(decisionTables().findDecisionTables("ID = ?", "ID", null, null, decisionTableId));
    }

    /**
     * The highest version of the key in the tenant, or null.
     */
    public DmnDecisionTable findLatestDecisionTableByKeyAndTenantId(String key, String tenantId) {
        // Orders by version, then by id, both descending, and keeps one row; of two rows with the
        // same version, the one with the higher ID is returned.
        return tenantId != null
                ? first(decisionTables().findDecisionTables("DECISION_KEY = ? AND TENANT_ID = ?", "VERSION_ DESC, ID DESC", 0, 1, key, tenantId))
                : first(decisionTables().findDecisionTables("DECISION_KEY = ? AND TENANT_ID IS NULL", "VERSION_ DESC, ID DESC", 0, 1, key));
    }

    public DmnDecisionTable findDecisionTableByDeploymentAndKeyAndTenantId(Long deploymentId, String key, String tenantId) {
        return tenantId != null
                ? first(decisionTables().findDecisionTables("DEPLOYMENT_ID = ? AND DECISION_KEY = ? AND TENANT_ID = ?", "VERSION_ DESC", 0, 1, deploymentId, key, tenantId))
                : first(decisionTables().findDecisionTables("DEPLOYMENT_ID = ? AND DECISION_KEY = ? AND TENANT_ID IS NULL", "VERSION_ DESC", 0, 1, deploymentId, key));
    }

    /**
     * The resource's bytes, or null when the deployment has no resource of that name.
     */
    public InputStream getResourceAsStream(Long deploymentId, String resourceName) {
        DmnDeploymentResource resource = dmnEngineConfiguration.getDmnRepositoryManager().getDeploymentResourceRepository()
                .findResourcesByDeploymentIdAndResourceName(deploymentId, resourceName);
        // Each call wraps the stored bytes in a new stream, so a caller may read one to its end
        // and then ask again.
        return resource != null ? new ByteArrayInputStream(resource.getResourceBytes()) : null;
    }

    /**
     * Each given criterion narrows the result (the *Like ones as SQL LIKE patterns); sortBy is one of
     * name, key, version, deploymentId, tenantId or id (the default), order "desc" or ascending.
     */
    public List<DmnDecisionTable> findDecisionTables(String nameLike, String keyLike, String tenantIdLike, Long deploymentId,
            String sortBy, String order, Integer start, Integer size) {
        List<Object> args = new ArrayList<>();
        String condition = condition(nameLike, keyLike, tenantIdLike, deploymentId, args);
        String column = "ID";
        // Picks the column whose entry starts with sortBy plus a colon; a null or unknown sortBy
        // matches nothing and keeps ID. Example: "version" matches version:VERSION_, and with
        // order "DESC" the clause becomes VERSION_ DESC.
        for (String entry : COLUMNS_BY_SORT.split(",")) {
            if (entry.startsWith(sortBy + ":")) {
                column = entry.substring(entry.indexOf(':') + 1);
            }
        }
        // Example: nameLike "loan%", deploymentId 5, start 0 and size 10 give WHERE NAME LIKE ?
        // AND DEPLOYMENT_ID = ?, args [loan%, 5] and LIMIT 10 OFFSET 0.
        return decisionTables().findDecisionTables(condition, column + ("desc".equalsIgnoreCase(order) ? " DESC" : " ASC"), start, size, args.toArray());
    }

    public Long countDecisionTables(String nameLike, String keyLike, String tenantIdLike, Long deploymentId) {
        List<Object> args = new ArrayList<>();
        // condition() fills args while it builds the string, so it must run before args.toArray();
        // Java evaluates arguments left to right, which keeps that order.
        return decisionTables().countDecisionTables(condition(nameLike, keyLike, tenantIdLike, deploymentId, args), args.toArray());
    }

    /**
     * Adds one fragment and one value for each non-null criterion, in the same order, so the n-th
     * ? is bound to the n-th value of args.
     */
    protected String condition(String nameLike, String keyLike, String tenantIdLike, Long deploymentId, List<Object> args) {
        List<String> parts = new ArrayList<>();
        if (nameLike != null) {
            parts.add("NAME LIKE ?");
            args.add(nameLike);
        }
        if (keyLike != null) {
            parts.add("DECISION_KEY LIKE ?");
            args.add(keyLike);
        }
        if (tenantIdLike != null) {
            parts.add("TENANT_ID LIKE ?");
            args.add(tenantIdLike);
        }
        if (deploymentId != null) {
            parts.add("DEPLOYMENT_ID = ?");
            args.add(deploymentId);
        }
        // With no criterion it returns null, and the repository then leaves out the WHERE clause.
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    protected DmnDecisionTable first(List<DmnDecisionTable> decisionTables) {
        // Expects a non-null list; an empty list gives null.
        return decisionTables.isEmpty() ? null : decisionTables.get(0);
    }
}
