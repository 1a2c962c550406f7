/*
 * Declares the form lookups used at runtime: a filtered, sorted, paged search by app, process
 * definition or task; fetching one form or its definition, optionally with permission checks; and
 * the forms of a process definition.
 */
package com.welvaren.service.runtime;

import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.runtime.RuntimeFormRepresentation;

public interface AlfrescoRuntimeFormService {
    
    ResultListDataRepresentation<RuntimeFormRepresentation> findForms(String appDefinitionKey, Long processDefinitionId, Long taskId, String filter, String sort, Integer skipCount, Integer maxItems);

    RuntimeFormRepresentation getForm(Long formId);

    FormDefinitionRepresentation getFormDefinitionRepresentation(Long formId, boolean checkPermissions);

    ResultListDataRepresentation<RuntimeFormRepresentation> getProcessDefinitionForms(String processDefinitionId);

}
