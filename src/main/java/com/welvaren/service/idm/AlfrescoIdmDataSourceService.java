/*
 * Provides tenant-scoped create, list, update, delete and connection-test operations on JDBC data
 * source definitions by wrapping DataSourceService. Most operations resolve a tenant first,
 * falling back to the current user's tenant, and then call checkPermissions. checkPermissions
 * throws NotPermittedException unless the current user can manage that tenant. Entities become
 * DataSourceRepresentation objects through the injected ObjectMapper. Every returned
 * representation is built with the last flag false; true is used only internally, to read back a
 * stored password when the caller left it out.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.DataSource;
import com.welvaren.domain.idm.User;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.editor.DataSourceCheckResultRepresentation;
import com.welvaren.model.idm.BasicDataSourceRepresentation;
import com.welvaren.model.idm.DataSourceRepresentation;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.DataSourceService;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.runtime.PermissionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoIdmDataSourceService {

    private final Logger logger = LoggerFactory.getLogger(AlfrescoIdmDataSourceService.class);

    @Autowired
    protected DataSourceService dataSourceService;

    @Autowired
    protected PermissionService permissionService;

    @Autowired
    protected UserAccountService userAccountService;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * A null tenantId falls back to the current user's tenant. checkPermissions is unboxed, so it
     * must not be null, and false skips the tenant check.
     */
    public ResultListDataRepresentation<DataSourceRepresentation> getDataSources(Long tenantId, Boolean checkPermissions) {
        if (tenantId == null) {
            User user = SecurityUtils.getCurrentUserObject();
            tenantId = user.getTenantId();
        }

        if (checkPermissions) {
            checkPermissions(tenantId);
        }

        List<DataSource> dataSources = dataSourceService.getDataSourcesForTenant(tenantId);
        List<DataSourceRepresentation> reps = new ArrayList<>(dataSources.size());

        DataSourceRepresentation rep = null;
        for (DataSource dataSource : dataSources) {
            rep = new DataSourceRepresentation(dataSource, objectMapper, false);
            reps.add(rep);
        }

        return new ResultListDataRepresentation<>(reps);
    }

    public DataSourceRepresentation createDataSource(DataSourceRepresentation createRequest) {
        User currentUser = SecurityUtils.getCurrentUserObject();
        Long tenantId = createRequest.getTenantId();
        // The request's tenant takes precedence; the current user's tenant is used only when the
        // request gives none.
        if (tenantId == null) {
            tenantId = currentUser.getTenantId();
        }

        // New datasource can only be created if the user is part of a tenant and if an admin.
        if (tenantId == null) {
            throw new BadRequestException("Either tenantId is required or current user should be part of tenant");
        }

        // The check runs against the resolved tenant, so a request naming another tenant fails
        // unless the user can manage that tenant.
        checkPermissions(tenantId);

        DataSource dataSourceCreated = dataSourceService.createDataSource(tenantId, createRequest.getName(), createRequest.getConfigString(objectMapper));
        
        return new DataSourceRepresentation(dataSourceCreated, objectMapper, false);
    }

    public DataSourceRepresentation updateDataSource(Long dataSourceId, DataSourceRepresentation updateRequest) {
        DataSource existing = dataSourceService.getById(dataSourceId);
        if (existing == null) {
            throw new NotFoundException("No data source found with the given id: " + dataSourceId);
        }

        // Permission is checked against the stored record's tenant rather than anything in the
        // request, and before any field is changed.
        checkPermissions(existing.getTenantId());

        String newPassword = updateRequest.getConfig().getPassword();
        // A null or blank password, such as three spaces, means unchanged: the stored password is
        // read from a representation built with the true flag and copied into the request before
        // the config is rewritten.
        if (newPassword == null || newPassword.isBlank()) {
            // Retain the old password
            DataSourceRepresentation existingRepresentation = new DataSourceRepresentation(existing, objectMapper, true);
            updateRequest.getConfig().setPassword(existingRepresentation.getConfig().getPassword());
        }

        // The name and the whole config string are replaced from the request; apart from the
        // password above, nothing from the stored config is merged in.
        existing.setName(updateRequest.getName());
        existing.setConfig(updateRequest.getConfigString(objectMapper));
        dataSourceService.updateDataSource(existing);

        return new DataSourceRepresentation(existing, objectMapper, false);
    }

    public void deleteDataSource(Long dataSourceId) {
        DataSource existing = dataSourceService.getById(dataSourceId);
        if (existing == null) {
            throw new NotFoundException("No data source found with the given id: " + dataSourceId);
        }

        checkPermissions(existing.getTenantId());

        dataSourceService.deleteDataSource(existing);
    }

    /**
     * Opens and closes a real connection to test the settings. Only SQLException and
     * ClassNotFoundException become a failed result; any other exception propagates.
     */
    public DataSourceCheckResultRepresentation checkDataSource(DataSourceRepresentation dataSource) {
        Connection connection = null;
        DataSourceCheckResultRepresentation dataSourceCheckResultRepresentation = new DataSourceCheckResultRepresentation();

        Long tenantId = dataSource.getTenantId();
        if (tenantId == null) {
            tenantId = SecurityUtils.getCurrentUserObject().getTenantId();
        }
        checkPermissions(tenantId);

        // Here only a null password counts as unchanged, whereas updateDataSource also treats a
        // blank one that way. The stored record's tenant is checked as well, so an id belonging to
        // a tenant the user cannot manage fails even when the request named an allowed tenant.
        if (dataSource.getId() != null && dataSource.getConfig().getPassword() == null) {
            // if this datasource already exists in db and password is kept unchanged, therefore we will need to retrieve password from db
            // The stored password is only reused for the JDBC URL it was stored with
            DataSource existing = dataSourceService.getById(dataSource.getId());

            if (existing != null) {
                checkPermissions(existing.getTenantId());
                DataSourceRepresentation existingRepresentation = new DataSourceRepresentation(existing, objectMapper, true);
                // Objects.equals treats two null URLs as equal. If the URL was edited, the
                // password stays null and the connection attempt is made with a null password.
                if (Objects.equals(existingRepresentation.getConfig().getJdbcUrl(), dataSource.getConfig().getJdbcUrl())) {
                    dataSource.getConfig().setPassword(existingRepresentation.getConfig().getPassword());
                }
            }
        }

        // Class.forName loads the driver named in the config so DriverManager can find it; an
        // unknown class name ends in ClassNotFoundException and a failed result.
        try {
            // load the driver class
            Class.forName(dataSource.getConfig().getDriverClass());
            connection = DriverManager.getConnection(dataSource.getConfig().getJdbcUrl(), dataSource.getConfig().getUsername(), dataSource.getConfig().getPassword());
            dataSourceCheckResultRepresentation.setConnected(true);

        } catch (SQLException | ClassNotFoundException sqle) {
            logger.error(sqle.getMessage());
            dataSourceCheckResultRepresentation.setConnected(false);
            dataSourceCheckResultRepresentation.setErrorMessage(sqle.getMessage());
        } finally {
            // close connection
            try {
                // A failure while closing overrides an earlier success, so connected can end up
                // false even though the connection opened.
                if (connection != null)
                    connection.close();
            } catch (SQLException sqle) {
                logger.error(sqle.getMessage());
                dataSourceCheckResultRepresentation.setConnected(false);
                dataSourceCheckResultRepresentation.setErrorMessage(sqle.getMessage());
            }
        }

        return dataSourceCheckResultRepresentation;
    }

    public ResultListDataRepresentation<BasicDataSourceRepresentation> getBasicDataSourcesRepresentation() {
        // Lists only id and name, for the current user's tenant.
        List<DataSource> dataSources = dataSourceService.getDataSourcesForTenant(SecurityUtils.getCurrentUserObject().getTenantId());
        List<BasicDataSourceRepresentation> reps = new ArrayList<>(dataSources.size());

        for (DataSource dataSource : dataSources) {
            BasicDataSourceRepresentation rep = new BasicDataSourceRepresentation(dataSource.getId(),
                    dataSource.getName());
            reps.add(rep);
        }

        return new ResultListDataRepresentation<>(reps);
    }

    protected void checkPermissions(Long tenantId) {
        // The user is fetched only for the warning message; the decision rests on
        // currentUserCanManageTenant alone.
        User user = SecurityUtils.getCurrentUserObject();
        // Check if the current user can manage the tenant
        if (!SecurityUtils.currentUserCanManageTenant(tenantId)) {
            logger.warn("current user: " + user.getFullName() + " not allowed to manage data source for tenant id: " + tenantId);
            throw new NotPermittedException();
        }
    }

}
