/*
 * Manages stored endpoint configurations and their basic-auth credentials, and test-calls a REST
 * endpoint described by them. The CRUD methods go through the two repositories and stamp the
 * acting user and time on each record. Passwords are passed through encrypt before they are saved.
 * checkEndpoint drives the call path: it loads the optional configuration, builds credentials, and
 * composes the URI, filling ${...} placeholders from urlValues. It then builds the request with
 * query parameters or a JSON body plus headers, and sends it with preemptive basic auth. Status,
 * reason phrase and parsed JSON body go into an EndpointCheckResultRepresentation; failures become
 * an error result rather than an exception, and a built client is closed afterwards.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.EndpointBasicAuth;
import com.welvaren.domain.idm.EndpointConfiguration;
import com.welvaren.domain.idm.EndpointProtocol;
import com.welvaren.domain.idm.User;
import com.welvaren.model.editor.EndpointCheckResultRepresentation;
import com.welvaren.model.editor.kickstart.TypedValueObject;
import com.welvaren.repository.idm.EndpointBasicAuthRepository;
import com.welvaren.repository.idm.EndpointConfigurationRepository;
import com.welvaren.service.api.EndpointService;
import com.welvaren.service.common.SecureKeyCipherService;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.util.HttpUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.activiti.engine.ActivitiException;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean endpointService; collaborators arrive by field injection or
 * through the two setters at the end.
 */
@Service("endpointService")
public class EndpointServiceImpl implements EndpointService {
    
    private static final Logger logger = LoggerFactory.getLogger(EndpointServiceImpl.class);
    
    @Autowired
    protected EndpointBasicAuthRepository basicAuthRepository;
    
    @Autowired
    protected EndpointConfigurationRepository configurationRepository;
    
    /**
     * Injected mapper used to serialise POST and PUT bodies and to parse response bodies;
     * createJSONRequestObject builds its JSON with a separate local ObjectMapper.
     */
    @Autowired
    protected ObjectMapper objectMapper;
    
    /**
     * Encrypts basic-auth passwords before they are saved and decrypts them when credentials are
     * built for a call.
     */
    @Autowired
    protected SecureKeyCipherService secureKeyCipherService;

	@Override
	public EndpointCheckResultRepresentation checkEndpoint(final String httpMethod, 
														   final Long endpointConfigurationId, 
														   final String restUrl,
														   final List<TypedValueObject> urlValues,
														   final List<TypedValueObject> requestValues,
														   final List<TypedValueObject> requestHeaderValues) {
		// Same as the full overload with a null template, so a POST or PUT body, if any, is built
		// as a flat object from requestValues.
		return checkEndpoint(httpMethod, endpointConfigurationId, restUrl, urlValues, requestValues, null, requestHeaderValues);
	}
    
