package com.welvaren.alfrescoconnector.service;

import com.welvaren.alfrescoconnector.domain.AlfrescoContent;
import com.welvaren.alfrescoconnector.domain.AlfrescoContentStream;
import com.welvaren.alfrescoconnector.domain.AlfrescoDocument;
import com.welvaren.alfrescoconnector.domain.RenditionResultList;
import com.welvaren.alfrescoconnector.domain.SiteResultList;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Documents, folders, metadata and sites of a content repository, reached through the context's
 * base URL with the context's credentials. Failures are thrown as AlfrescoConnectorException.
 */
public interface AlfrescoContentService {

    /**
     * Uploads the documents into one folder. The folder is pathReference (a folder id) when given,
     * else the site's document library (siteId) or the repository root, followed by path; then
     * createFolderName (segments separated by '/') is found or created below it. A document with a
     * contentId, or with the name of a document already in the folder, gets a new content version;
     * the others are created. Each document's contentId is then set to its repository id, with
     * "@" and the site id appended when the folder lies in a site.
     */
    void updateOrCreateDocuments(List<AlfrescoDocument> documents, AlfrescoContext context, String siteId, String pathReference, String path, String createFolderName);

    /**
     * The properties of the document, keyed by property id ("cmis:name", "cm:title", ...); a
     * multi-valued property gives a list.
     */
    Map<String, Object> getContentMetadata(String userId, AlfrescoContext context, String contentId);

    /**
     * Sets the given properties on the document; values are converted to the property types.
     */
    void putContentMetadata(AlfrescoContext context, String contentId, Map<String, Object> metadata);

    /**
     * All sites the user can see.
     */
    SiteResultList getAllSites(AlfrescoContext context);

    /**
     * The items of the site's document library.
     */
    List<AlfrescoContent> getContentInSite(AlfrescoContext context, String siteId);

    /**
     * The items of a folder given by its path below the site's document library.
     */
    List<AlfrescoContent> getContentInFolderByPath(AlfrescoContext context, String siteId, String path);

    List<AlfrescoContent> getContentInFolder(AlfrescoContext context, String folderId);

    /**
     * The link that opens the document's details page in the web client at shareUrl: below the site
     * when siteId is given, else in the repository view. Null when shareUrl is empty.
     */
    String getExternalLink(String shareUrl, String siteId, String contentId);

    /**
     * The latest version's content as an open stream, with its length, mime type and file name.
     */
    AlfrescoContentStream getCmisContent(AlfrescoContext context, String id);

    /**
     * The content of the document's rendition of the given type ("doclib", "pdf", ...) as an open
     * stream; fails with BAD_REQUEST when the rendition does not exist yet.
     */
    InputStream getRenditionContent(AlfrescoContext context, String id, String renditionType);

    /**
     * The renditions the repository offers for the document, made or not yet made.
     */
    RenditionResultList getRenditionsList(AlfrescoContext context, String id);

    /**
     * Sends a prepared request (e.g. a POST to the action queue below the repository url) with the
     * context's credentials and gives the response.
     */
    HttpResponse executeAction(HttpRequestBase request, AlfrescoContext context);

}
