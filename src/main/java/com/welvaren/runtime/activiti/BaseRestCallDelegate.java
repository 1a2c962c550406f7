/*
 * Supports process-engine service tasks that call a REST endpoint and copy parts of the JSON reply
 * into process variables. Modeler extension elements become request mappings, response mappings
 * and headers; the target URI comes from an optional stored endpoint configuration plus a URL
 * whose ${...} placeholders are filled from process data. The pieces feed one another by type:
 * composeURI gives the URI for createHttpRequest, createCredentialsProvider gives credentials for
 * createHttpClient and executeHttpRequest, and the open response goes to mapResponse. Subclasses
 * supply the services, the object mapper and populateRequestMappingFormFieldValues, which fills
 * mapping source values and types.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.domain.idm.EndpointBasicAuth;
import com.welvaren.domain.idm.EndpointConfiguration;
import com.welvaren.domain.runtime.Form;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.exception.FormValidationException;
import com.welvaren.model.component.SimpleContentTypeMapper;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.runtime.RelatedContentRepresentation;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.repository.runtime.RuntimeAppDeploymentRepository;
import com.welvaren.service.api.EndpointService;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.util.HttpUtil;
import com.welvaren.util.JSONUtil;
import com.welvaren.util.VariableType;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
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
import org.springframework.data.domain.Page;
import org.springframework.http.HttpMethod;

/**
 * Abstract base holding the shared HTTP, mapping and value-conversion helpers; subclasses bind it
 * to concrete services through the abstract getters.
 */
public abstract class BaseRestCallDelegate extends BaseKickstartDelegate {

    private static final Logger logger = LoggerFactory.getLogger(BaseRestCallDelegate.class);

    /**
     * Builds the request URI either from an endpoint configuration plus the modeled URL, or from
     * the modeled URL alone. In both cases placeholders are replaced before encoding, so the
     * encoder sees concrete values rather than ${...} syntax.
     */
    protected URI composeURI(EndpointConfiguration endpointConfiguration, String restUrl, DelegateExecution execution) throws URISyntaxException {
    
        URIBuilder uriBuilder = null;
        
    	if (endpointConfiguration != null) {
            
    		// Scheme, host and port are copied only when the configuration sets them, leaving the
    		// builder's defaults for anything absent.
    		uriBuilder = new URIBuilder();
    		if(endpointConfiguration.getProtocol() != null) {
    		    uriBuilder.setScheme(endpointConfiguration.getProtocol().getProtocol());
    		}
    		if(StringUtils.isNotEmpty(endpointConfiguration.getHost())) {
    		    uriBuilder.setHost(endpointConfiguration.getHost());
    		}
    		if(StringUtils.isNotEmpty(endpointConfiguration.getPort())) {
    		    // The port is stored as a string, so a non-numeric value makes Integer.valueOf
    		    // throw NumberFormatException here.
    		    uriBuilder.setPort(Integer.valueOf( endpointConfiguration.getPort() ));
    		}
    		if(StringUtils.isNotEmpty(endpointConfiguration.getPath())) {
    		    uriBuilder.setPath(endpointConfiguration.getPath());
        	     // check if rest URL is contained in the endpoint configuration AND in the mapping         
                if( StringUtils.isNotEmpty( restUrl ) ) {
                    restUrl = parseUrlParametersWithVariables(execution, restUrl);
                    HttpUtil.encodePath( restUrl, uriBuilder );
                }
        	    
                // Run even when restUrl is empty, so a configured path such as "api" still becomes
                // "/api".
                checkUriPath(uriBuilder);	    
    		} else {
    		
    		// check if rest URL is contained in the endpoint configuration        
                if( StringUtils.isNotEmpty( restUrl ) ) {
                    restUrl = parseUrlParametersWithVariables(execution, restUrl);
                    HttpUtil.encodePath( restUrl, uriBuilder );
                    checkUriPath(uriBuilder);
                }

    		}
        } else if( StringUtils.isNotEmpty( restUrl ) ) {
         	restUrl = parseUrlParametersWithVariables(execution, restUrl);
        	// Without a stored configuration the whole URI, scheme and host included, must come
        	// from the resolved URL.
        	uriBuilder = HttpUtil.createEncodedUriBuilder( restUrl );
            checkUriPath(uriBuilder);
             
        }
    
        return uriBuilder.build();
    }

    protected Boolean isURIValid( URI endpointURI ) {
         String[] schemes = {"http", "https"};
         UrlValidator urlValidator = new UrlValidator(schemes);	
         return urlValidator.isValid(endpointURI.toString());
    }

    /**
     * Convenience overload that passes no JSON template, so POST and PUT bodies come from the
     * mappings alone.
     */
    protected HttpRequestBase createHttpRequest( URI restEndpointURI, String httpMethod, List<RequestMapping> requestMappings, List<RequestHeader> requestHeaders ) {
        return createHttpRequest( restEndpointURI, httpMethod, null, requestMappings, requestHeaders );
    }
    
