/*
 * Produces one rendition of a related content: it loads the ContentRendition row, marks it
 * PROCESSING, transforms a temporary copy of the content to the rendition's target mime type,
 * stores the output in ContentStorage and records the outcome status.
 * renderContentAndCleanTemporaryFile runs the thumbnail and then the preview on a separate thread
 * and afterwards deletes the shared temporary file, so the file must stay in place until both are
 * done.
 */
package com.welvaren.service.runtime;

import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.content.transform.aspose.TransformationResult;
import com.welvaren.content.transform.aspose.TransformationService;
import com.welvaren.content.transform.aspose.TransformationSource;
import com.welvaren.content.transform.exception.TransformationException;
import com.welvaren.content.transform.exception.UnsupportedTransformationException;
import com.welvaren.domain.runtime.ContentRendition;
import com.welvaren.domain.runtime.ContentRenditionStatus;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.runtime.ContentRenditionRepository;

import java.io.File;
import java.io.FileInputStream;

import org.activiti.engine.runtime.Clock;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transforms a {@link ContentRendition} in a different way depending on its {@link ContentRendition#getRenditionType()} value
 * and the mime type of the related content.
 *
 */
@Service
@Lazy
public class ContentRenditionProcessor {

  private static final Logger logger = LoggerFactory.getLogger(ContentRenditionProcessor.class);

  @Autowired
  protected ContentRenditionRepository renditionRepository;

  @Autowired
  protected TransformationService transformationService;

  @Autowired
  protected ContentStorage contentStorage;

  @Autowired
  protected Clock clock;


  @Async
  @Transactional(value = "activitiTransactionManager", propagation = Propagation.REQUIRES_NEW)
  public void renderContentAndCleanTemporaryFile(Long thumbnailId, Long previewId, RelatedContent relatedContent, File tempFile) {
    try{
      processRendition(thumbnailId, relatedContent, tempFile);
      processRendition(previewId, relatedContent, tempFile);
    } finally {
      // After all renditions has been created we have to clean the tempFile
      if(tempFile != null && tempFile.exists()) {
        tempFile.delete();
      }
    }
  }

  @Transactional("activitiTransactionManager")
  public void processRendition(Long contentRenditionId, RelatedContent relatedContent, File tempFile) {
    // If no TransformationService bean is wired, nothing is changed and only an error is logged.
    if (transformationService != null) {
      ContentRendition rendition = renditionRepository.findById(contentRenditionId).orElse(null);
      // These checks throw before anything is modified, so a missing row, a rendition already
      // PROCESSING or a missing temp file leave the stored status untouched.
      if (rendition == null) {
        throw new TransformationException("Content rendition does not exist: " + contentRenditionId);
      } else if (rendition.getStatus() == ContentRenditionStatus.PROCESSING) {
        throw new TransformationException("Content rendition is already being processed : " + contentRenditionId);
      } else if(tempFile == null || !tempFile.exists()) {
        throw new TransformationException("Temporary file is empty: " +contentRenditionId);
      }

      // PROCESSING and the start time are set on the entity here but saved only once, together
      // with the final status, at the end.
      rendition.setProcessingStarted(clock.getCurrentTime());
      rendition.setStatus(ContentRenditionStatus.PROCESSING);

      TransformationResult result = null;
      FileInputStream tempFileStream = null;
      try {
        tempFileStream = new FileInputStream(tempFile);
        // getTargetMimetypeForRendition runs inside the try, so an unknown rendition type throws a
        // TransformationException that is caught below and ends in status ERROR.
        result = transformationService.transformContent(new TransformationSource(tempFileStream, relatedContent.getMimeType()), getTargetMimetypeForRendition(rendition.getRenditionType()));
        ContentObject createContentObject = contentStorage.createContentObject(result.getInputStream(), result.getLength());
        rendition.setContentStoreId(createContentObject.getId());
        rendition.setStatus(ContentRenditionStatus.CREATED);
        rendition.setCreated(clock.getCurrentTime());
      } catch (UnsupportedTransformationException ute) {
        // Formats the service cannot convert are marked UNSUPPORTED without being logged.
        rendition.setStatus(ContentRenditionStatus.UNSUPPORTED);
      } catch (TransformationException te) {
        logger.warn("Unexpected error while transforming", te);
        rendition.setStatus(ContentRenditionStatus.ERROR);
      } catch (Throwable t) { // Catch all errors, otherwise the rendition would stay in status PROCESSING
        logger.error("Unexpected error while transforming", t);
        rendition.setStatus(ContentRenditionStatus.ERROR);
      } finally {
        // Both streams are closed whatever the outcome; closeQuietly ignores a null tempFileStream
        // when opening the file failed.
        if (result != null && result.getInputStream() != null) {
          IOUtils.closeQuietly(result.getInputStream());
        }
        IOUtils.closeQuietly(tempFileStream);
      }

      renditionRepository.save(rendition);
    } else {
      logger.error("No TransformationService found.");
    }
  }

  /**
   * Maps a rendition type to its output format: "preview" gives application/pdf, "thumbnail" gives
   * image/png, and anything else throws TransformationException. ContentRenditionService also
   * calls it to report a rendition's mime type.
   */
  public String getTargetMimetypeForRendition(String renditionType) {
    if (ContentRenditionService.PREVIEW_RENDITION_TYPE.equals(renditionType)) {
      return "application/pdf";
    } else if (ContentRenditionService.THUMBNAIL_RENDITION_TYPE.equals(renditionType)) {
      return "image/png";
    } else {
      throw new TransformationException("Unknown rendition type: " + renditionType);
    }
  }
}
