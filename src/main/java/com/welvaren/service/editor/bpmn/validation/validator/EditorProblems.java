/*
 * Error-code strings for editor validation messages, grouped by the model element they concern. As
 * interface fields they are implicitly public static final compile-time constants, so their values
 * are inlined into code that references them, and changing one means recompiling that code. The
 * type is marked deprecated, so each reference draws a compiler warning. Most values are lower
 * case, hyphenated, and start with the element kind.
 */
package com.welvaren.service.editor.bpmn.validation.validator;

/**
 * Constants that define keys to be used for errorCode field on editor error messages.
 *
 */
@Deprecated
public interface EditorProblems {

    /*
     * Process definition
     */
    String PROCESS_DEFINITION_MISSING_END_EVENT = "process-definition-missing-end-event";
    /**
     * The start and end event keys differ only in their final word, so code matching either must
     * compare the whole string.
     */
    String PROCESS_DEFINITION_MISSING_START_EVENT = "process-definition-missing-start-event";

    /*
     * Signal definition
     */
    String SIGNAL_INVALID_REFERENCE = "signal-invalid-reference";
    String SIGNAL_DUPLICATE_ID = "signal-duplicate-id";

    /*
     * Boundary event problems
     */

    String BOUNDARY_EVENT_NO_ATTACHED_REF = "boundary-event-no-attached-ref";
    String BOUNDARY_EVENT_INCOMING_FLOW = "boundary-event-incoming-flow";
    /**
     * The value adds "compensation", which the constant name leaves out; anything reading the
     * error code sees the value, not the name.
     */
    String BOUNDARY_EVENT_NO_ASSOCIATION = "boundary-event-no-compensation-association";
    String BOUNDARY_EVENT_NOT_ALLOWED_OUTGOING_FLOWS = "boundary-event-not-allowed-outgoing-flows";

    /*
     * End event flow
     */
    String END_EVENT_OUTGOING_FLOW = "end-event-outgoing-flow";

    /*
     * Flow node flow
     */
    String FLOW_NODE_NO_INCOMING_FLOWS = "flow-node-no-incoming-flows";
    String FLOW_NODE_NO_OUTGOING_FLOWS = "flow-node-no-outgoing-flows";
    /**
     * This key starts with "flow-element" rather than the "flow-node" used by its neighbours, and
     * like the boundary event key it includes "compensation".
     */
    String FLOW_ELEMENT_NO_ASSOCIATION = "flow-element-no-compensation-association";
    String FLOW_NODE_NOT_ALLOWED_OUTGOING_FLOWS = "flow-node-not-allowed-outgoing-flows";
    String FLOW_NODE_NOT_ALLOWED_INCOMING_FLOWS = "flow-node-not-allowed-incoming-flows";

    /*
     * Start event flow
     */
    String START_EVENT_INCOMING_FLOW = "start-event-incoming-flow";

    /*
     * Sequence flow definition
     */
    String SEQUENCEFLOW_SAME_SOURCE_TARGET = "sequenceflow-same-source-target";
    /**
     * One of several execution-listener keys that differ only by their leading element kind,
     * alongside the user task, mail task, subprocess and call activity ones and a generic key with
     * no prefix.
     */
    String SEQUENCEFLOW_EXECUTION_LISTENERS_NOT_ALLOWED = "sequenceflow-execution-listeners-not-allowed";

    /*
     * Start event definition
     */
    String STARTEVENT_DEFINITION_NOT_ALLOWED = "startevent-definition-not-allowed";

    /*
     * Timer start event definition
     */
    String STARTEVENT_TIME_CYCLE_NOT_ALLOWED = "startevent-time-cycle-not-allowed";

