/*
 * Contract for a pluggable report. Its id, name, title key and type are used to list generators
 * and to seed default definitions. It also provides a parameter description written with the given
 * ObjectMapper, optionally filled from saved values, and a generate step that builds report data
 * from process engine and search data for a user.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.reporting.searchClient.AnalyticsClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.activiti.engine.ProcessEngine;

public interface ReportGenerator {

    String getID();

    String getName();

    String getTitleKey();

    String getType();

    String getParameters(ObjectMapper objectMapper, Map<String, Object> savedParameterValues);

    ReportDataRepresentation generate(ProcessEngine processEngine, AnalyticsClient analyticsClient,
                                      ReportingIndexManager reportingIndexManager, User currentUser, UserCache userCache, ObjectMapper objectMapper, Map<String, Object> parameterValues);

}
