/*
 * Stores per-tenant data source records through the repository, with soft deletion:
 * deleteDataSource only stamps a deleted date, and the two tenant listings filter out stamped
 * rows, while getById does not. The created and last-updated times are set here, not by callers.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.DataSource;
import com.welvaren.repository.idm.DataSourceRepository;
import com.welvaren.service.api.DataSourceService;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceServiceImpl implements DataSourceService {

    @Autowired
    protected DataSourceRepository dataSourceRepository;

    @Override
    public List<DataSource> getDataSourcesForTenant(Long tenantId) {
        // Soft-deleted rows are left out and the rest come back sorted by name, ascending.
        return dataSourceRepository.findByTenantIdAndDeletedIsNullOrderByNameAsc(tenantId);
    }

    @Override
    public List<DataSource> getDataSourcesByNameForTenant(String name, Long tenantId) {
        return dataSourceRepository.findByNameAndTenantIdAndDeletedIsNull(name, tenantId);
    }

    @Override
    public DataSource getById(Long id) {
        // An unknown id gives null; a soft-deleted source is still returned.
        return dataSourceRepository.findById(id).orElse(null);
    }

    @Override
    public DataSource createDataSource(Long tenantId, String name, String config) {
        DataSource dataSource = new DataSource();
        dataSource.setTenantId(tenantId);
        dataSource.setName(name);
        dataSource.setConfig(config);
        dataSource.setCreated(new Date());
        // Reuses the created Date instance, so a new record starts with both times equal.
        dataSource.setLastUpdated(dataSource.getCreated());
        return dataSourceRepository.save(dataSource);
    }

    @Override
    public void updateDataSource(DataSource dataSource) {
        dataSource.setLastUpdated(new Date());
        dataSourceRepository.save(dataSource);
    }

    @Override
    public void deleteDataSource(DataSource dataSource) {
        // The row stays; from now on only the tenant listings skip it.
        dataSource.setDeleted(new Date());
        dataSourceRepository.save(dataSource);
    }

    @Override
    public void deleteAllDataSourcesForTenant(Long tenantId) {
        // Removes the tenant's rows outright, soft-deleted ones included, rather than stamping
        // them.
        dataSourceRepository.deleteByTenantId(tenantId);
    }
}
