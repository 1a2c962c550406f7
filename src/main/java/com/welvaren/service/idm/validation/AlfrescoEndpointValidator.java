package com.welvaren.service.idm.validation;

import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.runtime.integration.dto.AlfrescoEndpointRepresentation;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks an endpoint before it is stored: it needs a name, a repository URL and an authentication
 * type, and a "share_connector" endpoint also needs its shared secret.
 */
public class AlfrescoEndpointValidator {

    /**
     * Throws BadRequestException naming the first missing value.
     */
    public void validate(AlfrescoEndpointRepresentation endpoint) {
        if (StringUtils.isBlank(endpoint.getName())) {
            throw new BadRequestException("A repository name is required");
        }
        if (StringUtils.isBlank(endpoint.getRepositoryUrl())) {
            throw new BadRequestException("A repository url is required");
        }
        if (StringUtils.isBlank(endpoint.getAuthenticationType())) {
            throw new BadRequestException("An authentication type is required");
        }
        if ("share_connector".equals(endpoint.getAuthenticationType()) && StringUtils.isBlank(endpoint.getSecret())) {
            throw new BadRequestException("A secret is required for the share connector authentication type");
        }
    }
}
