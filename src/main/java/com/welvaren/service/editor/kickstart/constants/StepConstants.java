/*
 * String keys kept in one place: three name where a value comes from, and the rest name step
 * types.
 */
package com.welvaren.service.editor.kickstart.constants;

public class StepConstants {

    /**
     * Value sources: a static value, a REST response or a form field.
     */
    public static final String STATIC_VARIABLE = "staticValue";
    public static final String REST_RESPONSE = "restResponse";
    public static final String FORM_FIELD = "formField";
    
    /**
     * Step type names; each differs from the others only by its text.
     */
    public static final String STEP_HUMAN_STEP = "human-step";
    public static final String STEP_REST_CALL = "rest-call-step";
    public static final String STEP_DECISION_STEP = "decision-step";
    public static final String STEP_SUBPROCESS_STEP = "subprocess-step";
    public static final String STEP_CUSTOM_STEP = "custom-step";
    public static final String STEP_ALFRESCO_PUBLISH = "alfresco-cloud-publish-step";
    public static final String STEP_GENERATE_DOC = "generate-doc-step";
    public static final String STEP_ALFRESCO_ACTION_STEP = "call-alfresco-action-step";
    public static final String STEP_GET_ALFRESCO_METADATA_ACTION = "get-alfresco-metadata-action-step";
    public static final String STEP_PUT_ALFRESCO_METADATA_ACTION = "put-alfresco-metadata-action-step";
}
