/*
 * Reads document template rows by id and opens their stored bytes through the content store, with
 * each public method running in a transaction of the activiti transaction manager.
 */
package com.welvaren.service.runtime;

import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.runtime.RuntimeDocumentTemplate;
import com.welvaren.repository.runtime.RuntimeDocumentTemplateRepository;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The document templates of deployed process definitions; their bytes come from the content store.
 */
@Service
@Transactional("activitiTransactionManager")
public class RuntimeDocumentTemplateService {

    @Autowired
    protected RuntimeDocumentTemplateRepository runtimeDocumentTemplateRepository;

    @Autowired
    protected ContentStorage contentStorage;

    /**
     * Null when no row has the id.
     */
    public RuntimeDocumentTemplate findById(Long runtimeDocumentTemplateId) {
        return runtimeDocumentTemplateRepository.findById(runtimeDocumentTemplateId).orElse(null);
    }

    public InputStream getContent(RuntimeDocumentTemplate runtimeDocumentTemplate) {
        // Expects a non-null template with a content store id; the opened stream is returned
        // unclosed for the caller to read.
        return contentStorage.getContentObject(runtimeDocumentTemplate.getContentStoreId()).getContent();
    }
}
