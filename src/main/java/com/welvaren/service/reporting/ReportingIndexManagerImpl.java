/*
 * Works out which Elasticsearch index or alias holds a user's or tenant's reporting data, and
 * creates it on demand through the optional AnalyticsClient. Users with a tenant get a dedicated
 * index per suffix, named from the tenant prefix and tenant id. Users without a tenant reach the
 * shared default index through a per-user alias filtered on their tenant id. initialize reads the
 * prefixes and builds the validated-index cache, but only when a client is present; without a
 * client, the creation paths return early. The class also deletes tenant indices and loads JSON
 * definitions from the classpath.
 */
package com.welvaren.service.reporting;

import com.welvaren.conf.MsmtProperties;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.domain.idm.User;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.api.TenantConfigService;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.idm.TenantService;
import com.welvaren.service.reporting.generators.ElasticSearchConstants;
import com.welvaren.service.reporting.searchClient.AnalyticsClient;
import com.welvaren.util.SimpleLRUCache;
import com.welvaren.util.TenantHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Manages indices for elastic search.
 * <p>
 * The elastic search documents are used by reporting.
 */

@Component
public class ReportingIndexManagerImpl implements ReportingIndexManager {

    private static Logger logger = LoggerFactory.getLogger(ReportingIndexManagerImpl.class);

    /**
     * Fallbacks used when elastic-search.default.index.name or elastic-search.tenant.index.prefix
     * is not configured.
     */
    private static String DEFAULT_NO_TENANT_INDEX = "activiti";
    private static String DEFAULT_INDEX_PREFIX = "activiti-tenant-";

    @Autowired
    protected Environment environment;

    @Autowired
    protected MsmtProperties msmtProperties;

    /**
     * Optional bean: when it is absent, every method that would contact Elasticsearch returns
     * early with false, null or nothing.
     */
    @Autowired(required = false)
    @Qualifier("analyticsClient")
    protected AnalyticsClient analyticsClient;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected TenantConfigService tenantConfigService;

    @Autowired
    protected UserCache userCache;

    // Used to avoid calling (too much) elastic search to check for index existence
    protected SimpleLRUCache<String> validatedIndices;

    // From configuration
    private String defaultIndexPrefix;
    private String tenantSpecificIndexPrefix;

    /**
     * Runs after injection. The cache capacity comes from cache.validated-indices.max.size and
     * defaults to 1024 entries.
     */
    @PostConstruct
    protected void initialize() {

        if (analyticsClient != null) {

            this.defaultIndexPrefix = environment.getProperty("elastic-search.default.index.name", DEFAULT_NO_TENANT_INDEX);
            this.tenantSpecificIndexPrefix = environment.getProperty("elastic-search.tenant.index.prefix", DEFAULT_INDEX_PREFIX);

            Integer maxSize = environment.getProperty("cache.validated-indices.max.size", Integer.class, 1024);

            this.validatedIndices = new SimpleLRUCache<String>(maxSize != null ? maxSize : 1024);

        } else {
            logger.info("No elastic search client found. No default indices created.");
        }
    }

    /**
     * A non-null tenant id selects the tenant's own index; otherwise the user reaches the shared
     * default index through a personal alias.
     */
    @Override
    public String getIndexForUser(User user, String indexSuffix) {
        if (user.getTenantId() != null) {
            return createActivitiIndexForTenantIfNeeded(user.getTenantId(), indexSuffix);
        } else {
            return createActivitiIndexAliasForUserWithoutTenantIfNeeded(user, indexSuffix);
        }
    }