    /*
     * User task
     */
    String USERTASK_NO_ASSIGNMENT = "usertask-no-assignment";
    /**
     * The IDM variant is a separate key from the plain no-assignment key, so the two cases stay
     * distinguishable.
     */
    String USERTASK_NO_IDM_ASSIGNMENT = "usertask-no-idm-assignment";
    String USERTASK_TASK_LISTENERS_NOT_ALLOWED = "usertask-task-listeners-not-allowed";
    String USERTASK_EXECUTION_LISTENERS_NOT_ALLOWED = "usertask-execution-listeners-not-allowed";
    /**
     * Three separate keys distinguish assignee, candidate user and candidate group, all sharing
     * the "usertask-unknown-" prefix.
     */
    String USERTASK_UNKNOWN_ASSIGNEE = "usertask-unknown-assignee";
    String USERTASK_UNKNOWN_CANDIDATE_USER = "usertask-unknown-candidate-user";
    String USERTASK_UNKNOWN_CANDIDATE_GROUP = "usertask-unknown-candidate-group";

    /*
     * Service task
     */
    String SERVICETASK_NOT_ALLOWED = "servicetask-not-allowed";
    String SERVICETASK_ONLY_CLASSES = "servicetask-only-classes";

    /*
     * Execution listeners
     */
    String EXECUTION_LISTENERS_NOT_ALLOWED = "execution-listeners-not-allowed";

    /*
     * Mail task
     */
    String MAILTASK_EXECUTION_LISTENERS_NOT_ALLOWED = "mailtask-execution-listeners-not-allowed";
    String MAILTASK_NOT_ALLOWED = "mailtask-not-allowed";

    /*
     * Script task
     */
    String SCRIPTTASK_NOT_ALLOWED = "scripttask-not-allowed";
    /**
     * Both script task keys start with "scripttask-" written as one word, as the mail, manual and
     * business rule keys also are.
     */
    String SCRIPTTASK_NO_SCRIPTFORMAT = "scripttask-no-scriptformat";

    /*
     * Manual task
     */
    String MANUALTASK_NOT_ALLOWED = "manualtask-not-allowed";

    /*
     * BusinessRule task
     */
    String BUSINESSRULETASK_NOT_ALLOWED = "businessruletask-not-allowed";

    /*
     * Camel task
     */
    String CAMELTASK_NOT_ALLOWED = "cameltask-not-allowed";

    /*
     * Mule task
     */
    String MULETASK_NOT_ALLOWED = "muletask-not-allowed";

    /*
     * Intermediate
     */
    String INTERMEDIATE_THROW_EVENT_NOT_ALLOWED = "intermediate-throw-event-not-allowed";

    /*
     * Sub-process
     */
    String SUBPROCESS_EXECUTION_LISTENERS_NOT_ALLOWED = "subprocess-execution-listeners-not-allowed";
    String SUBPROCESS_COLLAPSED_NO_CONTENT = "subprocess-collapsed-no-content";
    /**
     * The collapsed and expanded subprocess content keys differ only by the "collapsed-" word.
     */
    String SUBPROCESS_NO_CONTENT = "subprocess-no-content";

    /*
     * Call activity
     */
    String CALLACTIVITY_EXECUTION_LISTENERS_NOT_ALLOWED = "callactivity-execution-listeners-not-allowed";

    /*
     * Alfresco publish task
     */
    String ALFRESCO_PUBLISH_TASK_NOT_COMPLETE = "alfrescopublishtask-not-complete";
    /**
     * Publish-task keys run the words together as "alfrescopublishtask", while the action, put
     * metadata and get metadata keys below use "alfresco-" with hyphens, so no single prefix
     * matches all Alfresco keys.
     */
    String ALFRESCO_PUBLISH_TASK_NO_CONTENT = "alfrescopublishtask-no-content";
    String ALFRESCO_PUBLISH_TASK_NO_USER = "alfrescopublishtask-no-user";
    String ALFRESCO_PUBLISH_TASK_USER_NOT_FOUND = "alfrescopublishtask-user-not-found";

