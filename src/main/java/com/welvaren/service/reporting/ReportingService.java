/*
 * Stores, looks up and deletes report definitions through the repository, and runs reports by
 * handing a ReportGenerator bean all the collaborators it needs. The generators are collected from
 * the Spring context by type and kept in a map keyed by bean name, so none of the generator
 * methods work until setApplicationContext has run. exportReport runs a report through
 * generateReport and flattens it into CSV rows. cloneReportDefinition saves a new parametrized
 * copy of a definition. Two query methods read the per-user search indices to list the process
 * definitions and completed task names found there. When no analytics client is injected, the
 * report and search methods return null or empty results instead of querying.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.reporting.ReportDataElementRepresentation;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.ReportDefinition;
import com.welvaren.domain.reporting.csv.ExportableToCsv;
import com.welvaren.domain.runtime.RuntimeAppDeployment;
import com.welvaren.repository.reporting.ReportDefinitionRepository;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.reporting.generators.ElasticSearchConstants;
import com.welvaren.service.reporting.searchClient.AnalyticsClient;
import com.welvaren.service.runtime.RuntimeAppDefinitionInternalService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class ReportingService implements ApplicationContextAware {

    protected static final String PARAM_PROCESSDEFINITION_ID = "processDefinitionId";
    private static final Logger logger = LoggerFactory.getLogger(ReportingService.class);
    private static final String PARAMETER_REPORT_NAME = "__reportName";
    @Autowired
    protected ReportDefinitionRepository reportDefinitionRepository;
    @Autowired
    protected ProcessEngine processEngine;
    /**
     * Injection is optional, so this may be null. In that case generateReport returns null,
     * exportReport returns an empty list, and both search methods return empty lists.
     */
    @Autowired(required = false)
    protected AnalyticsClient analyticsClient;
    @Autowired
    protected UserCache userCache;
    @Autowired
    protected ReportingIndexManager reportingIndexManager;
    @Autowired
    protected ObjectMapper objectMapper;
    @Autowired
    protected RuntimeAppDefinitionInternalService runtimeAppDefinitionService;
    /**
     * Keyed by Spring bean name, not by ReportGenerator.getID(). getParameters and generateReport
     * look generators up by this key, while findReportGenerator matches on getID().
     */
    protected Map<String, ReportGenerator> reportGenerators;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.reportGenerators = applicationContext.getBeansOfType(ReportGenerator.class);
    }

    public List<Object[]> findReportDefinitions(Long userId) {
        return reportDefinitionRepository.findReportDefinitions(userId);
    }

    public List<Object[]> findUserAppReportDefinitions(Long userId, Long appId) {
        return reportDefinitionRepository.findUserAppReportDefinitions(userId, appId);
    }

    public ReportDefinition findReportDefinition(Long reportDefinitionId, Long userId) {
        return reportDefinitionRepository.findReportDefinitionByIdAndUserId(reportDefinitionId, userId);
    }

    public ReportDefinition save(ReportDefinition reportDefinition) {
        return reportDefinitionRepository.save(reportDefinition);
    }

    public void delete(ReportDefinition reportDefinition) {
        reportDefinitionRepository.delete(reportDefinition);
    }

    public String getParameters(String reportGeneratorId) {
        return getParameters(reportGeneratorId, null);
    }

    /**
     * reportGeneratorId must be a bean name present in reportGenerators. A null parameterValues is
     * replaced with an empty map, so generators always receive a non-null map.
     */
    public String getParameters(String reportGeneratorId, Map<String, Object> parameterValues) {
        ReportGenerator reportGenerator = reportGenerators.get(reportGeneratorId);
        return reportGenerator.getParameters(objectMapper, parameterValues != null ? parameterValues : new HashMap<>(0));
    }

    /**
     * Picks the generator by bean name and passes it the engine, search client, index manager,
     * user cache and mapper. The generator builds the whole result.
     */
    public ReportDataRepresentation generateReport(final String reportGeneratorId, final User currentUser, final Map<String, Object> parameterMap) {

        if (analyticsClient == null) {
            return null;
        }

        ReportGenerator reportGenerator = reportGenerators.get(reportGeneratorId);
        return reportGenerator.generate(
            processEngine,
            analyticsClient,
            reportingIndexManager,
            currentUser,
            userCache,
            objectMapper,
            parameterMap
        );
    }

    /**
     * Only elements that implement ExportableToCsv are written. Each such element gives an
     * optional title row, then its own rows, then one empty row as a separator. For example, two
     * titled elements with three rows each give 1+3+1 rows apiece, 10 rows in all. Other elements
     * are skipped silently.
     */
    public List<String[]> exportReport(final String reportGeneratorId, final User currentUser, final Map<String, Object> parameterMap) {
        ReportDataRepresentation reportData = generateReport(reportGeneratorId, currentUser, parameterMap);
        if (reportData != null) {
            List<String[]> csvLines = new ArrayList<String[]>();
            for (ReportDataElementRepresentation reportDataElement : reportData.getElements()) {
                if (reportDataElement instanceof ExportableToCsv) {
                    csvLines.addAll(reportDataElemenTtitleToCsv(reportDataElement));
                    csvLines.addAll(((ExportableToCsv) reportDataElement).toCsv());
                    csvLines.add(new String[] {});
                }
            }
            return csvLines;
        }
        // Reached when analytics is disabled, so callers get an empty, mutable list rather than
        // null.
        return new ArrayList<String[]>();
    }

    /**
     * Returns at most one single-cell row. The title is preferred, the title key is used only when
     * the title is null or empty, and if both are empty no row is added.
     */
    protected List<String[]> reportDataElemenTtitleToCsv(ReportDataElementRepresentation reportDataElement) {
        List<String[]> csvLines = new ArrayList<String[]>();
        if (StringUtils.isNotEmpty(reportDataElement.getTitle())) {
            csvLines.add(new String[] { reportDataElement.getTitle() });
        } else if (StringUtils.isNotEmpty(reportDataElement.getTitleKey())) {
            csvLines.add(new String[] { reportDataElement.getTitleKey() });
        }
        return csvLines;
    }

    /**
     * Builds a new definition of type "parametrized-report". The name comes from the parameters;
     * description, generator id and owner come from the source definition. The remaining
     * parameters become the saved parameters.
     */
    public ReportDefinition cloneReportDefinition(ReportDefinition reportDefinition, Map<String, Object> parameters) {
        ReportDefinition newReportDefinition = new ReportDefinition();
        newReportDefinition.setName((String) parameters.get(PARAMETER_REPORT_NAME));
        newReportDefinition.setDescription(reportDefinition.getDescription());
        newReportDefinition.setReportGeneratorId(reportDefinition.getReportGeneratorId());
        newReportDefinition.setType("parametrized-report");
        newReportDefinition.setUserId(reportDefinition.getUserId());
        newReportDefinition.setCreated(new Date());

        // The app id is resolved through a chain: process definition, its deployment id, the
        // runtime app deployment for that id, then that deployment's app definition. It is set
        // only when the parameters carry a process definition id.
        String processDefinitionId = (String) parameters.get(PARAM_PROCESSDEFINITION_ID);
        if (processDefinitionId != null) {
            ProcessDefinition processDefinition = processEngine.getRepositoryService().getProcessDefinition(processDefinitionId);
            RuntimeAppDeployment runtimeAppDeployment = runtimeAppDefinitionService.getRuntimeAppDeploymentByDeploymentId(
                processDefinition.getDeploymentId()
            );
            newReportDefinition.setAppId(runtimeAppDeployment.getAppDefinition().getId());
        }

        try {
            // This removes the name from the caller's own map, so the report name is not
            // serialized into savedParams. The caller will no longer see it in that map
            // afterwards.
            parameters.remove(PARAMETER_REPORT_NAME);
            newReportDefinition.setSavedParams(objectMapper.writeValueAsString(parameters));
        } catch (JsonProcessingException e) {
            // If serialization fails, savedParams stays unset, but the definition is still saved
            // below.
            logger.warn("Could not clone report definition", e);
        }

        // The instance built here is returned, not the value that the repository's save returns.
        reportDefinitionRepository.save(newReportDefinition);
        return newReportDefinition;
    }

    /**
     * Queries the user's "completed-tasks" index for documents with the given process definition
     * id. It returns the distinct task names from a terms aggregation on name.keyword.
     */
    public Collection<String> getCompletedTaskNamesForProcessDefinition(String processDefinitionId, User user) {
        if (analyticsClient == null) {
            return new ArrayList<String>();
        }

        try {
            SearchRequest searchRequest = new SearchRequest(reportingIndexManager.getIndexForUser(user, "completed-tasks"));
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // size(0) asks for no hits, only the aggregation. Buckets are ordered by document
            // count ascending, so the least frequent task names come first.
            sourceBuilder
                .query(new TermQueryBuilder("processDefinitionId.keyword", processDefinitionId))
                .size(0)
                .aggregation(
                    new TermsAggregationBuilder("taskName").field("name.keyword")
                        .order(BucketOrder.count(true))
                );
            searchRequest.source(sourceBuilder);

            SearchResponse searchResponse = analyticsClient.search(searchRequest);
            Terms terms = (Terms) searchResponse.getAggregations().get("taskName");
            if (terms != null) {
                List<String> taskNames = new ArrayList<String>();
                for (Terms.Bucket bucket : terms.getBuckets()) {
                    taskNames.add(bucket.getKeyAsString());
                }
                return taskNames;
            }
        } catch (Exception e) {
            logger.warn("Could not get completed tasks", e);
        }
        // Returned when the aggregation is missing or the search throws. Unlike the
        // disabled-analytics branch, this list is immutable.
        return Collections.emptyList();
    }

    /**
     * Searches every index listed in ElasticSearchConstants.INDICES for this user. It collects the
     * distinct process definition ids from a terms aggregation, then loads those definitions from
     * the process engine, sorted by name ascending.
     */
    public List<ProcessDefinition> getProcessDefinitions(User user) {
        if (analyticsClient == null) {
            return new ArrayList<ProcessDefinition>();
        }

        try {
            // Builds one user-specific index name for each entry of
            // ElasticSearchConstants.INDICES, in the same order.
            String[] indices = new String[ElasticSearchConstants.INDICES.length];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = reportingIndexManager.getIndexForUser(user, ElasticSearchConstants.INDICES[i]);
            }

            SearchRequest searchRequest = new SearchRequest();
            searchRequest.indices(indices);

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder
                .query(QueryBuilders.matchAllQuery())
                .aggregation(
                    AggregationBuilders
                        .terms("processDefinitions")
                        .field("processDefinitionId.keyword")
                        .size(Integer.MAX_VALUE)
                );
            searchRequest.source(sourceBuilder);

            SearchResponse response = analyticsClient.search(searchRequest);

            Set<String> processDefinitionIds = new HashSet<String>();
            Terms terms = response.getAggregations().get("processDefinitions");
            if (terms != null) {
                for (Terms.Bucket bucket : terms.getBuckets()) {
                    String processDefinitionId = bucket.getKeyAsString();
                    // Empty keys are dropped, and the set removes duplicates.
                    if (StringUtils.isNotEmpty(processDefinitionId)) {
                        processDefinitionIds.add(processDefinitionId);
                    }
                }
            }

            // The engine is not queried when no ids were found.
            if (!processDefinitionIds.isEmpty()) {
                return processEngine
                    .getRepositoryService()
                    .createProcessDefinitionQuery()
                    .processDefinitionIds(processDefinitionIds)
                    .orderByProcessDefinitionName()
                    .asc()
                    .list();
            } else {
                return new ArrayList<ProcessDefinition>();
            }

        } catch (Exception e) {
            logger.warn("Could not fetch process definitions for user " + user.getId(), e);
            return new ArrayList<ProcessDefinition>();
        }
    }

    public Map<String, ReportGenerator> getReportGenerators() {
        return reportGenerators;
    }

    /**
     * Matches on each generator's getID() value rather than the map key. It returns the first
     * match in map iteration order, or null for an empty id, no match, or an unset map.
     */
    public ReportGenerator findReportGenerator(String generatorId) {
        if (StringUtils.isEmpty(generatorId)) {
            return null;
        }
        Map<String, ReportGenerator> generators = this.getReportGenerators();
        if (generators != null) {
            for (ReportGenerator generator : generators.values()) {
                if (StringUtils.equals(generator.getID(), generatorId)) {
                    return generator;
                }
            }
        }
        return null;
    }
}
