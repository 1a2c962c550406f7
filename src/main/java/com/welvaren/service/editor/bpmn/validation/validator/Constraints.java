package com.welvaren.service.editor.bpmn.validation.validator;

/**
 * Shared length limits for process-level fields; documentation allows 2000, the other fields 255.
 */
public class Constraints {

    /**
     * Max allowed length for the {@link org.activiti.bpmn.model.BpmnModel#targetNamespace} field.
     */
    public static final int BPMN_MODEL_TARGET_NAMESPACE_MAX_LENGTH = 255;

    /**
     * Max allowed length for the {@link org.activiti.bpmn.model.Process#id} field.
     */
    public static final int PROCESS_DEFINITION_ID_MAX_LENGTH = 255;

                /**
     * Max allowed length for the {@link org.activiti.bpmn.model.Process#name} field.
     */
    public static final int PROCESS_DEFINITION_NAME_MAX_LENGTH = 255;

        /**
     * Max allowed length for the {@link org.activiti.bpmn.model.Process#documentation} field.
     */
    public static final int PROCESS_DEFINITION_DOCUMENTATION_MAX_LENGTH = 2000;

}
