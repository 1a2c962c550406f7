/*
 * Holds a configuration property key and a display name as shared string constants.
 */
package com.welvaren.service.runtime;

public class AppConstants {

    // behaviour related constants
    public static final String REVIEW_WORKFLOWS_APP_ENABLED = "app.review-workflows.enabled";
    public static final String REVIEW_WORKFLOWS_APP_NAME = "Review Processes";


}
