/*
 * Runs an OAuth2 authorization-code flow against an identity service and keeps the resulting
 * tokens per user and service id through SSOAuthRepository. init reads the client settings only
 * when alfresco.content.sso.enabled is true. Otherwise the configuration stays null,
 * getAuthenticationUrl returns null and isEnabled reports false. A caller first sends the user to
 * getAuthenticationUrl, then passes the returned code to storeAccessToken, which exchanges it and
 * saves the token; getUserAuthToken later loads the stored token and refreshes it when it is close
 * to expiring. Both the code exchange and the refresh post form parameters through fetchToken and
 * getTokenCollection.
 */
package com.welvaren.service.runtime.integration.alfresco;

import com.welvaren.alfrescoconnector.AuthToken;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.welvaren.security.SecurityUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.UriUtils;

@Service
public class SSOApiService {

  @Autowired
  protected SSOAuthRepository ssoAuthRepository;

  @Autowired
  protected Environment env;

  protected AlfrescoContentSSOConfiguration alfrescoContentSsoConfiguration;

  @PostConstruct
  protected void init() {
    // The flag defaults to false. The seven SSO properties are required, and a missing one fails
    // startup, only when it is set.
    boolean ssoIsEnabled = env.getProperty("alfresco.content.sso.enabled", Boolean.class, false);
    if (!ssoIsEnabled) {
      return;
    }
    alfrescoContentSsoConfiguration = new AlfrescoContentSSOConfiguration();
    alfrescoContentSsoConfiguration.setClientId(env.getRequiredProperty("alfresco.content.sso.client_id"));
    alfrescoContentSsoConfiguration.setClientSecret(env.getRequiredProperty("alfresco.content.sso.client_secret"));
    alfrescoContentSsoConfiguration.setScope(env.getRequiredProperty("alfresco.content.sso.scope"));
    alfrescoContentSsoConfiguration.setRealm(env.getRequiredProperty("alfresco.content.sso.realm"));
    alfrescoContentSsoConfiguration.setAuthUri(env.getRequiredProperty("alfresco.content.sso.auth_uri"));
    alfrescoContentSsoConfiguration.setTokenUri(env.getRequiredProperty("alfresco.content.sso.token_uri"));
    alfrescoContentSsoConfiguration.setRedirectUri(env.getRequiredProperty("alfresco.content.sso.redirect_uri"));
  }

  /**
   * The service id is appended to the redirect URI so it comes back with the code. It is encoded
   * first because the whole redirect URI is then encoded again as one parameter value.
   */
  public String getAuthenticationUrl(String serviceId) {

    String encodedServiceId = encodeValue(serviceId);

    return Optional.ofNullable(alfrescoContentSsoConfiguration).map(ssoContentConfiguration -> {
      try {
        URIBuilder b = new URIBuilder(ssoContentConfiguration.getAuthUri());
        b.addParameter("client_id", ssoContentConfiguration.getClientId());
        // exchangeCodeForAccessToken rebuilds this exact redirect URI, including the encoded
        // serviceId. OAuth2 requires the token request's redirect_uri to match the authorization
        // request's, so the two must stay identical.
        b.addParameter("redirect_uri", ssoContentConfiguration.getRedirectUri() + "?serviceId=" + encodedServiceId);
        // scope is sent only when it is non-blank, while login=false and response_type=code are
        // always added.
        Optional.ofNullable(ssoContentConfiguration.getScope()).filter(StringUtils::isNotBlank).ifPresent(scope -> b.addParameter("scope", scope));
        b.addParameter("login", "false");
        b.addParameter("response_type", "code");
        return b.toString();
      } catch (URISyntaxException e) {
        // Raised when the configured auth URI cannot be parsed.
        throw new RuntimeException("There is an error while calculating the authentication URL.");
      }
    }).orElse(null);
  }

  /**
   * Works only when SSO is enabled, because the exchange reads the configuration. The encoded id
   * is used only inside the redirect URI, while the raw id keys the stored account. The token is
   * tagged with the current user's id because SSOAuthRepository finds the owner from that id.
   */
  public void storeAccessToken(String serviceId, String code) {
    String encodedServiceId = encodeValue(serviceId);
    AuthToken authToken = exchangeCodeForAccessToken(code, encodedServiceId);
    authToken.setUser(SecurityUtils.getCurrentUserId());
    ssoAuthRepository.saveAuthToken(serviceId, authToken);
  }

  /**
   * REQUIRES_NEW commits a refreshed token in its own transaction, independent of the caller's.
   */
  @Transactional(value = "activitiTransactionManager", propagation = Propagation.REQUIRES_NEW)
  public AuthToken getUserAuthToken(String serviceId, Long userId) {
    AuthToken authToken = ssoAuthRepository.getTokenForUser(serviceId, userId);
    if (authToken == null) {
      throw new AlfrescoConnectorException(
              AlfrescoConnectorException.ExceptionType.NO_AUTH_FOR_USER,
              "There is no Identity service account for the current user");
    }
    // The token is refreshed when it expires within the next minute. With 30 seconds left, now
    // plus 60 seconds is after expiry, so it is refreshed; with 90 seconds left it is returned
    // unchanged.
    if (getRefreshDateForToken().after(authToken.getExpiryDate())) {
      // refreshToken fills the same AuthToken in place, so its user id carries over into the save.
      authToken = refreshToken(authToken);
      ssoAuthRepository.saveAuthToken(serviceId, authToken);
    }

    return authToken;
  }