    /**
     * Accepts the string form of a tenant id. An empty value throws. TenantHelper decides whether
     * it denotes a real tenant; if so, its numeric database id selects the tenant index, and a
     * non-numeric value is logged and yields null.
     */
    @Override
    public String getIndexForActivitiTenantId(String tenantId, String indexSuffix) {

        if (StringUtils.isEmpty(tenantId)) {
            throw new RuntimeException("Tenant id was null. This is a programmatic error.");
        }

        if (TenantHelper.isRealTenant(tenantId)) {

            Long tenantIdLong = null;
            try {
                tenantIdLong = TenantHelper.getTenantDatabaseId(tenantId).getId();
                return createActivitiIndexForTenantIfNeeded(tenantIdLong, indexSuffix);
            } catch (NumberFormatException e) {
                logger.warn("Programmatic error : tenant id '" + tenantId + "' is not a long");
                return null;
            }

        } else {

            // Otherwise the string is read as a user id. A parse failure is only logged, and the
            // lookup continues with a null id.
            Long userId = null;
            try {
                userId = TenantHelper.getUserDatabaseId(tenantId).getId();
            } catch (NumberFormatException e) {
                logger.warn("Programmatic error: id '" + tenantId + "' is not a long");
            }

            User user = null;
            if (userCache != null) {
                UserCache.CachedUser cachedUser = userCache.getUser(userId);
                if (cachedUser != null) {
                    user = cachedUser.getUser();
                }
            }

            // A user found in the cache gets the alias created if it is missing. An uncached user
            // only gets the alias name, and nothing is created.
            if (user != null) {
                return createActivitiIndexAliasForUserWithoutTenantIfNeeded(user, indexSuffix);
            } else {
                return getNoTenantIndexAliasName(userId, indexSuffix);
            }

        }
    }

    /**
     * Ensures the shared default index exists for each suffix in ElasticSearchConstants.INDICES;
     * for example, activiti-S with the default prefix and a suffix S.
     */
    @Override
    public void createDefaultActivitiIndices() {
        for (String indexSuffix : ElasticSearchConstants.INDICES) {
            createIndexIfNeeded(getFullIndexName(defaultIndexPrefix, indexSuffix));
        }
    }

    /**
     * Returns the index name even when creation is skipped or fails. For example, tenant 7 and
     * suffix S give activiti-tenant-7-S with the default prefix.
     */
    @Override
    public String createActivitiIndexForTenantIfNeeded(Long tenantId, String indexSuffix) {

        String indexPrefix = getRealTenantIndexName(tenantId);
        String index = getFullIndexName(indexPrefix, indexSuffix);

        createIndexIfNeeded(index);
        return index;
    }

    /**
     * The alias sits on the default index and carries a term filter on tenantId, so it only
     * matches documents whose tenantId equals TenantHelper's id for this user. For example, user
     * 42 and suffix S give alias activiti-user-42-S on index activiti-S. The alias is created only
     * when the existence check fails, and its name is returned whether or not creation succeeded.
     */
    @Override
    public String createActivitiIndexAliasForUserWithoutTenantIfNeeded(User user, String indexSuffix) {

        if (analyticsClient == null) {
            return null;
        }

        String alias = getNoTenantIndexAliasName(user, indexSuffix);

        if (!isIndexAliasExists(getFullIndexName(defaultIndexPrefix, indexSuffix), alias)) {
            logger.info("Elastic search index alias " + alias + " for user " + user.getId() + " did not exist. Creating it.");

            Map<String, Object> termFilter = new HashMap<>();
            termFilter.put("tenantId", TenantHelper.getTenantIdForUser(user));

            if (analyticsClient.createAlias(getFullIndexName(defaultIndexPrefix, indexSuffix), alias, termFilter)) {
                logger.info("Elastic search index alias " + alias + " for user " + user.getId() + " wa created.");
            }
        }

        return alias;
    }

    /**
     * Goes through every suffix for the tenant and deletes only the indices that the existence
     * check finds.
     */
    @Override
    public void deleteIndexForTenant(Long tenantId) {
        String indexPrefix = getRealTenantIndexName(tenantId);
        for (String indexSuffix : ElasticSearchConstants.INDICES) {
            deleteIndex(getFullIndexName(indexPrefix, indexSuffix));
        }
    }

    /**
     * For example, type foo reads /com/welvaren/elasticsearch/foo.json; a missing resource yields
     * null rather than an exception.
     */
    @Override
    public String readJsonDefinition(String type) throws Exception {
        return readFileInClasspath("/com/welvaren/elasticsearch/" + type + ".json");
    }

    // Protected methods

