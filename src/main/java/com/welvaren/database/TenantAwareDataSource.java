package com.welvaren.database;

import com.welvaren.security.SecurityUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * The data source of the multi-schema setup: connections go to the database of the tenant set for the current
 * thread ({@link SecurityUtils#getCurrentTenantId()}), or to the default database when none is set.
 */
public class TenantAwareDataSource extends AbstractDataSource {

    protected DataSource defaultDataSource;
    protected Map<Long, DataSource> dataSources = new ConcurrentHashMap<>();

    public TenantAwareDataSource(DataSource defaultDataSource) {
        this.defaultDataSource = defaultDataSource;
    }

    public void addDataSource(Long tenantId, DataSource dataSource) {
        dataSources.put(tenantId, dataSource);
    }

    /**
     * Unregisters the tenant's data source and closes it when it can be closed.
     */
    public void removeDataSource(Long tenantId) {
        close(dataSources.remove(tenantId));
    }

    public Set<Long> getRegisteredTenantIds() {
        return dataSources.keySet();
    }

    protected DataSource getCurrentDataSource() throws SQLException {
        Long tenantId = SecurityUtils.getCurrentTenantId();
        if (tenantId == null) {
            return defaultDataSource;
        }
        DataSource dataSource = dataSources.get(tenantId);
        if (dataSource == null) {
            throw new SQLException("No data source registered for tenant " + tenantId);
        }
        return dataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getCurrentDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getCurrentDataSource().getConnection(username, password);
    }

    /**
     * Closes all the data sources (called when the application stops).
     */
    public void close() {
        dataSources.values().forEach(this::close);
        close(defaultDataSource);
    }

    protected void close(DataSource dataSource) {
        if (dataSource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) dataSource).close();
            } catch (Exception e) {
                logger.warn("Could not close data source", e);
            }
        }
    }
}