	@Override
	public EndpointCheckResultRepresentation checkEndpoint(final String httpMethod, 
														   final Long endpointConfigurationId, 
														   final String restUrl,
														   final List<TypedValueObject> urlValues,
														   final List<TypedValueObject> requestValues,
														   final String requestMappingJSONTemplate,
														   final List<TypedValueObject> requestHeaderValues) {
		
		EndpointCheckResultRepresentation result = null;
		
        HttpRequestBase httpRequest = null;
        CloseableHttpClient httpClient = null;
        try {
            EndpointConfiguration endpointConfiguration = null;
            // The configuration is optional: without an id, restUrl supplies the whole URL. An id
            // that finds nothing makes getEndpointConfiguration throw NotFoundException, which the
            // catch below reports as an error result.
            if (endpointConfigurationId != null) {
                endpointConfiguration = getEndpointConfiguration(endpointConfigurationId);
            }
            // Null when there is no configuration, no linked basic auth, or the basic auth lacks a
            // username or password; the request then goes out without client-managed credentials.
            CredentialsProvider credentialsProvider = createCredentialsProvider(endpointConfiguration);
            URI endpointURI = composeURI(endpointConfiguration, restUrl, urlValues);
            httpRequest = createHttpRequest(endpointURI, 
            								httpMethod,
            								requestValues,
            								requestMappingJSONTemplate,
            								requestHeaderValues);

            // The scheme of the final request URI decides whether the system SSL socket factory is
            // installed.
            httpClient = createHttpClient(httpRequest.getURI().getScheme(), credentialsProvider);
            result = executeHttpRequest(httpClient, httpRequest, credentialsProvider);
        } catch (Exception e) {
            // Failures while loading the configuration, composing the URI or building the request
            // land here, e.g. a missing placeholder value or an unknown HTTP method; the caller
            // gets a result carrying only the message.
            logger.info("error while creating http client: ", e);
            result = new EndpointCheckResultRepresentation("error while creating http client: " + e.getMessage());
        } finally {
            // executeHttpRequest has already copied what it needs into the result, so closing
            // afterwards loses nothing; a close failure is only logged and cannot replace the
            // result.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    logger.debug("Could not close httpclient.", e);
                }
            }
        }
        return result;
    }
	

    @Override
    public EndpointBasicAuth getBasicAuthById(Long id) {
        // Returns null rather than throwing when the id is unknown.
        return basicAuthRepository.findById(id).orElse(null);
    }

    @Override
    public List<EndpointBasicAuth> getBasicAutsForTenant(Long tenantId) {
        return basicAuthRepository.findByTenantId(tenantId);
    }

    @Override
    public EndpointBasicAuth updateBasicAuth(Long id, Long tenantId, String name, String username, String password, User currentUser) {

        EndpointBasicAuth currentBasicAuth = basicAuthRepository.findById(id).orElse(null);
        // All checks run before any field changes, so a rejected update leaves the entity
        // untouched.
        if (currentBasicAuth == null) {
            throw new BadRequestException("Refered Basic Auth is invalid");
        }

        if (username == null) {
            throw new BadRequestException("Username is required");
        }

        currentBasicAuth.setName(name);
        currentBasicAuth.setUsername(username);
        
        // A null or empty password keeps the stored encrypted password, so name and username can
        // be changed without resupplying it.
        if (!StringUtils.isEmpty(password)) {
            currentBasicAuth.setPassword(encrypt(password));
        }
        currentBasicAuth.setLastUpdated(new Date()); 
        currentBasicAuth.setLastUpdatedBy(currentUser);
        return basicAuthRepository.save(currentBasicAuth);
    }

    @Override
    public void deleteBasicAuth(Long id, User user) {

        EndpointBasicAuth currentBasicAuth = basicAuthRepository.findById(id).orElse(null);
        if (currentBasicAuth == null) {
            throw new BadRequestException("Refered Basic Auth Configuration is invalid");
        }

        // Soft delete: the record stays in the repository, marked with deletion time and user.
        currentBasicAuth.setDeleted(new Date());      
        currentBasicAuth.setDeletedBy(user);
        basicAuthRepository.save(currentBasicAuth);
    }

    @Override
    public EndpointBasicAuth createBasicAuth(Long tenantId, String name, String username, String password, User currentUser) {

        EndpointBasicAuth basicAuth = new EndpointBasicAuth();
        basicAuth.setTenantId(tenantId);
        basicAuth.setName(name);
        basicAuth.setUsername(username);
        // The password is encrypted before the first save, so the repository receives the cipher
        // service's output rather than the given text.
        basicAuth.setPassword(encrypt(password));
        basicAuth.setCreated(new Date());
        basicAuth.setCreatedBy(currentUser);

        return basicAuthRepository.save(basicAuth);
    }

    @Override
    public EndpointConfiguration getConfigurationById(Long id) {
        // Null for an unknown id; getEndpointConfiguration turns that null into NotFoundException
        // on the call path.
        return configurationRepository.findById(id).orElse(null);
    }

    @Override
    public EndpointConfiguration getConfigurationByName(String name) {
        return configurationRepository.findByName(name);
    }

    @Override
    public List<EndpointConfiguration> getConfigurationsForTenant(Long tenantId) {
        return configurationRepository.findByTenantId(tenantId);
    }

    @Override
    public EndpointConfiguration updateConfiguration(Long id, Long tenantId, String name, String protocol, String host, String port, String path, Long basicAuthId, User currentUser) {
    	// Delegates with null request headers, so this overload also clears any headers stored on
    	// the configuration.
    	return updateConfiguration(id, tenantId, name, protocol, host, port, path, basicAuthId, currentUser, null);
    }
    
    @Override
    public EndpointConfiguration updateConfiguration(Long id, Long tenantId, String name, String protocol, String host, String port, String path, Long basicAuthId, User currentUser, String requestHeaders) {

        EndpointBasicAuth endpointBasicAuth = null;
        // A null basicAuthId is allowed and unlinks any basic auth; a non-null id must resolve, or
        // the update is rejected before anything changes.
        if (basicAuthId != null) {
            endpointBasicAuth = basicAuthRepository.findById(basicAuthId).orElse(null);
            if(endpointBasicAuth == null) {
                throw new BadRequestException("Refered Endpoint Basic Auth is invalid");
            }
        }

        EndpointConfiguration currentConfiguration = configurationRepository.findById(id).orElse(null);
        if (currentConfiguration == null) {
            throw new BadRequestException("Refered Endpoint Configuration is invalid");
        }

        if (protocol == null) {
            throw new BadRequestException("Protocol must be specified");
        }

        currentConfiguration.setName(name);
        // protocol is upper-cased before the EndpointProtocol.valueOf lookup, so the match ignores
        // case; a name with no matching constant makes valueOf throw IllegalArgumentException.
        currentConfiguration.setProtocol(EndpointProtocol.valueOf(protocol.toUpperCase()));
        currentConfiguration.setHost(host);
        currentConfiguration.setPort(port);
        currentConfiguration.setPath(path);              
        currentConfiguration.setBasicAuth(endpointBasicAuth);
        currentConfiguration.setLastUpdatedBy(currentUser);
        currentConfiguration.setLastUpdated(new Date());
        // The headers string is stored as given; nothing here parses or validates it.
        currentConfiguration.setRequestHeaders(requestHeaders);
        return configurationRepository.save(currentConfiguration);
    }

    @Override
    public void deleteConfiguration(Long id, User user) {

        EndpointConfiguration currentEndpointConfiguration = configurationRepository.findById(id).orElse(null);
        if (currentEndpointConfiguration == null) {
            throw new BadRequestException("Refered Endpoint Configuration is invalid");
        }

        currentEndpointConfiguration.setDeleted(new Date());      
        currentEndpointConfiguration.setDeletedBy(user);
        configurationRepository.save(currentEndpointConfiguration);
    }

    @Override
    public EndpointConfiguration createConfiguration(Long tenantId, String name, String protocol, String host, String port, String path, Long basicAuthId, User user) {
    	// Delegates with null request headers.
    	return createConfiguration(tenantId, name, protocol, host, port, path, basicAuthId, user, null);
    }
    
    @Override
    public EndpointConfiguration createConfiguration(Long tenantId, String name, String protocol, String host, String port, String path, Long basicAuthId, User user, String requestHeaders) {

        EndpointBasicAuth endpointBasicAuth = null;
        if(basicAuthId != null) {
            endpointBasicAuth = basicAuthRepository.findById(basicAuthId).orElse(null);
            if(endpointBasicAuth == null) {
                throw new BadRequestException("Refered Endpoint Basic Auth is invalid");
            }
        }

        EndpointConfiguration configuration = new EndpointConfiguration();
        configuration.setTenantId(tenantId);
        configuration.setName(name);
        // Same upper-cased EndpointProtocol lookup as in updateConfiguration.
        configuration.setProtocol(EndpointProtocol.valueOf(protocol.toUpperCase()));
        configuration.setHost(host);
        configuration.setPort(port);
        configuration.setPath(path);
        configuration.setBasicAuth(endpointBasicAuth);
        configuration.setCreatedBy(user);
        configuration.setCreated(new Date());    
        configuration.setRequestHeaders(requestHeaders);

        return configurationRepository.save(configuration);
    }
    
    @Override
    public void deleteAllEndpointsForTenant(Long tenantId) {
        // Configurations hold references to basic-auth records, so they are removed first and no
        // configuration is left pointing at a removed basic auth.
        configurationRepository.deleteByTenantId(tenantId);
        basicAuthRepository.deleteByTenantId(tenantId);
    }
    
    @Override
    public String getDecryptedBasicAuthPassword(String encryptedPassword) {
        // Passes the stored encrypted value straight to the cipher service;
        // createCredentialsProvider calls this just before building credentials.
        return decrypt(encryptedPassword);
    }
	  
    /**
     * Both a null id and an id with no stored configuration end in NotFoundException, so callers
     * never get null back.
     */
    protected EndpointConfiguration getEndpointConfiguration(final Long endpointConfigurationId) {
    	EndpointConfiguration endpointConfiguration = null;
      	
      	if (endpointConfigurationId != null) {
    		endpointConfiguration  = getConfigurationById(endpointConfigurationId);
      	}
    	if (endpointConfiguration  == null) {
    	    throw new NotFoundException("no endpoint configuration found for id: "+endpointConfigurationId);          
    	}    
    	return endpointConfiguration;
    }
		
	/**
	 * For https it takes the JVM's system SSL socket factory; a failure there only logs a warning
	 * and the builder's default is used instead. useSystemProperties makes the builder honour JVM
	 * properties such as proxy and SSL settings.
	 */
	protected CloseableHttpClient createHttpClient(final String scheme,
			                                       final CredentialsProvider credentialsProvider) {
		SSLConnectionSocketFactory sslsf = null;
		if(StringUtils.equals(scheme, "https")) {
		    try {	
				sslsf = SSLConnectionSocketFactory.getSystemSocketFactory();
		    }
			catch (final Exception e) {
				logger.warn("Could not configure HTTP client to use SSL", e);
			}
		}
		
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		// The provider is set as the client default here and again per request in
		// createHttpClientContext; HttpClient uses the context's provider when the context has
		// one.
		if (credentialsProvider != null) {
			httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
		}
		if (sslsf != null) {
			httpClientBuilder.setSSLSocketFactory(sslsf);
		}
		return httpClientBuilder.useSystemProperties().build();   
	}
		
	/**
	 * Returns null unless a configuration with a linked basic auth has both a non-empty username
	 * and a non-empty stored password; in that case it decrypts the password and builds a provider
	 * from it.
	 */
	protected CredentialsProvider createCredentialsProvider(final EndpointConfiguration endpointConfiguration) {
		if ((endpointConfiguration != null) && (endpointConfiguration.getBasicAuth() != null)) {
			final EndpointBasicAuth endpointBasicAuth = endpointConfiguration.getBasicAuth();
			if(StringUtils.isEmpty(endpointBasicAuth.getUsername()) || StringUtils.isEmpty(endpointBasicAuth.getPassword())) {
				logger.warn("basic auth configuration present but without required data for endpoint: "+endpointConfiguration.getId());
				return null;
			}
			return  createCredentialsProvider(endpointBasicAuth.getUsername(), getDecryptedBasicAuthPassword(endpointBasicAuth.getPassword()));          
		}
		return null;
	}
		
	protected CredentialsProvider createCredentialsProvider(final String userName, final String dycreptedPassword) {   	
		final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY offers the credentials for any host, realm and scheme;
		// createHttpClientContext later hands this provider, with the target host, to
		// HttpUtil.scopeCredentialsToHost.
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, dycreptedPassword));
		return credentialsProvider;    
	}
	
	/**
	 * Builds the URI in one of three ways. With a configuration, scheme, host, port and path come
	 * from it, and restUrl follows the configured path, or stands alone when the configuration has
	 * no path. Without a configuration, restUrl is the whole URL. In each case ${...} placeholders
	 * in restUrl are filled first; checkEndpoint passes urlValues as requestValues.
	 */
	protected URI composeURI(final EndpointConfiguration endpointConfiguration, 
			final String restUrl, 
            final List<TypedValueObject> requestValues) throws URISyntaxException {
		URIBuilder uriBuilder = null;
	  if (endpointConfiguration != null) {
	    uriBuilder = new URIBuilder();
	    
	    if (endpointConfiguration.getProtocol() != null) {
	      uriBuilder.setScheme(endpointConfiguration.getProtocol().getProtocol());
	    }
	    if (StringUtils.isNotEmpty(endpointConfiguration.getHost())) {
	      uriBuilder.setHost(endpointConfiguration.getHost());
	    }
	    if (StringUtils.isNotEmpty(endpointConfiguration.getPort())) {
	        // The port is stored as text; a non-numeric value makes Integer.valueOf throw
	        // NumberFormatException, which checkEndpoint reports as an error result.
	        uriBuilder.setPort(Integer.valueOf(endpointConfiguration.getPort()));
	    }
	    
	    if (StringUtils.isNotEmpty(endpointConfiguration.getPath())) {
	        uriBuilder.setPath(endpointConfiguration.getPath());
	        if (StringUtils.isNotEmpty(restUrl)) {	      
	      		// Placeholders are resolved before encoding, so substituted values reach
	      		// HttpUtil.encodePath as part of the path text.
	      		String path = parseRestUrl(restUrl, requestValues);  
	            HttpUtil.encodePath(path, uriBuilder);
	        }	
	        // Ensures the path starts with a slash, e.g. a configured path api becomes /api.
	        checkUriPath(uriBuilder);
	    } else {
	      if (StringUtils.isNotEmpty(restUrl)) {
			String path = parseRestUrl(restUrl, requestValues);  
	        HttpUtil.encodePath(path, uriBuilder);
	      }
	      checkUriPath(uriBuilder);
	    }
	  } else if (StringUtils.isNotEmpty(restUrl)) {
		String path = parseRestUrl(restUrl, requestValues);  
		// Without a configuration, HttpUtil builds the whole builder from the resolved string, so
		// scheme and host can only come from restUrl.
		uriBuilder = HttpUtil.createEncodedUriBuilder(path);
	    checkUriPath(uriBuilder);
	  }
	  // With neither a configuration nor a non-empty restUrl, uriBuilder is still null and this
	  // line throws; checkEndpoint turns that into an error result.
	  final URI endpointURI = uriBuilder.build();

    return endpointURI;
}
		
	/**
	 * Replaces each ${id} in restUrl with the value whose id matches, e.g. /orders/${orderId} with
	 * an entry of id orderId and value 42 becomes /orders/42. Values are looked up by getId,
	 * whereas query parameters and headers use getName.
	 */
	protected String parseRestUrl(final String restUrl, 
			                      final List<TypedValueObject> requestValues) {

		final List<String> parseVariables = new ArrayList<String>();
		// Matches ${ followed by any characters except a closing brace, then a closing brace, so
		// placeholder names cannot contain one.
		final Pattern pattern = Pattern.compile("\\$\\{[^\\}]*\\}");
		final Matcher matcher = pattern.matcher(restUrl);
		// Each search starts at the end of the previous match, so placeholders are collected left
		// to right without overlap; a name used twice is collected twice.
		for (int pos = 0; matcher.find(pos); pos = matcher.end()) {
			// A three-character match is the empty ${}, which is skipped and stays in the URL as
			// is. ${a} is four characters long: start 0, end 4, and 0 < 1 keeps it.
			if(matcher.start() < matcher.end()-3){
				// Strips the leading ${ and the trailing brace to get the bare name.
				final String id = restUrl.substring(matcher.start()+2, matcher.end()-1); 
				parseVariables.add(id);           
			}
		}
		
		String parsedUrl = restUrl;
		if (CollectionUtils.isNotEmpty(parseVariables)) {  
		    // Placeholders with no values at all fail at once; a URL without placeholders is
		    // returned unchanged even when requestValues is empty.
		    if(CollectionUtils.isEmpty(requestValues)) {
	            throw new InternalServerErrorException("no test data available");   
		    }
		    final Map<String,String> keyValues = new HashMap<String,String>();
		    for(final TypedValueObject valueObject : requestValues) {
               // With duplicate ids the later entry wins, because put overwrites.
               keyValues.put(valueObject.getId(), valueObject.getValue());
		    }
		    
		    for(final String parseVariable : parseVariables) {
		      final String parseValue = keyValues.get(parseVariable);
		      // A missing or empty value is rejected rather than leaving a gap in the URL.
		      if(StringUtils.isEmpty(parseValue)) {
		          throw new InternalServerErrorException("no test data for URL parameter id: "+parseVariable);                      
		      }
		      // String.replace works literally and replaces every occurrence, so a repeated
		      // placeholder is filled on its first pass and later passes find nothing to change.
		      parsedUrl = parsedUrl.replace("${"+parseVariable+"}", parseValue);
	        }
		}
		return parsedUrl;
	}	

	protected HttpRequestBase createHttpRequest(final URI restEndpointURI, 
										   final String httpMethod, 
										   final List<TypedValueObject> requestValues, 
				                           final List<TypedValueObject> requestHeaderValues) {
		// Same as the full overload with a null template.
		return createHttpRequest(restEndpointURI, httpMethod, requestValues, null, requestHeaderValues);
	}
		 
	/**
	 * GET and DELETE carry requestValues as query parameters, POST and PUT carry a JSON body built
	 * from them or from the template, and all four get the given headers. The method name is
	 * matched against Spring's HttpMethod after upper-casing; a name with no constant makes
	 * valueOf throw IllegalArgumentException, and constants other than these four reach the
	 * default branch.
	 */
	protected HttpRequestBase createHttpRequest(final URI restEndpointURI, 
										   final String httpMethod, 
										   final List<TypedValueObject> requestValues, 
										   final String requestMappingJSONTemplate,
				                           final List<TypedValueObject> requestHeaderValues) {
	    
        if (StringUtils.isEmpty(httpMethod)) {
            throw new InternalServerErrorException("no HTTP method provided");    
        }
        if (restEndpointURI == null) {
            throw new InternalServerErrorException("no REST endpoint URI provided");    
        }
        
	    HttpRequestBase httpRequest = null;
	    final HttpMethod parsedMethod = HttpMethod.valueOf(httpMethod.toUpperCase());
	    switch(parsedMethod) {
	      case GET: 
	    	  // Parameters are added after any query already in the URI and are keyed by getName;
	    	  // addParameter keeps duplicates, so two entries with one name give two parameters.
	    	  final URIBuilder builder = new URIBuilder(restEndpointURI);
	    	  if (CollectionUtils.isNotEmpty(requestValues)) {
	    	      for (final TypedValueObject valueObject : requestValues) {
	    	    	  builder.addParameter(valueObject.getName(), getFormattedStringValue(valueObject));
	    	      }
	    	  }
	    	  try{
	    		  httpRequest = new HttpGet(builder.build());
	    	  } catch (URISyntaxException use) {
	    		  throw new ActivitiException("Error while building GET request", use);
	    	  }
	    	  break;
	      case POST:
	    	  httpRequest = new HttpPost(restEndpointURI);
	    	  // Without values and without a template, the POST is sent with no entity at all.
	    	  if (hasPayload(requestValues, requestMappingJSONTemplate)) { 
	              try{	            	  
                	  final JsonNode json = createJSONRequestObject(requestValues, requestMappingJSONTemplate);
                	  // The body is serialised with the injected mapper, encoded as UTF-8, and
                	  // marked application/json explicitly.
                	  final StringEntity input = new StringEntity(objectMapper.writeValueAsString(json), "UTF-8");
                	  input.setContentType(new BasicHeader("Content-Type", "application/json"));  
	            	  ((HttpPost) httpRequest).setEntity(input);
	            	} catch (UnsupportedCharsetException | JsonProcessingException e) {
	            		throw new ActivitiException("Error while building POST request", e);
	            	}
	    	  }
	    	  break;
	      case PUT:
	      	httpRequest = new HttpPut(restEndpointURI);
	      	// Body handling matches POST exactly.
	      	if (hasPayload(requestValues, requestMappingJSONTemplate)) { 
	            try{
                	  final JsonNode json = createJSONRequestObject(requestValues, requestMappingJSONTemplate);
                	  final StringEntity input = new StringEntity(objectMapper.writeValueAsString(json), "UTF-8");
                	  input.setContentType(new BasicHeader("Content-Type", "application/json"));  
	            	  ((HttpPut) httpRequest).setEntity(input);
	            	} catch (UnsupportedCharsetException | JsonProcessingException e) {
	            		throw new ActivitiException("Error while building PUT request", e);
	            	}
	      	}
	      	break;
	      case DELETE:
	    	  // DELETE carries values as query parameters just like GET, never as a body.
	    	  final URIBuilder delbuilder = new URIBuilder(restEndpointURI);
	    	  if (CollectionUtils.isNotEmpty(requestValues)) {
	    	      for (final TypedValueObject valueObject : requestValues) {
	    	    	  delbuilder.addParameter(valueObject.getName(), getFormattedStringValue(valueObject));
	    	      }
	    	  }
	    	  try{
	    		  httpRequest = new HttpDelete(delbuilder.build());
	    	  } catch (URISyntaxException use) {
	    		  throw new ActivitiException("Error while building GET request", use);
	    	  }
	    	  break;
	    	  
	      default:
      		throw new ActivitiException("unknown HTTP method provided");    
	    }
	    
	  // Headers are added rather than set, so a repeated name yields repeated headers.
	  if (CollectionUtils.isNotEmpty(requestHeaderValues)) {
	  	for (final TypedValueObject requestHeader : requestHeaderValues) {
	  		httpRequest.addHeader(requestHeader.getName(), requestHeader.getValue());
	  	}
	  }
	  return httpRequest;
	}
	
	private boolean hasPayload(final List<TypedValueObject> requestValues, final String requestMappingJSONTemplate) {
		// True when there are values or a non-empty template; a template alone is enough to send a
		// body.
		return CollectionUtils.isNotEmpty(requestValues) || (requestMappingJSONTemplate != null && requestMappingJSONTemplate.length() > 0);
	}

	/**
	 * Returns the raw value unchanged; in query parameters URIBuilder encodes it when the URI is
	 * built.
	 */
	protected String getFormattedStringValue(final TypedValueObject valueObject) {
		String formattedValue = valueObject.getValue();
	    return formattedValue;
	}
	
	/**
	 * Boolean.valueOf yields true only for true in any letter case; any other non-empty text
	 * becomes false rather than an error.
	 */
	protected Boolean getFormattedBooleanValue(final TypedValueObject valueObject) {
		Boolean formattedValue = null;
	    if (StringUtils.isNotEmpty(valueObject.getValue())) {
	    	formattedValue =  Boolean.valueOf(valueObject.getValue());
	    } else {
    		throw new ActivitiException("error while parsing value object. no value available");    
	    }
	    return formattedValue;
	}

	/**
	 * Non-numeric text, or a number outside the int range such as 3000000000, makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	protected Integer getFormattedIntegerValue(final TypedValueObject valueObject) {
		Integer formattedValue = null;
	    if (StringUtils.isNotEmpty(valueObject.getValue())) {
	    	formattedValue =Integer.valueOf(valueObject.getValue());
	    } else {
    		throw new ActivitiException("error while parsing value object. no value available");    
	    }
	    return formattedValue;
	}
	
	/**
	 * Accepts any text Double.valueOf parses, including exponent forms such as 1e3.
	 */
	protected Double getFormattedDoubleValue(final TypedValueObject valueObject) {
		Double formattedValue = null;
	    if (StringUtils.isNotEmpty(valueObject.getValue())) {
	    	formattedValue =Double.valueOf(valueObject.getValue());
	    } else {
    		throw new ActivitiException("error while parsing value object. no value available");    
	    }
	    return formattedValue;
	}
	
	/**
	 * Same empty-value rule as the other converters; text outside the long range throws
	 * NumberFormatException.
	 */
	protected Long getFormattedLongValue(final TypedValueObject valueObject) {
		Long formattedValue = null;
	    if (StringUtils.isNotEmpty(valueObject.getValue())) {
	    	formattedValue =Long.valueOf(valueObject.getValue());
	    } else {
    		throw new ActivitiException("error while parsing value object. no value available");    
	    }
	    return formattedValue;
	}
	
	/**
	 * Parses ISO-8601 text with Joda and prints it back in Joda's full ISO form with the default
	 * zone's offset, so the JSON gets a normalised timestamp; text Joda cannot parse throws
	 * IllegalArgumentException.
	 */
	protected String getFormattedDateValue(final TypedValueObject valueObject) {
		String formattedValue = null;
	    if (StringUtils.isNotEmpty(valueObject.getValue())) {
	    	final DateTime date = DateTime.parse(valueObject.getValue());
	    	formattedValue = date.toString();
	    } else {
    		throw new ActivitiException("error while parsing value object. no value available");    
	    }
	    return formattedValue;
	}
	
	protected JsonNode createJSONRequestObject(final List<TypedValueObject> valueObjects) {
		// Without a template, the body is a flat object with one field per value.
		return createJSONRequestObject(valueObjects, null);
	}
	
	/**
	 * Has two modes. With a non-empty template, each ${name} in the template text is replaced
	 * according to the value's type, and the result is parsed as JSON. Without one, an object is
	 * built field by field, converting each value to its declared type.
	 */
	protected JsonNode createJSONRequestObject(final List<TypedValueObject> valueObjects, String requestMappingJSONTemplate) {
		// A local plain mapper, separate from the injected one.
		final ObjectMapper objectMapper = new ObjectMapper();
		JsonNode jsonObject = null;
	
		if (requestMappingJSONTemplate != null && requestMappingJSONTemplate.length() > 0) {
			for (final TypedValueObject valueObject : valueObjects) {
 		    		String varName = valueObject.getName();
 		    		String varValue = valueObject.getValue();
 		    		// A null or empty value becomes the JSON literal null: first a quoted
 		    		// "${name}" is replaced so no quotes remain around it, then any bare ${name}.
 		    		if (StringUtils.isEmpty(varValue)) {
 		    			varValue = "null";
 		    			requestMappingJSONTemplate = requestMappingJSONTemplate.replaceAll("\"\\$\\{" + varName + "\\}\"", varValue);
 		    			requestMappingJSONTemplate = requestMappingJSONTemplate.replaceAll("\\$\\{" + varName + "\\}", varValue);
 		    			continue;
 		    		}
 		    		
 		    		// Escaped with JSONObject.escape before insertion, so quotes or backslashes
 		    		// inside a value stay inside its JSON string.
 		    		varValue = JSONObject.escape(varValue); 
 		    		
		    		// Strings go through replaceStringValue, which decides for each occurrence
		    		// whether quotes must be added.
		    		if(StringUtils.equals(valueObject.getType(), "string")) {
							final String unquotedValue = varValue; 
							final String quotedValue = "\"" + unquotedValue + "\"";

							requestMappingJSONTemplate = replaceStringValue(requestMappingJSONTemplate, varName, unquotedValue,
									quotedValue);
		    		} else if(StringUtils.equals(valueObject.getType(), "boolean")) {
		    			// Boolean and number values are inserted bare, e.g. ${count} with 5 gives
		    			// 5; the text is not checked here, so malformed input only shows when
		    			// readTree parses the result.
		    			requestMappingJSONTemplate = requestMappingJSONTemplate.replaceAll("\\$\\{" + varName + "\\}", varValue);
		    		} else if(StringUtils.equals(valueObject.getType(), "long")) {
		    			requestMappingJSONTemplate = requestMappingJSONTemplate.replaceAll("\\$\\{" + varName + "\\}", varValue);
		    		} else if(StringUtils.equals(valueObject.getType(), "integer")) {
		    			requestMappingJSONTemplate = requestMappingJSONTemplate.replaceAll("\\$\\{" + varName + "\\}", varValue);
		    		} else if(StringUtils.equals(valueObject.getType(), "double")) {
		    			requestMappingJSONTemplate = requestMappingJSONTemplate.replaceAll("\\$\\{" + varName + "\\}", varValue);
		    		} else if(StringUtils.equals(valueObject.getType(), "date")) {
							// Dates are normalised by getFormattedDateValue from the raw,
							// unescaped value and then placed like strings.
							final String unquotedValue = getFormattedDateValue(valueObject); 
							final String quotedValue = "\"" + unquotedValue + "\"";

							requestMappingJSONTemplate = replaceStringValue(requestMappingJSONTemplate, varName, unquotedValue,
									quotedValue);
		    		}
			}

			// Placeholders whose type is not listed above are left as they were. The filled
			// template must be valid JSON, and a parse failure is rethrown as
			// UnsupportedOperationException.
			try {
				jsonObject = objectMapper.readTree(requestMappingJSONTemplate);
			} catch (IOException e) {
				throw new UnsupportedOperationException(e);
			}
		} else {
			jsonObject = objectMapper.createObjectNode();
			for (final TypedValueObject valueObject : valueObjects) {         	  
				// Only a null value becomes JSON null here; an empty string stays empty for type
				// string and throws in the boolean, number and date converters.
				if (valueObject.getValue() == null) {
					((ObjectNode) jsonObject).putNull(valueObject.getName());
				} else if (StringUtils.equals(valueObject.getType(), "string")) {
					((ObjectNode) jsonObject).put(valueObject.getName(), getFormattedStringValue(valueObject));
				} else if (StringUtils.equals(valueObject.getType(), "boolean")) {
					((ObjectNode) jsonObject).put(valueObject.getName(), getFormattedBooleanValue(valueObject));
				} else if (StringUtils.equals(valueObject.getType(), "long")) {
					((ObjectNode) jsonObject).put(valueObject.getName(), getFormattedLongValue(valueObject));
				} else if (StringUtils.equals(valueObject.getType(), "integer")) {
					((ObjectNode) jsonObject).put(valueObject.getName(), getFormattedIntegerValue(valueObject));
				} else if (StringUtils.equals(valueObject.getType(), "double")) {
					((ObjectNode) jsonObject).put(valueObject.getName(), getFormattedDoubleValue(valueObject));
				} else if (StringUtils.equals(valueObject.getType(), "date")) {
					((ObjectNode) jsonObject).put(valueObject.getName(), getFormattedDateValue(valueObject));
				} else {
					// Unlike template mode, an unknown type is an error here.
					throw new UnsupportedOperationException("unknown request property type: " + valueObject.getType());
				}
			}
		}
    return jsonObject;
  }
    
	/**
	 * Fills every ${varName} with a string value, adding quotes only where the template has none
	 * of its own. Example with varName name and value Bob: in {"name": ${name}, "hi": "Hi
	 * ${name}"} the first placeholder becomes "Bob" and the second becomes Bob inside the existing
	 * quotes.
	 */
	protected String replaceStringValue(String requestMappingJSONTemplate,
			String varName, final String unquotedValue, final String quotedValue) {
		// A placeholder that is a member's whole value and is followed by a comma, e.g. "k" : ${v}
		// , becomes ": "value", with whitespace around the colon normalised to a colon and one
		// space.
		requestMappingJSONTemplate = requestMappingJSONTemplate.replaceAll("\"(\\s)*\\:(\\s)*\\$\\{"
				+ varName + "\\}(\\s)*,", Matcher.quoteReplacement("\": " + quotedValue + ","));
		// Same for a member value with no comma after it, such as the last member of an object.
		requestMappingJSONTemplate = requestMappingJSONTemplate.replaceAll("\"(\\s)*\\:(\\s)*\\$\\{"
				+ varName + "\\}(\\s)*", Matcher.quoteReplacement("\": " + quotedValue));

	    // While some placeholder still sits inside a quoted string after a colon, e.g. "k":
	    // "id-${v}", the first remaining occurrence in the whole text is replaced without quotes.
	    // Each pass removes one occurrence, so the loop ends. (.)* stops at line breaks, so the
	    // quoted string must lie on one line.
	    while(requestMappingJSONTemplate.matches("(?s:.)*\\:(\\s)*\"(.)*\\$\\{"+ varName + "\\}(.)*\"(?s:.)*")){
	  		
	    	//fill variable content
	    	requestMappingJSONTemplate = requestMappingJSONTemplate.replaceFirst("\\$\\{"+ varName + "\\}", Matcher.quoteReplacement(unquotedValue));
	    }
	    // Any placeholder still left, e.g. inside an array such as [${v}], gets the quoted value;
	    // quoteReplacement keeps dollar signs and backslashes in values literal.
	    requestMappingJSONTemplate = requestMappingJSONTemplate.replaceAll("\\$\\{"	+ varName + "\\}", Matcher.quoteReplacement(quotedValue));
		return requestMappingJSONTemplate;
	}

	/**
	 * Sends the request and records URL, status code and reason phrase; for a status below 400
	 * with an entity it also reads the body and stores it as parsed JSON. Execution failures are
	 * reported in the result rather than thrown.
	 */
	protected EndpointCheckResultRepresentation executeHttpRequest(final CloseableHttpClient httpClient, 
																   final HttpRequestBase httpRequest, 
																   final CredentialsProvider credentialsProvider) {
	  CloseableHttpResponse response = null;
	  final EndpointCheckResultRepresentation result = new EndpointCheckResultRepresentation();
	  result.setEndpointUrl(httpRequest.getURI().toString());		
	  try{	      				
  		  // The per-request context carries the preemptive basic-auth cache and the credentials.
  		  response = httpClient.execute(httpRequest, createHttpClientContext(httpRequest, credentialsProvider));
		  result.setStatusCode(response.getStatusLine().getStatusCode());
	      result.setResponseMessage(response.getStatusLine().getReasonPhrase());          

	   } catch(Exception e) {
		 logger.info("error while executing http request: "+httpRequest.getURI()+"( status line: "+(response!=null?response.getStatusLine():"<unknown>")+" )", e);
	     // The code 500 is set here when no response was obtained; the message carries the cause.
	     result.setStatusCode(500);
	     result.setResponseMessage(e.getMessage());
	     return result;
	   }
					      
     // Bodies of responses with status 400 or above are not read, so error responses contribute
     // only status and reason phrase.
     if((response.getStatusLine().getStatusCode() < 400) &&
        (response != null) && (response.getEntity() != null)) {
    	 String responseString = null;
		    try {
		    	responseString = EntityUtils.toString(response.getEntity());
			} catch (IOException ioe) {
			    logger.info("error reading response body ( status line: "+response.getStatusLine()+" )", ioe);
			}
			// A read failure leaves responseString null and the body is skipped; an empty body is
			// skipped too.
			if (StringUtils.isNotEmpty(responseString)) {   
				try {
					// The body is kept only as JSON; text that does not parse replaces the reason
					// phrase with a message quoting the body.
					final JsonNode responseEntityNode = objectMapper.readTree(responseString);
				    result.setResponseEntity(responseEntityNode);
				} catch (JsonProcessingException jpe) {
			    logger.info("error while parsing response body: "+responseString+" with status line: "+response.getStatusLine(), jpe);
				    result.setResponseMessage("could not parse response to JSON: "+responseString);
				} catch (Exception e) {
			    logger.info("error while reading response body: "+responseString+" with status line: "+response.getStatusLine(), e);
				    result.setResponseMessage("error while reading response body: "+responseString);
				}					
		    }
     }
	  return result;
	}
	
	/**
	 * Registers a BasicScheme for the target host in the auth cache, so HttpClient sends the
	 * basic-auth header with the first request instead of waiting for a 401 challenge. A URI
	 * without an explicit port gives -1, which HttpHost treats as the scheme's default port.
	 */
	protected HttpClientContext createHttpClientContext(final HttpRequestBase httpRequest, 
			                         					final CredentialsProvider credentialsProvider) {

        URI uri = httpRequest.getURI();
	    final HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

	    final AuthCache authCache = new BasicAuthCache();
	    authCache.put(targetHost, new BasicScheme());

        HttpClientContext context = HttpClientContext.create();
	    // The provider from checkEndpoint, which may be null, is handed to
	    // HttpUtil.scopeCredentialsToHost with the target host, and whatever that returns is used
	    // for this request.
	    context.setCredentialsProvider(HttpUtil.scopeCredentialsToHost(credentialsProvider, targetHost));
	    context.setAuthCache(authCache);
	    return context;
	}
	
	/**
	 * Adds a leading slash when missing; a null path is left alone.
	 */
	protected void checkUriPath(final URIBuilder uriBuilder) {
		if (uriBuilder.getPath() != null) {
	        if (!uriBuilder.getPath().startsWith("/")) {
	        	uriBuilder.setPath("/"+uriBuilder.getPath());
	        }
        }
	}
	
    /**
     * Delegates to the cipher service; used for basic-auth passwords on create and on update.
     */
    protected String encrypt(final String value) {
        return secureKeyCipherService.encrypt(value);
    }

	/**
	 * Delegates to the cipher service; reached through getDecryptedBasicAuthPassword.
	 */
	protected String decrypt(final String encrypted) {
	    return secureKeyCipherService.decrypt(encrypted);
	}

	/**
	 * Replaces the autowired repository.
	 */
	@Override
	public void setBasicAuthRepository(EndpointBasicAuthRepository basicAuthRepository) {
	  this.basicAuthRepository = basicAuthRepository;
	}

	@Override
	public void setConfigurationRepository(EndpointConfigurationRepository configurationRepository) {
	  this.configurationRepository = configurationRepository;
	  
	}
  
}
