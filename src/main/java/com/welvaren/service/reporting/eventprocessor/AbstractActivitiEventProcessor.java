/*
 * Base pipeline that each concrete reporting processor runs. The public processEvent decodes the
 * stored event's bytes as JSON into a map. It then strips every key not declared under the
 * "properties" of the mapping definition for the subclass's index suffix, and hands the trimmed
 * map to the subclass's own processEvent. Whitelists are read through ReportingIndexManager and
 * cached per suffix in a static map shared by all subclasses. Subclasses supply the suffix and the
 * store step, and getIndexForTenant picks the target index from the tenant found in the data.
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.reporting.searchClient.AnalyticsClient;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.welvaren.util.TenantHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.ProcessEngine;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for processing incoming events by manipulating, 
 * cleaning and enriching them (if necessary) and by storing them
 * in the actual reporting database.
 */
public abstract class AbstractActivitiEventProcessor implements ActivitiEventProcessor {

    /**
     * Used by subclasses to separate statements inside their inline script text.
     */
    protected static final String NEWLINE = System.getProperty("line.separator");
    /**
     * Script language name passed to the search engine when subclasses build inline update
     * scripts.
     */
    protected static final String SCRIPT_LANG_PAINLESS = "painless";

    private static final Logger logger = LoggerFactory.getLogger(AbstractActivitiEventProcessor.class);
    /**
     * Keyed by index suffix and static, so every processor with the same suffix reads and fills
     * one shared entry.
     */
    protected static Map<String, Set<String>> mappingsWhiteList = new HashMap<>();

    @Autowired
    protected ReportingIndexManager reportingIndexManager;

    @Autowired
    protected UserCache userCache;

    @Autowired
    protected ObjectMapper objectMapper;
    
    /**
     * Not required at startup; when no bean is available this field stays null.
     */
    @Autowired(required = false)
    protected AnalyticsClient analyticsClient;
    
    /**
     * Every processor below this base reports the interface's default priority unless a subclass
     * overrides this method.
     */
    @Override
    public int getPriority() {
        return DEFAULT_PRIOTITY;
    }

    /**
     * Deprecated entry point that delegates to getEventType, so both return the same value.
     */
    @Override
    public String eventType() {
        return getEventType();
    }

    @Override
    public void processEvent(ProcessEngine processEngine, ObjectMapper objectMapper, 
                             ProcessableEvent event, SearchClientResponseHandler callback) {
        // The bytes are decoded with the platform's default charset.
        String data = new String(event.getData());

        Map<String, Object> dataMap = parseData(objectMapper, data);
        // A null map means the payload was not valid JSON, and such an event is dropped here
        // without the callback being passed anywhere.
        if (dataMap != null) {
            try {
                // Filtering runs before the subclass sees the data. Any field a subclass reads,
                // such as activityName, timeStamp or id, must be declared in the mapping, or it is
                // gone by then. This holds unless no whitelist could be loaded, in which case the
                // map passes through whole.
                retainWhiteListedFields(reportingIndexManager, getIndexSuffix(), dataMap); 
                processEvent(processEngine, objectMapper, event, dataMap, callback);
            } catch (Exception exception) {
                // Failures in filtering or in the subclass store step are logged with the log
                // number and raw data and are not rethrown to the caller.
                logger.warn("Exception during processing of event with log number " + event.getLogNr() + " and data " + data , exception);
            }
        }
    }

    protected Map<String, Object> parseData(ObjectMapper objectMapper, String json) {
        try {
            // Reading into a mutable HashMap lets the whitelist pass remove entries through its
            // iterator.
            return objectMapper.readValue(json, new TypeReference<HashMap<String, Object>>() { });
        } catch (Exception e) {
            // Exception while handling event, means something is wrong with the event
            return null;
        }
    }

    /**
     * Receives the already filtered map; the shown subclasses pass it on, together with the
     * callback, to the analytics client.
     */
    protected abstract void processEvent(ProcessEngine processEngine, ObjectMapper objectMapper, 
                                         ProcessableEvent event, Map<String, Object> data, 
                                         SearchClientResponseHandler callback);

