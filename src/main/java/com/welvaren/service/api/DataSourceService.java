package com.welvaren.service.api;

import com.welvaren.domain.idm.DataSource;

import java.util.List;

/**
 * The JDBC data sources of the tenants.
 */
public interface DataSourceService {

    /**
     * The tenant's data sources that are not deleted, by name.
     */
    List<DataSource> getDataSourcesForTenant(Long tenantId);

    /**
     * The tenant's data sources with the name that are not deleted.
     */
    List<DataSource> getDataSourcesByNameForTenant(String name, Long tenantId);

    /**
     * Null when no data source has the id; deleted ones are returned too.
     */
    DataSource getById(Long id);

    DataSource createDataSource(Long tenantId, String name, String config);

    void updateDataSource(DataSource dataSource);

    /**
     * Marks the data source deleted; the row stays.
     */
    void deleteDataSource(DataSource dataSource);

    /**
     * Removes the rows of all the tenant's data sources.
     */
    void deleteAllDataSourcesForTenant(Long tenantId);

}
