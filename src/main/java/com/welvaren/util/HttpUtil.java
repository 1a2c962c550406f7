package com.welvaren.util;

import com.welvaren.service.exception.InternalServerErrorException;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriUtils;

/**
 * Utility methods for HTTP clients
 */
public final class HttpUtil {

    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    private HttpUtil() {
    }

    /**
     * A provider holding only what the given one offers the target host, so a host that a redirect
     * reaches is offered nothing. A null provider gives null.
     */
    public static CredentialsProvider scopeCredentialsToHost(CredentialsProvider credentialsProvider, HttpHost targetHost) {
        if (credentialsProvider == null) {
            return null;
        }
        AuthScope targetScope = new AuthScope(targetHost);
        CredentialsProvider scopedProvider = new BasicCredentialsProvider();
        Credentials credentials = credentialsProvider.getCredentials(targetScope);
        if (credentials != null) {
            scopedProvider.setCredentials(targetScope, credentials);
        }
        return scopedProvider;
    }

    /**
     * Both the credentials and the SSL factory are optional.
     */
    public static CloseableHttpClient createHttpClient(URI uri, Credentials credentials) {
        HttpClientBuilder builder = HttpClientBuilder.create();

        if (credentials != null) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // Credentials are scoped to the target URI's host and port; AuthScope.ANY only without a uri.
            AuthScope authScope = uri != null ? new AuthScope(uri.getHost(), uri.getPort()) : AuthScope.ANY;
            credentialsProvider.setCredentials(authScope, credentials);
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }

        // A null uri or a scheme of exactly "https" gets the default SSL factory. The comparison
        // is case-sensitive.
        if (uri == null || StringUtils.equals(uri.getScheme(), "https")) {
            SSLConnectionSocketFactory sslFactory = null;
            try {
                sslFactory = SSLConnectionSocketFactory.getSocketFactory();

            } catch (Exception e) {
                // On failure the client is still built, using the builder's default socket
                // factories.
                logger.warn("Could not configure HTTP client to use SSL", e);
            }

            if (sslFactory != null) {
                builder.setSSLSocketFactory(sslFactory);
            }
        }

        return builder.build();
    }

    /**
     * The multi-argument URI constructor quotes illegal characters, and IDN converts the host to
     * ASCII. It also quotes every "%", so an escape that was already there is given back: "a%20b"
     * stays "a%20b" rather than becoming "a%2520b", and an encoded "&", "=", "/" or "+" stays
     * encoded.
     */
    public static URI encodeURL(String restUrl) {
        try {
            URL url = new URL(restUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            return new URI(uri.toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
        } catch (MalformedURLException | URISyntaxException e) {
            logger.error("could not properly encode URL: " + restUrl, e);
            // Malformed input surfaces as InternalServerErrorException.
            throw new InternalServerErrorException("could not properly encode URL: " + restUrl);
        }
    }

    /**
     * utf-8 encode the given path.
     **/
    public static String encodePath(String path) {
        return UriUtils.encodePath(path, StandardCharsets.UTF_8.toString());
    }

    /**
     * encodes the given path and adds it to the uriBuilder.path.
     * Also takes care of query params and adds them to the uriBuilder.parameters.
     **/
    public static void encodePath(String restUrl, URIBuilder uriBuilder) throws URISyntaxException {
        // Empty or null input leaves the builder unchanged. Query params are added to the builder,
        // and the remaining path is appended to its existing path.
        if (StringUtils.isNotEmpty(restUrl)) {
            uriBuilder.addParameters(getQueryParams(restUrl));
            concatPaths(uriBuilder, removeQueryParams(restUrl));
        }
    }

    /**
     * encodes the path and query params
     **/
    public static URIBuilder createEncodedUriBuilder(String restUrl) throws URISyntaxException {
        // Returns null for empty or null input.
        URIBuilder uriBuilder = null;
        if (StringUtils.isNotEmpty(restUrl)) {
            String encodedUrlWithoutParams = encodePath(removeQueryParams(restUrl));
            uriBuilder = new URIBuilder(encodedUrlWithoutParams);
            uriBuilder.addParameters(getQueryParams(restUrl));
        }
        return uriBuilder;
    }

    /**
     * @return List of encoded query params
     **/
    public static List<NameValuePair> getQueryParams(String url) throws URISyntaxException {
        // Only text after the first '?' counts as the query. It is percent-encoded and then parsed
        // as UTF-8. With no '?' the result is an empty list.
        final int qmIndex = url.indexOf('?');
        if (qmIndex > -1) {
            String encodedParams = encodePath(url.substring(qmIndex + 1));
            return URLEncodedUtils.parse(new URI("?" + encodedParams), StandardCharsets.UTF_8);
        }
        return Collections.emptyList();
    }

    /**
     * removes the query parameters from the url
     **/
    public static String removeQueryParams(String url) {
        final int qmIndex = url.indexOf('?');
        if (qmIndex > -1) {
            return url.substring(0, qmIndex);
        }
        return url;
    }

    /**
     * Concats two url paths and handles the trailing and leading "/" of a path
     **/
    private static void concatPaths(URIBuilder uriBuilder, String restUrl) {

        // handle if the path ends with a "/" and restUrl starts with "/"
        if (StringUtils.isNotEmpty(uriBuilder.getPath()) && uriBuilder.getPath().endsWith("/")
                && StringUtils.isNotEmpty(restUrl) && restUrl.startsWith("/")) {
            restUrl = uriBuilder.getPath().concat(restUrl.substring(1));
        } else if (StringUtils.isNotEmpty(uriBuilder.getPath())) { // just concat them

            // ensure that a "/" is between the two path strings
            if (StringUtils.isNotEmpty(restUrl) && !uriBuilder.getPath().endsWith("/") && !restUrl.startsWith("/")) {
                restUrl = "/" + restUrl;

            }
            restUrl = uriBuilder.getPath().concat(restUrl);

        }
        uriBuilder.setPath(restUrl);
    }
}
