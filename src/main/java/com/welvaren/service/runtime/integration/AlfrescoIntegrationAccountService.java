/*
 * Builds the list of external content accounts shown to the current user, each marked authorized
 * or not and carrying an authorization URL. getAccounts merges three sources in order: the user's
 * stored accounts, enabled default services not yet linked, and the tenant's SSO repository
 * endpoints. A set of added service ids keeps later sources from repeating earlier ones.
 * getAuthUrl picks the URL by service id prefix, and getDefaultAccounts applies the disable
 * properties.
 */
package com.welvaren.service.runtime.integration;

import com.welvaren.domain.idm.UserAccount;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.runtime.integration.alfresco.SSOApiService;
import com.welvaren.service.runtime.integration.box.BoxService;
import com.welvaren.service.runtime.integration.dto.AccountRepresentation;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoIntegrationAccountService {

	@Autowired protected GoogleDriveService googleDriveService;
	@Autowired protected BoxService boxService;
	@Autowired protected SSOApiService ssoApiService;
	
	@Autowired protected UserAccountService userAccountService;
	@Autowired protected AlfrescoEndpointService alfrescoEndpointService;
	@Autowired protected Environment env;
	
	public ResultListDataRepresentation<AccountRepresentation> getAccounts() {

		Boolean isBoxMetaDataAllowed = boxService.isMetaDataEnabled(SecurityUtils.getCurrentUserId());

		List<UserAccount> accounts = userAccountService.findAllByOwnerId(SecurityUtils.getCurrentUserId());
		// Entries are removed as stored accounts claim them, so whatever remains afterwards is the
		// set of enabled but unlinked services.
		Map<String, AccountRepresentation> accountMap = getDefaultAccounts();
		Set<String> addedServiceIds = new HashSet<>();

		List<AccountRepresentation> results = new ArrayList<>(accountMap.size());

		AccountRepresentation accountRep = null;
		for (UserAccount account : accounts) {
			
			// A disabled service is skipped even when the user has a stored account for it; this
			// check matches only the exact ids "box" and "google-drive".
			if ("box".equals(account.getServiceId())) {
				String boxDisabledProperty = env.getProperty("box.disabled");
				if ("true".equalsIgnoreCase(boxDisabledProperty)) {
					continue;
				}
			}
			
			if ("google-drive".equals(account.getServiceId())) {
				String  googleDriveDisabledProperty = env.getProperty("googledrive.web.disabled");
				if ("true".equalsIgnoreCase(googleDriveDisabledProperty)) {
					continue;
				}
			}
			
			// Reuses and removes the default entry, so the service is listed once, as authorized,
			// rather than also as unlinked.
			accountRep = accountMap.get(account.getServiceId());
			if (accountRep == null) {
				accountRep = new AccountRepresentation(account.getServiceId());
			} else {
				accountMap.remove(account.getServiceId());
			}

			accountRep.setAuthorized(true);
			if (account.getServiceId() != null &&
				account.getServiceId().startsWith("box")) {
				accountRep.setMetaDataAllowed(isBoxMetaDataAllowed);
			}
			accountRep.setAuthorizationUrl(getAuthUrl(account.getServiceId()));
			
			// An account whose endpoint is missing or carries a deleted marker is dropped;
			// otherwise it takes the endpoint's name.
			if (alfrescoEndpointService.isAlfrescoEndpoint(account.getServiceId())) {
				AlfrescoEndpoint endpoint = alfrescoEndpointService.getById(alfrescoEndpointService.getEndpointIdForServiceId(account.getServiceId()));
				if (endpoint != null && endpoint.getDeleted() == null) {
					accountRep.setName(endpoint.getName());
				} else {
					accountRep = null;
				}
			}

			if (accountRep != null) {
				results.add(accountRep);
				addedServiceIds.add(accountRep.getServiceId());
			}
		}

		// These defaults have no stored account, so they are listed as not authorized with a URL
		// for linking them.
		for (AccountRepresentation rep : accountMap.values()) {
			rep.setAuthorized(false);
			rep.setAuthorizationUrl(getAuthUrl(rep.getServiceId()));
			if ("box".equals(rep.getServiceId())) {
				rep.setMetaDataAllowed(isBoxMetaDataAllowed);
			}
			results.add(rep);
			addedServiceIds.add(rep.getServiceId());
		}

		// Since the sso endpoints are not userscoped, we query them and add them for each user that queries it
		Long tenantId = SecurityUtils.getCurrentUserObject().getTenantId();
		if (tenantId != null) {
			// These endpoints are listed as authorized without a per-user account; their service
			// id is rebuilt from endpoint id and name, e.g. id 7 and name "Main" give
			// "alfresco-7-Main", so an id already listed above is not added twice.
			List<AlfrescoEndpoint> alfrescoSSOEndpoints = alfrescoEndpointService.getEndpointsWithSecretForTenant(tenantId);
		
			for (AlfrescoEndpoint alfrescoSSOEndpoint: alfrescoSSOEndpoints) {
				String serviceId = AlfrescoIntegrationConstants.getServiceIdForOnPremiseRepository(String.valueOf(alfrescoSSOEndpoint.getId()),
					alfrescoSSOEndpoint.getName());
				
				// but only if they weren't yet explicitely added from the UserAccounts earlier
				if (!addedServiceIds.contains(serviceId)) {
					AccountRepresentation ssoAccountRep = new AccountRepresentation(serviceId);
					ssoAccountRep.setAuthorized(true);
					ssoAccountRep.setName(alfrescoSSOEndpoint.getName());
					ssoAccountRep.setAuthorizationUrl(getAuthUrl(serviceId));
					results.add(ssoAccountRep);
					addedServiceIds.add(ssoAccountRep.getServiceId());
				}
			}
		}

		ResultListDataRepresentation<AccountRepresentation> result = new ResultListDataRepresentation<>(results);
		return result;
	}

	/**
	 * The "google-drive" and "box" prefixes are tested first and never reach the endpoint lookup;
	 * a repository id only gets a URL when its endpoint exists, uses "sso" authentication and the
	 * id starts with "alfresco-". Anything else, and a null id, returns null.
	 */
	protected String getAuthUrl(String serviceId) {
		if (serviceId != null) {
			if (serviceId.startsWith("google-drive")) {
				return googleDriveService.getAutenticationUrl();
			} else if (serviceId.startsWith("box")) {
				return boxService.getAuthenticationUrl();
			}
			// Alfresco endpoints configured for SSO get their own authentication url
			Long endpointId = alfrescoEndpointService.getEndpointIdForServiceId(serviceId);
			AlfrescoEndpoint alfrescoEndpoint = alfrescoEndpointService.getById(endpointId);
			if (alfrescoEndpoint != null && "sso".equals(alfrescoEndpoint.getAuthenticationType()) && serviceId.startsWith("alfresco-")) {
				return ssoApiService.getAuthenticationUrl(serviceId);
			}
		}
		return null;
	}

	protected Map<String, AccountRepresentation> getDefaultAccounts() {
		Map<String, AccountRepresentation> result = new HashMap<>();
		
		// A service is left out only when its property equals "true" ignoring case; an absent
		// property keeps it enabled.
		String  googleDisabledProperty = env.getProperty("googledrive.web.disabled");
		if (!"true".equalsIgnoreCase(googleDisabledProperty)) {
			result.put("google-drive", new AccountRepresentation("google-drive"));
		}

		String boxDisabledProperty = env.getProperty("box.disabled");
		if (!"true".equalsIgnoreCase(boxDisabledProperty)) {
			result.put("box", new AccountRepresentation("box"));
		}
		return result;
	}

}
