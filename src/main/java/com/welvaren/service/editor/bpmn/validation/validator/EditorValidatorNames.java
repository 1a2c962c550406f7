/*
 * String keys, written as dotted configuration names, that identify switchable editor validators;
 * the fields are implicitly public static final.
 */
package com.welvaren.service.editor.bpmn.validation.validator;

public interface EditorValidatorNames {
    /**
     * Keys under the disable segment come one per element kind; the time-cycle key is a sibling of
     * the timer key, not nested under it, so each can be set on its own.
     */
    String BPMN_DISABLE_EXECUTION_LISTENER = "validator.editor.bpmn.disable.executionlistener";
    String BPMN_DISABLE_TIMER_START_EVENT = "validator.editor.bpmn.disable.startevent.timer";
    String BPMN_DISABLE_SIGNAL_START_EVENT = "validator.editor.bpmn.disable.startevent.signal";
    String BPMN_DISABLE_MESSAGE_START_EVENT = "validator.editor.bpmn.disable.startevent.message";
    String BPMN_DISABLE_ERROR_START_EVENT = "validator.editor.bpmn.disable.startevent.error";
    String BPMN_DISABLE_START_EVENT_TIME_CYCLE = "validator.editor.bpmn.disable.startevent.timecycle";

    String BPMN_DISABLE_SCRIPT_TASK = "validator.editor.bpmn.disable.scripttask";
    /**
     * The Groovy key extends the script task key as a longer name but is a distinct string, so a
     * lookup for one never matches the other.
     */
    String BPMN_DISABLE_SCRIPT_TASK_GROOVY = "validator.editor.bpmn.disable.scripttask.groovy";
    String BPMN_DISABLE_MANUAL_TASK = "validator.editor.bpmn.disable.manualtask";
    String BPMN_DISABLE_BUSINESS_RULE_TASK = "validator.editor.bpmn.disable.businessruletask";
    String BPMN_DISABLE_CAMEL_TASK = "validator.editor.bpmn.disable.cameltask";
    String BPMN_DISABLE_MULE_TASK = "validator.editor.bpmn.disable.muletask";
    String BPMN_DISABLE_MAIL_TASK = "validator.editor.bpmn.disable.mailtask";
    String BPMN_DISABLE_SERVICE_TASK = "validator.editor.bpmn.disable.servicetask";

    String BPMN_DISABLE_INTERMEDIATE_THROW_EVENT = "validator.editor.bpmn.disable.intermediatethrowevent";

    String BPMN_DISABLE_LOOPBACK = "validator.editor.bpmn.disable.loopback";

    String BPMN_SERVICETASK_ONLY_CLASS = "validator.editor.bpmn.limit.servicetask.only-class";

    String BPMN_MULTI_INSTANCE_LOOP_LIMIT = "validator.editor.bpmn.limit.multiinstance.loop";

    String BPMN_USER_TASK_ASSIGNMENT_ONLY_IDM = "validator.editor.bpmn.limit.usertask.assignment.only-idm";

    /**
     * The DMN key sits outside the bpmn segment and has neither a disable nor a limit part.
     */
    String DMN_EXPRESSION = "validator.editor.dmn.expression";
}
