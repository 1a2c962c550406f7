/*
 * Serves the editor's data models: reading, listing, saving, validating, exporting and importing
 * them, and inspecting JDBC data sources to build entities and attributes. A stored model keeps
 * its definition as editor JSON. Every read path parses that JSON with the shared ObjectMapper
 * into a definition representation and wraps it with the model's metadata, while save and import
 * serialize the definition back to JSON. Export adds the linked data source's name, and import
 * turns that name back into a data source id within the current user's tenant. The inspection
 * methods open a JDBC connection from a data source's JSON config through getDatabaseMetadata,
 * read tables, primary keys and columns, and close that connection in a finally block through the
 * metadata's own connection.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.AbstractModel;
import com.welvaren.domain.editor.Model;
import com.welvaren.domain.editor.ModelHistory;
import com.welvaren.domain.idm.DataSource;
import com.welvaren.domain.idm.User;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.editor.DataModelSaveRepresentation;
import com.welvaren.model.editor.ModelRepresentation;
import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.model.editor.datamodel.DataModelRepresentation;
import com.welvaren.model.editor.datamodel.ExportDataModelRepresentation;
import com.welvaren.model.editor.validation.DataModelValidationError;
import com.welvaren.model.editor.validation.ValidationErrorRepresentation;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.DataSourceService;
import com.welvaren.service.editor.datamodel.validation.DataModelValidator;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.util.UserUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AlfrescoDataModelService extends BaseAlfrescoModelService {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoDataModelService.class);

    /**
     * Minimum trimmed length for a search filter; with 1, any filter that is not blank is applied
     * and a blank one is treated as no filter.
     */
    protected static final int MIN_FILTER_LENGTH = 1;

    @Autowired
    protected ModelRepository modelRepository;

    @Autowired
    protected ModelInternalService modelService;

    @Autowired
    protected DataModelValidator dataModelValidator;

    @Autowired
    protected DataSourceService dataSourceService;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * Matches a placeholder of the form ${...}: a dollar sign, an opening brace, any characters
     * other than a closing brace, then the closing brace, so "${host}" is one match and "${a}${b}"
     * is two.
     */
    protected static Pattern endpointUrlVariablePattern = Pattern.compile("\\$\\{[^\\}]*\\}");

    public DataModelRepresentation getDataModel(Long dataModelId) {
        // The two boolean flags are passed unchanged to getModel; saveDataModel passes true for
        // the second one where every read here passes false.
        Model model = getModel(dataModelId, true, false);
        return getDataModel(model);
    }

    public DataModelRepresentation getDataModel(AbstractModel model) {
        return createDataModelRepresentation(model);
    }
    
    public ExportDataModelRepresentation getExportDataModel(Long dataModelId) {
        Model model = getModel(dataModelId, true, false);
        return getExportDataModel(model);
    }
    
    public ExportDataModelRepresentation getExportDataModel(AbstractModel model) {
        return createExportDataModelRepresentation(model);
    }

    public DataModelRepresentation getHistoricDataModel(Long modelHistoryId) {
        // A history entry that does not exist fails with NotFoundException before the parent model
        // is looked up.
        ModelHistory modelHistory = modelHistoryRepository.findById(modelHistoryId)
                        .orElseThrow(() -> new NotFoundException("No model history found with id " + modelHistoryId));

        // Get the model, to make sure it exists (will throw 404 otherwise)
        getModel(modelHistory.getModelId(), true, false);

        // The representation is built from the JSON stored in the history entry, not from the
        // model's current JSON.
        return createDataModelRepresentation(modelHistory);
    }

    public ResultListDataRepresentation<DataModelRepresentation> getDataModels(Long referenceId, String filter) {

        // A null or blank filter becomes null here, which selects the unfiltered queries below;
        // otherwise it is a lower-cased SQL LIKE pattern.
        String validFilter = makeValidFilterText(filter);

        List<Model> models = null;
        User currentUser = SecurityUtils.getCurrentUserObject();
        List<Long> groupIds = UserUtil.getGroupIds(currentUser);

        // Four queries cover the combinations of filter or no filter and groups or no groups. The
        // group variants are used only when the user belongs to at least one group, all of them
        // receive the literal 5 and the reference id, and all sort by name ascending.
        if (validFilter != null) {
            if (CollectionUtils.isNotEmpty(groupIds)) {
                models = modelRepository.findModelsByReferenceOrAccessibleBy(currentUser.getId(), groupIds, 5, validFilter,
                                referenceId, Sort.by(Sort.Direction.ASC, "name"));
            } else {
                models = modelRepository.findModelsByReferenceOrAccessibleBy(currentUser.getId(), 5, validFilter, referenceId,
                                Sort.by(Sort.Direction.ASC, "name"));
            }

        } else {
            if (CollectionUtils.isNotEmpty(groupIds)) {
                models = modelRepository.findModelsByReferenceOrAccessibleBy(currentUser.getId(), groupIds, 5, referenceId,
                                Sort.by(Sort.Direction.ASC, "name"));
            } else {
                models = modelRepository.findModelsByReferenceOrAccessibleBy(currentUser.getId(), 5, referenceId,
                                Sort.by(Sort.Direction.ASC, "name"));
            }
        }

        if (CollectionUtils.isNotEmpty(models)) {
            // A LinkedHashSet removes duplicate rows by Model equality and keeps the first
            // occurrence of each, so the name order from the query survives. For example, [A, B,
            // A] becomes [A, B].
            Set<Model> uniqueModels = new LinkedHashSet<>(models);
            models.clear();
            models.addAll(uniqueModels);
        }

        List<DataModelRepresentation> reps = new ArrayList<>();
        for (Model model : models) {
            reps.add(createDataModelRepresentation(model));
        }

        ResultListDataRepresentation<DataModelRepresentation> result = new ResultListDataRepresentation<>(reps);
        // The total is the count after duplicates were removed, so it always equals the number of
        // representations returned.
        result.setTotal(models.size());
        return result;
    }

    /**
     * Returns the parsed definitions for the given ids, in request order. Ids whose model cannot
     * be found are skipped, so the result can be shorter than the input. An id that is not a
     * number throws NumberFormatException out of Long.valueOf, because only NotFoundException is
     * caught.
     */
    public List<DataModelDefinitionRepresentation> getEditorValues(String[] dataModelIds) {
        if (dataModelIds == null || dataModelIds.length == 0) {
            throw new BadRequestException("No dataModelIds provided in the request");
        }

        List<DataModelDefinitionRepresentation> dataModelsResult = new ArrayList<>();
        for (String dataModelId : dataModelIds) {
            try {
                Model dataModel = getModel(Long.valueOf(dataModelId), true, false);

                DataModelDefinitionRepresentation dataModelDefinition = null;

                try {
                    // A stored JSON that cannot be parsed fails the whole request with a server
                    // error instead of being skipped like a missing model.
                    dataModelDefinition = objectMapper.readValue(dataModel.getModelEditorJson(), DataModelDefinitionRepresentation.class);
                } catch (Exception e) {
                    logger.error("Error deserializing data model " + dataModel.getId(), e);
                    throw new InternalServerErrorException("Could not deserialize data model definition");
                }

                dataModelsResult.add(dataModelDefinition);

            } catch (NotFoundException e) {
                // Ignore: models that cannot be found are skipped
            }
        }
        return dataModelsResult;
    }

    public DataModelRepresentation saveDataModel(Long dataModelId, DataModelSaveRepresentation saveRepresentation) {
        User user = SecurityUtils.getCurrentUserObject();

        // The model is looked up before the request body is checked, so an unknown id yields
        // not-found even when the body has no definition.
        Model model = getModel(dataModelId, true, true);

        if (saveRepresentation.getDataModelRepresentation() == null) {
            throw new BadRequestException("No model definition provided in request");
        }

        model.setName(saveRepresentation.getDataModelRepresentation().getName());
        model.setDescription(saveRepresentation.getDataModelRepresentation().getDescription());

        String editorJson = null;
        try {
            // The definition from the request is serialized as the new editor JSON; name and
            // description were already copied onto the entity above.
            editorJson = objectMapper.writeValueAsString(saveRepresentation.getDataModelRepresentation().getDataModelDefinition());
        } catch (Exception e) {
            logger.error("Error while processing data model json", e);
            throw new InternalServerErrorException("Data model could not be saved " + dataModelId);
        }

        // The third argument is null, and the new-version flag and comment from the request are
        // passed through together with the current user.
        model = modelService.saveModel(model, editorJson, null,
                        saveRepresentation.isNewVersion(), saveRepresentation.getComment(), user);

        // The result uses the saved entity's metadata but takes its definition from the request
        // object, so the stored JSON is not parsed again.
        DataModelRepresentation result = new DataModelRepresentation(model);
        result.setDataModelDefinition(saveRepresentation.getDataModelRepresentation().getDataModelDefinition());
        return result;
    }
    
    public List<ValidationErrorRepresentation> validateModel(Long dataModelId, DataModelSaveRepresentation saveRepresentation) {
        // Fails with not-found for an unknown id before validation runs. The model's stored
        // content is not used for validation.
        getModel(dataModelId, true, false);
        
        List<ValidationErrorRepresentation> validationErrors = new ArrayList<>();
        
        List<DataModelValidationError> errors = null;
        
        // The definition is stamped with the path id before validation, so the validator sees the
        // stored model's id whatever the client sent.
        saveRepresentation.getDataModelRepresentation().getDataModelDefinition().setId(dataModelId);
        errors = dataModelValidator.validate(saveRepresentation.getDataModelRepresentation().getDataModelDefinition());
        
        // A null or empty error list from the validator both produce an empty result, which means
        // the model is valid.
        if (CollectionUtils.isNotEmpty(errors)) {
            for (DataModelValidationError error : errors) {
                validationErrors.add(new ValidationErrorRepresentation(error));
            }
        }
        
        return validationErrors;
    }
    
    public void exportDataModel(HttpServletResponse response, Long dataModelId) {
        exportDataModel(response, getExportDataModel(dataModelId));
    }
        
    public void exportDataModelHistory(HttpServletResponse response, Long dataModelId, Long dataModelHistoryId) {
        exportDataModel(response, createExportDataModelRepresentation(getModelHistory(dataModelId, dataModelHistoryId, true, false)));
    }
    
    protected void exportDataModel(HttpServletResponse response, ExportDataModelRepresentation dataModelRepresentation) {
        try {
            // URLEncoder encodes spaces as '+', which is replaced with %20 to suit the RFC 5987
            // filename* form. For example, "Order Data" becomes "Order%20Data.json".
            String fileName = URLEncoder.encode(dataModelRepresentation.getName(), "UTF-8").replaceAll("\\+", "%20") + ".json";
            // Headers are set before anything is written, because once the body is flushed the
            // response is committed and later headers are lost.
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
    
            ServletOutputStream servletOutputStream = response.getOutputStream();
            response.setContentType("application/json");
    
            // The JSON is encoded as UTF-8 bytes explicitly. Any failure from encoding,
            // serializing or writing is logged and turned into a server error.
            servletOutputStream.write(objectMapper.writeValueAsString(dataModelRepresentation).getBytes(StandardCharsets.UTF_8));
            servletOutputStream.flush();
            servletOutputStream.close();
            
        } catch (Exception e) {
            logger.error("Could not export data model", e);
            throw new InternalServerErrorException("Could not export data model");
        }
    }

    /**
     * Accepts an upload only when its original name ends in ".json". A null name or any other
     * extension falls through to the bad-request error at the end, whose message is a translation
     * key.
     */
    public DataModelRepresentation importDataModel(HttpServletRequest request, MultipartFile file) {
        String fileName = file.getOriginalFilename();
        if (fileName != null && fileName.endsWith(".json")) {
            try {
                String dataModelJsonString = new String(file.getBytes(), StandardCharsets.UTF_8);
                // The upload must have the export format: name, description, definition and an
                // optional data source name.
                ExportDataModelRepresentation dataModelRepresentation = objectMapper.readValue(dataModelJsonString, ExportDataModelRepresentation.class);

                ModelRepresentation modelRepresentation = new ModelRepresentation();
                modelRepresentation.setName(dataModelRepresentation.getName());
                modelRepresentation.setDescription(dataModelRepresentation.getDescription());
                // Uses the same literal 5 that getDataModels passes to every listing query.
                modelRepresentation.setModelType(5);
                
                // Lookup correct datasource id, if any
                
                Long newDataSourceId = null;
                // The data source is resolved by name only for database-backed definitions that
                // carry a name, and only within the current user's tenant. When several sources
                // match, the first returned is used.
                if (dataModelRepresentation.getDataModelDefinition().isDatabaseDataSource() 
                                && dataModelRepresentation.getDataSourceName() != null) {
                    
                    List<DataSource> dataSources = dataSourceService.getDataSourcesByNameForTenant(dataModelRepresentation.getDataSourceName(), 
                                    SecurityUtils.getCurrentUserObject().getTenantId());
                    
                    if (dataSources.size() > 0) {
                        newDataSourceId = dataSources.get(0).getId();
                    }
                }
                
                // The id is overwritten in every case. When no source matches, or the definition
                // is not database-backed, it becomes null, so an id carried in the file is never
                // kept.
                dataModelRepresentation.getDataModelDefinition().setDataSourceId(newDataSourceId);
                Model model = modelService.createModel(modelRepresentation, objectMapper.writeValueAsString(dataModelRepresentation.getDataModelDefinition()), 
                                SecurityUtils.getCurrentUserObject());
                
                return createDataModelRepresentation(model);
                
            } catch (Exception e) {
                logger.error("Could not import data model", e);
                throw new InternalServerErrorException("Could not import data model");
            }
        }

        throw new BadRequestException("DATA-MODEL.POPUP.IMPORT-WRONG-FILE");
    }
    
    /**
     * Returns one entity per table the connection reports, each with its columns as attributes. An
     * unknown data source, or a connection that could not be opened (null metadata), gives an
     * empty list instead of an error.
     */
    public List<DataModelEntityRepresentation> getDataSourceEntities(Long dataSourceId) {
        List<DataModelEntityRepresentation> result = new ArrayList<>();
        
        DataSource dataSource = dataSourceService.getById(dataSourceId);
        DatabaseMetaData metadata = null;
        
        try {
            if (dataSource != null) {
                metadata = getDatabaseMetadata(dataSourceId);
    
                // We have a connection to the database and fetched the metadata interface
                if (metadata != null) {
                    // Restricting to "TABLE" leaves out views and system tables. Null catalog,
                    // schema and name pattern ask for every table the connection can see.
                    String[] types = {"TABLE"};
                    ResultSet rs = metadata.getTables(null, null, null, types);
                    while (rs.next()) {
                        String tableName = rs.getString("TABLE_NAME");
                        DataModelEntityRepresentation entity = new DataModelEntityRepresentation();
                        entity.setTableName(tableName);
                        entity.setName(tableName);
                        entity.setDescription("Auto-imported entity");
                        // Column lookup for each table reuses the same open metadata, and so the
                        // same connection, before it is closed in the finally block.
                        entity.setAttributes(getTableAttributes(metadata, tableName));
        
                        result.add(entity);
                    }

                }
            }
        } catch (Exception e) {
            logger.error("Error retrieving jdbc data", e);
            // Any JDBC failure while listing is reported as not-found, with a translation key as
            // the message.
            throw new NotFoundException("DATA-MODEL.POPUP.IMPORT-ENTITIES-FROM-DATA-SOURCE");
        } 
        finally {
            // The connection opened in getDatabaseMetadata is reached through the metadata, since
            // this is the only place it is closed. A close failure is only logged, so it cannot
            // hide the result or the original exception.
            try {
                if (metadata != null) {
                    metadata.getConnection().close();
                }
                
            } catch (SQLException e) {
                logger.error("Error occurred during connection close.", e);
            }
        }
        
        return result;
    }

    
    /**
     * Same pattern as getDataSourceEntities for a single table. The return inside the try still
     * runs the finally block, so the connection is closed before the list reaches the caller.
     */
    public List<DataModelAttributeRepresentation> getDataSourceAttributes(Long dataSourceId, String tableName) {
        List<DataModelAttributeRepresentation> result = new ArrayList<>();
        DatabaseMetaData metadata = null;
        
        try {
            DataSource dataSource = dataSourceService.getById(dataSourceId);
            if (dataSource != null) {
                metadata = getDatabaseMetadata(dataSourceId);
    
                if (metadata != null) {
                    result = getTableAttributes(metadata, tableName);
                }
            }
            
            return result;
            
        } catch (Exception e) {
            logger.error("Error retrieving jdbc data", e);
            throw new NotFoundException("DATA-MODEL.POPUP.PROCESS-ENTITY-ATTRIBUTES-FROM-DATA-SOURCE");
        } finally {
            try {
                if (metadata != null) {
                    metadata.getConnection().close();
                }
            } catch (SQLException e) {
                logger.error("Error occurred during connection close.", e);
            }
        }
    }

    /**
     * Reads jdbcUrl, driverClass, username and password from the source's JSON config, loads the
     * driver class so DriverManager can find it, and opens a new connection. The caller owns that
     * connection and must close it through the returned metadata. Every failure, such as bad JSON,
     * an unknown driver or a refused connection, is logged and returns null.
     */
    private DatabaseMetaData getDatabaseMetadata(Long dataSourceId) throws SQLException {
        DataSource dataSource = dataSourceService.getById(dataSourceId);
        DatabaseMetaData metadata = null;
        if (dataSource != null) {
            try {
                JsonNode configNode = objectMapper.readTree(dataSource.getConfig());
                String jdbcUrl = getJsonPropertyValue("jdbcUrl", configNode);
                String driverClass = getJsonPropertyValue("driverClass", configNode);
                String username = getJsonPropertyValue("username", configNode);
                String password = getJsonPropertyValue("password", configNode);
            
                Class.forName(driverClass);
                
                Connection connection = DriverManager.getConnection(jdbcUrl, username, password);
                metadata = connection.getMetaData();
                
            } catch (Exception e) {
                logger.error("Error retrieving jdbc data", e);
            } 

        }
        return metadata;
    }
    
    private List<DataModelAttributeRepresentation> getTableAttributes(DatabaseMetaData metadata, String tableName) throws SQLException {
        List<DataModelAttributeRepresentation> result = new ArrayList<>();

        // Fetch primary keys upfront, for matching against the columns later on
        Set<String> primaryKeys = new HashSet<>();
        try (ResultSet rs = metadata.getPrimaryKeys(null, null, tableName)) {
            while (rs.next()) {
                primaryKeys.add(rs.getString("COLUMN_NAME"));
            }
        }
        
        try (ResultSet rs = metadata.getColumns(null, null, tableName, null)) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");

                DataModelAttributeRepresentation attribute = new DataModelAttributeRepresentation();
                try {
                    // The auto-increment and generated-column flags are read in their own try
                    // blocks so a driver that lacks these metadata columns only leaves the flag
                    // unset instead of aborting the import.
                    attribute.setIdentity(rs.getString("IS_AUTOINCREMENT").equals("YES"));
                } catch (SQLException e) {
                    // Ignore this exception, the column may not be available
                    logger.debug("Could not find column IS_AUTOINCREMENT", e);
                }
                attribute.setPrimaryKey(primaryKeys.contains(columnName));
                // Only an explicit "YES" counts as nullable, so both "NO" and the empty string
                // JDBC uses for unknown make the attribute required.
                attribute.setRequired(!rs.getString("IS_NULLABLE").equals("YES"));
                
                try {
                    attribute.setGeneratedValue(rs.getString("IS_GENERATEDCOLUMN").equals("YES"));
                } catch (SQLException e) {
                    logger.debug("Could not find column IS_GENERATEDCOLUMN", e);
                }
                
                attribute.setType(getSqlTypeName(rs.getInt("DATA_TYPE")));
                attribute.setName(columnName);
                attribute.setDescription("Auto-imported attribute");
                // Name and mapped name both start as the column name; the mapped name ties the
                // attribute to its database column.
                attribute.setMappedName(columnName);

                result.add(attribute);
            }
        }
        
        return result;
    }
    
    /**
     * Returns the DataModel attribute type from a SQL data type. 
     * Returned types are: string, number, double and date.
     */
    private String getSqlTypeName(int type) {
        // For example, Types.BOOLEAN and Types.BIT become "number", Types.NUMERIC becomes "number"
        // while Types.DECIMAL becomes "double", and VARCHAR, CLOB or any other unlisted code falls
        // to "string".
        switch (type) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.BOOLEAN:
                return "number";
                
            case Types.DECIMAL:
            case Types.DOUBLE:
                return "double";
                
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "date";
                
            default:
                return "string";
        }
    }
    
    /**
     * An absent key and an explicit JSON null both give null. Other values go through asText, so a
     * numeric 5432 becomes "5432".
     */
    private String getJsonPropertyValue(String name, JsonNode node) {
        String propValue = null;
        JsonNode propNode = node.get(name);
        if (propNode != null && !propNode.isNull()) {
            propValue = propNode.asText();
        }
        return propValue;
    }

    protected String makeValidFilterText(String filterText) {
        String validFilter = null;
        if (filterText != null) {
            String trimmed = StringUtils.trim(filterText);
            if (trimmed.length() >= MIN_FILTER_LENGTH) {
                // Lower-casing and wrapping in % makes a contains-style pattern. For example, "
                // Order " becomes "%order%".
                validFilter = "%" + trimmed.toLowerCase() + "%";
            }
        }
        return validFilter;
    }

    /**
     * Parses the stored editor JSON of a model or history entry and pairs it with that object's
     * metadata. A parse failure is logged and thrown as a server error.
     */
    protected DataModelRepresentation createDataModelRepresentation(AbstractModel model) {

        DataModelDefinitionRepresentation dataModelDefinitionRepresentation = null;

        try {
            dataModelDefinitionRepresentation = objectMapper.readValue(model.getModelEditorJson(), DataModelDefinitionRepresentation.class);
        } catch (Exception e) {
            logger.error("Error deserializing data model", e);
            throw new InternalServerErrorException("Could not deserialize data model definition");
        }

        DataModelRepresentation result = new DataModelRepresentation(model);
        result.setDataModelDefinition(dataModelDefinitionRepresentation);
        
        return result;
    }
    
    /**
     * Builds the export form: the same parsed definition plus, for a database-backed definition
     * with a source id, that source's name, so importDataModel can find a matching source by name.
     */
    protected ExportDataModelRepresentation createExportDataModelRepresentation(AbstractModel model) {

        DataModelDefinitionRepresentation dataModelDefinition = null;

        try {
            dataModelDefinition = objectMapper.readValue(model.getModelEditorJson(), DataModelDefinitionRepresentation.class);
        } catch (Exception e) {
            logger.error("Error deserializing data model", e);
            throw new InternalServerErrorException("Could not deserialize data model definition");
        }

        ExportDataModelRepresentation result = new ExportDataModelRepresentation(model);
        result.setDataModelDefinition(dataModelDefinition);
        
        if (dataModelDefinition.isDatabaseDataSource() && dataModelDefinition.getDataSourceId() != null) {
            DataSource dataSource = dataSourceService.getById(dataModelDefinition.getDataSourceId());
            // A source id that no longer resolves leaves the name unset, and a later import then
            // clears the id.
            if (dataSource != null) {
                result.setDataSourceName(dataSource.getName());
            }
        }
        
        return result;
    }
}