    /**
     * Chooses where the mappings go from the HTTP method: GET and DELETE carry them as query
     * parameters, POST and PUT as a JSON body. Headers are added last, after the method-specific
     * request exists.
     */
    protected HttpRequestBase createHttpRequest( URI restEndpointURI, String httpMethod, String requestMappingJSONTemplate, List<RequestMapping> requestMappings, List<RequestHeader> requestHeaders ) {
    
        if( StringUtils.isEmpty( httpMethod ) ) {
            throw new ActivitiException( "no HTTP method provided" );
        }
    
        if( restEndpointURI == null ) {
            throw new ActivitiException( "no REST endpoint URI provided" );
        }
        
        HttpRequestBase httpRequest = null;
        
        // The method name is upper-cased first, so "post" and "POST" both give POST; a name that
        // is not an HttpMethod constant makes valueOf throw IllegalArgumentException before the
        // switch.
        HttpMethod parsedMethod = HttpMethod.valueOf( httpMethod.toUpperCase() );
        switch( parsedMethod ) {
    
            case GET:
                // A new builder is made from the base URI so query parameters are added to a copy
                // and restEndpointURI itself stays unchanged.
                URIBuilder builder = new URIBuilder( restEndpointURI );
                addQueryParams( builder, requestMappings );
                try {
    
                    httpRequest = new HttpGet( builder.build() );
    
                } catch (URISyntaxException use) {
    
                    throw new ActivitiException( "Error while building GET request", use );
                }
    
                break;
    
            case POST:
                    httpRequest = new HttpPost( restEndpointURI );
                    setJSONEntity(httpRequest, requestMappingJSONTemplate, requestMappings);
                break;
    
            case PUT:
                httpRequest = new HttpPut( restEndpointURI );
                setJSONEntity(httpRequest, requestMappingJSONTemplate, requestMappings);
                break;
    
            case DELETE:
                builder = new URIBuilder( restEndpointURI );
                addQueryParams( builder, requestMappings );
                try {
    
                    httpRequest = new HttpDelete( builder.build() );
    
                } catch (URISyntaxException use) {
    
                    throw new ActivitiException( "Error while building DELETE request", use );
                }
                break;
    
            // Methods such as PATCH, HEAD or OPTIONS parse but are rejected here because only four
            // request types are built.
            default:
                throw new ActivitiException( "unknown HTTP method provided" );
                
        }
        
        // Headers with a null value are still added; their values were resolved from expressions
        // in composeRequestHeaders.
        if (CollectionUtils.isNotEmpty(requestHeaders)) {
            for (RequestHeader requestHeader : requestHeaders) {
                httpRequest.addHeader(requestHeader.getName(), requestHeader.getValue());
            }
        }
    
        return httpRequest;
    }

    /**
     * Each mapping becomes one query parameter named by its target property; mappings whose string
     * value is null or empty are left out rather than sent as "name=".
     */
    protected void addQueryParams( URIBuilder builder, List<RequestMapping> requestMappings ) {
    
        if( requestMappings == null || requestMappings.isEmpty() ) {
            return;
        }
    
        for( RequestMapping mapping : requestMappings ) {
    
            String formattedStringValue = getFormattedStringValue( mapping );
    
            if( StringUtils.isNotEmpty( formattedStringValue ) ) {
                builder.addParameter( mapping.getTargetPropertyName(), formattedStringValue );
            }
        }
    }

    /**
     * Only POST and PUT call this, which is what makes the cast to an entity-enclosing request
     * hold. With no mappings the template, if non-empty, is sent verbatim as the body; when
     * mappings exist the template is ignored and the body is built from the mappings.
     */
    protected void setJSONEntity( HttpRequestBase httpRequest, String requestMappingJSONTemplate, List<RequestMapping> requestMappings ) {
    
        if( requestMappings == null || requestMappings.isEmpty() ) {
            if (requestMappingJSONTemplate != null && !requestMappingJSONTemplate.isEmpty()) {
                try {
                    StringEntity input = new StringEntity(requestMappingJSONTemplate, "UTF-8");
                    input.setContentType(new BasicHeader("Content-Type", "application/json"));
                    ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(input);
                } catch (UnsupportedCharsetException e) {
                    throw new ActivitiException( "Error while building POST request from JSON template", e );
                 }
             } 
            // Returning here with neither mappings nor template leaves the request without a body.
            return;
        }
    
        try {
            // Serialized with the subclass's mapper, though the tree itself is built with a fresh
            // ObjectMapper inside createJSONRequestObject.
            ObjectNode json = createJSONRequestObject( requestMappings );
    
            StringEntity input = new StringEntity( getObjectMapper().writeValueAsString(json), "UTF-8" );
            input.setContentType( new BasicHeader( "Content-Type", "application/json" ) );
    
            ( ( HttpEntityEnclosingRequestBase ) httpRequest ).setEntity( input );            
        }
        catch (UnsupportedCharsetException | JsonProcessingException e) {
    
            throw new ActivitiException( "Error while building PUT request", e );
        }
    }

    /**
     * Builds a flat JSON object with one property per mapping, converting each value according to
     * targetPropertyType. Example: a mapping named "amount" of type "double" with static value
     * "12.5" yields {"amount":12.5}.
     */
    protected ObjectNode createJSONRequestObject( List<RequestMapping> requestMappings ) {
    
        ObjectMapper objectMapper = new ObjectMapper();
        
        ObjectNode jsonObject = objectMapper.createObjectNode();
        
        for( RequestMapping mapping : requestMappings ) {
        
            // A mapping with neither a static value nor a form value becomes an explicit JSON null
            // rather than being omitted.
            if( mapping.getSourceStaticValue() == null && mapping.getSourceFormVariableValue() == null ) {
            
                jsonObject.putNull( mapping.getTargetPropertyName() );
            }
            else if( StringUtils.equals( mapping.getTargetPropertyType(), "string" ) ) {
            
                // For "string", a static value of "" with no form value is not caught above, and
                // the null string result is written as JSON null.
                jsonObject.put( mapping.getTargetPropertyName(), getFormattedStringValue( mapping ) );
            }
            else if( StringUtils.equals( mapping.getTargetPropertyType(), "double" ) ) {
            
                jsonObject.put( mapping.getTargetPropertyName(), getFormattedDoubleValue( mapping ) );
            }
            else if( StringUtils.equals( mapping.getTargetPropertyType(), "boolean" ) ) {
            
                jsonObject.put( mapping.getTargetPropertyName(), getFormattedBooleanValue( mapping ) );
            }
            else if( StringUtils.equals( mapping.getTargetPropertyType(), "long" ) ) {
            
                jsonObject.put( mapping.getTargetPropertyName(), getFormattedLongValue( mapping ) );
            }
            else if( StringUtils.equals( mapping.getTargetPropertyType(), "date" ) ) {
            
                // Dates are sent as the ISO-8601 text produced by getFormattedDateValue, or null
                // when conversion fails.
                jsonObject.put( mapping.getTargetPropertyName(), getFormattedDateValue( mapping ) );
            }
            else {
            
                // This is not an ActivitiException, so callers catching only engine exceptions
                // will not catch an unknown property type such as "decimal".
                throw new UnsupportedOperationException( "unknown request property type: " + mapping.getTargetPropertyType() );
            }
        }
        
        return jsonObject;
    }

