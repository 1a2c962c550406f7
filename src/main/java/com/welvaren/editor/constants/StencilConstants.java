package com.welvaren.editor.constants;

/**
 * Stencil ids and property names of the process editor's JSON: the standard ones and those of the
 * task types this server adds.
 */
public interface StencilConstants extends org.activiti.editor.constants.StencilConstants {

    String STENCIL_TASK_REST_CALL = "RestCallTask";
    String STENCIL_TASK_GENERATE_DOCUMENT = "GenerateDocumentTask";
    String STENCIL_TASK_STORE_ENTITY = "StoreEntityTask";
}
