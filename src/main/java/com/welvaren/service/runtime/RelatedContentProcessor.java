/*
 * Publishes related content held in ContentStorage to Alfresco on-premise, Box or Google Drive,
 * and reads or writes metadata of items linked from those repositories. Each publish method opens
 * one stream per item, wraps the items in the connector's document type, and hands the whole batch
 * to the connector in one call. A finally block then closes every stream, whether or not the
 * upload succeeded. Alfresco publishing also changes each item's source to the target account and
 * copies returned content ids back onto the items by name. The metadata methods choose a connector
 * from the prefix of the item's source string.
 */
package com.welvaren.service.runtime;

import com.welvaren.alfrescoconnector.domain.AlfrescoDocument;
import com.welvaren.alfrescoconnector.service.AlfrescoContentService;
import com.welvaren.alfrescoconnector.service.AlfrescoContext;
import com.welvaren.boxconnector.domain.BoxDocument;
import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.runtime.integration.alfresco.AlfrescoContextOnPremBuilder;
import com.welvaren.service.runtime.integration.box.BoxService;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveDocument;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RelatedContentProcessor {

    @Autowired
    protected AlfrescoContentService alfrescoContentService;
    @Autowired
    protected BoxService boxContentService;
    @Autowired
    protected GoogleDriveService googleDriveService;

    /**
     * Supplies both the length and an open stream for each item by its content store id; the
     * publish methods own and close those streams.
     */
    @Autowired
    protected ContentStorage contentStorage;

    @Autowired
    protected AlfrescoEndpointService alfrescoEndpointService;
    @Autowired
    protected UserAccountService userAccountService;

    /**
     * Builds a per-call Alfresco context from an account or source string plus a user id; used
     * both for publishing and for metadata access.
     */
    protected @Autowired
    AlfrescoContextOnPremBuilder alfrescoContextOnPremBuilder;

    /**
     * Same as the ten-argument overload, with a null path reference.
     */
    public void publishAlfrescoOnPremContent(final String documentType,
                                             final Set<String> documentAspects,
                                             final List<RelatedContent> relatedContent,
                                             final Map<String, Object> extraProperties,
                                             final Long userId,
                                             final String account,
                                             final String site,
                                             final String path,
                                             final String createFolderName) {
        publishAlfrescoOnPremContent(
            documentType,
            documentAspects,
            relatedContent,
            extraProperties,
            userId,
            account,
            site,
            null,
            path,
            createFolderName);
    }

    /**
     * A null or empty list does nothing. Items are converted in order, the batch is uploaded with
     * one context built from account and userId, and ids are copied back only if the upload
     * returns normally.
     */
    public void publishAlfrescoOnPremContent(final String documentType,
                                             final Set<String> documentAspects,
                                             final List<RelatedContent> relatedContent,
                                             final Map<String, Object> extraProperties,
                                             final Long userId,
                                             final String account,
                                             final String site,
                                             final String pathReference,
                                             final String path,
                                             final String createFolderName) {
        //create array of doc to process
        if (relatedContent != null && relatedContent.size() > 0) {
            // The list is created before the try block so that the finally block can close every
            // stream opened so far, even when building a later document throws.
            List<AlfrescoDocument> documents = new ArrayList<AlfrescoDocument>(relatedContent.size());
            try {
                // Transform related content into alfresco documents
                for (RelatedContent content : relatedContent) {
                    AlfrescoDocument document = buildAlfrescoDocumentFromRelatedContent(documentType, documentAspects, extraProperties, documents, content);
                    // Only sources starting with "alfresco-" pass their source id on as the
                    // content id; for example a "box" item or one whose source is exactly
                    // "alfresco" goes with no content id.
                    if (content.getSource() != null && content.getSource().startsWith("alfresco-")) {
                        document.setContentId(content.getSourceId());
                    }
                    // The item's source is overwritten before the upload runs, so it already names
                    // the account if the upload then fails. getContentMetadata later uses this
                    // value both to pick a connector and to build the context.
                    content.setSource(account);
                }

                alfrescoContentService.updateOrCreateDocuments(documents, alfrescoContextOnPremBuilder.createOnPremiseContext(account, userId), site, pathReference, path, createFolderName);

                // Relies on the connector having set a content id on each document it handled.
                saveSourceIdFromAlfrescoDocumentToRelateContent(documents, relatedContent);
            } finally {
                for (AlfrescoDocument doc : documents) {
                    // IOUtils.closeQuietly ignores null streams and swallows close errors, so one
                    // failure does not stop the rest from closing.
                    IOUtils.closeQuietly(doc.getContentStream());

                }
            }
        }
    }

    /**
     * The document is added to the caller's list before its stream is opened, so any stream this
     * method opens is reachable by the caller's finally block. Every document shares the same
     * aspects set and extraProperties map.
     */
    private AlfrescoDocument buildAlfrescoDocumentFromRelatedContent(String documentType, Set<String> documentAspects, Map<String, Object> extraProperties, List<AlfrescoDocument> documents, RelatedContent content) {
        AlfrescoDocument document = new AlfrescoDocument();
        documents.add(document);
        document.setType(documentType);
        document.setAspects(documentAspects);
        document.setTitle(content.getName());
        document.setMimeType(content.getMimeType());
        document.setExtraProperties(extraProperties);

        // Length and stream come from the same content object, so the declared size matches the
        // stream being sent.
        ContentObject contentObject = contentStorage.getContentObject(content.getContentStoreId());
        document.setContentStreamSize(contentObject.getContentLength());
        document.setContentStream(contentObject.getContent());
        return document;
    }

    /**
     * Mirrors the Alfresco flow for Box, but leaves each item's source unchanged and copies no ids
     * back. A null or empty list does nothing.
     */
    public void publishBoxContent(final List<RelatedContent> relatedContent,
                                  final Map<String, String> extraProperties,
                                  final Long userId,
                                  final String accountValue,
                                  final String path,
                                  final String createFolderName) {
        //create array of doc to process
        if (relatedContent != null && relatedContent.size() > 0) {
            List<BoxDocument> documents = new ArrayList<BoxDocument>(relatedContent.size());
            try {
                // Transform related content into box documents
                for (RelatedContent content : relatedContent) {
                    BoxDocument document = new BoxDocument();
                    documents.add(document);
                    document.setTitle(content.getName());
                    document.setMimeType(content.getMimeType());

                    ContentObject contentObject = contentStorage.getContentObject(content.getContentStoreId());
                    document.setContentLength(contentObject.getContentLength());
                    document.setContentStream(contentObject.getContent());
                    // Unlike the Alfresco prefix test, this needs the source to equal "box"
                    // exactly before the existing Box id is reused.
                    if ("box".equals(content.getSource())) {
                        document.setContentId(content.getSourceId());
                    }
                    document.setMetaData(extraProperties);
                }

                boxContentService.updateOrCreateDocuments(userId, accountValue, documents, path, createFolderName);
            } finally {
                for (BoxDocument doc : documents) {
                    IOUtils.closeQuietly(doc.getContentStream());
                }
            }
        }
    }

    /**
     * Mirrors the Box flow for Google Drive. The user id is passed on as a string, so a null
     * userId fails with a NullPointerException at upload time, after the streams are opened; the
     * finally block still closes them.
     */
    public void publishGoogleDriveContent(final List<RelatedContent> relatedContent,
                                          final Map<String, String> extraProperties,
                                          final Long userId,
                                          final String path,
                                          final String createFolderName) {
        //create array of doc to process
        if (relatedContent != null && relatedContent.size() > 0) {
            List<GoogleDriveDocument> documents = new ArrayList<GoogleDriveDocument>(relatedContent.size());
            try {
                // Transform related content into google drive documents
                for (RelatedContent content : relatedContent) {
                    GoogleDriveDocument document = new GoogleDriveDocument();
                    documents.add(document);
                    document.setTitle(content.getName());
                    document.setMimeType(content.getMimeType());

                    ContentObject contentObject = contentStorage.getContentObject(content.getContentStoreId());
                    document.setLength(contentObject.getContentLength());
                    document.setInputStream(contentObject.getContent());
                    // Exact match on "google-drive"; items from any other source are sent with no
                    // content id.
                    if ("google-drive".equals(content.getSource())) {
                        document.setContentId(content.getSourceId());
                    }
                    document.setExtraProperties(extraProperties);
                }

                googleDriveService.updateOrCreateDocuments(userId.toString(), documents, path, createFolderName);
            } finally {
                for (GoogleDriveDocument doc : documents) {
                    IOUtils.closeQuietly(doc.getInputStream());
                }
            }
        }
    }

    /**
     * Dispatch order matters: any source starting with "alfresco" (including "alfresco-…") goes to
     * Alfresco first, then "google-drive", then "box". A null item, an empty source or any other
     * prefix yields an empty, immutable map.
     */
    public Map<String, Object> getContentMetadata(Long userId, RelatedContent content) {
        if (content != null && StringUtils.isNotEmpty(content.getSource())) {
            if (content.getSource().startsWith("alfresco")) {
                // The source string doubles as the account key for the on-premise context.
                AlfrescoContext alfrescoContext = alfrescoContextOnPremBuilder.createOnPremiseContext(content.getSource(), userId);

                // the content id is the part of the source id before the first '@'
                String contentId = content.getSourceId().split("@")[0];
                return alfrescoContentService.getContentMetadata(userId.toString(), alfrescoContext, contentId);
            } else if (content.getSource().startsWith("google-drive")) {
                String contentId = content.getSourceId();
                return googleDriveService.getContentMetadata(userId.toString(), contentId);

            } else if (content.getSource().startsWith("box")) {
                // Box receives the whole item rather than an extracted id.
                return boxContentService.getContentMetadata(userId, content);
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Only Alfresco-sourced items are written; the call returns an empty map in every case, never
     * the result of the write.
     */
    public Map<String, Object> putContentMetadata(Long userId, RelatedContent content, Map<String, Object> metadata) {
        if (content != null && StringUtils.isNotEmpty(content.getSource())) {
            if (content.getSource().startsWith("alfresco")) {
                // For example, a source id "abc@site1" sends "abc" as the content id.
                AlfrescoContext alfrescoContext = alfrescoContextOnPremBuilder.createOnPremiseContext(content.getSource(), userId);

                // the content id is the part of the source id before the first '@'
                String contentId = content.getSourceId().split("@")[0];
                alfrescoContentService.putContentMetadata(alfrescoContext, contentId, metadata);
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Once document published into Alfresco, it can return a new _contentId_.
     * We need to persist this information for further usage
     */
    protected void saveSourceIdFromAlfrescoDocumentToRelateContent(List<AlfrescoDocument> documents, List<RelatedContent> relatedContent) {

        // Matching is by name against title, not by list position. If several documents share a
        // title, the last match wins. An item with no match keeps its old source id, and a null
        // item name throws a NullPointerException.
        for (RelatedContent content : relatedContent) {
            for (AlfrescoDocument alfrescoDoc : documents) {
                if (content.getName().equals(alfrescoDoc.getTitle())) {
                    content.setSourceId(alfrescoDoc.getContentId());
                }
            }
        }
    }

}
