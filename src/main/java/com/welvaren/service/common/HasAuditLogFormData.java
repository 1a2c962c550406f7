package com.welvaren.service.common;

import java.util.List;

/**
 * Implemented by entities that carry form data for the audit log.
 */
public interface HasAuditLogFormData {

    List<AuditLogFormData> getFormData();

    /**
     * Stores which outcome was selected alongside the form data.
     */
    void setSelectedOutcome(String outcome);
}
