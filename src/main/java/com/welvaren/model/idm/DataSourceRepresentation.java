/*
 * Converts a tenant's data source between its domain form, where the connection settings are a
 * JSON string, and a client bean with a nested config object. The domain constructor parses that
 * JSON with the given ObjectMapper and clears the password unless asked to keep it.
 * getConfigString turns the config back into JSON for storing. Parse and write failures are both
 * rethrown as InternalServerErrorException with the cause attached.
 */
package com.welvaren.model.idm;

import com.welvaren.domain.idm.DataSource;
import com.welvaren.model.common.AbstractRepresentation;
import com.welvaren.service.exception.InternalServerErrorException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A tenant's JDBC data source with its config read from the stored JSON. The password is only filled in when
 * asked for.
 */
public class DataSourceRepresentation extends AbstractRepresentation {

    protected Long id;
    protected String name;
    protected Long tenantId;
    /**
     * Starts as an empty config, so a data source with no stored config still yields a non-null
     * object whose fields are all null.
     */
    protected DataSourceConfigRepresentation config = new DataSourceConfigRepresentation();

    public DataSourceRepresentation() {
    }

    public DataSourceRepresentation(DataSource dataSource, ObjectMapper objectMapper, boolean includePassword) {
        this.id = dataSource.getId();
        this.name = dataSource.getName();
        this.tenantId = dataSource.getTenantId();
        // A null config string skips parsing and keeps the empty default rather than handing null
        // to readValue.
        if (dataSource.getConfig() != null) {
            try {
                this.config = objectMapper.readValue(dataSource.getConfig(), DataSourceConfigRepresentation.class);
            } catch (JsonProcessingException e) {
                // The message names only the data source id, not the JSON, so the failing row can
                // be found from the log.
                throw new InternalServerErrorException("Could not read the config of data source " + dataSource.getId(), e);
            }
        }
        // Runs after parsing, so the password is cleared whether it came from the stored JSON or
        // not. With a null stored config, the empty default is the object cleared.
        if (!includePassword) {
            config.setPassword(null);
        }
    }

    /**
     * The config as the JSON that is stored.
     */
    public String getConfigString(ObjectMapper objectMapper) {
        // Writes whatever config holds now, including a password the client set. A config set to
        // null is written as JSON null.
        try {
            return objectMapper.writeValueAsString(config);
        } catch (JsonProcessingException e) {
            throw new InternalServerErrorException("Could not write the data source config", e);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public DataSourceConfigRepresentation getConfig() {
        return config;
    }

    public void setConfig(DataSourceConfigRepresentation config) {
        this.config = config;
    }

    /**
     * These field names are the JSON keys that readValue and writeValueAsString map to, through
     * Jackson's getter and setter naming.
     */
    public static class DataSourceConfigRepresentation {

        protected String jdbcUrl;
        protected String driverClass;
        protected String username;
        protected String password;

        public String getJdbcUrl() {
            return jdbcUrl;
        }

        public void setJdbcUrl(String jdbcUrl) {
            this.jdbcUrl = jdbcUrl;
        }

        public String getDriverClass() {
            return driverClass;
        }

        public void setDriverClass(String driverClass) {
            this.driverClass = driverClass;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
