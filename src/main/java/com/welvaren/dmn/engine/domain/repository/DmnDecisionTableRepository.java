/*
 * Builds SELECT and COUNT statements over DMN_DECISION_TABLE, binds values as JDBC parameters
 * through the shared JdbcTemplate, and maps each row to a new DmnDecisionTable. Callers pass only
 * the WHERE and ORDER BY text; the column list and the row mapping are the same in both find
 * methods.
 */
package com.welvaren.dmn.engine.domain.repository;

import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads deployed decision tables from DMN_DECISION_TABLE.
 */
public class DmnDecisionTableRepository {

    protected JdbcTemplate jdbcTemplate;

    public DmnDecisionTableRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The table with the given key in the given deployment, or null. Should a deployment hold the
     * key twice, the highest version is returned.
     */
    public DmnDecisionTable findDecisionTableByDeploymentAndKey(Long deploymentId, String key) {
        List<DmnDecisionTable> decisionTables = jdbcTemplate.query(
                "SELECT ID, NAME, DECISION_KEY, DESCRIPTION, VERSION_, DEPLOYMENT_ID, RESOURCE_NAME, TENANT_ID FROM DMN_DECISION_TABLE"
                        + " WHERE DEPLOYMENT_ID = ? AND DECISION_KEY = ? ORDER BY VERSION_ DESC",
                (rs, rowNum) -> {
                    DmnDecisionTable decisionTable = new DmnDecisionTable();
                    // getLong turns a NULL ID into 0, while the getObject calls below keep a NULL
                    // VERSION_ or DEPLOYMENT_ID as null.
                    decisionTable.setId(rs.getLong("ID"));
                    decisionTable.setName(rs.getString("NAME"));
                    decisionTable.setKey(rs.getString("DECISION_KEY"));
                    decisionTable.setDescription(rs.getString("DESCRIPTION"));
                    decisionTable.setVersion(rs.getObject("VERSION_", Integer.class));
                    decisionTable.setDeploymentId(rs.getObject("DEPLOYMENT_ID", Long.class));
                    decisionTable.setResourceName(rs.getString("RESOURCE_NAME"));
                    decisionTable.setTenantId(rs.getString("TENANT_ID"));
                    return decisionTable;
                }, deploymentId, key);
        return decisionTables.isEmpty() ? null : decisionTables.get(0);
    }

    /**
     * The tables matching the condition (SQL after WHERE, values as ? parameters), in the given
     * order; with a size, at most size rows from start on.
     */
    public List<DmnDecisionTable> findDecisionTables(String condition, String orderBy, Integer start, Integer size, Object... args) {
        String sql = "SELECT ID, NAME, DECISION_KEY, DESCRIPTION, VERSION_, DEPLOYMENT_ID, RESOURCE_NAME, TENANT_ID FROM DMN_DECISION_TABLE"
                + (condition != null ? " WHERE " + condition : "") + " ORDER BY " + orderBy;
        // Without a size no LIMIT is added and start is ignored; with a size but no start the
        // offset is 0, so size 10 and start null give LIMIT 10 OFFSET 0.
        if (size != null) {
            sql += " LIMIT " + size.intValue() + " OFFSET " + (start != null ? start.intValue() : 0);
        }
        return jdbcTemplate.query(sql, (rs, rowNum) -> {
            DmnDecisionTable decisionTable = new DmnDecisionTable();
            decisionTable.setId(rs.getLong("ID"));
            decisionTable.setName(rs.getString("NAME"));
            decisionTable.setKey(rs.getString("DECISION_KEY"));
            decisionTable.setDescription(rs.getString("DESCRIPTION"));
            decisionTable.setVersion(rs.getObject("VERSION_", Integer.class));
            decisionTable.setDeploymentId(rs.getObject("DEPLOYMENT_ID", Long.class));
            decisionTable.setResourceName(rs.getString("RESOURCE_NAME"));
            decisionTable.setTenantId(rs.getString("TENANT_ID"));
            return decisionTable;
        }, args);
    }

    /**
     * Uses the same condition and args convention as findDecisionTables, with no ordering or
     * paging; COUNT(*) always yields one row, read as a Long.
     */
    public Long countDecisionTables(String condition, Object... args) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM DMN_DECISION_TABLE" + (condition != null ? " WHERE " + condition : ""), Long.class, args);
    }
}