    protected String getRealTenantIndexName(Long tenantId) {

        // With multi-schema multi-tenancy enabled, the index is named after the tenant's msmt id
        // instead of the database id passed in.
        Long tenantIdToUse = tenantId;
        if (msmtProperties.isMultiSchemaMultiTenantEnabled()) {
            Tenant tenant = tenantService.getTenant(tenantIdToUse);
            tenantIdToUse = tenant.getMsmtTenantId();
        }

        return tenantSpecificIndexPrefix + tenantIdToUse;
    }

    protected String getNoTenantIndexAliasName(User user, String indexSuffix) {
        return getNoTenantIndexAliasName(user.getId(), indexSuffix);
    }

    /**
     * The alias name is built from the user id alone, so it can be derived without loading the
     * user.
     */
    protected String getNoTenantIndexAliasName(Long userId, String indexSuffix) {
        return getFullIndexName(defaultIndexPrefix + "-user-" + userId, indexSuffix);
    }

    /**
     * A name already in validatedIndices skips the Elasticsearch round trip and returns false,
     * just as an existing index does.
     */
    protected boolean createIndexIfNeeded(String index) {
        if (analyticsClient == null) {
            return false;
        }

        if (validatedIndices.contains(index)) {
            return false;
        } else {
            return createIndex(index);
        }
    }

    /**
     * Returns true only when this call created the index. An existing index, a refused creation or
     * any exception gives false; an exception is logged by class name, with the stack trace only
     * at debug level.
     */
    protected boolean createIndex(String indexName) {

        if (logger.isDebugEnabled()) {
            logger.debug("createIndexIfNeeded({})", indexName);
        }

        if (analyticsClient == null) {
            return false;
        }

        try {

            if (isIndexExist(indexName)) {
                return false;
            }

            if (logger.isDebugEnabled()) {
                logger.info("Index {} doesn't exist. Creating it.", indexName);
            }
            boolean isIndexCreated = analyticsClient.createIndex(indexName);
            if (!isIndexCreated) {
                // Throwing here sends a refused creation into the shared catch below, so it is
                // logged and mapped to false like every other failure.
                throw new Exception("Could not create index [" + indexName + "].");
            } else {
                return true;
            }

        } catch (Exception e) {
            logger.warn("createIndexIfNeeded() : Exception raised : {}", e.getClass());
            if (logger.isDebugEnabled()) {
                logger.debug("- Exception stacktrace :", e);
            }
            return false;
        }
    }

    protected boolean isIndexExist(String index) {
        if (analyticsClient == null) {
            return false;
        }
        return analyticsClient.indexExist(index);
    }

    protected boolean isIndexAliasExists(String index, String alias) {
        if (analyticsClient == null) {
            return false;
        }
        return analyticsClient.aliasExists(index, alias);
    }

    protected void deleteIndex(String index) {
        if (analyticsClient == null) {
            return;
        }

        if (isIndexExist(index)) {
            boolean indexDeleted = analyticsClient.deleteIndex(index);
            if (indexDeleted) {
                logger.info("Index " + index + " was deleted.");
            }
        }
    }

    /**
     * Joins with a hyphen: prefix activiti-tenant-7 and suffix S give activiti-tenant-7-S.
     */
    private String getFullIndexName(String indexPrefix, String indexSuffix) {
        return indexPrefix + "-" + indexSuffix;
    }

    /**
     * Lines are joined without separators, which JSON tolerates because raw line breaks may only
     * sit between tokens. A missing resource makes getResourceAsStream return null, the reader
     * constructor then throws, and the catch logs the error and returns null.
     */
    private String readFileInClasspath(String path) throws Exception {

        StringBuilder jsonBuilder = new StringBuilder();
        try {

            InputStream ips = ReportingIndexManagerImpl.class.getResourceAsStream(path);
            InputStreamReader ipsr = new InputStreamReader(ips);
            BufferedReader br = new BufferedReader(ipsr);

            String line;
            while ((line = br.readLine()) != null) {
                jsonBuilder.append(line);
            }
            br.close();

        } catch (Exception e) {
            logger.error("Could not read classpath resource " + path, e);
            return null;
        }
        return jsonBuilder.toString();
    }

}
