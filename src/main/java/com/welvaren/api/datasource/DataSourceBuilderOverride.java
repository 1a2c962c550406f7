package com.welvaren.api.datasource;

import com.welvaren.domain.idm.Tenant;

import javax.sql.DataSource;

import org.springframework.core.env.PropertyResolver;

/**
 * This interface enables to loads the DataSource based on tenantId or based on Properties
 * 
 */
public interface DataSourceBuilderOverride {

    /**
     * Tenant-specific variant, so each tenant can get its own DataSource.
     */
    DataSource createDataSource(Tenant tenant, PropertyResolver propertyResolver);

    /**
     * Variant without a tenant, built from properties alone.
     */
    DataSource createDataSource(PropertyResolver propertyResolver);

}
