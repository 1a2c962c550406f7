package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.repository.runtime.RelatedContentRepository;
import com.welvaren.service.editor.FileUploadFormFieldFilter;
import com.welvaren.service.editor.ModelUtil;
import com.welvaren.service.runtime.AlfrescoRuntimeFormService;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.service.runtime.RelatedContentStreamProvider;
import com.welvaren.util.ContentTaskUtil;

import java.io.InputStream;
import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Called by the content processor execution listener after a form with upload fields for external
 * sources was submitted. Content items of those fields that were linked from another source (a
 * registered content repository endpoint, Box or Google Drive) and are not available yet are
 * fetched: copied into the content storage, or for links, completed with the link URL and file
 * details.
 */
@Component("externalContentHandler")
public class ExternalContentHandler {

    @Autowired
    protected AlfrescoRuntimeFormService alfrescoRuntimeFormService;

    @Autowired
    protected RelatedContentService relatedContentService;

    @Autowired
    protected RelatedContentStreamProvider relatedContentStreamProvider;

    @Autowired
    protected RelatedContentRepository relatedContentRepository;

    /**
     * The form key is the id of the runtime form. Errors of a source propagate, so the
     * asynchronous job that runs the listener fails and is retried.
     */
    public void handle(DelegateExecution execution, String formKey) {
        FormDefinitionRepresentation formDefinition = alfrescoRuntimeFormService.getFormDefinitionRepresentation(Long.valueOf(formKey), false);
        List<FormFieldRepresentation> uploadFields = ModelUtil.filterFields(formDefinition.getFields(), new FileUploadFormFieldFilter());

        for (FormFieldRepresentation field : uploadFields) {
            for (RelatedContent content : ContentTaskUtil.getRelatedContent(execution, field.getId(), relatedContentService)) {
                if (!content.isContentAvailable() && content.getSourceId() != null) {
                    InputStream contentStream = relatedContentStreamProvider.processExternalContentStream(content);
                    IOUtils.closeQuietly(contentStream);
                    relatedContentRepository.save(content);
                }
            }
        }
    }

}