    /*
     * Alfresco action task
     */
    String ALFRESCO_ACTION_TASK_NOT_COMPLETE = "alfresco-action-task-not-complete";
    /**
     * Action task keys add repository and action cases to the not-complete, user and content cases
     * that the publish keys have.
     */
    String ALFRESCO_ACTION_TASK_NO_USER = "alfresco-action-task-no-user";
    String ALFRESCO_ACTION_TASK_USER_NOT_FOUND = "alfresco-action-task-user-not-found";
    String ALFRESCO_ACTION_TASK_NO_REPOSITORY = "alfresco-action-task-no-repository";
    String ALFRESCO_ACTION_TASK_NO_CONTENT = "alfresco-action-task-no-content";
    String ALFRESCO_ACTION_TASK_NO_ACTION = "alfresco-action-task-no-action";

    /*
     * Alfresco put metadata task
     */
    String ALFRESCO_PUT_METADATA_TASK_NO_USER = "alfresco-put-metadata-task-no-user";
    String ALFRESCO_PUT_METADATA_TASK_USER_NOT_FOUND = "alfresco-put-metadata-task-user-not-found";
    String ALFRESCO_PUT_METADATA_TASK_NO_CONTENT = "alfresco-put-metadata-task-no-content";

    /*
     * Alfresco get metadata task
     */
    String ALFRESCO_GET_METADATA_TASK_NO_USER = "alfresco-get-metadata-task-no-user";
    String ALFRESCO_GET_METADATA_TASK_USER_NOT_FOUND = "alfresco-get-metadata-task-user-not-found";
    String ALFRESCO_GET_METADATA_TASK_NO_CONTENT = "alfresco-get-metadata-task-no-content";

    /*
     * Box publish task
     */
    String BOX_PUBLISH_TASK_NOT_COMPLETE = "boxpublishtask-not-complete";
    /**
     * Box keys follow the run-together "boxpublishtask" form, matching the Alfresco publish keys.
     */
    String BOX_PUBLISH_TASK_NO_ACCOUNT = "boxpublishtask-no-account";
    String BOX_PUBLISH_TASK_NO_USER = "boxpublishtask-no-user";
    String BOX_PUBLISH_TASK_USER_NOT_FOUND = "boxpublishtask-user-not-found";
    String BOX_PUBLISH_TASK_NO_CONTENT = "boxpublishtask-no-content";

 	/*
     * Google Drive publish task
     */
    String GOOGLE_DRIVE_PUBLISH_TASK_NOT_COMPLETE = "google-drive-publishtask-not-complete";
    /**
     * Google Drive keys hyphenate the service name but still run together "publishtask".
     */
    String GOOGLE_DRIVE_PUBLISH_TASK_NO_ACCOUNT = "google-drive-publishtask-no-account";
    String GOOGLE_DRIVE_PUBLISH_TASK_NO_USER = "google-drive-publishtask-no-user";
    String GOOGLE_DRIVE_PUBLISH_TASK_USER_NOT_FOUND = "google-drive-publishtask-user-not-found";
    String GOOGLE_DRIVE_PUBLISH_TASK_NO_CONTENT = "google-drive-publishtask-no-content";

    /*
     * REST Call task
     */
    String REST_CALL_TASK_NOT_COMPLETE = "restcalltask-not-complete";

    /*
     * Decision task
     */
    String DECISION_TASK_NOT_COMPLETE = "decisiontask-not-complete";
    /**
     * Both decision task keys start with "decisiontask-", while the decision table keys below use
     * "decisiontable-".
     */
    String DECISION_TASK_NO_DECISION_TABLE = "decisiontask-no-decision-table";

    /*
     * Decision table
     */
    String DECISION_TABLE_NOT_READABLE = "decisiontable-not-readable";
    String DECISION_TABLE_CONTAIN_ERRORS = "decisiontable-contain-errors";

    /*
     * Form
     */
    String FORM_NOT_READABLE = "form-not-readable";
    /**
     * Form keys mirror the decision table pair: one value ends in "not-readable" and one in
     * "contain-errors".
     */
    String FORM_CONTAIN_ERRORS = "form-contain-errors";

