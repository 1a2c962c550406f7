/*
 * Queues and tracks thumbnail and preview renditions for each RelatedContent and removes them
 * together with their stored output. asyncProcessContentAndQueueRendition obtains a stream through
 * getStreamedRelatedContent, then queueDefaultContentRendition marks the two ContentRendition rows
 * QUEUED via storeRendition before handing off through processRenditions. processRenditions and
 * deleteRenditionsForContent (when it has stored output to remove) defer their side effects to
 * transaction callbacks, so they need an active Spring transaction synchronization. Rows already
 * QUEUED or PROCESSING are left alone, as isQueueable decides.
 */
package com.welvaren.service.runtime;

import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.content.transform.exception.TransformationException;
import com.welvaren.domain.runtime.ContentRendition;
import com.welvaren.domain.runtime.ContentRenditionStatus;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.runtime.ContentRenditionRepository;
import com.welvaren.repository.runtime.RelatedContentRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.activiti.engine.runtime.Clock;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The Content Rendition Service is in charge of managing thumbnail and preview content rendition for any content handled
 * by the platform.
 *
 * The content is copied to a temporary file and the renditions are generated asynchronously by the
 * {@link ContentRenditionProcessor} once the current transaction has committed.
 *
 */
@Service
public class ContentRenditionService {

  private static final Logger logger = LoggerFactory.getLogger(ContentRenditionService.class);

  /**
   * The two rendition type keys; ContentRenditionProcessor maps them to PDF and PNG output.
   */
  public static final String PREVIEW_RENDITION_TYPE = "preview";

  public static final String THUMBNAIL_RENDITION_TYPE = "thumbnail";

  @Autowired
  private RelatedContentRepository relatedContentRepository;

  @Autowired
  protected RelatedContentStreamProvider streamProvider;

  @Autowired
  private ContentRenditionRepository renditionRepository;

  @Autowired
  private ContentRenditionProcessor renditionProcessor;
  
  @Autowired
  private ContentStorage contentStorage;

  @Autowired
  protected Clock clock;

  /**
   * Runs on a separate thread. A missing RelatedContent only logs a warning, while a found one
   * without a stream still reaches queueDefaultContentRendition, which rejects it when its content
   * is unavailable.
   */
  @Async
  @Transactional("activitiTransactionManager")
  public void asyncProcessContentAndQueueRendition(Long relatedContentId) {
    StreamedRelatedContent downloadedContent = getStreamedRelatedContent(relatedContentId);
    if (downloadedContent == null) {
      logger.warn("No content found for id " + relatedContentId + ", no rendition queued");
      return;
    }
    queueDefaultContentRendition(downloadedContent.getRelatedContent(), downloadedContent.getContentStream());
  }

  @Transactional("activitiTransactionManager")
  public StreamedRelatedContent getStreamedRelatedContent(Long relatedContentId) {
    StreamedRelatedContent streamedRelatedContent = null;
    RelatedContent relatedContent = relatedContentRepository.findById(relatedContentId).orElse(null);
    if(relatedContent != null) {
      InputStream contentStream = null;
      if (!relatedContent.isLink() && relatedContent.isContentAvailable()) {
        contentStream = streamProvider.getContentStream(relatedContent);
      } else if (relatedContent.getSourceId() != null) {
        contentStream = streamProvider.processExternalContentStream(relatedContent);
        relatedContentRepository.save(relatedContent);
      }
      streamedRelatedContent = new StreamedRelatedContent();
      streamedRelatedContent.setRelatedContent(relatedContent);
      streamedRelatedContent.setContentStream(contentStream);
    }
    return streamedRelatedContent;
  }

  @Async
  @Transactional("activitiTransactionManager")
  public void queueDefaultContentRendition(RelatedContent relatedContent, InputStream contentStream) {
    // This method takes ownership of contentStream and closes it on every path: here, on temp file
    // failure, and through try-with-resources after copying.
    if (!relatedContent.isContentAvailable()) {
      IOUtils.closeQuietly(contentStream);
      throw new TransformationException("No content available to create rendition: " + relatedContent.getId());
    }

    // Store the renditions
    Long thumbnailId = storeRendition(relatedContent, THUMBNAIL_RENDITION_TYPE);
    // Either id is null when that rendition was already QUEUED or PROCESSING. A
    // TransformationException thrown below rolls back the transaction, undoing these QUEUED rows.
    Long previewId = storeRendition(relatedContent, PREVIEW_RENDITION_TYPE);

    // Copy the content stream into a temp file
    File tempFile = null;
    try {
      // The prefix includes the content id, for example "content42", and the suffix "activiti" is
      // appended with no dot.
      tempFile = File.createTempFile("content" + String.valueOf(relatedContent.getId()),"activiti");
    } catch (Exception e) {
      logger.error("Error creating temp file", e);
      IOUtils.closeQuietly(contentStream);
      throw new TransformationException("Error creating temp file", e);
    }

    // On copy failure the half-written temp file is deleted here, because no transaction callback
    // has been registered yet to clean it.
    try(InputStream in = contentStream; FileOutputStream out = new FileOutputStream(tempFile)) {
      IOUtils.copy(in, out);
    } catch (Exception e) {
      logger.error("Error writing content stream to temp file", e);
      tempFile.delete();
      throw new TransformationException("Error writing content stream to temp file", e);
    }

    processRenditions(thumbnailId, previewId, relatedContent, tempFile);
  }

