/*
 * Connects users to Google Drive v3 through the OAuth authorization-code flow, then lists, reads,
 * tags and uploads their files. init builds the HTTP transport, the client secrets and authFlow
 * only when googledrive.web.disabled is false. Every public method checks isEnabled first and
 * otherwise returns null, false or an empty map. The expected order is getAutenticationUrl, then
 * confirmAuthorization with the returned code, which stores a credential for the userId through
 * the injected data store factory. Later calls load that credential and build a fresh Drive client
 * from it, and handleException turns failures into GoogleDriveException.
 */
package com.welvaren.service.runtime.integration.googledrive;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class GoogleDriveService {
    
    /**
     * Drive's folder MIME type; getParentFolderId matches listed items against it
     * case-insensitively, and createFolder gives it to new folders.
     */
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    
    private final Logger logger = LoggerFactory.getLogger(GoogleDriveService.class);

    public static final String GOOGLE_DRIVE_SERVICE_ID = "google-drive";
    
    private static final List<String> PREFERRED_MIME_TYPES = new ArrayList<String>();

    @Inject
    private GoogleDriveAccountDataStoreFactory dataStoreFactory;

    @Inject
    private Environment env;

    private HttpTransport httpTransport;

    private JsonFactory jsonFactory;

    private GoogleClientSecrets clientSecrets;

    /**
     * Built in init and left null when init found the integration disabled; isEnabled rereads the
     * property on each call.
     */
    protected GoogleAuthorizationCodeFlow authFlow;
    
    static {
        PREFERRED_MIME_TYPES.add("application/msword");                                                         // doc
        PREFERRED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");    // docx
        PREFERRED_MIME_TYPES.add("application/vnd.ms-excel");                                                   // xls
        PREFERRED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");          // xlsx
        PREFERRED_MIME_TYPES.add("application/vnd.ms-powerpoint");                                              // ppt
        PREFERRED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");  // pptx
        
        PREFERRED_MIME_TYPES.add("image/png");
        PREFERRED_MIME_TYPES.add("application/pdf");
    }

    /**
     * Offline access makes Google return a refresh token with the code exchange, and the forced
     * approval prompt shows the consent screen every time. The redirect URI is the single one set
     * in createCientSecrets, and confirmAuthorization must send the same one.
     */
    public String getAutenticationUrl() {
        if (isEnabled()) {
            GoogleAuthorizationCodeRequestUrl authUrl = authFlow.newAuthorizationUrl();
            authUrl.setRedirectUri(clientSecrets.getDetails().getRedirectUris().get(0));
            authUrl.setAccessType("offline");
            authUrl.setApprovalPrompt("force");
            return authUrl.build();
        } else {
            return null;
        }
    }

    /**
     * True when the data store holds any credential for userId. The token itself is not checked,
     * so an expired or revoked grant still counts, and a store read error counts as not
     * authorized.
     */
    public boolean isAuthorized(String userId) {
        if (isEnabled()) {
            try {
                return authFlow.loadCredential(userId) != null;
            } catch (IOException ioe) {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Fetches the first page, because a null page token asks Drive for the start of the listing.
     */
    public FileList getFiles(String userId, String filter, String parentId, Boolean currentFolderOnly) {
        return getFiles(userId, filter, parentId, currentFolderOnly, null);
    }

    /**
     * The same listing; a page token from an earlier page's nextPageToken fetches the page after it.
     */
    protected FileList getFiles(String userId, String filter, String parentId, Boolean currentFolderOnly, String pageToken) {
        if (isEnabled()) {
            try {
                Credential credential = authFlow.loadCredential(userId);
                Drive driveService = getDriveService(credential);
                
                
                // Each call lists at most 250 items and asks for nextPageToken, so
                // getParentFolderId can page through larger folders.
                Drive.Files.List requestList = driveService.files().list()
                        .setFields("nextPageToken, files");
                requestList.setPageSize(250);

                String q = null;
                if (filter != null) {
                    // Example: filter a'b gives name contains 'a\'b'.
                    q = "name contains '" + escapeQueryValue(filter) + "'";
                }
                
                // currentFolderOnly is unboxed here, so null throws NullPointerException. Example:
                // true with parentId null lists root. False with filter x and parentId p drops the
                // parent and searches the whole drive by name. False with no filter keeps p.
                if (currentFolderOnly) {
                    if (parentId == null || parentId.isEmpty()) {
                        parentId = "root";
                    }
                } else {
                    if (filter != null && !filter.isEmpty()) {
                        parentId = null;
                    }
                }
                
                if (parentId != null) {
                    if (q != null) {
                        q = q + " and '" + escapeQueryValue(parentId) + "' in parents";
                    } else {
                        q = "'" + escapeQueryValue(parentId) + "' in parents";
                    }
                }

                // Trashed items are always excluded. Example: filter x and parent p give name
                // contains 'x' and 'p' in parents and trashed=false.
                if (q != null) {
                    q = q + " and trashed=false";
                } else {
                    // With neither a name term nor a parent, the query is only the trashed term,
                    // which lists non-trashed items from anywhere.
                    q = " trashed=false";
                }
                
                requestList.setQ(q);                
                requestList.setPageToken(pageToken);
                return requestList.execute();
            } catch (IOException ioe) {
                handleException(ioe);
                return null; // never reached
            }
        } else {
            return null;
        }
    }

    // Escapes backslashes and single quotes so a value can be placed inside a quoted Drive query term
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would be doubled too. Example: a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Makes two requests, one for size and web view link and one for the bytes. The returned
     * stream is not closed here, so closing it falls to the caller.
     */
    public GoogleDriveContent getFileContent(String userId, String contentId) {
        if (isEnabled()) {
            try {
                Credential credential = authFlow.loadCredential(userId);
                Drive driveService = getDriveService(credential);
                // Drive v3 sends only id, name and mime type unless other fields are asked for.
                File file = driveService.files().get(contentId).setFields("size, webViewLink").execute();
                InputStream is = driveService.files().get(contentId).executeMediaAsInputStream();
                if (is == null) {
                    return null;
                } else {
                    GoogleDriveContent result = new GoogleDriveContent(is, file.getSize());
                    result.setExternalLink(file.getWebViewLink());
                    return result;
                }
            } catch (IOException ioe) {
                handleException(ioe);
                return null; // never reached
            }
        } else {
            return null;
        }
    }

    /**
     * Returns a copy of the file's custom properties, or an empty map when it has none or the
     * integration is disabled.
     */
    public Map<String, Object> getContentMetadata(String userId, String sourceId) {
        if (isEnabled()) {
            try {
                Credential credential = authFlow.loadCredential(userId);
                Drive driveService = getDriveService(credential);
                try {
                    File file = driveService.files().get(sourceId).setFields("properties").execute();
                    if (file.getProperties() != null) {
                        return new HashMap<>(file.getProperties());
                    }
                } catch (IOException ioe) {
                 // The GoogleDriveException thrown here is caught again by the outer catch, logged
                 // a second time and rethrown unchanged, so the type mapped from the original
                 // IOException survives.
                 logger.error("An error occurred with getting content metadata", ioe);
                 handleException(ioe);
                }

                
            } catch (Exception e) {
                logger.error("Error with google drive connection", e);
                handleException(e);
            }

        }
        return Collections.emptyMap();
    }

    /**
     * Uploads each document as a new file through files().create; no existing file is looked up or
     * replaced. The first failure stops the loop and reaches handleException, and documents
     * uploaded before it remain in Drive.
     */
    public void updateOrCreateDocuments(String userId, List<GoogleDriveDocument> documents, String parentId, String destinationFolderName) {
        if (isEnabled()) {
            try {
                Credential credential = authFlow.loadCredential(userId);

                Drive driveService = getDriveService(credential);

                for (GoogleDriveDocument googleDriveDocument : documents) {
                    File body = new File();
                    body.setName(googleDriveDocument.getTitle());
                    body.setDescription("");
                    body.setMimeType(googleDriveDocument.getMimeType());

                    if (googleDriveDocument.getExtraProperties() != null) {
                        body.setProperties(googleDriveDocument.getExtraProperties());
                    }
                    
                    // The destination path is resolved inside the loop, so its folder lookups, and
                    // any folder creation, run again for each document with the same parentId and
                    // destinationFolderName.
                    String realParentId = getParentFolderId(userId, parentId, destinationFolderName);

                    if (realParentId != null && realParentId.length() > 0) {
                        body.setParents(Collections.singletonList(realParentId));
                    }

                    InputStreamContent mediaContent = new InputStreamContent(googleDriveDocument.getMimeType(), googleDriveDocument.getInputStream());
                    
                    try {
                        File file = driveService.files().create(body, mediaContent).execute();
                    } catch (Exception e) {
                        logger.error("An error occurred: ", e);
                        // Rethrown after logging so the outer catch maps it through
                        // handleException.
                        throw e;
                    }
                }

            } catch (Exception e) {
                logger.error("Error with google drive connection", e);
                handleException(e);
            }
        }
    }
    
    /**
     * Walks destinationFolderName one segment at a time from parentId, reusing a folder whose name
     * matches case-insensitively and creating one otherwise; a null or blank name returns parentId
     * unchanged. Example: parentId p and " Reports//Q1 " trim and split into Reports, an empty
     * segment that is skipped, and Q1, giving the id of p/Reports/Q1.
     */
    protected String getParentFolderId(String userId, String parentId, String destinationFolderName) throws IOException {
        String realParentId = parentId;
        
        if (destinationFolderName != null && destinationFolderName.trim().length() > 0) {
            destinationFolderName = destinationFolderName.trim();
            String[] destinationPath = destinationFolderName.split("\\/");

            for (String pathItem : destinationPath) {
                if (pathItem != null && pathItem.trim().length() > 0) {
                    
                    Boolean targetFolderFound = false;
                    
                    // currentFolderOnly true keeps the listing inside realParentId, or inside root
                    // when realParentId is null.
                    FileList folderContent = getFiles(userId, "", realParentId, true);
                    while (folderContent != null && !targetFolderFound) {
                        for (File itemInfo : folderContent.getFiles()) {
                            if (GoogleDriveService.FOLDER_MIME_TYPE.equalsIgnoreCase(itemInfo.getMimeType())) {
                                String folderName = itemInfo.getName();
                                if (folderName.equalsIgnoreCase(pathItem.trim())) {
                                    realParentId = itemInfo.getId();
                                    targetFolderFound = true;
                                    break;
                                }
                            }
                        }
                        String pageToken = folderContent.getNextPageToken();
                        // Paging stops once a match is found or Drive sends no nextPageToken; the
                        // loop also ends if getFiles returns null.
                        folderContent = targetFolderFound || pageToken == null ? null : getFiles(userId, "", realParentId, true, pageToken);
                    }
                    
                    if (!targetFolderFound) {
                        // The new folder's id becomes the parent for the next segment, so later
                        // segments search inside the new folder.
                        realParentId = createFolder(userId, realParentId, pathItem.trim());
                    }

                }
            }

        }
        
        return realParentId;
    }
    
    /**
     * Creates one folder and returns its id; with a null or empty realParentId, the request sets
     * no parent. Errors are logged and rethrown unmapped, leaving the mapping to the caller's
     * handler.
     */
    protected String createFolder(String userId, String realParentId, String name) throws IOException {
        try {
            Credential credential = authFlow.loadCredential(userId);
            Drive driveService = getDriveService(credential);

            File body = new File();
            body.setName(name);
            body.setMimeType(GoogleDriveService.FOLDER_MIME_TYPE);

            if (realParentId != null && realParentId.length() > 0) {
                body.setParents(Collections.singletonList(realParentId));
            }

            File file = driveService.files().create(body).execute();
            return file.getId();

        } catch (Exception e) {
            logger.error("Error with google drive connection", e);
            throw (e);
        }
    }


    /*
     * Takes in the authorisation code from the callback URL of the authorisation step and exchanges it for token data. This data
     * is used to authorise all further API calls.
     */
    public void confirmAuthorization(String userId, String code) {
        // The token request must send the same redirect URI as the authorization URL, so both read
        // the first configured one. The credential stored here is what isAuthorized and the file
        // methods later load for userId.
        if (isEnabled()) {
            GoogleAuthorizationCodeTokenRequest initialTokenRequest = authFlow.newTokenRequest(code);
            initialTokenRequest.setRedirectUri(clientSecrets.getDetails().getRedirectUris().get(0));

            try {
                GoogleTokenResponse tokenResponse = initialTokenRequest.execute();
                authFlow.createAndStoreCredential(tokenResponse, userId);
            } catch (IOException e) {
                handleException(e);
            }
        }
    }

    @PostConstruct
    protected void init() {
        // The property defaults to true, so the integration stays off unless
        // googledrive.web.disabled is set to false; while it is off, transport, secrets and
        // authFlow stay null.
        Boolean googleDriveIsDisabled = env.getProperty("googledrive.web.disabled", Boolean.class, true);
        if (googleDriveIsDisabled) {
            return;
        }

        try {
            httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Not allowed to create http transport for google integration", e);
        } catch (IOException e) {
            throw new RuntimeException("Error while creating http transport for google integration", e);
        }
        jsonFactory = JacksonFactory.getDefaultInstance();
        clientSecrets = createCientSecrets();

        try {
            // The flow asks for the full DRIVE scope, takes its token endpoint from configuration
            // and keeps credentials in the injected data store factory.
            authFlow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, clientSecrets, Collections.singleton(DriveScopes.DRIVE))
                    .setTokenServerUrl(new GenericUrl(clientSecrets.getDetails().getTokenUri()))
                    .setDataStoreFactory(dataStoreFactory).build();
        } catch (IOException e) {
            throw new RuntimeException("Error while creating google auth flow", e);
        }
    }

    /**
     * Builds a new Drive client on each call; googledrive.api.root_url overrides the API root, and
     * Drive.DEFAULT_ROOT_URL is used otherwise.
     */
    protected Drive getDriveService(Credential credential) {
        Drive driveService = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, credential)
                .setRootUrl(env.getProperty("googledrive.api.root_url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Activiti dev").build();
        return driveService;
    }

    /**
     * Every value comes from getRequiredProperty, so a missing googledrive.web key makes init fail
     * with an IllegalStateException when the integration is enabled. Exactly one redirect URI is
     * set, which getAutenticationUrl and confirmAuthorization read at index 0.
     */
    protected GoogleClientSecrets createCientSecrets() {
        GoogleClientSecrets secrets = new GoogleClientSecrets();
        GoogleClientSecrets.Details webDetails = new GoogleClientSecrets.Details();
        secrets.setWeb(webDetails);

        webDetails.setAuthUri(env.getRequiredProperty("googledrive.web.auth_uri"));
        webDetails.setClientSecret(env.getRequiredProperty("googledrive.web.client_secret"));
        webDetails.setTokenUri(env.getRequiredProperty("googledrive.web.token_uri"));
        webDetails.set("client_email", env.getRequiredProperty("googledrive.web.client_email"));
        webDetails.setRedirectUris(Collections.singletonList(env.getRequiredProperty("googledrive.web.redirect_uris")));
        webDetails.set("client_x509_cert_url", env.getRequiredProperty("googledrive.web.client_x509_cert_url"));
        webDetails.setClientId(env.getRequiredProperty("googledrive.web.client_id"));
        webDetails.set("auth_provider_x509_cert_url", env.getRequiredProperty("googledrive.web.auth_provider_x509_cert_url"));
        webDetails.set("javascript_origins", env.getRequiredProperty("googledrive.web.javascript_origins"));

        return secrets;
    }
    
    /**
     * Always throws. A GoogleDriveException is passed on as it is; an invalid_grant token reply maps to
     * TOKEN_REFRESH_FAILED, HTTP 401 to NOT_AUTHENTICATED, HTTP 400 to BAD_REQUEST, and anything else to UNKNOWN.
     */
    protected void handleException(Exception e) {
        // TokenResponseException is tested before GoogleJsonResponseException. A token error other
        // than invalid_grant, or a status such as 403, stays UNKNOWN. Because the method is
        // declared void, callers still need a return statement after calling it.
        GoogleDriveException.ErrorType type = GoogleDriveException.ErrorType.UNKNOWN;
        
        if (e instanceof TokenResponseException) {
            TokenResponseException tre = (TokenResponseException) e;
            if (tre.getDetails() != null && "invalid_grant".equals(tre.getDetails().getError())) {
                type = GoogleDriveException.ErrorType.TOKEN_REFRESH_FAILED;
            }
        } else if (e instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException gjre = (GoogleJsonResponseException) e;
            if (gjre.getStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
                type = GoogleDriveException.ErrorType.NOT_AUTHENTICATED;
                 
            } else if (gjre.getStatusCode() == HttpStatus.BAD_REQUEST.value()) {
                type = GoogleDriveException.ErrorType.BAD_REQUEST;
            }
        }
        
        throw e instanceof GoogleDriveException ? (GoogleDriveException) e : new GoogleDriveException(type, e.getMessage(), e);
    }
    
    
    public boolean isEnabled() {
        // Reread on every call, while the fields built in init exist only if the property was
        // false at startup.
        Boolean googleDriveIsDisabled = env.getProperty("googledrive.web.disabled", Boolean.class, true);
        return !googleDriveIsDisabled;
    }
}
