/*
 * Builds Box OAuth2 connections for users and uses them to resolve folder paths. init() loads the
 * OAuth client settings from the Spring Environment into clientSecrets, which every other method
 * reads, so they need box.disabled set to false. getAuthenticationUrl() starts the
 * authorization-code flow, confirmAuthorization() trades the returned code for tokens and stores
 * them per user, and getBoxApiConnection() rebuilds a connection from the stored tokens,
 * refreshing and saving them when they are stale. withUrls() applies the configured endpoints to
 * each connection created here.
 */
package com.welvaren.service.runtime.integration.box;

import com.welvaren.boxconnector.AuthToken;
import com.welvaren.boxconnector.exception.BoxException;
import com.welvaren.boxconnector.oauth2.BoxClientSecrets;
import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BoxApiService {
  private final Logger logger = LoggerFactory.getLogger(BoxService.class);
  
  @Autowired
  protected DefaultBoxAuthRepository boxAuthRepository;
  
  @Autowired
  protected Environment env;
  protected BoxClientSecrets clientSecrets;
  
  @PostConstruct
  protected void init() {
    // The default is true, so unless box.disabled is set to false the method returns early and
    // clientSecrets stays null.
    Boolean boxIsDisabled = env.getProperty("box.disabled", Boolean.class, true);
    if(boxIsDisabled) {
      return;
    }
    clientSecrets = new BoxClientSecrets();
    BoxClientSecrets.Details webDetails = new BoxClientSecrets.Details();
    clientSecrets.setWeb(webDetails);
    
    webDetails.setAuthUri(env.getRequiredProperty("box.web.auth_uri"));
    webDetails.setClientId(env.getRequiredProperty("box.web.client_id"));
    webDetails.setClientSecret(env.getRequiredProperty("box.web.client_secret"));
    webDetails.setTokenUri(env.getRequiredProperty("box.web.token_uri"));
    webDetails.setRedirectUri(env.getRequiredProperty("box.web.redirect_uris"));
  }
  
  public String getAuthenticationUrl() {
    try {
      // Produces authUri?client_id=...&redirect_uri=...&response_type=code, with URIBuilder
      // encoding each parameter value.
      URIBuilder b = new URIBuilder(clientSecrets.getWeb().getAuthUri());
      b.addParameter("client_id", clientSecrets.getWeb().getClientId());
      b.addParameter("redirect_uri", clientSecrets.getWeb().getRedirectUri());
      b.addParameter("response_type", "code");
      return b.toString();
      
    } catch (URISyntaxException e) {
      throw new RuntimeException("There is an error while calculating the authentication URL.");
    }
  }
  
  public void confirmAuthorization(Long userId, String authorizationCode) {
    // No tokens exist yet, so null access and refresh tokens are passed and authenticate() fills
    // them from the authorization code.
    BoxAPIConnection api = withUrls(new BoxAPIConnection(clientSecrets.getWeb().getClientId(), clientSecrets.getWeb().getClientSecret(), null, null));
    api.authenticate(authorizationCode);
    
    AuthToken token = new AuthToken();
    token.setAccessToken(api.getAccessToken());
    token.setRefreshToken(api.getRefreshToken());
    token.setUser(userId);
    
    Calendar expires = Calendar.getInstance();
    // getExpires() is in milliseconds and is added as seconds, e.g. 3600000 becomes 3600 seconds,
    // giving an expiry one hour from now.
    expires.add(Calendar.SECOND, (int)api.getExpires()/1000);
    token.setExpiryDate(expires.getTime());
    
    boxAuthRepository.saveAuthToken(token);
  }
  
  /**
   * REQUIRES_NEW runs this in its own transaction on the named manager, so a refreshed token saved
   * here is committed apart from the caller's transaction.
   */
  @Transactional(value = "activitiTransactionManager", propagation = Propagation.REQUIRES_NEW)
  public BoxAPIConnection getBoxApiConnection(Long userId) {
    
    AuthToken authToken = boxAuthRepository.getTokenForUser(userId);
    if (authToken == null) {
      throw new BoxException(BoxException.ErrorType.NOT_AUTHENTICATED, "There is no Box account for the current user");
    }
    BoxAPIConnection api = withUrls(new BoxAPIConnection(clientSecrets.getWeb().getClientId(), clientSecrets.getWeb().getClientSecret(), authToken.getAccessToken(), authToken.getRefreshToken()));
    // Auto-refresh is off so that every refresh happens in the code below, where the new tokens
    // are written back to the repository.
    api.setAutoRefresh(false);
    api.setExpires(authToken.getExpiryDate().getTime());
        
    if(api.needsRefresh()) {
            // On a 400 or 401 response the stored token is re-read and the refresh
            // is retried up to three times before giving up.
      try{
        api.refresh();
        String newAccessToken = api.getAccessToken();
        String newRefreshToken = api.getRefreshToken();
        Calendar expireCal = Calendar.getInstance();
        expireCal.setTimeInMillis(api.getLastRefresh());
        // The new expiry is the refresh time plus the lifetime in milliseconds, e.g. a refresh at
        // time T with getExpires() of 3600000 gives T plus one hour.
        expireCal.add(Calendar.MILLISECOND, (int)api.getExpires());
        
        authToken.setAccessToken(newAccessToken);
        authToken.setRefreshToken(newRefreshToken);
        authToken.setExpiryDate(expireCal.getTime());
        boxAuthRepository.saveAuthToken(authToken);
        
      }catch(BoxAPIException e) {
        
        if (e.getResponseCode() == 400 || e.getResponseCode() == 401){
          boolean retrySuccessful = false;
          // Each pass waits a second and re-reads the stored token, so a token saved in the
          // meantime that no longer needs refresh is used as is; failures inside a pass are
          // swallowed and only the original exception is reported after the third pass.
          for(int i=0; i<3; i++){
            try {
              Thread.sleep(1000);
            } catch (InterruptedException sleepException) {
              logger.error("Error sleeping for refresh BOX token", sleepException);
              // The interrupt flag is restored before aborting, so the caller can still see the
              // interruption.
              Thread.currentThread().interrupt();
              throw new BoxException(BoxException.ErrorType.TOKEN_REFRESH_FAILED, "Error refreshing token", e);
            }
            authToken = boxAuthRepository.getTokenForUser(userId);
            
            if (authToken == null) {
              throw new BoxException(BoxException.ErrorType.NOT_AUTHENTICATED, "There is no Box account for the current user");
            }
            api = withUrls(new BoxAPIConnection(clientSecrets.getWeb().getClientId(), clientSecrets.getWeb().getClientSecret(), authToken.getAccessToken(), authToken.getRefreshToken()));
            api.setAutoRefresh(false);
            api.setExpires(authToken.getExpiryDate().getTime());
            
            if (!api.needsRefresh()){
              retrySuccessful = true;
              break;
            }
            try{
              api.refresh();
              String newAccessToken = api.getAccessToken();
              String newRefreshToken = api.getRefreshToken();
              Calendar expireCal = Calendar.getInstance();
              expireCal.setTimeInMillis(api.getLastRefresh());
              expireCal.add(Calendar.MILLISECOND, (int)api.getExpires());
              
              authToken.setAccessToken(newAccessToken);
              authToken.setRefreshToken(newRefreshToken);
              authToken.setExpiryDate(expireCal.getTime());
              boxAuthRepository.saveAuthToken(authToken);
              retrySuccessful = true;
              
              break;
              
            }catch(Throwable t){
              // ignore...retry
            }
          }
          if(!retrySuccessful) {
            throw new BoxException(BoxException.ErrorType.TOKEN_REFRESH_FAILED, "Error refreshing token", e);
          }
          
        } else {
          throw new BoxException(BoxException.ErrorType.UNKNOWN, "Unknow error refreshing token", e);
        }
                
            } catch (Throwable t) {
              throw new BoxException(BoxException.ErrorType.UNKNOWN, "Unknow error refreshing token", t);
            }
    }
    return api;
  }
  
  /**
   * Hands the token URL and the box.api.base_url and box.api.upload_url settings to the connection;
   * an unset URL setting keeps the SDK's own address.
   */
  protected BoxAPIConnection withUrls(BoxAPIConnection api) {
    api.setTokenURL(clientSecrets.getWeb().getTokenUri());
    api.setBaseURL(env.getProperty("box.api.base_url", api.getBaseURL()));
    api.setBaseUploadURL(env.getProperty("box.api.upload_url", api.getBaseUploadURL()));
    return api;
  }

  /**
   * Walks a slash-separated path below parentFolder, e.g. "Reports/Q1" looks for a folder named
   * "reports" in any case, creates it if absent, then does the same for "Q1" inside it; a null
   * name returns parentFolder.
   */
  public BoxFolder getDestinationFolder(BoxAPIConnection api, BoxFolder parentFolder, String destinationFolderName) {
    BoxFolder targetFolder = parentFolder;
    if (destinationFolderName != null){
      destinationFolderName = destinationFolderName.trim();
      String[] destinationPath = destinationFolderName.split("\\/");
      for(String pathItem : destinationPath){
        // Blank segments, such as those from a leading slash or "a//b", are skipped rather than
        // creating unnamed folders.
        if(pathItem != null && pathItem.trim().length() > 0){
          Boolean targetFolderFound = false;
          Iterator<BoxItem.Info> folderContent = targetFolder.iterator();
          while (folderContent.hasNext()) {
            BoxItem.Info itemInfo = folderContent.next();
            // Only folders are matched, so a file with the same name is ignored, and the first
            // folder whose name matches ends the search.
            if(itemInfo instanceof BoxFolder.Info) {
              BoxFolder.Info folderInfo = (BoxFolder.Info) itemInfo;
              String folderName = folderInfo.getName();
              if(folderName.equalsIgnoreCase(pathItem.trim())){
                targetFolder = new BoxFolder(api, folderInfo.getID());
                targetFolderFound = true;
                break;
              }
            }
          }
          if(!targetFolderFound){
            BoxFolder.Info targetFolderInfo = targetFolder.createFolder(pathItem.trim());
            targetFolder = new BoxFolder(api, targetFolderInfo.getID());
          }
        }
      }
    }
    return targetFolder;
  }
}
