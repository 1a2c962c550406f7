/*
 * Obtains Alfresco on-premise authentication tickets for a user and repository pair and caches
 * them in a Guava LoadingCache keyed by AlfrescoTicketKey. Callers go through getTicket. On a
 * cache miss the loader looks up the endpoint, requires the user to be in the endpoint's tenant,
 * decrypts the shared secret and calls requestTicket, which POSTs secret and username as JSON and
 * reads the ticket from the reply. initTokenCache runs as @PostConstruct and must finish before
 * getTicket or the metrics task is used, because it builds both the cache and the scheduled task.
 * Every hour generateMetrics passes that task to the task runner, which logs the cache statistics.
 */
package com.welvaren.service.runtime.integration.alfresco;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.scheduling.ScheduledTask;
import com.welvaren.scheduling.ScheduledTaskRunner;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.cache.LoadingCacheBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service that handles tickets used to authenticate against an Alfresco On Premise repository for a certain user.
 *
 */
@Service
@Transactional("activitiTransactionManager")
public class AlfrescoOnPremiseTicketService {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoOnPremiseTicketService.class);

    @Autowired
    protected Environment environment;

    @Autowired
    protected AlfrescoEndpointService alfrescoEndpointService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected LoadingCacheBuilder loadingCacheBuilder;

    @Autowired
    protected ScheduledTaskRunner taskRunner;

    private ScheduledTask scheduledTask;

    /**
     * Built in initTokenCache. Entries expire a fixed time after they are written, so a key gets a
     * new ticket at most once per max-age period unless getTicket invalidates it earlier.
     */
    protected LoadingCache<AlfrescoTicketKey, String> ticketCache;

    @PostConstruct
    protected void initTokenCache() {
        // Both properties are optional. When they are absent, the cache holds up to 2048 entries
        // and drops each one 5 minutes after it was written.
        Long maxSize = environment.getProperty("cache.alfresco-tickets.max.size", Long.class);
        Long maxAge = environment.getProperty("cache.alfresco-tickets.max.age", Long.class);

        // recordStats is what gives doGenerateMetrics real hit, miss and load counts; without it
        // Guava reports all statistics as zero.
        this.ticketCache = loadingCacheBuilder.newCache()
                                              .maximumSize(maxSize != null ? maxSize : 2048L)
                                              .expireAfterWrite(maxAge != null ? maxAge : 5L, TimeUnit.MINUTES)
                                              .recordStats()
                                              .build(new CacheLoader<AlfrescoTicketKey, String>() {

                                                         @Override
                                                         public String load(AlfrescoTicketKey cacheKey) throws Exception {
                                                             try {
                                                                 String ticket = null;

                                                                 // Get the Alfresco endpoint and generate the ticket on the Alfresco Repository
                                                                 AlfrescoEndpoint endpoint = alfrescoEndpointService.getById(Long.valueOf(cacheKey.getRepositoryId()));
                                                                 // A missing endpoint, an empty stored secret or an
                                                                 // empty external id all leave ticket null and end in
                                                                 // the exception below, not in a remote call.
                                                                 if (endpoint != null) {
                                                                     String secret = endpoint.getSecret();
                                                                     if (secret != null && !secret.isEmpty()) {
                                                                         User user = userService.getUser(cacheKey.getUserId());
                                                                         // The request is refused, and logged, before any
                                                                         // secret is decrypted or sent when the user's tenant
                                                                         // differs from the tenant that owns the endpoint.
                                                                         if (!user.getTenantId().equals(endpoint.getTenantId())) {
                                                                             logger.warn("An alfresco repository ("
                                                                                                 + endpoint.getId()
                                                                                                 + ") was being accessed from a user ("
                                                                                                 + user.getId()
                                                                                                 + ") in a different tenant ("
                                                                                                 + user.getTenantId()
                                                                                                 + ") than the tenant that owns the repository ("
                                                                                                 + endpoint.getTenantId()
                                                                                                 + ")");
                                                                             throw new AlfrescoTicketCreationException();
                                                                         }

                                                                         // The user's external id is sent as the Alfresco
                                                                         // username. A user without one gets no ticket.
                                                                         String username = user.getExternalId();
                                                                         if (username != null && !username.isEmpty()) {
                                                                             // The stored secret above is only checked for
                                                                             // emptiness. The decrypted value is the one sent in
                                                                             // the request body.
                                                                             secret = alfrescoEndpointService.getDecryptedSecret(endpoint);
                                                                             ticket = requestTicket(endpoint.getRepositoryUrl(),
                                                                                                    secret,
                                                                                                    username);
                                                                         }
                                                                     }
                                                                 }

                                                                 // Also reached when requestTicket returns null, for
                                                                 // a 401 or a reply without a ticket, so a null value
                                                                 // is never put in the cache.
                                                                 if (ticket == null) {
                                                                     throw new AlfrescoTicketCreationException();
                                                                 }

                                                                 return ticket;

                                                             } catch (IOException ioe) {
                                                                 throw new AlfrescoTicketCreationException(ioe);
                                                             }
                                                         }
                                                     }
                                              );

        // The task only wraps doGenerateMetrics under a fixed name, so the runner can execute it
        // through the ScheduledTask interface.
        this.scheduledTask = new ScheduledTask() {

            @Override
            public String getName() {
                return "generate-alfresco-tickets-cache-metrics";
            }

            @Override
            public void executeTask() {
                doGenerateMetrics();
            }
        };
    }

    /**
     * Returns the ticket, or null when the call gets a 401 or the JSON has no usable ticket field.
     * Throws IOException for a missing URL, an unreadable body or any other status.
     */
    protected String requestTicket(String alfrescoRepositoryBaseUrl, String secret, String username) throws IOException {

        if (alfrescoRepositoryBaseUrl == null) {
            throw new IOException("Error communicating with Alfresco On Premise. No Alfresco repository url had been defined.");
        }

        // The slash is added only when it is missing, so a base ending in "/alfresco" and one
        // ending in "/alfresco/" both resolve to
        // ".../alfresco/service/activiti/sso/alfresco-ticket".
        String endpointUrl = alfrescoRepositoryBaseUrl;
        if (!endpointUrl.endsWith("/")) {
            endpointUrl += "/";
        }
        endpointUrl += "service/activiti/sso/alfresco-ticket";

        HttpPost httpPost = new HttpPost(endpointUrl);
        // A new client is created for each call, and the finally block shuts down its connection
        // manager, so no connection outlives the request.
        HttpClient httpClient = new DefaultHttpClient();

        // The body is built as a Jackson object node, so secret and username are JSON-escaped, not
        // concatenated into a string.
        ObjectNode jsonRequestBody = objectMapper.createObjectNode();
        jsonRequestBody.put("secret", secret);
        jsonRequestBody.put("username", username);

        StringEntity se = new StringEntity(jsonRequestBody.toString(), "UTF-8");
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setEntity(se);
        try {
            HttpResponse response = httpClient.execute(httpPost);

            // A response without a status line counts as status 0 and so falls into the generic
            // error branch below.
            int statusCode = (response.getStatusLine() != null) ? response.getStatusLine().getStatusCode() : 0;

            // A 401 returns null instead of throwing. The loader then raises
            // AlfrescoTicketCreationException with no IOException cause.
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                logger.error("Retrieval of ticket for user against " + endpointUrl + " failed due the call being unauthenticated: " + statusCode);
                return null;

            } else if (statusCode == HttpStatus.SC_OK) {
                String responseBody = EntityUtils.toString(response.getEntity());
                try {
                    JsonNode jsonResponseBody = objectMapper.readTree(responseBody);
                    JsonNode ticketNode = jsonResponseBody.get("ticket");
                    // A missing or JSON-null "ticket" field yields null. Any other node is
                    // returned as its text value.
                    if (ticketNode == null || ticketNode.isNull()) {
                        return null;
                    } else {
                        return ticketNode.asText();
                    }
                } catch (Exception e) {
                    String message = "Error communicating with Alfresco on premise. Could not find the ticket attribute in the json body";
                    logger.error(message);
                    throw new IOException(message);
                }
            } else {
                String message = "Error communicating with Alfresco on premise to login user against "
                        + endpointUrl + ", status code: " + statusCode;
                logger.error(message);
                throw new IOException(message);
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns the cached ticket when one is present and requests a new one only on a miss.
     */
    public String getTicket(Long userId, String repositoryId) {
        return getTicket(userId, repositoryId, false);
    }

    /**
     * Setting invalidateCacheEntry drops the cached entry first, so the loader requests a new
     * ticket even if an unexpired one exists.
     */
    public String getTicket(Long userId, String repositoryId, boolean invalidateCacheEntry) {
        AlfrescoTicketKey cacheKey = new AlfrescoTicketKey(userId, repositoryId);

        if (invalidateCacheEntry) {
            ticketCache.invalidate(cacheKey);
        }

        // Both checked and unchecked load failures map to null, so callers get null rather than an
        // exception when no ticket can be created.
        try {
            return ticketCache.get(cacheKey);
        } catch (ExecutionException e) {
            return null;
        } catch (UncheckedExecutionException e) {
            return null;
        }
    }

    @Async
    @Scheduled(fixedDelay = 3600000)
    public void generateMetrics() {
        taskRunner.runTask(scheduledTask);
    }

    /**
     * Only logs the cache statistics; it does not change the cache.
     */
    protected void doGenerateMetrics() {
        CacheStats cacheStats = ticketCache.stats();

        logger.info("Alfresco ticket cache statistics: " + cacheStats);
        logger.info("The size of this cache is determined by the 'cache.alfresco-tickets.max.size' and " +
                            "'cache.alfresco-tickets.max.age' property.");
    }

    /**
     * Cache key. equals and hashCode use both fields, so one user on two repositories gets two
     * separate tickets. As a non-static inner class, each key holds a reference to the enclosing
     * service.
     */
    protected class AlfrescoTicketKey {

        private Long userId;
        private String repositoryId;

        public AlfrescoTicketKey(Long userId, String repositoryId) {
            this.userId = userId;
            this.repositoryId = repositoryId;
        }

        public Long getUserId() {
            return userId;
        }

        public String getRepositoryId() {
            return repositoryId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AlfrescoTicketKey that = (AlfrescoTicketKey) o;

            if (!userId.equals(that.userId)) return false;
            return repositoryId.equals(that.repositoryId);

        }

        @Override
        public int hashCode() {
            int result = userId.hashCode();
            result = 31 * result + repositoryId.hashCode();
            return result;
        }
    }

    /**
     * Unchecked so it can leave CacheLoader.load without a declaration. The no-argument form marks
     * a refusal or a missing ticket; the cause form wraps a communication failure.
     */
    protected static class AlfrescoTicketCreationException extends RuntimeException {

        public AlfrescoTicketCreationException() {
        }

        public AlfrescoTicketCreationException(Throwable cause) {
            super(cause);
        }
    }

}
