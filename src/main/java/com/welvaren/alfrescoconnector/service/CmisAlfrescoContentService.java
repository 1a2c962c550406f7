/*
 * Each call that reaches the repository builds its own CMIS session or HTTP client from the
 * context, so nothing is cached between calls, and checkContext validates the URL and credentials
 * first. CMIS work is wrapped so every RuntimeException passes through translate, which maps CMIS,
 * cast and parse errors to AUTH_FAILED, BAD_REQUEST or UNEXPECTED; REST calls go through getJson
 * or getStream and map HTTP statuses with statusFailure. Content ids may carry a version suffix
 * after ';' and a site suffix after '@', which stripSite and stripVersion remove before the
 * repository is addressed. Property values are converted one way into the Java types CMIS expects
 * and the other way into plain Date and Long values.
 */
package com.welvaren.alfrescoconnector.service;

import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.alfrescoconnector.domain.AlfrescoContent;
import com.welvaren.alfrescoconnector.domain.AlfrescoContentStream;
import com.welvaren.alfrescoconnector.domain.AlfrescoDocument;
import com.welvaren.alfrescoconnector.domain.RenditionResultList;
import com.welvaren.alfrescoconnector.domain.SiteResultList;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException.ExceptionType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.SecondaryType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.bindings.spi.OAuthAuthenticationProvider;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Talks to the repository at the context's base URL: documents, folders and metadata through CMIS
 * 1.1 (AtomPub binding at {@value #CMIS_ATOM_PATH}), sites and renditions through the public REST
 * API at {@value #REST_PATH}. Basic authentication uses the context's user name and password (a
 * ticket is sent as the password of "ROLE_TICKET"); with single sign-on the password is sent as a
 * bearer token.
 */
@Service
public class CmisAlfrescoContentService implements AlfrescoContentService {

    /**
     * Appended to the context's base URL to reach the AtomPub service document.
     */
    protected static final String CMIS_ATOM_PATH = "/api/-default-/public/cmis/versions/1.1/atom";
    protected static final String REST_PATH = "/api/-default-/public/alfresco/versions/1";
    protected static final String SITES_REST_PATH = REST_PATH + "/sites";
    /**
     * Ends in '/', so a node id can be appended directly.
     */
    protected static final String NODES_REST_PATH = REST_PATH + "/nodes/";
    /**
     * Store prefix of full node references; toNodeId removes it for REST calls and getExternalLink
     * adds it to bare ids.
     */
    protected static final String NODE_REF_PREFIX = "workspace://SpacesStore/";
    protected static final String DOCUMENT_LIBRARY = "documentLibrary";
    /**
     * Sites asked for per REST request; getAllSites keeps requesting until all are fetched.
     */
    protected static final int SITES_PAGE_SIZE = 100;

    /**
     * Used only by getJson to bind REST response bodies.
     */
    @Autowired
    protected ObjectMapper objectMapper;

    @Override
    public void updateOrCreateDocuments(List<AlfrescoDocument> documents, AlfrescoContext context, String siteId, String pathReference, String path,
                                        String createFolderName) {
        try {
            // One session serves the whole batch of documents.
            Session session = createSession(context);
            Folder folder = findTargetFolder(session, context, siteId, pathReference, path);
            folder = findOrCreateSubFolders(session, folder, createFolderName);
            // The site suffix comes from the target folder's real path; the given siteId is used
            // only when that path is not under the sites folder and the folder was chosen by site
            // and not by folder id.
            String folderSite = getSiteOfFolder(context, folder);
            if (folderSite == null && StringUtils.isNotBlank(siteId) && StringUtils.isBlank(pathReference)) {
                folderSite = siteId;
            }

            for (AlfrescoDocument document : documents) {
                Document existing = null;
                // A contentId that no longer resolves, or names a non-document, falls back to a
                // same-name lookup in the target folder, so publishing again updates instead of
                // duplicating.
                if (StringUtils.isNotBlank(document.getContentId())) {
                    existing = findDocument(session, document.getContentId());
                }
                if (existing == null) {
                    existing = findChildDocument(session, folder, document.getTitle());
                }

                // The document title doubles as the file name of the content; size, mime type and
                // stream are passed on as given.
                ContentStream contentStream = session.getObjectFactory().createContentStream(document.getTitle(), document.getContentStreamSize(),
                        document.getMimeType(), document.getContentStream());

                String documentId;
                if (existing != null) {
                    documentId = updateDocument(session, existing, document, contentStream);
                } else {
                    documentId = createDocument(session, folder, document, contentStream);
                }
                // Example: id "abc" in a folder under /Sites/hr gives "abc@hr", and stripSite
                // later cuts at '@' to get "abc" back.
                document.setContentId(folderSite != null ? documentId + "@" + folderSite : documentId);
            }
        } catch (RuntimeException e) {
            // A failure midway through the list is rethrown after translation; documents handled
            // before it keep their new contentId and their repository changes.
            throw translate(e);
        }
    }

    @Override
    public Map<String, Object> getContentMetadata(String userId, AlfrescoContext context, String contentId) {
        try {
            Session session = createSession(context);
            // Site and version suffixes are removed so the latest version's properties are read.
            CmisObject object = session.getObject(stripVersion(stripSite(contentId)));
            Map<String, Object> result = new HashMap<String, Object>();
            for (Property<?> property : object.getProperties()) {
                // Multi-valued properties always give a list, even with zero or one value, so
                // readers can tell them from single values.
                if (property.isMultiValued()) {
                    List<Object> values = new ArrayList<Object>();
                    for (Object value : property.getValues()) {
                        values.add(toPlainValue(value));
                    }
                    result.put(property.getId(), values);
                } else {
                    // A single-valued property gives its first value, or null when unset.
                    result.put(property.getId(), toPlainValue(property.getFirstValue()));
                }
            }
            return result;
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public void putContentMetadata(AlfrescoContext context, String contentId, Map<String, Object> metadata) {
        try {
            Session session = createSession(context);
            // The object is fetched even when metadata is empty, so an unknown id still fails, as
            // BAD_REQUEST after translation.
            CmisObject object = session.getObject(stripVersion(stripSite(contentId)));
            if (metadata != null && !metadata.isEmpty()) {
                // Definitions come from the primary type and every applied aspect, so aspect
                // properties are converted too; a key with no definition is sent unchanged.
                Map<String, PropertyDefinition<?>> definitions = getPropertyDefinitions(object.getType(), object.getSecondaryTypes());
                object.updateProperties(convertProperties(metadata, definitions));
            }
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public SiteResultList getAllSites(AlfrescoContext context) {
        // Checked once up front, because getJson does not check the context itself.
        checkContext(context);
        SiteResultList result = null;
        int skipCount = 0;
        boolean more = true;
        while (more) {
            // Example with 230 sites: pages of 100, 100 and 30 arrive at skipCount 0, 100 and 200;
            // skipCount then reaches 230, equal to totalItems, and the loop stops.
            SiteResultList page = getJson(context, SITES_REST_PATH + "?skipCount=" + skipCount + "&maxItems=" + SITES_PAGE_SIZE, SiteResultList.class);
            if (page.getList() == null) {
                throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "The repository answered the site list without a list");
            }
            if (result == null) {
                // The first page becomes the result and keeps its pagination; later pages only add
                // entries to it.
                result = page;
            } else {
                result.getList().getEntries().addAll(page.getList().getEntries());
            }
            // Advances by the entries actually returned, not by the page size, so a short page
            // does not cause items to be skipped.
            skipCount += page.getList().getEntries().size();
            // Also stops on an empty page or missing pagination, which keeps the loop from
            // spinning when totalItems overstates the list.
            more = !page.getList().getEntries().isEmpty() && page.getList().getPagination() != null
                    && skipCount < page.getList().getPagination().getTotalItems();
        }
        return result;
    }

    @Override
    public List<AlfrescoContent> getContentInSite(AlfrescoContext context, String siteId) {
        // A null path makes joinPath yield just the site's document library path.
        return getContentInFolderByPath(context, siteId, null);
    }

    @Override
    public List<AlfrescoContent> getContentInFolderByPath(AlfrescoContext context, String siteId, String path) {
        try {
            Session session = createSession(context);
            // The cast throws ClassCastException when the path names a document; translate reports
            // that as BAD_REQUEST.
            Folder folder = (Folder) session.getObjectByPath(joinPath(getSitePath(context, siteId), path));
            return listChildren(folder);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public List<AlfrescoContent> getContentInFolder(AlfrescoContext context, String folderId) {
        try {
            Session session = createSession(context);
            // As with the path lookup, an id naming a document fails the cast and becomes
            // BAD_REQUEST.
            Folder folder = (Folder) session.getObject(folderId);
            return listChildren(folder);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    /**
     * "<shareUrl>/page/site/<site>/document-details?nodeRef=workspace://SpacesStore/<id>", without
     * "site/<site>/" when no site is given. Null when the endpoint has no share URL.
     */
    @Override
    public String getExternalLink(String shareUrl, String siteId, String contentId) {
        if (StringUtils.isBlank(shareUrl)) {
            return null;
        }
        String base = shareUrl.endsWith("/") ? shareUrl.substring(0, shareUrl.length() - 1) : shareUrl;
        String nodeId = stripVersion(stripSite(contentId));
        // A full reference containing "://" is kept; a bare id gets the store prefix.
        String nodeRef = nodeId.contains("://") ? nodeId : NODE_REF_PREFIX + nodeId;
        String page = StringUtils.isNotBlank(siteId) ? "/page/site/" + encode(siteId) + "/document-details" : "/page/document-details";
        // Example: shareUrl ending in '/', site "hr" and content "abc;1.0@hr" give the shareUrl
        // without its '/', then
        // "/page/site/hr/document-details?nodeRef=workspace%3A%2F%2FSpacesStore%2Fabc".
        return base + page + "?nodeRef=" + encode(nodeRef);
    }

    @Override
    public AlfrescoContentStream getCmisContent(AlfrescoContext context, String id) {
        try {
            Session session = createSession(context);
            CmisObject object = session.getObject(stripVersion(stripSite(id)));
            // A folder id is rejected as BAD_REQUEST instead of being read.
            if (!(object instanceof Document)) {
                throw new AlfrescoConnectorException(ExceptionType.BAD_REQUEST, "Not a document: " + id);
            }
            Document document = (Document) object;
            ContentStream contentStream = document.getContentStream();
            if (contentStream == null) {
                throw new AlfrescoConnectorException(ExceptionType.BAD_REQUEST, "The document has no content: " + id);
            }
            // The stream's own length wins; otherwise the document's cmis:contentStreamLength
            // property is used.
            BigInteger length = contentStream.getBigLength() != null ? contentStream.getBigLength() : document.getPropertyValue(PropertyIds.CONTENT_STREAM_LENGTH);
            String fileName = StringUtils.isNotBlank(contentStream.getFileName()) ? contentStream.getFileName() : document.getName();
            // A negative or missing length becomes null; the stream is left open for the caller to
            // read and close.
            return new AlfrescoContentStream(contentStream.getStream(), length != null && length.signum() >= 0 ? length.longValue() : null,
                    contentStream.getMimeType(), fileName);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public InputStream getRenditionContent(AlfrescoContext context, String id, String renditionType) {
        checkContext(context);
        // Both id and rendition type are URL-encoded, so values with spaces or reserved characters
        // stay one path segment; attachment=false asks for inline content.
        return getStream(context, NODES_REST_PATH + encode(toNodeId(id)) + "/renditions/" + encode(renditionType) + "/content?attachment=false");
    }

    @Override
    public RenditionResultList getRenditionsList(AlfrescoContext context, String id) {
        checkContext(context);
        // toNodeId drops site, version and store prefix, since the REST API addresses bare node
        // ids.
        return getJson(context, NODES_REST_PATH + encode(toNodeId(id)) + "/renditions", RenditionResultList.class);
    }

    /**
     * Sends the request with the context's credentials. The body is read into memory, so the
     * response stays readable after the connection is released. A refused login fails as
     * AUTH_FAILED; other statuses are left to the caller.
     */
    @Override
    public HttpResponse executeAction(HttpRequestBase request, AlfrescoContext context) {
        checkContext(context);
        // Replaces any Authorization header already set on the request.
        setAuthorization(request, context);
        try (CloseableHttpClient httpClient = HttpClients.createDefault(); CloseableHttpResponse response = httpClient.execute(request)) {
            if (response.getEntity() != null) {
                // Done before the status check, so the 401 message can read the body and the
                // entity stays readable after the response is closed.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                throw statusFailure(HttpStatus.SC_UNAUTHORIZED, response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null);
            }
            // The response is returned after try-with-resources has closed it; only its status,
            // headers and buffered entity remain usable.
            return response;
        } catch (IOException e) {
            throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error communicating with the repository: " + e.getMessage(), e);
        }
    }

    protected UserCredentials checkContext(AlfrescoContext context) {
        // A blank base URL is a configuration problem, reported as BAD_REQUEST.
        if (StringUtils.isBlank(context.getRepositoryBaseUrl())) {
            throw new AlfrescoConnectorException(ExceptionType.BAD_REQUEST, "No repository url is configured for endpoint " + context.getEndpointId());
        }
        UserCredentials credentials = context.getUserCredentials();
        // Only the password is required: with SSO it holds the token and the user name may be
        // null.
        if (credentials == null || credentials.getPassword() == null) {
            throw new AlfrescoConnectorException(ExceptionType.NO_AUTH_FOR_USER, "The user has no credentials for " + context.getServiceId());
        }
        return credentials;
    }

    protected Session createSession(AlfrescoContext context) {
        UserCredentials credentials = checkContext(context);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
        parameters.put(SessionParameter.ATOMPUB_URL, context.getRepositoryBaseUrl() + CMIS_ATOM_PATH);
        // With SSO the token goes to the OAuth provider, which sends it as a bearer header; no
        // user name is set.
        if (context.isSSO()) {
            parameters.put(SessionParameter.AUTHENTICATION_PROVIDER_CLASS, OAuthAuthenticationProvider.class.getName());
            parameters.put(SessionParameter.OAUTH_ACCESS_TOKEN, credentials.getPassword());
        } else {
            parameters.put(SessionParameter.USER, credentials.getUsername());
            parameters.put(SessionParameter.PASSWORD, credentials.getPassword());
        }

        // This fetches the service document, the first authenticated request, so rejected
        // credentials usually surface here.
        List<Repository> repositories = SessionFactoryImpl.newInstance().getRepositories(parameters);
        if (repositories.isEmpty()) {
            throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "The repository at " + context.getRepositoryBaseUrl() + " offers no CMIS repository");
        }
        // Only the first repository listed is used.
        return repositories.get(0).createSession();
    }

    /**
     * pathReference (a folder id) wins; otherwise path below the site's document library, or below
     * the root when no site is given.
     */
    protected Folder findTargetFolder(Session session, AlfrescoContext context, String siteId, String pathReference, String path) {
        if (StringUtils.isNotBlank(pathReference)) {
            // The cast throws ClassCastException, reported as BAD_REQUEST, when the id names a
            // document.
            return (Folder) session.getObject(pathReference);
        }
        String base = StringUtils.isNotBlank(siteId) ? getSitePath(context, siteId) : "";
        String folderPath = joinPath(base, path);
        // With no site and no path the root folder is returned, so getObjectByPath is never asked
        // for an empty path.
        if (folderPath.isEmpty() || "/".equals(folderPath)) {
            return session.getRootFolder();
        }
        return (Folder) session.getObjectByPath(folderPath);
    }

    /**
     * Walks the '/' separated names below the folder, creating the folders that do not exist yet.
     * Empty names are skipped.
     */
    protected Folder findOrCreateSubFolders(Session session, Folder folder, String folderNames) {
        if (StringUtils.isBlank(folderNames)) {
            return folder;
        }
        Folder current = folder;
        // Example: " a//b/ " trims to "a//b/", splits into "a", "" and "b", and walks a, then b
        // inside a.
        for (String name : folderNames.trim().split("/")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            Folder child = null;
            for (CmisObject item : current.getChildren()) {
                // The match ignores case, so an existing "Invoices" is reused for "invoices"; only
                // folders count, and a document of that name is passed over.
                if (item instanceof Folder && name.equalsIgnoreCase(item.getName())) {
                    child = (Folder) item;
                    break;
                }
            }
            if (child == null) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
                properties.put(PropertyIds.NAME, name);
                child = current.createFolder(properties);
            }
            // Each segment is looked up inside the previous one, so the names form a nested path.
            current = child;
        }
        return current;
    }

    protected Document findDocument(Session session, String contentId) {
        try {
            CmisObject object = session.getObject(stripVersion(stripSite(contentId)));
            return object instanceof Document ? (Document) object : null;
        } catch (CmisObjectNotFoundException e) {
            return null;
        }
    }

    protected Document findChildDocument(Session session, Folder folder, String name) {
        for (CmisObject item : folder.getChildren()) {
            // The name match is exact and case-sensitive, unlike the folder lookup, and a null
            // title never matches.
            if (item instanceof Document && item.getName().equals(name)) {
                return (Document) item;
            }
        }
        return null;
    }

    protected String createDocument(Session session, Folder folder, AlfrescoDocument document, ContentStream contentStream) {
        String typeId = toCmisTypeId(document.getType());
        List<String> aspectIds = toCmisAspectIds(document.getAspects());

        // Type definitions are fetched so extra properties can be converted to the types declared
        // by the document type and its aspects.
        ObjectType type = session.getTypeDefinition(typeId);
        List<SecondaryType> secondaryTypes = new ArrayList<SecondaryType>();
        for (String aspectId : aspectIds) {
            secondaryTypes.add((SecondaryType) session.getTypeDefinition(aspectId));
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        // Extra properties go in first, so the object type, name and aspect list put afterwards
        // override any key of the same name.
        if (document.getExtraProperties() != null) {
            properties.putAll(convertProperties(document.getExtraProperties(), getPropertyDefinitions(type, secondaryTypes)));
        }
        properties.put(PropertyIds.OBJECT_TYPE_ID, typeId);
        properties.put(PropertyIds.NAME, document.getTitle());
        if (!aspectIds.isEmpty()) {
            properties.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, aspectIds);
        }

        // Created as a major version.
        Document created = folder.createDocument(properties, contentStream, VersioningState.MAJOR);
        // The version suffix is dropped, so the stored id always addresses the latest version.
        return stripVersion(created.getId());
    }

    /**
     * Adds the missing aspects and the extra properties, then stores the content as a new version.
     */
    protected String updateDocument(Session session, Document existing, AlfrescoDocument document, ContentStream contentStream) {
        // Starts from the document's current aspects in their order, so an update never removes
        // one.
        Set<String> aspectIds = new LinkedHashSet<String>();
        List<SecondaryType> secondaryTypes = new ArrayList<SecondaryType>();
        if (existing.getSecondaryTypes() != null) {
            for (SecondaryType secondaryType : existing.getSecondaryTypes()) {
                aspectIds.add(secondaryType.getId());
                secondaryTypes.add(secondaryType);
            }
        }
        boolean aspectsAdded = false;
        for (String aspectId : toCmisAspectIds(document.getAspects())) {
            // add returns false for an aspect already present, so only new aspects fetch a
            // definition and mark the list as changed.
            if (aspectIds.add(aspectId)) {
                secondaryTypes.add((SecondaryType) session.getTypeDefinition(aspectId));
                aspectsAdded = true;
            }
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        if (document.getExtraProperties() != null) {
            properties.putAll(convertProperties(document.getExtraProperties(), getPropertyDefinitions(existing.getType(), secondaryTypes)));
        }
        if (aspectsAdded) {
            // The full list, old plus new, is sent, because setting the secondary type ids
            // replaces the whole list.
            properties.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, new ArrayList<String>(aspectIds));
        }
        // Skipped when there is nothing to change, so no empty update call is made.
        if (!properties.isEmpty()) {
            existing.updateProperties(properties);
        }

        // true overwrites existing content; the repository may answer with a new version id or
        // with none, hence the fallback to the current id.
        ObjectId newVersion = existing.setContentStream(contentStream, true);
        return stripVersion(newVersion != null ? newVersion.getId() : existing.getId());
    }

    protected List<AlfrescoContent> listChildren(Folder folder) {
        List<AlfrescoContent> result = new ArrayList<AlfrescoContent>();
        for (CmisObject item : folder.getChildren()) {
            // Children that are neither folders nor documents are left out of the listing.
            if (item instanceof Folder) {
                result.add(new AlfrescoContent(item.getId(), item.getName(), true, null));
            } else if (item instanceof Document) {
                result.add(new AlfrescoContent(item.getId(), item.getName(), false, ((Document) item).getContentStreamMimeType()));
            }
        }
        return result;
    }

    /**
     * "/<sites folder>/<site>/documentLibrary".
     */
    protected String getSitePath(AlfrescoContext context, String siteId) {
        // Example: sites folder "Sites" and site "hr" give "/Sites/hr/documentLibrary".
        return joinPath(joinPath("", context.getSitesFolderPath()), siteId + "/" + DOCUMENT_LIBRARY);
    }

    /**
     * The site a folder lies in, read from its path, or null.
     */
    protected String getSiteOfFolder(AlfrescoContext context, Folder folder) {
        // The trailing '/' keeps a folder such as "/SitesArchive" from matching the sites folder
        // "/Sites".
        String sitesRoot = joinPath("", context.getSitesFolderPath()) + "/";
        String folderPath = folder.getPath();
        if (folderPath != null && folderPath.startsWith(sitesRoot)) {
            String rest = folderPath.substring(sitesRoot.length());
            int slash = rest.indexOf('/');
            // Example: "/Sites/hr/documentLibrary/x" gives "hr"; a path equal to the sites root
            // plus nothing gives an empty name and so null.
            String site = slash >= 0 ? rest.substring(0, slash) : rest;
            return site.isEmpty() ? null : site;
        }
        return null;
    }

    /**
     * Joins two path parts with single slashes; the result starts with '/' unless both are empty.
     */
    protected String joinPath(String first, String second) {
        StringBuilder result = new StringBuilder();
        // Example: "/Sites/" and "hr/documentLibrary" give "/Sites/hr/documentLibrary"; "" and
        // null give "".
        for (String part : new String[] {first, second}) {
            if (part != null) {
                for (String segment : part.split("/")) {
                    // Segments are trimmed and blank ones dropped, so doubled or trailing slashes
                    // collapse.
                    if (!segment.trim().isEmpty()) {
                        result.append('/').append(segment.trim());
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Repository type names ("my:invoice") become CMIS document type ids ("D:my:invoice"); CMIS ids
     * are kept, and none or "cm:content" give "cmis:document".
     */
    protected String toCmisTypeId(String type) {
        if (StringUtils.isBlank(type) || "cm:content".equals(type)) {
            return "cmis:document";
        }
        if (type.startsWith("cmis:") || type.startsWith("D:")) {
            return type;
        }
        return "D:" + type;
    }

    protected List<String> toCmisAspectIds(Collection<String> aspects) {
        List<String> result = new ArrayList<String>();
        if (aspects != null) {
            for (String aspect : aspects) {
                if (StringUtils.isNotBlank(aspect)) {
                    // Example: "cm:titled" becomes "P:cm:titled" and "P:cm:titled" is kept; given
                    // both, only one entry results.
                    String aspectId = aspect.startsWith("P:") ? aspect : "P:" + aspect;
                    if (!result.contains(aspectId)) {
                        result.add(aspectId);
                    }
                }
            }
        }
        return result;
    }

    protected Map<String, PropertyDefinition<?>> getPropertyDefinitions(ObjectType type, Collection<SecondaryType> secondaryTypes) {
        Map<String, PropertyDefinition<?>> result = new HashMap<String, PropertyDefinition<?>>();
        if (type != null && type.getPropertyDefinitions() != null) {
            result.putAll(type.getPropertyDefinitions());
        }
        if (secondaryTypes != null) {
            for (SecondaryType secondaryType : secondaryTypes) {
                if (secondaryType != null && secondaryType.getPropertyDefinitions() != null) {
                    // Aspects are merged after the type, so when ids collide the later aspect's
                    // definition wins.
                    result.putAll(secondaryType.getPropertyDefinitions());
                }
            }
        }
        return result;
    }

    /**
     * Converts each value to the Java type CMIS expects for its property (String, Boolean,
     * BigInteger, BigDecimal, GregorianCalendar). Properties without a definition are passed on
     * unchanged, so the repository decides about them.
     */
    protected Map<String, Object> convertProperties(Map<String, ?> values, Map<String, PropertyDefinition<?>> definitions) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            PropertyDefinition<?> definition = definitions.get(entry.getKey());
            Object value = entry.getValue();
            if (definition == null || value == null) {
                result.put(entry.getKey(), value);
            } else if (value instanceof Collection) {
                List<Object> converted = new ArrayList<Object>();
                for (Object item : (Collection<?>) value) {
                    converted.add(convertValue(definition, item));
                }
                result.put(entry.getKey(), converted);
            } else {
                result.put(entry.getKey(), convertValue(definition, value));
            }
        }
        return result;
    }

    protected Object convertValue(PropertyDefinition<?> definition, Object value) {
        if (value == null) {
            return null;
        }
        // Parsing uses trimmed text, so " 12 " reads as 12.
        String text = value.toString().trim();
        switch (definition.getPropertyType()) {
            case BOOLEAN:
                // Boolean.valueOf gives true only for "true" in any letter case; any other text,
                // such as "yes", gives false.
                return value instanceof Boolean ? value : Boolean.valueOf(text);
            case INTEGER:
                if (value instanceof BigInteger) {
                    return value;
                }
                // Numbers are cut to long first, so 3.7 becomes 3; text must be a whole number or
                // NumberFormatException follows, which translate reports as BAD_REQUEST.
                return value instanceof Number ? BigInteger.valueOf(((Number) value).longValue()) : new BigInteger(text);
            case DECIMAL:
                if (value instanceof BigDecimal) {
                    return value;
                }
                // Every non-BigDecimal value goes through its text form, so a Double 0.1 becomes
                // exactly 0.1 rather than its binary expansion.
                return new BigDecimal(text);
            case DATETIME:
                return toCalendar(value, text);
            default:
                // The remaining property types (string, id, HTML, URI) get the value's toString().
                return value.toString();
        }
    }

    protected GregorianCalendar toCalendar(Object value, String text) {
        GregorianCalendar calendar = new GregorianCalendar();
        if (value instanceof Calendar) {
            calendar.setTimeInMillis(((Calendar) value).getTimeInMillis());
        } else if (value instanceof Date) {
            calendar.setTime((Date) value);
        } else if (value instanceof Number) {
            calendar.setTimeInMillis(((Number) value).longValue());
        } else if (text.length() == 10) {
            calendar.setTimeInMillis(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        } else {
            // A date-time without an offset fails with DateTimeParseException, which translate
            // reports as BAD_REQUEST.
            calendar.setTimeInMillis(OffsetDateTime.parse(text).toInstant().toEpochMilli());
        }
        return calendar;
    }

    /**
     * CMIS dates become java.util.Date and CMIS integers Long, which process variables take.
     */
    protected Object toPlainValue(Object value) {
        if (value instanceof Calendar) {
            return ((Calendar) value).getTime();
        } else if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();
        }
        return value;
    }

    /**
     * "id;1.0" gives "id", so the latest version is addressed.
     */
    protected String stripVersion(String id) {
        int separator = id.indexOf(';');
        return separator >= 0 ? id.substring(0, separator) : id;
    }

    /**
     * The REST node id of a content id: no site, no version and no store prefix.
     */
    protected String toNodeId(String id) {
        String nodeId = stripVersion(stripSite(id));
        return nodeId.startsWith(NODE_REF_PREFIX) ? nodeId.substring(NODE_REF_PREFIX.length()) : nodeId;
    }

    protected String encode(String value) {
        // URLEncoder writes spaces as '+', which only query strings read as a space; %20 works in
        // path segments as well.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    protected String stripSite(String id) {
        // Cuts at the first '@', removing the site suffix that updateOrCreateDocuments appends; an
        // id without '@' is returned as is.
        int separator = id.indexOf('@');
        return separator >= 0 ? id.substring(0, separator) : id;
    }

    protected <T> T getJson(AlfrescoContext context, String path, Class<T> resultType) {
        HttpGet get = createGet(context, path);
        get.setHeader("Accept", "application/json");

        // The body is read into a string before the response and client are closed on leaving the
        // block.
        try (CloseableHttpClient httpClient = HttpClients.createDefault(); CloseableHttpResponse response = httpClient.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null;
            if (status >= 200 && status < 300) {
                return objectMapper.readValue(body, resultType);
            }
            // Any non-2xx status is mapped by statusFailure, with the body as the message.
            throw statusFailure(status, body);
        } catch (IOException e) {
            throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error communicating with the repository: " + e.getMessage(), e);
        }
    }

    /**
     * The response body as an open stream; closing it releases the connection.
     */
    protected InputStream getStream(AlfrescoContext context, String path) {
        // Not in try-with-resources, because on success the client must outlive this method;
        // closing the returned stream closes it.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            final CloseableHttpResponse response = httpClient.execute(createGet(context, path));
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300 && response.getEntity() != null) {
                // Closing the wrapper closes the entity stream, then the response and client, even
                // when the first close fails.
                return new FilterInputStream(response.getEntity().getContent()) {

                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            response.close();
                            httpClient.close();
                        }
                    }
                };
            }
            // On an error status the body is read for the message and response and client are
            // closed before throwing.
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null;
            response.close();
            httpClient.close();
            throw statusFailure(status, body);
        } catch (IOException e) {
            try {
                httpClient.close();
            } catch (IOException ignored) {
                // the original failure is reported
            }
            throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error communicating with the repository: " + e.getMessage(), e);
        }
    }

    protected HttpGet createGet(AlfrescoContext context, String path) {
        HttpGet get = new HttpGet(context.getRepositoryBaseUrl() + path);
        setAuthorization(get, context);
        return get;
    }

    protected void setAuthorization(HttpRequestBase request, AlfrescoContext context) {
        UserCredentials credentials = context.getUserCredentials();
        if (context.isSSO()) {
            request.setHeader("Authorization", "Bearer " + credentials.getPassword());
        } else {
            // Example: user "ROLE_TICKET" with a ticket as password becomes "Basic " plus the
            // Base64 of "ROLE_TICKET:" and the ticket.
            String userAndPassword = credentials.getUsername() + ":" + credentials.getPassword();
            request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)));
        }
    }

    protected AlfrescoConnectorException statusFailure(int status, String body) {
        // 401 is something the user can fix by authorizing again; 400, 403 and 404 are request
        // problems; every other status, including 5xx, is UNEXPECTED.
        if (status == HttpStatus.SC_UNAUTHORIZED) {
            return new AlfrescoConnectorException(ExceptionType.AUTH_FAILED, "The repository refused the credentials: " + body);
        } else if (status == HttpStatus.SC_BAD_REQUEST || status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
            return new AlfrescoConnectorException(ExceptionType.BAD_REQUEST, "Unexpected response status: " + status + ". Caused by: " + body);
        }
        return new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Unexpected response status: " + status + ". Caused by: " + body);
    }

    protected AlfrescoConnectorException translate(RuntimeException e) {
        if (e instanceof AlfrescoConnectorException) {
            // Exceptions already translated pass through unchanged, so the type chosen by an inner
            // call survives.
            return (AlfrescoConnectorException) e;
        }
        if (e instanceof CmisUnauthorizedException) {
            return new AlfrescoConnectorException(ExceptionType.AUTH_FAILED, e.getMessage(), e);
        }
        // ClassCastException covers ids or paths that name the wrong kind of object; the number
        // and date parse errors come from convertValue and toCalendar.
        if (e instanceof CmisObjectNotFoundException || e instanceof CmisInvalidArgumentException || e instanceof CmisConstraintException
                || e instanceof CmisContentAlreadyExistsException || e instanceof CmisNameConstraintViolationException
                || e instanceof CmisPermissionDeniedException || e instanceof ClassCastException
                || e instanceof NumberFormatException || e instanceof java.time.format.DateTimeParseException) {
            return new AlfrescoConnectorException(ExceptionType.BAD_REQUEST, e.getMessage(), e);
        }
        // Anything else, such as connection errors inside the CMIS client, is UNEXPECTED.
        return new AlfrescoConnectorException(ExceptionType.UNEXPECTED, e.getMessage(), e);
    }
}