  public Boolean isEnabled() {
    return alfrescoContentSsoConfiguration != null;
  }

  private String encodeValue(String value) {
    // Encodes every character outside the unreserved set, so the value survives as one query parameter.
    return UriUtils.encode(value, StandardCharsets.UTF_8.toString());
  }

  /**
   * Now plus one minute, the margin used to refresh tokens before they actually expire.
   */
  private Date getRefreshDateForToken() {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.MINUTE, 1);
    return cal.getTime();
  }

  /**
   * serviceId arrives already encoded, so the redirect URI matches the one sent by
   * getAuthenticationUrl.
   */
  private AuthToken exchangeCodeForAccessToken(String code, String serviceId) throws AlfrescoConnectorException {
    HttpPost post = new HttpPost(alfrescoContentSsoConfiguration.getTokenUri());
    List<NameValuePair> params = getParamsForAccessToken(code, alfrescoContentSsoConfiguration.getClientId(), alfrescoContentSsoConfiguration.getClientSecret(), alfrescoContentSsoConfiguration.getRedirectUri()+"?serviceId="+serviceId);
    AuthToken authToken = new AuthToken();
    return fetchToken(authToken, post, params);
  }

  private AuthToken refreshToken(AuthToken authToken) {
    HttpPost post = new HttpPost(alfrescoContentSsoConfiguration.getTokenUri());
    List<NameValuePair> params = getParamsForRefreshToken(authToken.getRefreshToken(), alfrescoContentSsoConfiguration.getClientId(), alfrescoContentSsoConfiguration.getClientSecret());
    return fetchToken(authToken, post, params);
  }

  /**
   * Overwrites access and refresh token on the given object and sets expiry to now plus expires_in
   * seconds; for example, 300 means five minutes from now. The user already set on the token is
   * kept.
   */
  private AuthToken fetchToken(AuthToken token, HttpPost post, List<NameValuePair> params) {
    try {
      post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.BAD_REQUEST, "", e);
    }

    AuthTokenResponse tokenCollection = getTokenCollection(post);
    token.setAccessToken(tokenCollection.getAccessToken());
    token.setRefreshToken(tokenCollection.getRefreshToken());
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, tokenCollection.getExpiresIn());
    token.setExpiryDate(calendar.getTime());
    return token;
  }

  /**
   * Form body for the refresh_token grant, with the client credentials sent in the body.
   */
  private List<NameValuePair> getParamsForRefreshToken(String refreshToken, String clientId, String clientSecret) {
    return Arrays.asList(
            new BasicNameValuePair("grant_type", "refresh_token"),
            new BasicNameValuePair("refresh_token", refreshToken),
            new BasicNameValuePair("client_id", clientId),
            new BasicNameValuePair("client_secret", clientSecret));
  }

  /**
   * Form body for the authorization_code grant. redirect_uri must equal the one used when the code
   * was issued.
   */
  private List<NameValuePair> getParamsForAccessToken(String code, String clientId, String clientSecret, String redirectUri) {
    return Arrays.asList(
            new BasicNameValuePair("grant_type", "authorization_code"),
            new BasicNameValuePair("client_secret", clientSecret),
            new BasicNameValuePair("client_id", clientId),
            new BasicNameValuePair("code", code),
            new BasicNameValuePair("redirect_uri", redirectUri)
    );
  }

  /**
   * A 2xx body is read as AuthTokenResponse. A 400 whose body mentions an expired refresh token
   * becomes REFRESH_FAILED, any other 400 becomes BAD_REQUEST, and any other status or IO failure
   * becomes UNEXPECTED. try-with-resources closes the client after the handler has read the
   * response.
   */
  private AuthTokenResponse getTokenCollection(HttpPost post) {
    try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

      return httpclient.execute(post, (ResponseHandler<AuthTokenResponse>) response -> {

        ObjectMapper mapper = new ObjectMapper();
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
          return mapper.readValue(response.getEntity().getContent(), AuthTokenResponse.class);
        } else {
          if (status == 400) {
            String errorMessage = EntityUtils.toString(response.getEntity());
            if(errorMessage.contains("Refresh token expired")) {
              throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.REFRESH_FAILED, String.format("Unexpected response status: %d. Caused by: %s", status, errorMessage));
            }
            throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.BAD_REQUEST, String.format("Unexpected response status: %d. Caused by: %s", status, errorMessage));
          }
          throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.UNEXPECTED, String.format("Unexpected response status: %d. Caused by: %s", status, EntityUtils.toString(response.getEntity())));
        }
      });
    } catch (IOException e) {
      throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.UNEXPECTED, e.getMessage(), e);
    }
  }

}