  /**
   * Registers callbacks on the current transaction: after commit the processor renders and then
   * deletes tempFile itself, while on rollback or unknown outcome afterCompletion deletes the file
   * instead. registerSynchronization throws IllegalStateException when no synchronization is
   * active.
   */
  protected void processRenditions(final Long thumbnailId, final Long previewId, final RelatedContent relatedContent, final File tempFile) {
    // We should only start rendition generation after the transaction commits,
    // otherwise the async task will possibly not even see the queued record (it uses a
    // separate isolated transaction to update status etc. so it would not find anything).
    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
      @Override
      public void afterCommit() {
        renditionProcessor.renderContentAndCleanTemporaryFile(thumbnailId, previewId, relatedContent, tempFile);
      }

      @Override
      public void afterCompletion(int status) {
        if (status != STATUS_COMMITTED) {
          tempFile.delete();
        }
      }
    });
  }

  /**
   * Looks up the single rendition of this type for the content, reuses it or creates one, stamps
   * the queue time and sets QUEUED. The id is read after save, so a new row returns its generated
   * id. Returns null without changes when the rendition is already QUEUED or PROCESSING.
   */
  protected Long storeRendition(RelatedContent relatedContent, String renditionType) {
    ContentRendition rendition = renditionRepository.findByContentIdAndRenditionType(relatedContent.getId(), renditionType);
    if (isQueueable(rendition)) {
      if(rendition == null) {
        rendition = new ContentRendition();
        rendition.setContentId(relatedContent.getId());
        rendition.setRenditionType(renditionType);
      }

      rendition.setQueued(clock.getCurrentTime());
      rendition.setStatus(ContentRenditionStatus.QUEUED);

      renditionRepository.save(rendition);
      return rendition.getId();
    } else {
      return null;
    }
  }

  public ContentRendition getRenditionForContent(RelatedContent content, String renditionType) {
    return renditionRepository.findByContentIdAndRenditionType(content.getId(), renditionType);
  }

  public List<ContentRendition> getRenditionsForContent(RelatedContent content) {
    return renditionRepository.findByContentId(content.getId());
  }

  /**
   * Delegates to the processor's mapping, so an unknown type throws TransformationException.
   */
  public String getRenditionMimeType(String renditionType) {
    return renditionProcessor.getTargetMimetypeForRendition(renditionType);
  }

  public void deleteRenditionsForContent(RelatedContent content) {
    final Set<String> storageIds = new HashSet<>(); // removed from the content storage only after the transaction commits
    List<ContentRendition> renditions = renditionRepository.findByContentId(content.getId());
    for(ContentRendition r : renditions) {
      // Renditions with no stored output are skipped, and the Set drops repeated store ids.
      if(r.getContentStoreId() != null) {
        storageIds.add(r.getContentStoreId());
      }
    }

    renditionRepository.deleteAll(renditions);
    // flush sends the deletes to the database now, so a failure surfaces inside this call rather
    // than at commit.
    renditionRepository.flush();

    // When no rendition has stored output, no callback is registered and no active synchronization
    // is needed.
    if(!storageIds.isEmpty()) {
      TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
        @Override
        public void afterCommit() {
          for (String id : storageIds) {
            contentStorage.deleteContentObject(id);
          }
        }
      });
    }
  }

  /**
   * Checks the current rendition status and decides if the rendition should be queued.
   *
   * A rendition that is already queued or being processed is not queued again.
   *
   */
  protected boolean isQueueable(ContentRendition rendition) {
    // If the rendition does not exist, a new one must be queued
    boolean queueable = rendition == null;
    // Any other status, such as CREATED, ERROR or UNSUPPORTED, allows queueing again, and
    // storeRendition then resets that row.
    if (!queueable) {
      queueable = rendition.getStatus() != ContentRenditionStatus.QUEUED && rendition.getStatus() != ContentRenditionStatus.PROCESSING;
    }
    return queueable;
  }
}