    /**
     * Implemented by subclasses to fill source values and types on the mappings;
     * parseUrlParametersWithVariables ignores the returned list, so values must be set on the
     * given mapping objects themselves.
     */
    protected abstract List<RequestMapping> populateRequestMappingFormFieldValues( DelegateExecution execution, List<RequestMapping> requestMappings );

     /**
      * useSystemProperties makes the client honour JVM settings such as proxy and SSL system
      * properties; the credentials provider is optional.
      */
     protected CloseableHttpClient createHttpClient( String scheme, CredentialsProvider credentialsProvider ) {

         HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
         
         if( credentialsProvider != null ) {
             httpClientBuilder.setDefaultCredentialsProvider( credentialsProvider );
         }
                  
        return httpClientBuilder.useSystemProperties().build();
     }
    
    /**
     * Returns credentials only when both user name and stored password are non-empty; the stored
     * password is decrypted through the endpoint service before use. Otherwise it returns null,
     * logging a warning when basic auth is configured but incomplete.
     */
    protected CredentialsProvider createCredentialsProvider( EndpointConfiguration endpointConfiguration, DelegateExecution execution ) {
    
        if( endpointConfiguration != null && endpointConfiguration.getBasicAuth() != null ) {
            
            EndpointBasicAuth endpointBasicAuth = endpointConfiguration.getBasicAuth();
            if( ( StringUtils.isEmpty( endpointBasicAuth.getUsername() ) == false ) &&
                ( StringUtils.isEmpty( endpointBasicAuth.getPassword() ) == false ) ) {
            
                return createCredentialsProvider( endpointBasicAuth.getUsername(), getEndpointService( execution ).getDecryptedBasicAuthPassword( endpointBasicAuth.getPassword() ) );
            }
            else {
                logger.warn( "basic auth configuration present but without required data for endpoint: " + endpointConfiguration.getId() );
            }
        }
        
        return null;
    }
    
    /**
     * Wraps one user name and already-decrypted password in a fresh provider.
     */
    protected CredentialsProvider createCredentialsProvider( String userName, String dycreptedPassword ) {
    
           CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
           // Stored under AuthScope.ANY; createHttpClientContext offers them only to the request's target host.
           credentialsProvider.setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( userName, dycreptedPassword ) );
        