    /*
     * Collapsed Sub-process
     */
    String COLLAPSED_SUB_PROCESS_CONTAIN_ERRORS = "collapsed-sub-process-contain-errors";

    /*
     * Collapsed Sub-process
     */
    String COLLAPSED_SUB_PROCESS_IS_RECURSIVE = "collapsed-sub-process-is-recursive";

    /**
     * Variable mapping
     */
    String VARIABLE_MAPPING_INVALID = "invalid-variable-mapping";
    /**
     * Unlike most keys, both variable mapping values start with "invalid-", so they cannot be
     * found by an element-kind prefix.
     */
    String INPUT_SOURCE_FIELD_INVALID = "invalid-source-field";

    /**
     * Generate document
     */
    String GENERATE_DOCUMENT_OUTPUTFORMAT_MISSING = "generate-document-output-format-missing";
    String GENERATE_DOCUMENT_VARIABLE_MISSING = "generate-document-variable-missing";
    /**
     * These two values are in camel case instead of the hyphenated form used by the two keys above
     * and the rest of the interface.
     */
    String GENERATE_DOCUMENT_TEMPLATE_MISSING = "generateDocumentTemplateMissing";
    String GENERATE_DOCUMENT_TEMPLATE_NOT_FOUND = "generateDocumentTemplateNotFound";

    /*
     * Multi instance constraints
     */
    String ACTIVITY_MULTIINSTANCE_NOT_ALLOWED_LOOP_CARDINALITY = "activity-multiinstance-not-allowed-loop-cardinality";
    /**
     * The three multi-instance keys share one prefix and end with the property concerned: loop
     * cardinality, collection or completion condition.
     */
    String ACTIVITY_MULTIINSTANCE_NOT_ALLOWED_COLLECTION = "activity-multiinstance-not-allowed-collection";
    String ACTIVITY_MULTIINSTANCE_NOT_ALLOWED_COMPLETION_CONDITION = "activity-multiinstance-not-allowed-completion-condition";

    /*
     * Expression
     */
    String EXPRESSION_INVALID_SYNTAX = "expression-invalid-syntax";

    /*
     * Duplicate (Sub)process id
     */
    String DUPLICATE_ELEMENT_ID = "duplicate-element-id";

    /*
     * Invalid (Sub)process id
     */
    String INVALID_ELEMENT_ID = "invalid-element-id";

    /*
     * Subprocess recursion
     */
    String SUBPROCESS_RECURSION = "subprocess-recursion";

    /*
     * Invalid gateway condition
     */
    String FLOW_CONDITION_INVALID_FORM_FIELD_REFERENCE = "flow-condition-invalid-form-field-reference";
    /**
     * Flow condition keys split into reference problems ending in "-reference" and missing parts
     * named "flow-condition-missing-" plus the part.
     */
    String FLOW_CONDITION_INVALID_VARIABLE_REFERENCE = "flow-condition-invalid-variable-reference";
    String FLOW_CONDITION_INVALID_FORM_OUTCOME_REFERENCE = "flow-condition-invalid-form-outcome-reference";
    String FLOW_CONDITION_INVALID_FORM_REFERENCE = "flow-condition-invalid-form-reference";
    /**
     * Missing-part keys separate the left value, comparison operator, right value, next condition
     * operator and the whole expression.
     */
    String FLOW_CONDITION_MISSING_LEFT_VALUE = "flow-condition-missing-left-value";
    String FLOW_CONDITION_MISSING_COMPARISON_OPERATOR = "flow-condition-missing-comparison-operator";
    String FLOW_CONDITION_MISSING_RIGHT_VALUE = "flow-condition-missing-right-value";
    String FLOW_CONDITION_MISSING_NEXT_CONDITION_OPERATOR = "flow-condition-missing-next-condition-operator";
    String FLOW_CONDITION_MISSING_EXPRESSION = "flow-condition-missing-expression";
}
