/*
 * Lists a user's report definitions, overall or for one app, as light rows by positional
 * parameters. It loads a full definition only when it belongs to the user.
 */
package com.welvaren.repository.reporting;

import com.welvaren.domain.reporting.ReportDefinition;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * The list queries give rows of [id, name, reportGeneratorId], oldest report first.
 */
public interface ReportDefinitionRepository extends JpaRepository<ReportDefinition, Long> {

    @Query("select r.id, r.name, r.reportGeneratorId from ReportDefinition r where r.userId = ?1 order by r.id")
    List<Object[]> findReportDefinitions(Long userId);

    /**
     * Both the user and the app must match.
     */
    @Query("select r.id, r.name, r.reportGeneratorId from ReportDefinition r where r.userId = ?1 and r.appId = ?2 order by r.id")
    List<Object[]> findUserAppReportDefinitions(Long userId, Long appId);

    /**
     * Null when the id belongs to another user, because the user id is part of the lookup.
     */
    ReportDefinition findReportDefinitionByIdAndUserId(Long id, Long userId);

}
