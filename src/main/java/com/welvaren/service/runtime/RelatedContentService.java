package com.welvaren.service.runtime;

import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.runtime.RelatedContentRepository;

import java.io.InputStream;

import org.activiti.engine.runtime.Clock;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Related content rows (files attached to form fields, tasks and process instances) and their
 * stored bytes in the {@link ContentStorage}.
 */
@Service
public class RelatedContentService {

    @Autowired
    protected RelatedContentRepository relatedContentRepository;

    @Autowired
    protected ContentStorage contentStorage;

    @Autowired
    protected Clock clock;

    /**
     * One page, in id order, of the content of the process instance that belongs to any form
     * field. Never returns null.
     */
    public Page<RelatedContent> getAllFieldContentForProcessInstance(String processInstanceId, int pageSize, int page) {
        return relatedContentRepository.findByProcessInstanceIdAndFieldIsNotNull(processInstanceId, pageRequest(pageSize, page));
    }

    /**
     * One page, in id order, of the content of the process instance that belongs to the given form
     * field. Never returns null.
     */
    public Page<RelatedContent> getFieldContentForProcessInstance(String processInstanceId, String field, int pageSize, int page) {
        return relatedContentRepository.findByProcessInstanceIdAndField(processInstanceId, field, pageRequest(pageSize, page));
    }

    /**
     * Null when no content has this id. With includeOwner the creator is loaded too, so it can be
     * read after the transaction has ended.
     */
    @Transactional("activitiTransactionManager")
    public RelatedContent getRelatedContent(Long id, boolean includeOwner) {
        RelatedContent relatedContent = relatedContentRepository.findById(id).orElse(null);
        if (relatedContent != null && includeOwner) {
            Hibernate.initialize(relatedContent.getCreatedBy());
        }
        return relatedContent;
    }

    /**
     * Stores the data (when given) and saves a row for it. The stream is not closed.
     */
    @Transactional("activitiTransactionManager")
    public RelatedContent createRelatedContent(User user, String name, String source, String sourceId, String taskId, String processInstanceId,
            String field, String mimeType, InputStream data, Long lengthHint) {
        return createRelatedContent(user, name, source, sourceId, taskId, processInstanceId, field, mimeType, data, lengthHint, false);
    }

    /**
     * As above, closing the stream after it has been stored when closeStream is true.
     */
    @Transactional("activitiTransactionManager")
    public RelatedContent createRelatedContent(User user, String name, String source, String sourceId, String taskId, String processInstanceId,
            String field, String mimeType, InputStream data, Long lengthHint, boolean closeStream) {

        RelatedContent relatedContent = new RelatedContent();
        relatedContent.setName(name);
        relatedContent.setSource(source);
        relatedContent.setSourceId(sourceId);
        relatedContent.setTaskId(taskId);
        relatedContent.setProcessInstanceId(processInstanceId);
        relatedContent.setField(field);
        relatedContent.setMimeType(mimeType);
        relatedContent.setCreatedBy(user);
        relatedContent.setCreated(clock.getCurrentTime());

        if (data != null) {
            ContentObject contentObject = contentStorage.createContentObject(data, lengthHint, closeStream);
            relatedContent.setContentStoreId(contentObject.getId());
            relatedContent.setContentSize(contentObject.getContentLength());
            relatedContent.setContentAvailable(true);
        } else {
            relatedContent.setContentAvailable(false);
        }

        return relatedContentRepository.save(relatedContent);
    }

    protected PageRequest pageRequest(int pageSize, int page) {
        return PageRequest.of(page, pageSize, Sort.by(Sort.Direction.ASC, "id"));
    }

}