        return credentialsProvider;
    }
    
    /**
     * Sets up preemptive basic authentication for the request's host: a BasicScheme in the auth
     * cache lets HttpClient send credentials on the first request instead of waiting for a 401
     * challenge.
     */
    protected HttpClientContext createHttpClientContext( HttpRequestBase httpRequest, CredentialsProvider credentialsProvider ) {
    
        URI uri = httpRequest.getURI();
        // The target host must match the request URI exactly, because the auth cache and the
        // credential scoping are both keyed by it; a port of -1 from a URI without an explicit
        // port means the scheme's default.
        HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
    
        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        authCache.put(targetHost, basicAuth);
    
        // Add AuthCache to the execution context
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider( HttpUtil.scopeCredentialsToHost( credentialsProvider, targetHost ) );
        context.setAuthCache(authCache);
        
        return context;
    }

    /**
     * Executes the request and hands back the open response on success; the caller owns it and
     * must consume or close it. Any status of 400 or above closes the response and throws, so a
     * 404 or 500 never reaches mapResponse, while 2xx and 3xx are returned.
     */
    protected HttpResponse executeHttpRequest( CloseableHttpClient httpClient, HttpRequestBase httpRequest, CredentialsProvider credentialsProvider ) {
    
        CloseableHttpResponse response = null;
        try {
        
            response = httpClient.execute(httpRequest, createHttpClientContext(httpRequest, credentialsProvider));
        
        } catch (IOException e) {
        
            throw new ActivitiException( "error while executing http request: " + httpRequest.getURI(), e );
        }
        if (response.getStatusLine().getStatusCode() >= 400) {
        
            // Closed before throwing because the caller never receives this response and could not
            // release its connection.
            HttpClientUtils.closeQuietly( response );
            throw new ActivitiException( "error while executing http request " + httpRequest.getURI() + " with status code: " + response.getStatusLine().getStatusCode() );
        }
        
        return response;
    }

    /**
     * Copies selected properties of the JSON body into process variables. It never throws for bad
     * content: an empty body, invalid JSON or a failed conversion is only logged, and the affected
     * variables are left unset.
     */
    protected void mapResponse( HttpResponse response, List<ResponseMapping> responseMappings, DelegateExecution execution ) {
    
        if( responseMappings == null || responseMappings.isEmpty() ) {
            return;
        }
        
        JsonNode jsonNode = null;
        String jsonString = null;
        try {
            
            // Reads the whole entity as text; EntityUtils uses the charset from the Content-Type
            // header and ISO-8859-1 when none is given.
            jsonString = EntityUtils.toString( response.getEntity() );
    
            if( StringUtils.isNotEmpty( jsonString ) ) {
                jsonNode = getObjectMapper().readTree(jsonString );
            }
            else {
                logger.warn( "response mappings present but response is empty (status line: " + response.getStatusLine() + " )" );
            }
        }
        catch (Exception e) {
            
            logger.error( "error while parsing JSON response: " + jsonString, e );
        }
        
        if( jsonNode == null ) {
        
            logger.warn( "could not create response mappings: empty parsed response" );
        }
        else {
            for( ResponseMapping responseMapping : responseMappings ) {
                
                String jsonProperty = responseMapping.getSourcePropertyName();
                
                // Each mapping is looked up independently, so a missing property skips only that
                // variable and the rest are still set.
                JsonNode jsonPart = JSONUtil.getProperty( jsonNode, jsonProperty );
                if( jsonPart != null ) {                
                    try {
                        // The type name is upper-cased to match a VariableType constant, e.g.
                        // "string" to STRING; an unknown name, a null type or a conversion error
                        // lands in the catch below.
                        Object convertedVariable = (VariableType.valueOf( responseMapping.getTargetVariableType().toUpperCase() )).convertVariable( jsonPart );
                        
                        if( logger.isDebugEnabled() ) {
                            logger.debug( "setting variable " + responseMapping.getTargetVariableName() + " with value: " + convertedVariable + " and type " + responseMapping.getTargetVariableType() );
                        }
                        
                        execution.setVariable( responseMapping.getTargetVariableName(), convertedVariable );
                    }
                    catch (Exception e) {
                    
                        // Any failure for this mapping, not only an unknown type, is reported with
                        // this message and the loop continues.
                        logger.info( "unknown mapping type: " + responseMapping.getTargetVariableType() );
                    }
                }
            }
        }
    }
    
    protected abstract RepositoryService getRepositoryService( DelegateExecution execution );
    protected abstract EndpointService getEndpointService( DelegateExecution execution );    
    protected abstract RelatedContentService getRelatedContentService( DelegateExecution execution );
    protected abstract FormRepository getFormRepository( DelegateExecution execution );
    protected abstract RuntimeAppDeploymentRepository getRuntimeAppDeploymentRepository( DelegateExecution execution );
    protected abstract ObjectMapper getObjectMapper();

    /**
     * Logs every process variable at info level, with its runtime class, or notes a null value.
     */
    protected void debugProcessInstanceVariables( DelegateExecution execution ) {
        
        Map<String, Object> variables = execution.getVariables();
        for (Map.Entry<String, Object> entry : variables.entrySet() ) {
        
            if( entry.getValue() != null ) {
                logger.info( "variable name: " + entry.getKey() + " with value: " + entry.getValue() + " of type: " + entry.getValue().getClass().toString() );
            }
            else {
                logger.info( "variable name: " + entry.getKey() + " with null value" );
            }
        }
    }

    /**
     * Forces a leading slash, e.g. "orders/1" becomes "/orders/1". Callers only reach it with a
     * path set, because getPath may be null on an empty builder.
     */
    protected void checkUriPath( URIBuilder uriBuilder ) {
        if( !uriBuilder.getPath().startsWith( "/" ) ) {
            uriBuilder.setPath( "/" + uriBuilder.getPath() );
        }
    }

        
    /**
     * Describes one outgoing value: the target property name and type in the request, and its
     * source, either a static value from the model or a form or response variable whose value and
     * type are filled in later.
     */
    public class RequestMapping {
            
        /**
         * JSON property name for POST/PUT bodies, or query parameter name for GET/DELETE.
         */
        protected String targetPropertyName;
        /**
         * One of string, double, boolean, long or date; createJSONRequestObject rejects anything
         * else.
         */
        protected String targetPropertyType;
        
        /**
         * A non-empty static value takes precedence over the variable value in every
         * getFormatted... method.
         */
        protected String sourceStaticValue;
    
        /**
         * Identifier of the form field or response field whose value is looked up; the
         * getFormatted... methods other than the string one use it to decide whether a variable
         * source exists.
         */
        protected String sourceFormVariableId;
        /**
         * Source type name such as text, integer or date, which picks the conversion branch.
         */
        protected String sourceFormVariableType;
        /**
         * Raw value of the source variable as filled in by populateRequestMappingFormFieldValues;
         * its Java type must agree with sourceFormVariableType or the casts in the converters
         * fail.
         */
        protected Object sourceFormVariableValue;

        protected String sourceDataModelVariableName;
        
        public String getTargetPropertyName() {
            return targetPropertyName;
        }
        public void setTargetPropertyName(String targetPropertyName) {
            this.targetPropertyName = targetPropertyName;
        }
        public String getTargetPropertyType() {
            return targetPropertyType;
        }
        public void setTargetPropertyType(String targetPropertyType) {
            this.targetPropertyType = targetPropertyType;
        }
        public String getSourceStaticValue() {
            return sourceStaticValue;
        } 
        public void setSourceStaticValue(String sourceStaticValue) {
            this.sourceStaticValue = sourceStaticValue;
        }
        public String getSourceFormVariableId() {
            return sourceFormVariableId;
        }
        public void setSourceFormVariableId(String sourceFormVariableId) {
            this.sourceFormVariableId = sourceFormVariableId;
        }
        public String getSourceFormVariableType() {
            return sourceFormVariableType;
        }
        public void setSourceFormVariableType(String sourceFormVariableType) {
            this.sourceFormVariableType = sourceFormVariableType;
        }
        public Object getSourceFormVariableValue() {
            return sourceFormVariableValue;
        }
        public void setSourceFormVariableValue(Object sourceFormVariableValue) {
            this.sourceFormVariableValue = sourceFormVariableValue;
        }
        public String getSourceDataModelVariableName() {
            return sourceDataModelVariableName;
        }
        public void setSourceDataModelVariableName(String sourceDataModelVariableName) {
            this.sourceDataModelVariableName = sourceDataModelVariableName;
        }
    }  

    /**
     * Turns each "request-mapping" extension element into a RequestMapping, then lets the subclass
     * fill the source values. An absent map or key yields an empty list, and
     * populateRequestMappingFormFieldValues is then not called.
     */
    protected List<RequestMapping> composeRequestMappings( Map<String, List<ExtensionElement>> extensionElementsMap, DelegateExecution execution ) {
    
        List<RequestMapping> requestMappings = new ArrayList<RequestMapping>();
    
        if( (extensionElementsMap != null) && (extensionElementsMap.containsKey( "request-mapping" ) == true) ) {
    
            List<ExtensionElement> requestMapExtensionElements = extensionElementsMap.get( "request-mapping" );
    
            for( ExtensionElement extensionElement :  requestMapExtensionElements ) {
    
                RequestMapping requestMapping = new RequestMapping();
    
                // All attributes come from the modeler's own namespace; absent attributes give
                // null fields.
                requestMapping.setTargetPropertyName( extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyName") );
                requestMapping.setTargetPropertyType( extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyType") );
                requestMapping.setSourceStaticValue( extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyValue") );
    
                if(extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyValueFormField") != null && !extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyValueFormField").isEmpty() ) {
                requestMapping.setSourceFormVariableId( extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyValueFormField") );
                }
                // Checked after the form field, so when both attributes are set the response-field
                // identifier overwrites the form-field one.
                if(extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyValueRestResponseField") != null && !extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyValueRestResponseField").isEmpty() ) {
                requestMapping.setSourceFormVariableId( extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyValueRestResponseField") );
                }
                
                requestMappings.add( requestMapping );
            }
        }
    
        if( requestMappings.isEmpty() == false ) {
    
            // The subclass's returned list replaces the composed one, so it decides which mappings
            // remain.
            requestMappings = populateRequestMappingFormFieldValues( execution, requestMappings );
        }
    
        return requestMappings;
    }

    /**
     * Links one property of the JSON response to the process variable that receives it and the
     * VariableType name used to convert it.
     */
    public class ResponseMapping {
    
        protected String sourcePropertyName;
        protected String targetVariableType;
        protected String targetVariableName;
    
        /**
         * Parameter order is JSON property name, target variable type, then target variable name.
         */
        public ResponseMapping(String sourcePropertyName, String responseVariableType, String responseVariable) {
        
            this.sourcePropertyName = sourcePropertyName;
            this.targetVariableType = responseVariableType;
            this.targetVariableName = responseVariable;
        }
    
        public String getSourcePropertyName() {
            return sourcePropertyName;       
        }
        public String getTargetVariableType() {
            return targetVariableType;       
        }
        public String getTargetVariableName() {
            return targetVariableName;
        }
    }
    
    /**
     * One request header; the value is mutable so the modeled expression can be replaced by its
     * evaluated result.
     */
    public class RequestHeader {

        protected String name;
        protected String value;
    
        public RequestHeader( String name, String value ) {
            this.name = name;
            this.value = value;
        }
    
        public String getName() {
            return name;
        }
    
        public String getValue() {
            return value;
        }
    
        public void setValue(String value) {
            this.value = value;
        }
    }
    
    /**
     * Builds one ResponseMapping per "response-mapping" extension element, in model order; an
     * absent map or key yields an empty list.
     */
    protected List<ResponseMapping> composeResponseMappings( Map<String, List<ExtensionElement>> extensionElementsMap ) {
    
        List<ResponseMapping> responseMappings = new ArrayList<ResponseMapping>();
        
        if( (extensionElementsMap != null) && (extensionElementsMap.containsKey( "response-mapping" ) == true ) ) {
            
            List<ExtensionElement> responseMapExtensionElements = extensionElementsMap.get( "response-mapping" );
            
            for( ExtensionElement extensionElement :  responseMapExtensionElements ) {
                
                ResponseMapping responseMapping = new ResponseMapping(
                        extensionElement.getAttributeValue( "http://welvaren.com/modeler", "jsonPropertyName"),
                        extensionElement.getAttributeValue( "http://welvaren.com/modeler", "processVariableType"),
                        extensionElement.getAttributeValue( "http://welvaren.com/modeler", "processVariableName") );
                
                responseMappings.add( responseMapping );
            }
        }
        
        return responseMappings;
    }
    
    /**
     * Builds headers from "request-header" elements, evaluating each non-null value as an
     * expression against the execution, so a header value can depend on process state. Null values
     * are kept as null.
     */
    protected List<RequestHeader> composeRequestHeaders( Map<String, List<ExtensionElement>> extensionElementsMap, DelegateExecution execution ) {
    
        List<RequestHeader> requestHeaders = new ArrayList<RequestHeader>();
    
        if( extensionElementsMap != null && extensionElementsMap.containsKey( "request-header" ) ) {
    
            List<ExtensionElement> requestMapExtensionElements = extensionElementsMap.get( "request-header" );
    
            for( ExtensionElement extensionElement :  requestMapExtensionElements ) {
                RequestHeader requestHeader = new RequestHeader( 
                		extensionElement.getAttributeValue( "http://welvaren.com/modeler", "headerName"), 
                		extensionElement.getAttributeValue( "http://welvaren.com/modeler", "headerValue") );
                if(requestHeader.getValue()!= null) {
                	requestHeader.setValue( RestCallValueExpression.parse(requestHeader.getValue()).apply(execution));
                }
                requestHeaders.add(requestHeader);
            }
        }
    
        return requestHeaders;
    }

    /**
     * Looks up the stored endpoint configuration, preferring the name over the id when both are
     * given. A given name or id that matches nothing throws; giving neither returns null, which
     * makes composeURI rely on the URL alone.
     */
    protected EndpointConfiguration getEndpointConfiguration( String baseEndpointId, String baseEndpointName, DelegateExecution execution ) {
    
        EndpointConfiguration endpointConfiguration = null;
    
        if( StringUtils.isNotEmpty( baseEndpointName ) ) {
            endpointConfiguration = getEndpointService( execution ).getConfigurationByName( baseEndpointName );
            
            if( endpointConfiguration == null ) {
                throw new ActivitiException( "no endpoint configuration found for name: " + baseEndpointName );
            }
        }
        else if( StringUtils.isNotEmpty( baseEndpointId ) ) {
            // The id must be numeric; Long.valueOf throws NumberFormatException otherwise.
            endpointConfiguration = getEndpointService( execution ).getConfigurationById( Long.valueOf( baseEndpointId ) );
            
            if( endpointConfiguration == null ) {
                throw new ActivitiException( "no endpoint configuration found for id: " + baseEndpointId );
            }
        }
    
        return endpointConfiguration;
    }

    /**
     * Replaces every ${id} placeholder in the URL with the string value of that form or response
     * variable. Example: "/orders/${orderId}/items" with orderId holding 42 becomes
     * "/orders/42/items". A placeholder whose value is null throws, so a partially filled URL is
     * never returned.
     */
    public String parseUrlParametersWithVariables( DelegateExecution execution, String restUrl ) {
    	
    	Map<String, RequestMapping> parseVariables = new HashMap<String, RequestMapping>();
    	
    //creating regular expression
    	Pattern pattern = Pattern.compile("\\$\\{[^\\}]*\\}");
    	
    	//matching. If a match is found then add the match to the parseVariables list.
    	
    	Matcher matcher = pattern.matcher(restUrl);
    	    	
    	// Searching restarts from the end of the previous match, so each placeholder is visited
    	// once, in order.
    	int lastIndex =0;

    	while( matcher.find(lastIndex) ) {
    		
    		//skip empty placeholders such as ${}
    		if(matcher.start()<( matcher.end()-3 ) ){
    			
    			// Keyed by id, so a placeholder used twice in the URL produces one mapping; the
    			// later String.replace then substitutes every occurrence.
    			RequestMapping mapping = new RequestMapping();
    			
    			//remove the enclosing ${}
    			String id = restUrl.substring(matcher.start() + 2 , matcher.end() -1);
    			
    			mapping.setSourceFormVariableId(id);
    			parseVariables.put(id, mapping);  			
    		}
    		
    		lastIndex = matcher.end();
    		
    	}
    	   	
    	// if parseVariables has entries then need to perform a replacement
    	if(!parseVariables.isEmpty()) {  		
    		
    		//list of template variables found in the restUrl.
    		List<RequestMapping> mappingList = new ArrayList<RequestMapping>(parseVariables.values());
    		   		
    		//populate the list of request mappings with values, so we can do replacement
    		populateRequestMappingFormFieldValues(execution, mappingList);

    		Iterator<Map.Entry<String, RequestMapping>> iter = parseVariables.entrySet().iterator();
			Map.Entry<String,RequestMapping> entry = null;
			
    		while (iter.hasNext()) {
    			
    			//get item in the map
    			entry = iter.next();
    			
    			//need to get the value of this key
				String formattedValue = getFormattedStringValue(parseVariables.get(entry.getKey()));
				
				//check for null because this can return null
    			if(formattedValue != null) {
    				
    				// replace the substring with the value obtained
    				restUrl = restUrl.replace("${" + entry.getKey() +"}", formattedValue);
    			} else {
    				throw new ActivitiException("Variable " + entry.getKey() + " has a null value");
    			}
    		}
    	}

    	return restUrl;
    }
    
    /**
     * Groups the process instance's related content first by form field name, then by content id,
     * for quick lookup of a field's items. Content without a field name is left out, and a
     * repeated id in the same field keeps the last item seen.
     */
    protected Map<String,Map<Long,RelatedContent>> getRelatedContentMap(DelegateExecution execution){
    	
    	Map<String,Map<Long,RelatedContent>> relatedContentMap = new HashMap<String,Map<Long,RelatedContent>>();
	   	 
		// Queried with the arguments 1000 and 0, so the map covers only what that single page call
		// returns.
		Page<RelatedContent> contentPageList = getRelatedContentService(execution).getAllFieldContentForProcessInstance(execution.getProcessInstanceId(), 1000, 0);
		
		for( RelatedContent relatedContent : contentPageList ) {
			
			if(StringUtils.isNotEmpty(relatedContent.getField())) {
				
				Map<Long, RelatedContent> contentFieldMap = null;
				
				// Reuses the field's existing inner map so items of the same field accumulate
				// instead of replacing one another.
				if(relatedContentMap.get(relatedContent.getField()) != null ) {
					contentFieldMap = relatedContentMap.get(relatedContent.getField());
					
				}else {
					contentFieldMap = new HashMap<Long, RelatedContent>();
				}
				contentFieldMap.put(relatedContent.getId(), relatedContent);
				relatedContentMap.put(relatedContent.getField(), contentFieldMap);
				
			}
		}
    	
		return relatedContentMap;
    	
    }
    
    /**
     * Appends a representation of the content item whose id is held in the JSON node, but only
     * when that id is in the given field's map; unknown ids are skipped silently. asLong gives 0
     * for non-numeric nodes, which then matches only an item with id 0.
     */
    protected void addContentItemToList(JsonNode contentNode,Map<Long,RelatedContent> fieldContentMap,List<RelatedContentRepresentation> relatedContentList) {
    	
    	SimpleContentTypeMapper contentTypeMapper = new SimpleContentTypeMapper();
    	
    	Long contentId = contentNode.asLong();
    	
    	if(contentId != null && fieldContentMap.containsKey(contentId)) {
    		
    		RelatedContent content = fieldContentMap.get(contentId);
    		relatedContentList.add(new RelatedContentRepresentation(content, contentTypeMapper));
    		    		
    	}
    
    }
    
    /**
     * A non-empty static value wins; otherwise the variable value is turned into text with
     * String.valueOf; with neither it returns null. Example: static "" and variable value 7 give
     * "7".
     */
    protected String getFormattedStringValue( RequestMapping mapping ) {
    	String formattedValue = null;
    	
    	try {
    		
    		if( StringUtils.isNotEmpty( mapping.getSourceStaticValue())) {
    			formattedValue = mapping.getSourceStaticValue();
    			
    		} else if( mapping.getSourceFormVariableValue() != null ) {
    			formattedValue = String.valueOf( mapping.getSourceFormVariableValue() );
    			
    		}
    	} catch (Exception e) {
			logger.error("error while converting: " + mapping.getSourceFormVariableValue() + " to string", e );
			throw new ActivitiException("error while converting: " + mapping.getSourceFormVariableValue() + " to string", e);
			
		}
    	
    	return formattedValue;
    }

    /**
     * Converts to Boolean, static value first. Boolean.valueOf is true only for "true" in any
     * case, so "yes" or "1" become false. Returns null when there is no static value and no
     * variable id.
     */
    protected Boolean getFormattedBooleanValue( RequestMapping mapping ) {
    
        Boolean formattedValue = null;
        
        try {
        
            if( StringUtils.isEmpty( mapping.getSourceStaticValue() ) == false ){
            
                formattedValue = Boolean.valueOf( mapping.getSourceStaticValue() );
            }
            else if( mapping.getSourceFormVariableId() != null ) {
            
                // A variable already of type boolean is cast directly; a value of another Java
                // type causes ClassCastException, rewrapped below.
                if("boolean".equals(mapping.getSourceFormVariableType())) {
                	formattedValue = (Boolean) mapping.getSourceFormVariableValue();
                	
                }else if("text".equals(mapping.getSourceFormVariableType())
                	|| "multi-line-text".equals(mapping.getSourceFormVariableType())){
                	
            		String value = (String) mapping.getSourceFormVariableValue();
                	formattedValue = Boolean.valueOf( value );
    			
                }else if("string".equals(mapping.getSourceFormVariableType())){
                	String value = (String) mapping.getSourceFormVariableValue();
                	formattedValue = Boolean.valueOf( value );
                	
                } else {
                	logger.error("unsupported conversion: " + mapping.getSourceFormVariableType() + " to boolean");
    				// Also caught by the surrounding catch, so the caller sees it wrapped in a
    				// second ActivitiException with the generic message.
    				throw new ActivitiException("unsupported conversion: " + mapping.getSourceFormVariableType() + " to boolean");
                }              
            }
            
        } catch (Exception e) {
        	
        	logger.error("error while converting: " + mapping.getSourceFormVariableValue() + " to boolean", e );
			throw new ActivitiException("error while converting: " + mapping.getSourceFormVariableValue() + " to boolean", e);  	
        }
        
        return formattedValue;
    }

    /**
     * Converts to Long, static value first; Long.valueOf accepts only whole numbers, so "12.5"
     * throws and is rewrapped as an ActivitiException.
     */
    protected Long getFormattedLongValue( RequestMapping mapping ) {
    
        Long formattedValue = null;
        
        try {
        
            if( StringUtils.isEmpty( mapping.getSourceStaticValue() ) == false ) {
            
                formattedValue = Long.valueOf( mapping.getSourceStaticValue() );
            }
            else if( mapping.getSourceFormVariableId() != null ) {
            
                // People and group values are treated as numeric ids. A Long is kept as is;
                // anything else goes through toString, e.g. Integer 5 becomes 5L; a null value
                // leaves the result null.
                if( "integer".equals(mapping.getSourceFormVariableType()) ||  "people".equals(mapping.getSourceFormVariableType() ) || "group".equals(mapping.getSourceFormVariableType() )) {
                	
                	Object value = mapping.getSourceFormVariableValue();
                	if( value != null ){
                        if ( value instanceof Long){                		
                        	formattedValue = (Long) value;

                        }else {
                        	formattedValue = Long.valueOf( value.toString() );                   
                        }               
                        
                	}
                }else if( "text".equals(mapping.getSourceFormVariableType())
                	|| "multi-line-text".equals(mapping.getSourceFormVariableType())
                	|| "string".equals(mapping.getSourceFormVariableType()) ){
                	
                	// Text sources must hold a String, and a null one makes Long.valueOf throw
                	// NumberFormatException, which is rewrapped below.
                	String value = (String) mapping.getSourceFormVariableValue();
                	formattedValue = Long.valueOf( value );               
                }else {                
                	logger.error("unsupported conversion: " + mapping.getSourceFormVariableType() + " to long");
    				throw new ActivitiException("unsupported conversion: " + mapping.getSourceFormVariableType() + " to long");
                }
            }
            
        } catch (Exception e) {
        	
        	logger.error("error while converting: " + mapping.getSourceFormVariableValue() + " to long", e );
			throw new ActivitiException("error while converting: " + mapping.getSourceFormVariableValue() + " to long", e);
			
        }
        
        return formattedValue;
    }

    
    /**
     * Converts to Double, static value first; any parsing or cast failure is rewrapped as an
     * ActivitiException.
     */
    protected Double getFormattedDoubleValue( RequestMapping mapping ) {
    
        Double formattedValue = null;
        
        try {
        
            if( StringUtils.isEmpty( mapping.getSourceStaticValue() ) == false ){
            
                formattedValue = Double.valueOf( mapping.getSourceStaticValue() );
            }
            else if( mapping.getSourceFormVariableId() != null ){
            	// An integer or amount value that is already a Double is kept; otherwise it is
            	// parsed from its text, e.g. Long 3 becomes 3.0.
            	if( "integer".equals(mapping.getSourceFormVariableType()) ||  "amount".equals(mapping.getSourceFormVariableType())) {
            		
                	Object value = mapping.getSourceFormVariableValue();
                	if( value != null ){
                		
                        if ( value instanceof Double){                		
                        	formattedValue = (Double) value;

                        }
                        else{
                        	formattedValue = Double.valueOf( value.toString() );
                        }
                	}
            		
                }else if( "text".equals(mapping.getSourceFormVariableType())
                	|| "multi-line-text".equals(mapping.getSourceFormVariableType())
                	|| "string".equals(mapping.getSourceFormVariableType()) ){
                	
                	String value = (String) mapping.getSourceFormVariableValue();
                	formattedValue = Double.valueOf( value );
                	
                }else{                
                	logger.error("unsupported conversion: " + mapping.getSourceFormVariableType() + " to double");
    				throw new ActivitiException("unsupported conversion: " + mapping.getSourceFormVariableType() + " to double");
                }  
            }
        } catch (Exception e) {
			logger.error("error while converting: " + mapping.getSourceFormVariableValue() + " to double", e );
			throw new ActivitiException("error while converting: " + mapping.getSourceFormVariableValue() + " to double", e);
			
		}
        
        return formattedValue;
    }

    
    /**
     * Produces an ISO-8601 date-time string via Joda-Time, static value first. Unlike the other
     * converters it never throws: unsupported types and parse or cast failures are logged and
     * yield null, which createJSONRequestObject writes as JSON null.
     */
    protected String getFormattedDateValue( RequestMapping mapping ) {
    
        String formattedValue = null;
        
        try {
        
            if( StringUtils.isEmpty( mapping.getSourceStaticValue() ) == false ) {
            
                formattedValue = DateTime.parse( mapping.getSourceStaticValue() ).toString();
            }
            else if( mapping.getSourceFormVariableId() != null ) {
            
                if( "date".equals( mapping.getSourceFormVariableType() ) ) {
                    // Date values are wrapped in a DateTime, whose toString renders ISO-8601 in
                    // the JVM's default time zone.
                    Date value = (Date) mapping.getSourceFormVariableValue();
    				formattedValue = new DateTime(value).toString();
            
                } else if( "text".equals( mapping.getSourceFormVariableType() )
                        || "multi-line-text".equals( mapping.getSourceFormVariableType() )
                        || "string".equals( mapping.getSourceFormVariableType() )
                        || "date".equals( mapping.getSourceFormVariableType() )) {
                    String value = (String) mapping.getSourceFormVariableValue();
                    formattedValue = DateTime.parse(value).toString();

                } else {
                    logger.info("unsupported conversion: " + mapping.getSourceFormVariableType() + " to date");
                }
            }
            
        } catch (Exception e) {        
        	logger.warn("error while converting: " + mapping.getSourceFormVariableValue() + " to date", e );
        }
        
        return formattedValue;
    }

    
    /**
     * Variant that reads a value straight from a variable map: a missing key gives null, a key
     * present with a null value gives an empty string, anything else String.valueOf of the value.
     */
    protected String getFormattedStringValue( String sourceKey, String sourceType, Map<String, Object> variables ) {
    
        String formattedValue = null;
        
        if( variables.containsKey( sourceKey ) ) {
        
            Object value = variables.get( sourceKey );
            
            if( value != null ) {
            
                formattedValue = String.valueOf( value );            
            }
            else {
            
                logger.info( "variable with key " + sourceKey + " has null value; setting empty String" );
                formattedValue = "";
            }
        }
        
        return formattedValue;
    }

    /**
     * Parses the form's stored JSON definition into a FormDefinitionRepresentation with a fresh
     * ObjectMapper; a read failure is logged with the form id and surfaced as
     * FormValidationException carrying the parser's message.
     */
    protected FormDefinitionRepresentation readFormDefinition(Form form) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(form.getDefinition(),FormDefinitionRepresentation.class);
        } catch (IOException e) {
            logger.error("Error reading form " + form.getId(), e);
            throw new FormValidationException("Could not read form definition" + e.getMessage());
        }
    }
}
