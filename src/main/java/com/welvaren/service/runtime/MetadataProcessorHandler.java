package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.model.editor.form.AttachFileFieldRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.service.editor.FileUploadFormFieldFilter;
import com.welvaren.service.editor.ModelUtil;
import com.welvaren.util.ContentTaskUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Called by the metadata execution listener after a form with upload fields was submitted. For
 * every upload field of the form (a runtime form, whose id is the form key) that has metadata
 * column definitions, the metadata of each linked content item of that field is read from the
 * item's source and turned into process variables.
 */
@Component("metadataProcessorHandler")
public class MetadataProcessorHandler {

    @Autowired
    protected AlfrescoRuntimeFormService alfrescoRuntimeFormService;

    @Autowired
    protected RelatedContentService relatedContentService;

    @Autowired
    protected AlfrescoMetadataProcessor alfrescoMetadataProcessor;

    /**
     * Returns the variables to set, never null. Content without a source (a local upload) has no
     * metadata and is skipped. When several items of a field give the same variable, the last one
     * wins. The metadata is read with the account of the user who added the item.
     */
    public Map<String, Object> handle(DelegateExecution execution, String formKey) {
        Map<String, Object> variables = new HashMap<>();

        FormDefinitionRepresentation formDefinition = alfrescoRuntimeFormService.getFormDefinitionRepresentation(Long.valueOf(formKey), false);
        List<FormFieldRepresentation> uploadFields = ModelUtil.filterFields(formDefinition.getFields(), new FileUploadFormFieldFilter());

        for (FormFieldRepresentation field : uploadFields) {
            if (field instanceof AttachFileFieldRepresentation) {
                List<MetaPropertyRepresentation> metaDataColumnDefinitions = ((AttachFileFieldRepresentation) field).getMetaDataColumnDefinitions();
                if (metaDataColumnDefinitions != null && !metaDataColumnDefinitions.isEmpty()) {

                    for (RelatedContent content : ContentTaskUtil.getRelatedContent(execution, field.getId(), relatedContentService)) {
                        if (StringUtils.isNotEmpty(content.getSource()) && content.getCreatedBy() != null) {
                            variables.putAll(alfrescoMetadataProcessor.execute(content.getCreatedBy().getId(), content, metaDataColumnDefinitions));
                        }
                    }
                }
            }
        }

        return variables;
    }

}