    /**
     * Names both the mapping definition used as the whitelist and the index type, so processors
     * returning the same suffix share one whitelist.
     */
    protected abstract String getIndexSuffix();
    
    /**
     * The tenant id resolved from the data and this processor's suffix together select the index,
     * so the same event shape lands in a different index per tenant.
     */
    protected String getIndexForTenant(ReportingIndexManager reportingIndexManager, Map<String, Object> data) {
        return reportingIndexManager.getIndexForActivitiTenantId(getTenantIdFromData(data), getIndexSuffix());
    }

    /**
     * Resolution order: a tenantId key wins, even when its value is null, which is then returned
     * as is. Otherwise a non-empty userId is looked up in the user cache and mapped to that user's
     * tenant. If neither yields a result, an empty string is returned after a warning.
     */
    protected String getTenantIdFromData(final Map<String, Object> data) {
        String tenantId = null;
        if (data.containsKey("tenantId")) {
            tenantId = (String) data.get("tenantId");
            return tenantId;
        }
        if (data.containsKey("userId")) {
            final String userIdString = (String) data.get("userId");
            // An empty or null userId skips the cache lookup and goes straight to the fallback.
            if (StringUtils.isNotEmpty(userIdString)) {
                final UserCache.CachedUser cachedUser = userCache.getUser(userIdString);
                // A userId the cache does not know falls through to the empty-string fallback.
                if (cachedUser != null) {
                    return TenantHelper.getTenantIdForUser(cachedUser.getUser());
                }
            }
        }

        logger.warn("No tenant id found in event (type = " + getClass().getName() + "). This is most likely a programmatic error.");
        return "";
    }

    /**
     * Gets the white listed fields of the mapping, and removes all the fields that are not on the white list.
     */
    protected void retainWhiteListedFields(ReportingIndexManager reportingIndexManager, String type, Map<String, Object> data) {
    
        // A suffix is loaded lazily on first use. A failed load or a mapping without properties
        // leaves no entry, so the next event for that suffix tries again.
        if (!mappingsWhiteList.containsKey(type)) {
            loadMappingFields(reportingIndexManager, type);
        }
    
        // Null here means no usable mapping was found; the data is then kept whole rather than
        // emptied.
        Set<String> safeProperties = mappingsWhiteList.get(type);
        
        // Remove fields that do not appear on the white list
        if (safeProperties != null) {
            Iterator<Map.Entry<String, Object>> dataIterator = data.entrySet().iterator();
            while (dataIterator.hasNext()) {
                Map.Entry<String, Object> dataEntry = dataIterator.next();
                if (!safeProperties.contains(dataEntry.getKey())) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the entry set.
                    dataIterator.remove();
                }
            }
        }
    }

    /**
     * Only the top-level property names are collected, so a nested object is kept or dropped as a
     * whole by its top-level key.
     */
    protected void loadMappingFields(ReportingIndexManager reportingIndexManager, String type) {
        try {
            String mappingJson = reportingIndexManager.readJsonDefinition(type);
            JsonNode jsonNode = objectMapper.readTree(mappingJson);
            // Without a properties node nothing is cached, leaving events of this type unfiltered.
            if (!jsonNode.has("properties")) {
                // Mapping is not configured
                logger.warn("Mapping file for type '" + type + "' does not have 'properties'."); 
                return;
            }
    
            JsonNode propertiesNode = jsonNode.get("properties");
            Set<String> fields = new HashSet<>();
            Iterator<String> fieldNameIterator = propertiesNode.fieldNames();
            while (fieldNameIterator.hasNext()) {
                fields.add(fieldNameIterator.next());
            }
            // An empty properties node still caches an empty set, and every field of such events
            // is then removed.
            mappingsWhiteList.put(type, fields);
        } catch (Exception e) {
            // Read or parse errors are logged without the exception and leave the cache as it was.
            logger.warn("Could not retrieve mapping for type '" + type + "'"); 
        }
    }

}
