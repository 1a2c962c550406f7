package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * The task that generates a document from a template.
 */
public class GenerateDocumentTaskJsonConverter {

    public static final String DELEGATE_EXPRESSION = "${activiti_generateDocumentDelegate}";

    /**
     * True for a service task implemented by the delegate expression ${activiti_generateDocumentDelegate}.
     */
    public static boolean isGenerateDocumentServiceTask(ServiceTask serviceTask) {
        return ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType())
                && DELEGATE_EXPRESSION.equals(serviceTask.getImplementation());
    }
}
