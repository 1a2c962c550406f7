/*
 * Serves the current user's reporting requests. It lists, creates, renames, clones and deletes
 * report definitions, lists the report generators, runs a report as JSON text and streams a report
 * as a CSV download. Each public method except resetReports first checks analytics access, and
 * most then check the account type. Where a report id is given, the method looks the definition up
 * by that id together with the current user's id, and a null result becomes NotFoundException.
 * ReportingService does the querying, saving and report building, while this class adds the access
 * checks and converts between entities and representations.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.idm.AccountType;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.ReportDefinition;
import com.welvaren.model.reporting.ReportDefinitionRepresentation;
import com.welvaren.model.reporting.ReportGeneratorRepresentation;
import com.welvaren.model.reporting.ReportRepresentation;
import com.welvaren.model.reporting.ReportingProcessDefinitionRepresentation;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoReportService {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoReportService.class);

    /**
     * Does every lookup, save, delete and report build; the methods here only gate and convert
     * around it.
     */
    @Autowired
    protected ReportingService reportingService;

    /**
     * Shared mapper: it parses saved parameter JSON into maps and serializes generated report data
     * to JSON text.
     */
    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * Lists definitions across all apps, so the overview report filter below never applies here.
     */
    public List<ReportRepresentation> getReportsForUser() {
        return getReportsForUser(null);
    }

    public List<ReportRepresentation> getReportsForUser(Long appId) {

        // Analytics access is checked before the user is loaded; failing it gives
        // NotPermittedException.
        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        // Rejects, with NotFoundException, any account that is not ENTERPRISE and holds the
        // access-reports capability; every other account passes.
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        // With no appId, every definition of the user is queried; with an appId, only those linked
        // to that app.
        List<Object[]> queryResults = null;
        if (appId == null) {
            queryResults = reportingService.findReportDefinitions(user.getId());
        } else {
            queryResults = reportingService.findUserAppReportDefinitions(user.getId(), appId);
        }

        // Rows are read by position: index 0 is the Long id, 1 the String name and 2 the String
        // checked below. A column of another type fails its cast with ClassCastException. The list
        // is sized for all rows, even though some may be skipped.
        List<ReportRepresentation> reportDefinitions = new ArrayList<>(queryResults.size());
        for (Object[] queryResult : queryResults) {

            ReportRepresentation reportDefinitionRepresentation = new ReportRepresentation();
            reportDefinitionRepresentation.setId((Long) queryResult[0]);
            reportDefinitionRepresentation.setName((String) queryResult[1]);

            // the process definition overview report is left out of app-specific listings
            if (appId != null && "report.generator.process.definition.overview".equalsIgnoreCase((String) queryResult[2])) {
                continue;
            }

            reportDefinitions.add(reportDefinitionRepresentation);
        }
        return reportDefinitions;
    }

    /**
     * Checks only analytics access, not the account type. A null generator map yields an empty
     * list, and the order follows the map's values() iteration.
     */
    public List<ReportGeneratorRepresentation> getReportGenerators() {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        List<ReportGeneratorRepresentation> result = new ArrayList<>();
        Map<String, ReportGenerator> generators = reportingService.getReportGenerators();
        if (generators != null) {
            for (ReportGenerator generator : generators.values()) {
                ReportGeneratorRepresentation representation = new ReportGeneratorRepresentation();
                representation.setId(generator.getID());
                representation.setName(generator.getName());
                representation.setType(generator.getType());
                representation.setTitleKey(generator.getTitleKey());
                result.add(representation);
            }
        }
        return result;
    }

    /**
     * Returns the definition together with its generator's parameter description. Only a
     * definition of type parametrized-report with non-null saved params gets those stored values
     * passed to getParameters; every other definition gets the generator's plain parameters.
     */
    public ReportRepresentation getReportParameters(Long reportId) {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        ReportDefinition reportDefinition = reportingService.findReportDefinition(reportId, user.getId());
        if (reportDefinition == null) {
            throw new NotFoundException();
        }

        ReportRepresentation reportRepresentation = new ReportRepresentation(reportDefinition);

        String reportGeneratorId = reportDefinition.getReportGeneratorId();
        if ("parametrized-report".equals(reportDefinition.getType()) && reportDefinition.getSavedParams() != null) {

            Map<String, Object> parameterValues = null;
            try {
                // Saved params are a JSON object string; for example, {"x":1} becomes a map with
                // key x mapped to 1. If parsing fails, the stack trace is printed and
                // getParameters still runs, with null values.
                parameterValues = objectMapper.readValue(reportDefinition.getSavedParams(), new TypeReference<HashMap<String, Object>>() {
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            reportRepresentation.setDefinition(reportingService.getParameters(reportGeneratorId, parameterValues));

        } else {
            reportRepresentation.setDefinition(reportingService.getParameters(reportGeneratorId));
        }

        return reportRepresentation;
    }

    /**
     * Checks only analytics access, then wraps each process definition visible to the current user
     * one for one.
     */
    public List<ReportingProcessDefinitionRepresentation> searchReports() {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        List<ProcessDefinition> processDefinitions = reportingService.getProcessDefinitions(SecurityUtils.getCurrentUserObject());
        List<ReportingProcessDefinitionRepresentation> result = new ArrayList<>();
        for (ProcessDefinition processDefinition : processDefinitions) {
            result.add(new ReportingProcessDefinitionRepresentation(processDefinition));
        }
        return result;
    }

    /**
     * The report lookup only gates access. The result depends on the process definition id and the
     * user, not on the report itself.
     */
    public Collection<String> getTasksForProcessDefinition(Long reportId, String processDefinitionId) {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        ReportDefinition reportDefinition = reportingService.findReportDefinition(reportId, user.getId());
        if (reportDefinition == null) {
            throw new NotFoundException();
        }

        return reportingService.getCompletedTaskNamesForProcessDefinition(processDefinitionId, user);
    }

    /**
     * The result has three forms: the JSON of the report data, an empty string when the generator
     * returned null, or null when serialization fails, which is logged as a warning.
     */
    public String generateReport(Long reportId, Map<String, Object> parameterMap) {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        ReportDefinition reportDefinition = reportingService.findReportDefinition(reportId, user.getId());
        if (reportDefinition == null) {
            throw new NotFoundException();
        }

        String reportGeneratorId = reportDefinition.getReportGeneratorId();
        // The caller's parameter map is passed through unchanged to the generator chosen by the
        // stored definition.
        ReportDataRepresentation reportData = reportingService.generateReport(reportGeneratorId, user, parameterMap);
        if (reportData == null) {
            return "";
        } else {
            try {
                return objectMapper.writeValueAsString(reportData);
            } catch (JsonProcessingException e) {
                logger.warn("Could not serialize report to json representation", e);
                return null;
            }
        }
    }

    /**
     * Saves one new definition per registered generator, named and typed after it, owned by the
     * current user and stamped with the current time. Each call adds a fresh set, whatever
     * definitions the user already has.
     */
    public void generateDefaultReportsForUser() {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        Map<String, ReportGenerator> generators = reportingService.getReportGenerators();
        if (generators != null) {
            for (final ReportGenerator generator : generators.values()) {
                final ReportDefinition report = new ReportDefinition();
                report.setName(generator.getName());
                report.setType(generator.getType());
                report.setReportGeneratorId(generator.getID());
                report.setUserId(user.getId());
                report.setCreated(new Date());
                reportingService.save(report);
            }
        }
    }

    /**
     * Does the same for a single generator. An unknown generatorId saves nothing and raises no
     * error.
     */
    public void generateDefaultReport(String generatorId) {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        ReportGenerator generator = reportingService.findReportGenerator(generatorId);
        if (generator != null) {
            final ReportDefinition report = new ReportDefinition();
            report.setName(generator.getName());
            report.setType(generator.getType());
            report.setReportGeneratorId(generator.getID());
            report.setUserId(user.getId());
            report.setCreated(new Date());
            reportingService.save(report);
        }
    }

    /**
     * The name, type, generator id and saved params come from the representation, while the owner
     * and creation date always come from the current user and clock. Returns whatever save
     * returns.
     */
    public ReportDefinition addReportDefinition(ReportDefinitionRepresentation definitionRepresentation) {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        ReportDefinition reportDefinition = new ReportDefinition();
        reportDefinition.setName(definitionRepresentation.getName());
        reportDefinition.setType(definitionRepresentation.getType());
        reportDefinition.setReportGeneratorId(definitionRepresentation.getReportGeneratorId());
        reportDefinition.setUserId(user.getId());
        reportDefinition.setCreated(new Date());
        reportDefinition.setSavedParams(definitionRepresentation.getSavedParams());

        return reportingService.save(reportDefinition);
    }

    /**
     * The stored definition is not modified; cloneReportDefinition receives it together with the
     * new parameter map.
     */
    public void saveReport(Long reportId, Map<String, Object> parameterMap) {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        ReportDefinition reportDefinition = reportingService.findReportDefinition(reportId, user.getId());
        if (reportDefinition == null) {
            throw new NotFoundException();
        }

        reportingService.cloneReportDefinition(reportDefinition, parameterMap);
    }

    /**
     * Only the name can change. An unknown report gives NotFoundException first. After that, a
     * null map, a missing name key or a non-String name each give BadRequestException.
     */
    public void updateReport(Long reportId, Map<String, Object> reportFields) {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        final ReportDefinition reportDefinition = reportingService.findReportDefinition(reportId, user.getId());
        if (reportDefinition == null) {
            throw new NotFoundException();
        }

        if (reportFields != null && reportFields.containsKey("name") && reportFields.get("name") instanceof String) {
            reportDefinition.setName((String) reportFields.get("name"));
            reportingService.save(reportDefinition);

        } else {
            throw new BadRequestException("Invalid json");
        }
    }

    public void deleteReport(Long reportId) {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        // The lookup comes before the delete, so an unknown or foreign id ends in
        // NotFoundException and never reaches delete.
        final ReportDefinition reportDefinition = reportingService.findReportDefinition(reportId, user.getId());

        if (reportDefinition == null) {
            throw new NotFoundException();
        }

        reportingService.delete(reportDefinition);
    }

    /**
     * Does no checks itself: getReportsForUser applies them once, and each deleteReport applies
     * them again per report. The listing uses no appId, so the overview report is deleted as well.
     */
    public void resetReports() {

        List<ReportRepresentation> reports = getReportsForUser();
        if (reports != null) {
            for (ReportRepresentation report : reports) {
                deleteReport(report.getId());
            }
        }
    }

    /**
     * Any exception from getting the writer, building the rows or writing them is rethrown as
     * BadRequestException.
     */
    public void exportReportToCsv(HttpServletResponse response, Long reportId, Map<String, Object> parameterMap) {

        if (!SecurityUtils.currentUserCanAccessAnalytics()) {
            throw new NotPermittedException();
        }

        User user = SecurityUtils.getCurrentUserObject();
        if (!user.getAccountType().equals(AccountType.ENTERPRISE) && SecurityUtils.currentUserHasCapability("access-reports")) {
            throw new NotFoundException();
        }

        ReportDefinition reportDefinition = reportingService.findReportDefinition(reportId, user.getId());
        if (reportDefinition == null) {
            throw new NotFoundException();
        }

        String reportGeneratorId = reportDefinition.getReportGeneratorId();
        // The content type and attachment header are set before getWriter and the first write,
        // which may commit the response.
        initResponse(response, parameterMap);
        try {
            CSVWriter csvWriter = new CSVWriter(response.getWriter());
            List<String[]> exportReport = reportingService.exportReport(reportGeneratorId, user, parameterMap);
            csvWriter.writeAll(exportReport);
            csvWriter.close();

        } catch (Exception e) {
            throw new BadRequestException("Invalid export report");
        }

    }

    /**
     * For example, a __reportName of Q1 sends the header attachment; filename="Q1.csv".
     */
    protected void initResponse(HttpServletResponse response, Map<String, Object> parameterMap) {
        String filename = getFileName(parameterMap);
        response.setContentType("text/csv");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + quoteHeaderValue(filename + ".csv") + "\"");
    }

    /**
     * Control characters are removed first, then backslashes are doubled, then quotes are escaped.
     * This order matters: a"b\c becomes a"b\\c and then a\"b\\c. Escaping quotes first would have
     * the later step double the new backslash as well, giving a\\"b\\c.
     */
    private static String quoteHeaderValue(String value) {
        return value.replaceAll("\\p{Cntrl}", "")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    /**
     * parameterMap must not be null. A missing or empty __reportName falls back to report, and a
     * non-String value fails the cast.
     */
    protected String getFileName(Map<String, Object> parameterMap) {
        String filename = (String) parameterMap.get("__reportName");
        if (StringUtils.isEmpty(filename)) {
            filename = "report";
        }
        return filename;
    }
}
