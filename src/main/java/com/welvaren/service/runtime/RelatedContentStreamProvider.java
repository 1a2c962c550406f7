/*
 * Provides input streams for related content, read either from local ContentStorage or fetched
 * from Google Drive, Box or a registered Alfresco endpoint named by the item's source.
 * processExternalContentStream fetches the remote file and, for link items, records an external
 * URL and returns the remote stream. For other items it checks the creator's file limit, copies
 * the bytes into ContentStorage and returns a stream from the stored copy. Each path also updates
 * fields on the item. Alfresco source ids are split on '@' into content id and site id by
 * parseAlfrescoOnPremInfo. Every returned stream is open and must be closed by the caller.
 */
package com.welvaren.service.runtime;

import com.welvaren.alfrescoconnector.domain.AlfrescoContentStream;
import com.welvaren.alfrescoconnector.domain.RenditionResultList;
import com.welvaren.alfrescoconnector.service.AlfrescoContentService;
import com.welvaren.boxconnector.domain.BoxContent;
import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.content.transform.exception.TransformationException;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.common.UsageQuotaService;
import com.welvaren.service.runtime.integration.alfresco.AlfrescoContextOnPremBuilder;
import com.welvaren.service.runtime.integration.box.BoxService;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveContent;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveService;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RelatedContentStreamProvider {

    private static final Logger logger = LoggerFactory.getLogger(RelatedContentStreamProvider.class);

    @Autowired
    private ContentStorage contentStorage;

    @Autowired
    protected UsageQuotaService usageQuotaService;

    /**
     * Used for every Alfresco call, including on-premise endpoints: content, renditions and
     * external links.
     */
    @Autowired
    protected AlfrescoContentService alfrescoCloudSiteService;

    @Autowired
    protected GoogleDriveService googleDriveService;

    @Autowired
    protected BoxService boxService;

    @Autowired
    protected AlfrescoEndpointService alfrescoEndpointService;

    @Autowired
    protected AlfrescoContextOnPremBuilder alfrescoContextOnPremBuilder;

    /**
     * Get stream to original content
     *
     * @param content original content
     * @return stream opened stream originated by content - will be closed by caller
     */
    public InputStream getContentStream(RelatedContent content) {

        // Link items are read from their remote repository on each call; all others are read from
        // local storage by their store id.
        if (content.isLink()) {
            return getLinkedContentStream(content);
        } else {
            return contentStorage.getContentObject(content.getContentStoreId()).getContent();
        }
    }

    /**
     * Needs both source and source id, or a TransformationException naming the item id is thrown.
     * "google-drive" and "box" must match exactly and give null when the connector returns no
     * content. Any other source is treated as Alfresco, where an unregistered endpoint throws.
     */
    public InputStream getLinkedContentStream(RelatedContent relatedContent) {
        if (relatedContent.getSource() != null && relatedContent.getSourceId() != null) {
            if ("google-drive".equals(relatedContent.getSource())) {
                GoogleDriveContent googleContent = getGoogleContent(relatedContent);
                if (googleContent != null) {
                    return googleContent.getInputStream();
                } else {
                    return null;
                }

            } else if ("box".equals(relatedContent.getSource())) {
                BoxContent boxContent = getBoxContent(relatedContent);
                if(boxContent != null){
                    return boxContent.getContentStream();
                } else{
                    return null;
                }
            } else {
                return getAlfrescoContentStream(relatedContent).getInputStream();
            }
        } else {
            throw new TransformationException("No linked content is available: " + relatedContent.getId());
        }
    }

    /**
     * Runs in a transaction of the "activitiTransactionManager" manager. Unlike
     * getLinkedContentStream, a missing source or id, or a source that is neither Drive, Box nor a
     * registered Alfresco endpoint, returns null instead of throwing.
     */
    @Transactional("activitiTransactionManager")
    public InputStream processExternalContentStream(RelatedContent relatedContent) {
        if (relatedContent.getSource() != null && relatedContent.getSourceId() != null) {
            if ("google-drive".equals(relatedContent.getSource())) {
                GoogleDriveContent googleContent = getGoogleContent(relatedContent);
                return processGoogleDriveContent(relatedContent, googleContent);
            } else if ("box".equals(relatedContent.getSource())) {
                BoxContent boxContent = getBoxContent(relatedContent);
                return processBoxContent(relatedContent, boxContent);
            } else {
                if (alfrescoEndpointService.isAlfrescoEndpoint(relatedContent.getSource())) {
                    AlfrescoContentStream alfrescoContentStream = getAlfrescoContentStream(relatedContent);
                    return processAlfrescoOnPremContent(relatedContent, alfrescoContentStream);
                }
            }

        }
        return null;
    }

    /**
     * Drive items return their stored link URL. For Alfresco items the link is built from the
     * endpoint's share URL plus site and content id; for example source id "n1@s1" gives site "s1"
     * and content "n1". Box and other sources return null.
     */
    public String getLinkUrl(RelatedContent relatedContent) {
        if (relatedContent.getSource() != null && relatedContent.getSourceId() != null) {
            if ("google-drive".equals(relatedContent.getSource())) {
                return relatedContent.getLinkUrl();
            } else if (alfrescoEndpointService.isAlfrescoEndpoint(relatedContent.getSource())) {

                AlfrescoSourceInfo sourceInfo = parseAlfrescoOnPremInfo(relatedContent.getSourceId());
                // The source is a service id; it is resolved to an endpoint id and then to the
                // endpoint whose share URL is used.
                Long endpointIdForServiceId = alfrescoEndpointService.getEndpointIdForServiceId(relatedContent.getSource());
                AlfrescoEndpoint alfrescoEndpoint = alfrescoEndpointService.getById(endpointIdForServiceId);

                return alfrescoCloudSiteService.getExternalLink(alfrescoEndpoint.getShareUrl(), sourceInfo.getSiteId(), sourceInfo.getContentId());
            }
        }
        return null;
    }

    /**
     * Link items get an external link and the remote stream is returned as is. Otherwise the
     * creator's file limit is checked against the remote length before any copy. The bytes then
     * overwrite the existing stored object or go into a new one, and the returned stream reads
     * that stored copy.
     */
    protected InputStream processAlfrescoOnPremContent(RelatedContent content, AlfrescoContentStream alfrescoContentStream) {
        InputStream resultStream = null;

        AlfrescoSourceInfo sourceInfo = parseAlfrescoOnPremInfo(content.getSourceId());
        Long endpointIdForServiceId = alfrescoEndpointService.getEndpointIdForServiceId(content.getSource());
        AlfrescoEndpoint alfrescoEndpoint = alfrescoEndpointService.getById(endpointIdForServiceId);

        if (content.isLink()) {
            content.setLinkUrl(alfrescoCloudSiteService.getExternalLink(alfrescoEndpoint.getShareUrl(), sourceInfo.getSiteId(), sourceInfo.getContentId()));
            resultStream = alfrescoContentStream.getInputStream();

        } else {
            usageQuotaService.checkFileLimit(content.getCreatedBy(), alfrescoContentStream.getLength());

            // Reusing the existing store id keeps the item pointing at the same object; only when
            // there is none is a new object created and its id recorded.
            if (content.getContentStoreId() != null) {
                ContentObject updatedContent = contentStorage.updateContentObject(content.getContentStoreId(), alfrescoContentStream.getInputStream(), alfrescoContentStream.getLength());
                resultStream = updatedContent.getContent();

            } else {
                ContentObject newContent = contentStorage.createContentObject(alfrescoContentStream.getInputStream(), alfrescoContentStream.getLength());
                content.setContentStoreId(newContent.getId());
                resultStream = newContent.getContent();
            }
        }

        // Unlike the Drive and Box paths, name and mime type are taken from the remote file, and
        // size is recorded for link items as well as copies.
        content.setMimeType(alfrescoContentStream.getMimeType());
        content.setName(alfrescoContentStream.getFileName());
        content.setContentAvailable(true);
        content.setContentSize(alfrescoContentStream.getLength());

        return resultStream;
    }

    /**
     * A null item returns null and changes nothing. Link items take Drive's external link; copies
     * follow the same quota, update-or-create flow as the Alfresco path.
     */
    protected InputStream processGoogleDriveContent(RelatedContent content, GoogleDriveContent driveContent) {
        InputStream resultStream = null;

        if (content != null) {
            if (content.isLink()) {
                content.setLinkUrl(driveContent.getExternalLink());
                resultStream = driveContent.getInputStream();

            } else {
                usageQuotaService.checkFileLimit(content.getCreatedBy(), driveContent.getLength());

                if (content.getContentStoreId() != null) {
                    ContentObject updatedContent = contentStorage.updateContentObject(content.getContentStoreId(), driveContent.getInputStream(), driveContent.getLength());
                    resultStream = updatedContent.getContent();

                } else {
                    ContentObject newContent = contentStorage.createContentObject(driveContent.getInputStream(), driveContent.getLength());
                    content.setContentStoreId(newContent.getId());
                    resultStream = newContent.getContent();
                }
                // Size is recorded only for stored copies, so a link item keeps whatever size it
                // had before.
                content.setContentSize(driveContent.getLength());
            }
            content.setContentAvailable(true);
        }

        return resultStream;
    }

    /**
     * Same flow as processGoogleDriveContent, using Box's stream, length and external link.
     */
    protected InputStream processBoxContent(RelatedContent content, BoxContent boxContent) {
        InputStream resultStream = null;

        if (content != null) {
            if (content.isLink()) {
                content.setLinkUrl(boxContent.getExternalLink());
                resultStream = boxContent.getContentStream();

            } else {
                usageQuotaService.checkFileLimit(content.getCreatedBy(), boxContent.getContentLength());

                if (content.getContentStoreId() != null) {
                    ContentObject updatedContent = contentStorage.updateContentObject(content.getContentStoreId(), boxContent.getContentStream(),
                        boxContent.getContentLength());
                    resultStream = updatedContent.getContent();

                } else {
                    ContentObject newContent = contentStorage.createContentObject(boxContent.getContentStream(),
                        boxContent.getContentLength());
                    content.setContentStoreId(newContent.getId());
                    resultStream = newContent.getContent();
                }
                content.setContentSize(boxContent.getContentLength());
            }
            content.setContentAvailable(true);
        }

        return resultStream;
    }

    /**
     * The context is built from the source and the creator's user id, and only the part of the
     * source id before '@' is sent as the content id. An unregistered source throws a
     * TransformationException.
     */
    protected AlfrescoContentStream getAlfrescoContentStream(RelatedContent relatedContent) {

        if (alfrescoEndpointService.isAlfrescoEndpoint(relatedContent.getSource())) {
            AlfrescoSourceInfo sourceInfo = parseAlfrescoOnPremInfo(relatedContent.getSourceId());
            return alfrescoCloudSiteService.getCmisContent(alfrescoContextOnPremBuilder.createOnPremiseContext(relatedContent
                .getSource(), relatedContent.getCreatedBy().getId()), sourceInfo.getContentId());

        }

        throw new TransformationException("Unknown source type " + relatedContent.getSource());
    }

    /**
     * Same resolution as getAlfrescoContentStream, returning the stream of the rendition named by
     * renditionType.
     */
    protected InputStream getAlfrescoContentRenditionStream(RelatedContent relatedContent, String renditionType) {

        if (alfrescoEndpointService.isAlfrescoEndpoint(relatedContent.getSource())) {
            AlfrescoSourceInfo sourceInfo = parseAlfrescoOnPremInfo(relatedContent.getSourceId());
            return alfrescoCloudSiteService.getRenditionContent(alfrescoContextOnPremBuilder.createOnPremiseContext(relatedContent.getSource(), relatedContent
                .getCreatedBy().getId()), sourceInfo.getContentId(), renditionType);
        }

        throw new TransformationException("Unknown source type " + relatedContent.getSource());
    }

    /**
     * Same resolution as getAlfrescoContentStream, returning the list of renditions of the
     * content.
     */
    protected RenditionResultList getAlfrescoContentRenditionList(RelatedContent relatedContent) {

        if (alfrescoEndpointService.isAlfrescoEndpoint(relatedContent.getSource())) {
            AlfrescoSourceInfo sourceInfo = parseAlfrescoOnPremInfo(relatedContent.getSourceId());
            return alfrescoCloudSiteService.getRenditionsList(alfrescoContextOnPremBuilder.createOnPremiseContext(relatedContent.getSource(), relatedContent
                .getCreatedBy().getId()), sourceInfo.getContentId());
        }

        throw new TransformationException("Unknown source type " + relatedContent.getSource());
    }

    /**
     * Drive files are fetched on behalf of the item's creator, whose id is passed as a string.
     */
    protected GoogleDriveContent getGoogleContent(RelatedContent relatedContent) {
        return googleDriveService.getFileContent(relatedContent.getCreatedBy().getId().toString(), relatedContent.getSourceId());
    }

    /**
     * Box gets the creator's id, the source id and the item itself.
     */
    protected BoxContent getBoxContent(RelatedContent relatedContent) {
        return boxService.getFileContent(relatedContent.getCreatedBy().getId(), relatedContent.getSourceId(), relatedContent);
    }

    /**
     * Needs exactly three parts in the form contentId@siteId@networkId, as in "c@s@n".
     * String.split drops trailing empty strings, so "c@s@" yields two parts and is rejected with a
     * TransformationException.
     */
    protected AlfrescoSourceInfo parseAlfrescoCloudInfo(String sourceId) {
        String[] parts = sourceId.split("@");
        if (parts != null && parts.length == 3) {
            AlfrescoSourceInfo sourceInfo = new AlfrescoSourceInfo(parts[0], parts[1], parts[2]);
            return sourceInfo;
        } else {
            throw new TransformationException("Invalid source id for alfresco-cloud content: " + sourceId);
        }
    }

    /**
     * Accepts one or two parts: "c" and "c@" (trailing empty part dropped) give site null, and
     * "c@s" gives site "s". Three or more parts, as in "c@s@n", throw a RuntimeException rather
     * than a TransformationException.
     */
    protected AlfrescoSourceInfo parseAlfrescoOnPremInfo(String sourceId) {
        String[] parts = sourceId.split("@");
        if (parts != null && parts.length <= 2) {
            if (parts.length == 1) {
                parts = new String[]{parts[0], null};
            }
            AlfrescoSourceInfo sourceInfo = new AlfrescoSourceInfo(parts[0], parts[1]);
            return sourceInfo;
        } else {
            throw new RuntimeException("Invalid source id for alfresco content: " + sourceId);
        }
    }

    //complete alfresco content source id in format of contentId@siteId@networkId
    protected class AlfrescoSourceInfo {

        protected String contentId;
        protected String siteId;
        /**
         * Set only by the three-part constructor; on-premise parsing leaves it null.
         */
        protected String networkId;

        public AlfrescoSourceInfo(String contentId, String siteId, String networkId) {
            this.contentId = contentId;
            this.networkId = networkId;
            this.siteId = siteId;
        }

        /**
         * Leaves networkId null; used for on-premise source ids.
         */
        public AlfrescoSourceInfo(String contentId, String siteId) {
            this.contentId = contentId;
            this.siteId = siteId;
        }

        public String getContentId() {
            return contentId;

        }

        public void setContentId(String contentId) {
            this.contentId = contentId;
        }

        public String getSiteId() {
            return siteId;
        }

        public void setSiteId(String siteId) {
            this.siteId = siteId;
        }

        public String getNetworkId() {
            return networkId;
        }

        public void setNetworkId(String networkId) {
            this.networkId = networkId;
        }
    }
}
