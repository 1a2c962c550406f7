/*
 * An unchecked exception that carries a message, a quota-type key and an untyped quota value.
 * Callers need not declare it and can read both values back.
 */
package com.welvaren.service.common;

public class UsageQuotaExceededException extends RuntimeException {

    /**
     * These keys are the intended values for quotaType. The constructor accepts any string.
     */
    public static final String QUOTA_RUNTIME_APPS = "runtime-apps";
    public static final String QUOTA_APP_DEFINITIONS = "apps";
    public static final String QUOTA_LICENSE_NUMBER_OF_APPS = "license-apps";
    public static final String QUOTA_RUNTIME_PROCESSES = "runtime-processes";
    public static final String QUOTA_COMPLETED_PROCESSES = "completed-processes";
    public static final String QUOTA_TOTAL_CONTENT_SIZE = "total-content-size";

    // ----------------------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------------------

    private static final long serialVersionUID = 1L;

    /**
     * Kept as Object, so it can hold a count, a size or any other type. It is the only field with
     * a setter, so it can be replaced after construction.
     */
    private Object quota;
    private String quotaType;

    // ----------------------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------------------

    public UsageQuotaExceededException(String message, String quotaType, Object quota) {
        // The message goes to RuntimeException, so getMessage returns it unchanged.
        super(message);
        this.quotaType = quotaType;
        this.quota = quota;
    }

    // ----------------------------------------------------------------------------------------
    // Getters / Setters
    // ----------------------------------------------------------------------------------------

    public String getQuotaType() {
        return quotaType;
    }

    public void setQuota(Object quota) {
        this.quota = quota;
    }

    public Object getQuota() {
        return quota;
    }

}
