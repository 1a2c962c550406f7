/*
 * Wraps the Box operations a user performs: reading a file's content along with a shared link,
 * listing or searching a folder, uploading documents or new versions of them, and reading file
 * metadata. Each file operation packs its arguments into a request representation and hands an
 * anonymous callback to the retryable execution context. The callback unpacks the arguments, opens
 * the user's Box connection through the API service and makes the Box calls. Any exception is
 * logged and passed to handleException, which always ends by throwing, so a trailing null or empty
 * return is reached only when an enabled check skipped the try block. The "box.disabled"
 * environment property controls the whole integration, and a per-tenant config flag controls
 * metadata.
 */
package com.welvaren.service.runtime.integration.box;

import com.welvaren.boxconnector.domain.BoxContent;
import com.welvaren.boxconnector.domain.BoxDocument;
import com.welvaren.boxconnector.domain.BoxFileList;
import com.welvaren.boxconnector.exception.BoxException;
import com.welvaren.domain.idm.TenantConfigProperty;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.service.api.TenantConfigService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.runtime.integration.box.request.CreateOrUpdateFileRequestRepresentation;
import com.welvaren.service.runtime.integration.box.request.GetFileContentRequestRepresentation;
import com.welvaren.service.runtime.integration.box.request.GetFilesRequestRepresentation;
import com.welvaren.service.runtime.integration.box.request.RequestRepresentation;
import com.welvaren.util.GenericCallback;
import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxSharedLink;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ActivitiException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class BoxService {

    private final Logger logger = LoggerFactory.getLogger(BoxService.class);

    public static final String BOX_SERVICE_ID = "box";
    /**
     * Tenant config key whose last stored value, when it equals "true" ignoring case, turns on
     * metadata writing during uploads and metadata reading in getContentMetadata.
     */
    public static final String BOX_META_DATA_SUPPORT = "boxMetaDataSupport";

    @Autowired
    protected DefaultBoxAuthRepository boxAuthRepository;

    @Autowired
    protected Environment env;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected BoxApiService boxApiService;

    @Autowired
    protected TenantConfigService tenantConfigService;

    @Autowired
    protected UserService userService;

    /**
     * Runs each file-operation callback with its request representation; whatever retry policy
     * applies is decided there, not in this class.
     */
    @Autowired
    protected BoxRetryableExecutionContext retryableExecutionContext;

    /**
     * Returns the API service's authentication URL, or null when Box is disabled; a failure is not
     * turned into null but is rethrown by handleException.
     */
    public String getAuthenticationUrl() {
        Boolean isEnabled = isEnabled();
        if (isEnabled) {
            try {
                return boxApiService.getAuthenticationUrl();
            } catch (Exception e) {
                logger.error("Error getting the BOX authenticationURL", e);
                handleException(e);
            }
        }
        return null;
    }



    /**
     * Passes the authorization code for the user on to the API service; unlike the other entry
     * points, it does not check isEnabled first.
     */
    public void confirmAuthorization(Long userId, String authorizationCode) {
        try {
            boxApiService.confirmAuthorization(userId, authorizationCode);
        } catch (Exception e) {
            logger.error("Error with box connection", e);
            handleException(e);
        }
    }
    
    /**
     * The file id actually used comes from relatedContent.getSourceId(); sourceId is only stored
     * in the request representation.
     */
    public BoxContent getFileContent(Long userId, String sourceId, RelatedContent relatedContent) {
        Boolean isEnabled = isEnabled();
        if (isEnabled) {
            try {

                GenericCallback<BoxContent, RequestRepresentation> getFilesCallback = new GenericCallback<BoxContent, RequestRepresentation>() {
                    public BoxContent call(RequestRepresentation params) {
                        GetFileContentRequestRepresentation methodParams = (GetFileContentRequestRepresentation) params;
                        Long userId = methodParams.getUserId();
                        RelatedContent relatedContent = methodParams.getRelatedContent();
                        // Values are read from params rather than the enclosing method's
                        // arguments, so the representation given to executeWithRetry is what
                        // drives the call.
                        BoxAPIConnection api = getBoxApiConnection(userId);
                        BoxFile file = new BoxFile(api, relatedContent.getSourceId());
                        // The content endpoint is built by concatenation, so the base URL must end
                        // with a slash: base "B/" and id "123" give "B/files/123/content".
                        String urlString = file.getAPI().getBaseURL() + "files/" + file.getID() + "/content";
                        URL url = null;
                        try {
                            url = new URL(urlString);
                        } catch (MalformedURLException e) {
                            throw new BoxException(BoxException.ErrorType.UNKNOWN, "An invalid URL found.", e);
                        }

                        BoxAPIRequest request = new BoxAPIRequest(file.getAPI(), url, "GET");

                        BoxAPIResponse response = request.send();
                        InputStream input = response.getBody();

                        // The response body stream is handed to BoxDocument unread, together with
                        // the length the response reports.
                        BoxDocument document = new BoxDocument(input, response.getContentLength());
                        BoxSharedLink boxSharedLink = file.getInfo().getSharedLink();
                        // Reading a file that has no shared link creates one as a side effect,
                        // with default access, download and preview enabled, and null as the
                        // second argument.
                        if (boxSharedLink == null) {
                            BoxSharedLink.Permissions fullPermissions = new BoxSharedLink.Permissions();
                            fullPermissions.setCanDownload(true);
                            fullPermissions.setCanPreview(true);
                            boxSharedLink = file.createSharedLink(BoxSharedLink.Access.DEFAULT, null, fullPermissions);
                        }
                        document.setExternalLink(boxSharedLink.getURL());
                        return document;
                    }
                };

                return retryableExecutionContext.executeWithRetry(getFilesCallback, new GetFileContentRequestRepresentation(userId, sourceId, relatedContent));

            } catch (Exception e) {
                logger.error("Error with box connection", e);
                handleException(e);
            }
        }
        return null;
    }

    /**
     * Has no isEnabled check. A null parentId means the root folder. An empty or null filter lists
     * the folder's direct items; otherwise the folder's search results are used.
     */
    public BoxFileList getFiles(Long userId, String filter, String parentId) {
        try {
            GenericCallback<BoxFileList, RequestRepresentation> getFilesCallback = new GenericCallback<BoxFileList, RequestRepresentation>() {
                public BoxFileList call(RequestRepresentation params) {
                    GetFilesRequestRepresentation methodParams = (GetFilesRequestRepresentation) params;
                    Long userId = methodParams.getUserId();
                    String filter = methodParams.getFilter();
                    String parentId = methodParams.getParentId();
                    BoxAPIConnection api = getBoxApiConnection(userId);
                    BoxFileList boxFileList = new BoxFileList();
                    BoxFolder folder = null;
                    if (parentId == null) {
                        folder = BoxFolder.getRootFolder(api);
                    } else {
                        folder = new BoxFolder(api, parentId);
                    }
                    Iterator<BoxItem.Info> folderContent = null;
                    if (StringUtils.isEmpty(filter)) {
                        folderContent = folder.iterator();
                    } else {
                        folderContent = folder.search(filter).iterator();
                    }

                    while (folderContent.hasNext()) {
                        BoxItem.Info itemInfo = folderContent.next();
                        // Only file and folder entries are collected; items of any other Info type
                        // are skipped.
                        if (itemInfo instanceof BoxFile.Info) {
                            BoxFile.Info fileInfo = (BoxFile.Info) itemInfo;
                            boxFileList.add(fileInfo);
                        } else if (itemInfo instanceof BoxFolder.Info) {
                            BoxFolder.Info folderInfo = (BoxFolder.Info) itemInfo;
                            boxFileList.add(folderInfo);

                        }
                    }

                    return boxFileList;
                }
            };
            return retryableExecutionContext.executeWithRetry(getFilesCallback, new GetFilesRequestRepresentation(userId, filter, parentId));
        } catch (Exception e) {
            logger.error("Error with box connection", e);
            handleException(e);
        }
        return null;
    }

    /**
     * Resolves the destination folder through the API service, beneath parentId or the root folder
     * when it is null, then uploads each document in list order.
     */
    public void updateOrCreateDocuments(Long userId, final String accountValue, List<BoxDocument> documents, String parentId, String destinationFolderName) {
        Boolean isEnabled = isEnabled();
        if  (isEnabled) {

            try {

                GenericCallback<Void, RequestRepresentation> getFilesCallback = new GenericCallback<Void, RequestRepresentation>() {
                    public Void call(RequestRepresentation params) {
                        CreateOrUpdateFileRequestRepresentation methodParams = (CreateOrUpdateFileRequestRepresentation) params;
                        Long userId = methodParams.getUserId();
                        List<BoxDocument> documents = methodParams.getDocuments();
                        String parentId = methodParams.getParentId();
                        String destinationFolderName = methodParams.getDestinationFolderName();
                        BoxAPIConnection api = getBoxApiConnection(userId);
                        BoxFolder parentFolder = null;
                        if (parentId == null) {
                            parentFolder = BoxFolder.getRootFolder(api);
                        } else {
                            parentFolder = new BoxFolder(api, parentId);
                        }
                        BoxFolder targetFolder = boxApiService.getDestinationFolder(api, parentFolder, destinationFolderName);
                        for (BoxDocument boxDocument : documents) {
                            // BufferedInputStream provides the mark/reset support needed for
                            // re-reading. The content length must be non-null and fit in an int
                            // for the mark limit to cover the whole content.
                            InputStream bufferedInputStream = new BufferedInputStream(boxDocument.getContentStream());
                            // Mark the whole content so it can be re-read when uploading a new version
                            bufferedInputStream.mark(boxDocument.getContentLength().intValue() + 1);

                            try {
                                BoxFile.Info uploadedFileInfo = targetFolder.uploadFile(bufferedInputStream, boxDocument.getTitle());
                                BoxFile file = uploadedFileInfo.getResource();
                                // isMetaDataEnabled runs for every document, and each call looks
                                // up the user and the tenant properties again.
                                if (isMetaDataEnabled(userId)) {
                                    BoxMetaDataUtil.createOrUpdateMetaData(file, boxDocument.getMetaData());
                                }

                            } catch (BoxAPIException ex) {
                                // On an "item_name_in_use" conflict, the existing file's id is
                                // taken from the error body and the rewound stream is uploaded as
                                // a new version. Any other API error leaves the loop, so later
                                // documents are not processed while earlier uploads stay in place.
                                if (isBoxExceptionOfType(ex, "item_name_in_use")) {
                                    String fileId = getFileIdFromException(ex);
                                    updateExistentBoxFile(userId, api, fileId, bufferedInputStream, boxDocument.getMetaData());
                                } else {
                                    throw ex;
                                }
                            }
                        }
                        return null;
                    }
                };

                // The Void result is discarded; success is signalled only by the absence of an
                // exception.
                retryableExecutionContext.executeWithRetry(getFilesCallback, new CreateOrUpdateFileRequestRepresentation(userId, parentId, documents, destinationFolderName));

            } catch (Exception e) {
                logger.error("Error with box connection", e);
                handleException(e);
            }
        }
    }

    /**
     * Returns an empty map when metadata is off for the user's tenant, which also covers Box being
     * disabled. The callback reads userId and relatedContent from the enclosing scope rather than
     * from params.
     */
    public Map<String, Object> getContentMetadata(Long userId, final RelatedContent relatedContent) {
        if  (isMetaDataEnabled(userId)) {
            try {

                GenericCallback<Map<String, Object>, RequestRepresentation> getFilesCallback = new GenericCallback<Map<String, Object>, RequestRepresentation>() {
                    public Map<String, Object> call(RequestRepresentation params) {
                        BoxAPIConnection api = getBoxApiConnection(userId);
                        BoxFile file = new BoxFile(api, relatedContent.getSourceId());
                        return BoxMetaDataUtil.readMetaData(file);
                    }
                };

                return retryableExecutionContext.executeWithRetry(getFilesCallback, new GetFileContentRequestRepresentation(userId, relatedContent.getSourceId(), relatedContent));

            } catch (Exception e) {
                logger.error("Error with box connection", e);
                handleException(e);
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Rewinds the stream to the mark set before the failed upload so the new version starts at the
     * first byte. If the reset fails, it is only logged and the upload proceeds from the stream's
     * current position.
     */
    protected void updateExistentBoxFile(Long userId, BoxAPIConnection api, String fileId, InputStream bufferedInputStream, Map<String, String> metaData) {
        BoxFile file = new BoxFile(api, fileId);
        try {
            bufferedInputStream.reset();
        } catch (IOException e) {
            logger.error("Error resetting input stream", e);
        }
        file.uploadVersion(bufferedInputStream);
        if (isMetaDataEnabled(userId)) {
            BoxMetaDataUtil.createOrUpdateMetaData(file, metaData);
        }
    }

    /**
     * Parses the error response body as JSON and compares "code", then "error", with expectedCode
     * ignoring case. "error" is only consulted when "code" is present and does not match, so
     * {"error":"invalid_grant"} yields false. A body that cannot be parsed raises
     * ActivitiException.
     */
    protected boolean isBoxExceptionOfType(BoxAPIException exception, String expectedCode) {
        if (exception.getResponse() != null) {
            try {
                JsonNode jsonNode = objectMapper.readTree(exception.getResponse());
                JsonNode codeNode = jsonNode.get("code");
                if (codeNode == null) {
                    return false;
                }
                String code = codeNode.asText();
                if (expectedCode.equalsIgnoreCase(code)) {
                    return true;
                }

                JsonNode errorNode = jsonNode.get("error");
                if (errorNode == null) {
                    return false;
                }
                String error = errorNode.asText();
                if (!expectedCode.equalsIgnoreCase(error)) {
                    return false;
                }
                return true;
            } catch (IOException e) {
                throw new ActivitiException("Could not deserialize json from Box response", e);
            }
        }
        return false;
    }

    /**
     * Matches the HTTP status against the listed codes; with {400, 401}, a 401 response returns
     * true and a 404 returns false.
     */
    protected boolean isBoxExceptionWithErrorCode(BoxAPIException exception, int[] errorCodes) {
        int exResponseCode = exception.getResponseCode();
        for (Integer errorCode : errorCodes) {
            if (errorCode == exResponseCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks are ordered: invalid_grant, then status 400 or 401, both mapped to
     * TOKEN_REFRESH_FAILED. Because the status check comes first, "item_name_invalid" maps to
     * BAD_REQUEST only when the status is neither 400 nor 401. An existing BoxException is
     * rethrown unchanged, and anything else is wrapped as UNKNOWN.
     */
    protected void handleException(Exception e) {
        BoxException.ErrorType type = BoxException.ErrorType.UNKNOWN;
        if (e instanceof BoxAPIException) {
            BoxAPIException boxAPIException = (BoxAPIException) e;
            if (isBoxExceptionOfType(boxAPIException, "invalid_grant")) {
                throw new BoxException(BoxException.ErrorType.TOKEN_REFRESH_FAILED, e.getMessage(), e);
            } else if (isBoxExceptionWithErrorCode(boxAPIException, new int[] {400, 401})) {
                throw new BoxException(BoxException.ErrorType.TOKEN_REFRESH_FAILED, e.getMessage(), e);
            } else if (isBoxExceptionOfType(boxAPIException, "item_name_invalid")) {
                throw new BoxException(BoxException.ErrorType.BAD_REQUEST, e.getMessage(), e);
            }
        }

        BoxException boxException = null;
        if (!(e instanceof BoxException)) {
            boxException = new BoxException(type, e.getMessage(), e);
        } else {
            boxException = (BoxException) e;
        }
        throw boxException;
    }

    /**
     * Follows context_info, then conflicts, then id in the error body, returning null when the
     * response or any level is absent. If conflicts is not an object, Jackson's get returns null,
     * and so does this method.
     */
    protected String getFileIdFromException(BoxAPIException exception) {
        if (exception.getResponse() != null) {
            try {
                JsonNode jsonNode = objectMapper.readTree(exception.getResponse());
                JsonNode contextInfoNode = jsonNode.get("context_info");
                if (contextInfoNode == null) {
                    return null;
                }
                JsonNode conflictsNode = contextInfoNode.get("conflicts");
                if (conflictsNode == null) {
                    return null;
                }
                JsonNode idNode = conflictsNode.get("id");
                if (idNode == null) {
                    return null;
                }
                return idNode.asText();
            } catch (IOException e) {
                throw new ActivitiException("Could not deserialize json from Box response", e);
            }
        }
        return null;
    }

    /**
     * The single point where callbacks obtain a connection, so a subclass can replace how
     * connections are made.
     */
    protected BoxAPIConnection getBoxApiConnection(Long userId) {
        return boxApiService.getBoxApiConnection(userId);
    }

    /**
     * Box counts as enabled unless "box.disabled" equals "true" ignoring case; a missing property
     * leaves it enabled.
     */
    public Boolean isEnabled() {
        String boxDisabledProperty = env.getProperty("box.disabled");
        if ("true".equalsIgnoreCase(boxDisabledProperty)) {
            return false;
        }
        return true;
    }

    /**
     * Requires Box to be enabled, a user lookup that succeeds, a non-null tenant id and at least
     * one tenant property. A user lookup error is logged and treated as metadata off. With stored
     * values ["true", "false"], the last one wins and the result is false.
     */
    public Boolean isMetaDataEnabled(Long userId) {
        Boolean isEnabled = isEnabled();
        if (isEnabled) {
            User currentUser  = null;
            try {
                currentUser = userService.getUser(userId);
            } catch (Exception ex) {
                logger.error("Error getting user: " + userId, ex);
            }
            if (currentUser != null) {
                Long tenantId = currentUser.getTenantId();
                if (tenantId != null) {
                    List<TenantConfigProperty> properties = tenantConfigService.getPropertiesForTenantAndKey(tenantId, BOX_META_DATA_SUPPORT);
                    if (properties.size() > 0) {
                        TenantConfigProperty boxMetaDataSupportProperty = properties.get(properties.size() - 1);
                        if ("true".equalsIgnoreCase(boxMetaDataSupportProperty.getPropertyValue())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
