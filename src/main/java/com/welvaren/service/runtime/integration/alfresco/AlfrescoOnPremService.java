/*
 * Manages on-premise Alfresco repository endpoints per tenant, and the current user's stored
 * accounts for them, through endpointService and userAccountService. It also browses sites and
 * folder content through the connector. Every endpoint or account change first passes a tenant
 * read or write check based on the current user. New or changed credentials are tried against the
 * repository before they are stored. The browse methods build an on-premise context for the
 * current user and turn connector failures into service exceptions through handleException, which
 * always throws.
 */
package com.welvaren.service.runtime.integration.alfresco;

import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.alfrescoconnector.domain.AlfrescoContent;
import com.welvaren.alfrescoconnector.domain.Pagination;
import com.welvaren.alfrescoconnector.domain.SiteEntry;
import com.welvaren.alfrescoconnector.domain.SiteResultList;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.welvaren.alfrescoconnector.service.AlfrescoContentService;
import com.welvaren.alfrescoconnector.service.AlfrescoServices;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserAccount;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.model.common.AbstractRepresentation;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.component.SimpleContentTypeMapper;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.SystemPropertiesService;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.ConflictingRequestException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.idm.validation.AlfrescoEndpointValidator;
import com.welvaren.service.runtime.integration.dto.AlfrescoContentRepresentation;
import com.welvaren.service.runtime.integration.dto.AlfrescoEndpointRepresentation;
import com.welvaren.service.runtime.integration.dto.AlfrescoSiteRepresenation;
import com.welvaren.service.runtime.integration.dto.UserAccountCredentialsRepresentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoOnPremService {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoOnPremService.class);

    @Autowired
    protected AlfrescoContentService contentService;

    @Autowired
    protected SimpleContentTypeMapper simpleTypeMapper;

    @Autowired
    protected AlfrescoEndpointService endpointService;

    @Autowired
    protected UserAccountService userAccountService;

    @Autowired
    protected AlfrescoServices alfrescoServices;

    @Autowired
    protected AlfrescoContextOnPremBuilder alfrescoContextOnPremBuilder;

    @Autowired
    protected SystemPropertiesService systemPropertiesService;

    /**
     * Created directly rather than injected; only updateRepository calls it, and createRepository
     * stores its request without this validation.
     */
    protected AlfrescoEndpointValidator alfrescoEndpointValidator = new AlfrescoEndpointValidator();

    /**
     * A null tenantId falls back to the current user's tenant, and a null includeAccounts counts
     * as false because only Boolean.TRUE matches.
     */
    public ResultListDataRepresentation<AlfrescoEndpointRepresentation> getRepositories(Long tenantId, Boolean includeAccounts) {
        User currentUser = SecurityUtils.getCurrentUserObject();

        if (tenantId == null) {
            tenantId = currentUser.getTenantId();
        }
        if (tenantId == null) {
            throw new BadRequestException("Either tenantId is required or current user should be part of tenant");
        }
        checkTenantReadPermissions(tenantId);

        // Stays null unless accounts were requested and the user owns at least one; while it is
        // null, the loop below never calls setAccountUsername.
        Map<Long, String> usernameForRepoMapping = null;
        if (Boolean.TRUE.equals(includeAccounts)) {
            List<UserAccount> list = userAccountService.findAllByOwnerId(currentUser.getId());
            if (CollectionUtils.isNotEmpty(list)) {
                usernameForRepoMapping = new HashMap<Long, String>();
                Long endpointId = null;
                for (UserAccount account : list) {
                    // Accounts whose service id maps to no endpoint are skipped; if two accounts
                    // map to the same endpoint, the later one's username overwrites the earlier.
                    endpointId = endpointService.getEndpointIdForServiceId(account.getServiceId());
                    if (endpointId != null) {
                        usernameForRepoMapping.put(endpointId, userAccountService.getDecryptedUsername(account));
                    }
                }
            }
        }
        // Every endpoint of the tenant is returned, not just those with accounts; map.get yields
        // null for an endpoint the user has no account on.
        List<AlfrescoEndpoint> list = endpointService.getEndpointsForTenant(tenantId);
        List<AlfrescoEndpointRepresentation> reps = new ArrayList<AlfrescoEndpointRepresentation>(list.size());
        AlfrescoEndpointRepresentation rep = null;
        for (AlfrescoEndpoint endPoint : list) {
            rep = new AlfrescoEndpointRepresentation(endPoint);
            if (usernameForRepoMapping != null) {
                rep.setAccountUsername(usernameForRepoMapping.get(endPoint.getId()));
            }
            reps.add(rep);
        }
        return new ResultListDataRepresentation<AlfrescoEndpointRepresentation>(reps);
    }

    /**
     * Mutates the caller's request, setting the resolved tenant id and replacing the secret with
     * its encrypted form before the endpoint is created.
     */
    public AlfrescoEndpointRepresentation createRepository(AlfrescoEndpointRepresentation createRequest) {
        User currentUser = SecurityUtils.getCurrentUserObject();

        Long tenantId = Optional.ofNullable(createRequest.getTenantId()).orElse(currentUser.getTenantId());
        if (tenantId == null) {
            throw new BadRequestException("Either tenantId is required or current user should be part of tenant");
        }
        checkTenantWritePermissions(tenantId);
        createRequest.setTenantId(tenantId);

        // Encrypting before createEndpoint means the stored secret is the encrypted value; a blank
        // secret is passed through unchanged.
        encryptSecret(createRequest);
        AlfrescoEndpoint created = endpointService.createEndpoint(createRequest);

        return AlfrescoEndpointConverter.convertToRepresentation(created);
    }

    /**
     * Overwrites the plaintext secret in place; null, empty or whitespace-only secrets are left
     * untouched.
     */
    private void encryptSecret(AlfrescoEndpointRepresentation createRequest) {
        String secret = createRequest.getSecret();

        if (StringUtils.isNotBlank(secret)) {
            String encryptedSecret = endpointService.getEncryptedSecret(secret);
            createRequest.setSecret(encryptedSecret);
        }
    }

    /**
     * Order matters: the old name and old authentication type are read before
     * updateAlfrescoRepositroy overwrites them on the same entity, and accounts are then deleted
     * or moved using the old service id.
     */
    public AlfrescoEndpointRepresentation updateRepository(Long repositoryId, AlfrescoEndpointRepresentation updateRequest) {
        AlfrescoEndpoint existing = getAlfrescoEndpoint(repositoryId);
        checkTenantWritePermissions(existing.getTenantId());

        // For share_connector with no new secret, the stored secret is decrypted into the request
        // so validation sees one; updateAlfrescoRepositroy later encrypts it again.
        if (StringUtils.isBlank(updateRequest.getSecret()) && "share_connector".equals(updateRequest.getAuthenticationType())) {
            String decryptedSecret = endpointService.getDecryptedSecret(existing);
            updateRequest.setSecret(decryptedSecret);
        }
        alfrescoEndpointValidator.validate(updateRequest);
        // Must be computed before updateAlfrescoRepositroy copies the new type onto existing, or
        // the comparison would always be equal.
        boolean requiresAccountsDeletion = !StringUtils.equals(existing.getAuthenticationType(), updateRequest.getAuthenticationType());

        // Captured first because the service id is derived from the repository id and name, so the
        // old id can only be rebuilt from the old name.
        String oldName = existing.getName();
        updateAlfrescoRepositroy(existing, updateRequest);

        // Stored credentials were built by the credential service for the old authentication type,
        // so every account under the old service id is removed.
        if (requiresAccountsDeletion) {
            String oldServiceId = endpointService.getServiceIdForRepository(existing.getId(), oldName);
            userAccountService.deleteAllAccountsForService(oldServiceId);
        } else if (!StringUtils.equals(oldName, updateRequest.getName())) {
            // we will update all accounts serviceId with a new service id
            String oldServiceId = endpointService.getServiceIdForRepository(existing.getId(), oldName);
            // Rebuilt from the new name and applied to existing accounts, so users keep their
            // accounts after a rename; for example, renaming repository 7 moves accounts from its
            // old-name id to its new-name id.
            String newServiceId = endpointService.getServiceIdForRepository(existing.getId(), updateRequest.getName());
            userAccountService.updateServiceId(oldServiceId, newServiceId);
        }
        // Built from the entity that updateAlfrescoRepositroy has already changed and saved.
        return new AlfrescoEndpointRepresentation(existing);
    }

    /**
     * Needs write permission on the endpoint's own tenant, checked only after the endpoint is
     * found.
     */
    public void deleteRepository(Long repositoryId) {
        AlfrescoEndpoint existing = endpointService.getById(repositoryId);
        if (existing == null) {
            throw new NotFoundException("No repository found with the given id: " + repositoryId);
        }
        checkTenantWritePermissions(existing.getTenantId());

        endpointService.deleteEndpoint(existing);
    }

    /**
     * Needs only read permission on the tenant; the account belongs to the current user. Because
     * checkCredentials throws on failure, nothing is stored for credentials the repository
     * rejects.
     */
    public void createRepositoryAccount(Long repositoryId, UserAccountCredentialsRepresentation credentials) {
        AlfrescoEndpoint existing = getAlfrescoEndpoint(repositoryId);
        checkTenantReadPermissions(existing.getTenantId());

        // Taken from the context builder, while updateRepository and deleteRepositoryAccount
        // derive service ids from endpointService with the id and name.
        String serviceId = this.alfrescoContextOnPremBuilder.getServiceIdForRepository(existing);

        UserCredentials userCredentials = alfrescoServices.getUserCredentialService(existing.getAuthenticationType())
                .createUserCredentials(credentials.getUsername(), credentials.getPassword(), serviceId);
        checkCredentials(repositoryId, userCredentials);

        User currentUserObject = SecurityUtils.getCurrentUserObject();
        this.userAccountService.createUserAccountWithCredentials(currentUserObject, serviceId, userCredentials);
    }

    /**
     * Copies each field from the request, nulls included, then saves; only the secret is handled
     * conditionally by authentication type.
     */
    private void updateAlfrescoRepositroy(AlfrescoEndpoint existing, AlfrescoEndpointRepresentation updateRequest) {
        existing.setAlfrescoTenantId(updateRequest.getAlfrescoTenantId());
        existing.setRepositoryUrl(updateRequest.getRepositoryUrl());
        existing.setShareUrl(updateRequest.getShareUrl());
        existing.setName(updateRequest.getName());
        existing.setVersion(updateRequest.getVersion());
        existing.setAuthenticationType(updateRequest.getAuthenticationType());
        existing.setSitesFolder(updateRequest.getSitesFolder());

        // secret is applicable only for share-connector case
        if ("share_connector".equals(updateRequest.getAuthenticationType())) {
            // Null or empty means no new secret, and the stored one is kept; in updateRepository a
            // blank share_connector secret was already replaced by the decrypted stored value.
            boolean hasSecret = (updateRequest.getSecret()!= null && !updateRequest.getSecret().isEmpty());
            if (hasSecret) {
                existing.setSecret(endpointService.getEncryptedSecret(updateRequest.getSecret()));
            }
        } else {
            // clear out the shared secret
            existing.setSecret(null);
        }
        endpointService.updateEndpoint(existing);
    }

    /**
     * Turns a null lookup into NotFoundException, so callers always get a non-null endpoint.
     */
    private AlfrescoEndpoint getAlfrescoEndpoint(Long repositoryId) {
        return Optional.ofNullable(endpointService.getById(repositoryId))
                .orElseThrow(() -> new NotFoundException("No repository found with the given id: " + repositoryId));
    }

    /**
     * Requires the current user to already own an account for this repository's service id; the
     * new credentials are verified before updateCredentials, so rejected ones leave the old
     * account as it was.
     */
    public void updateRepositoryAccount(Long repositoryId, UserAccountCredentialsRepresentation credentials) {
        AlfrescoEndpoint existing = getAlfrescoEndpoint(repositoryId);
        checkTenantReadPermissions(existing.getTenantId());

        String serviceId = this.alfrescoContextOnPremBuilder.getServiceIdForRepository(existing);
        UserAccount userAccount = Optional
                .ofNullable(this.userAccountService.findByServiceIdAndOwnerId(serviceId, SecurityUtils.getCurrentUserObject().getId()))
                .orElseThrow(() -> new NotFoundException(String.format("No account exists for service %d", repositoryId)));

        UserCredentials newCredentials = alfrescoServices.getUserCredentialService(existing.getAuthenticationType())
                .createUserCredentials(credentials.getUsername(), credentials.getPassword(), serviceId);

        checkCredentials(repositoryId, newCredentials);
        this.userAccountService.updateCredentials(userAccount, newCredentials);
    }

    /**
     * Removes only the current user's account, found under the service id built from the
     * endpoint's id and current name.
     */
    public void deleteRepositoryAccount(Long repositoryId) {
        AlfrescoEndpoint existing = endpointService.getById(repositoryId);
        if (existing == null) {
            throw new NotFoundException("No repository found with the given id: " + repositoryId);
        }
        checkTenantReadPermissions(existing.getTenantId());

        UserAccount userAccount = this.userAccountService.findByServiceIdAndOwnerId(
                endpointService.getServiceIdForRepository(existing.getId(), existing.getName()), SecurityUtils.getCurrentUserObject().getId());
        if (userAccount == null) {
            throw new NotFoundException("No account exists for this service");
        }
        this.userAccountService.deleteAccount(userAccount);
    }

    /**
     * The string id goes through Long.valueOf, so a non-numeric value raises
     * NumberFormatException, which the catch below does not handle. The context uses the current
     * user's stored account, and entries keep the connector's order.
     */
    public ResultListDataRepresentation<AlfrescoSiteRepresenation> getAllSites(final String repositoryId) {

        try {
            SiteResultList allSites = this.contentService
                    .getAllSites(alfrescoContextOnPremBuilder.createOnPremiseContext(Long.valueOf(repositoryId),
                            SecurityUtils.getCurrentUserId()));

            List<AlfrescoSiteRepresenation> reps = new ArrayList<>();
            for (SiteEntry entry: allSites.getList().getEntries()) {
                reps.add(new AlfrescoSiteRepresenation(entry));
            }

            ResultListDataRepresentation<AlfrescoSiteRepresenation> result = new ResultListDataRepresentation<AlfrescoSiteRepresenation>(reps);
            // Copies total and start from the connector's pagination so callers can page; the
            // content methods below set no pagination.
            populatePagination(result, allSites.getList().getPagination());
            return result;
        } catch (AlfrescoConnectorException ace) {
            handleException("Error while getting sites", ace);
        }
        // handleException always throws, so this return is never reached; Java still requires it
        // because the call is not known to end abruptly.
        return null;
    }

    /**
     * Lists content at the top of the given site for the current user, with errors mapped by
     * handleException.
     */
    public ResultListDataRepresentation<AlfrescoContentRepresentation> getContentInSite(String repositoryId, String siteId) {
        try {
            List<AlfrescoContent> contentInSite = this.contentService
                    .getContentInSite(alfrescoContextOnPremBuilder.createOnPremiseContext(Long.valueOf(repositoryId),
                            SecurityUtils.getCurrentUserId()), siteId);

            return getResultListDataRepresentation(contentInSite);
        } catch (AlfrescoConnectorException ace) {
            handleException("Error while getting site content", ace);
        }
        return null;
    }

    /**
     * Like getContentInSite, but resolves a folder inside the site by path rather than by id.
     */
    public ResultListDataRepresentation<AlfrescoContentRepresentation> getContentInFolderByPath(String repositoryId, String siteId, String path) {

        try {
            List<AlfrescoContent> contentInFolder = this.contentService
                    .getContentInFolderByPath(alfrescoContextOnPremBuilder.createOnPremiseContext(Long.valueOf(repositoryId),
                            SecurityUtils.getCurrentUserId()), siteId, path);

            return getResultListDataRepresentation(contentInFolder);
        } catch (AlfrescoConnectorException ace) {
            handleException("Error while getting folder content", ace);
        }
        return null;
    }


    /**
     * Wraps each item with the shared type mapper, keeping the input order; an empty list yields
     * an empty result.
     */
    private ResultListDataRepresentation<AlfrescoContentRepresentation> getResultListDataRepresentation(List<AlfrescoContent> contentInFolder) {
        List<AlfrescoContentRepresentation> reps = new ArrayList<>();
        for (AlfrescoContent object : contentInFolder) {
            reps.add(new AlfrescoContentRepresentation(object, simpleTypeMapper));
        }
        return new ResultListDataRepresentation<AlfrescoContentRepresentation>(reps);
    }

    /**
     * Addresses the folder directly by id, with no site.
     */
    public ResultListDataRepresentation<AlfrescoContentRepresentation> getContentInFolder(String repositoryId, String folderId) {

        try {
            List<AlfrescoContent> contentInFolder = this.contentService
                    .getContentInFolder(alfrescoContextOnPremBuilder.createOnPremiseContext(Long.valueOf(repositoryId),
                            SecurityUtils.getCurrentUserId()), folderId);

            return getResultListDataRepresentation(contentInFolder);
        } catch (AlfrescoConnectorException ace) {
            handleException("Error while getting folder content", ace);
        }
        return null;
    }

    /**
     * Uses the given credentials instead of the user's stored account, and a single getAllSites
     * call serves as the login test. Its result is discarded.
     */
    protected void checkCredentials(Long repositoryId, UserCredentials userCredentials) {
        // try to get sites once using the credentials
        try {
            this.contentService.getAllSites(alfrescoContextOnPremBuilder.createOnPremiseContext(repositoryId, userCredentials));
        } catch (AlfrescoConnectorException ce) {
            // Both authentication-failure types become NotPermittedException; every other
            // connector error is logged and rethrown unchanged, which compiles without a throws
            // clause only because the exception is unchecked.
            if (ce.getType() == AlfrescoConnectorException.ExceptionType.AUTH_FAILED ||
                    ce.getType() == AlfrescoConnectorException.ExceptionType.NO_AUTH_FOR_USER) {
                throw new NotPermittedException("Invalid credentials");
            }
            logger.error("Exception: " + ce.getMessage());
            throw ce;
        }
    }

    /**
     * Write access means tenant-admin within the user's own tenant, or tenant-mgmt for any tenant.
     * For example, a user in tenant 5 with only tenant-admin may write tenant 5 but not tenant 6.
     */
    protected void checkTenantWritePermissions(Long tenantId) {
        User user = SecurityUtils.getCurrentUserObject();

        boolean hasWritePermission = false;

        boolean tenantMatches = user.getTenantId() != null && user.getTenantId().equals(tenantId);

        if (tenantMatches) {
            hasWritePermission = SecurityUtils.currentUserHasCapability("tenant-admin");
        }

        // Because hasWritePermission is still false when the tenant does not match, this amounts
        // to falling back to tenant-mgmt whenever tenant-admin did not grant access.
        if (!tenantMatches || (tenantMatches && !hasWritePermission)) {
            hasWritePermission = SecurityUtils.currentUserHasCapability("tenant-mgmt");
        }

        if (!hasWritePermission) {
            throw new NotPermittedException("You are not allowed to update repositories for tenant: " + tenantId);
        }
    }

    /**
     * Membership in the tenant is enough to read; a user with no tenant, or a different one, needs
     * tenant-mgmt.
     */
    protected void checkTenantReadPermissions(Long tenantId) {
        User user = SecurityUtils.getCurrentUserObject();

        boolean hasReadPermission = user.getTenantId() != null && user.getTenantId().equals(tenantId);

        if (!hasReadPermission) {
            hasReadPermission = SecurityUtils.currentUserHasCapability("tenant-mgmt");
        }

        if (!hasReadPermission) {
            throw new NotPermittedException("You are not allowed to read repositories for tenant: " + tenantId);
        }
    }

    /**
     * Never returns normally. Missing or expired user authentication becomes
     * ConflictingRequestException, telling the caller to authenticate again, and any other type is
     * logged with its stack trace and wrapped in BadRequestException with the cause kept.
     */
    protected void handleException(String message, AlfrescoConnectorException ace) {
        if (AlfrescoConnectorException.ExceptionType.NO_AUTH_FOR_USER.equals(ace.getType())) {
            throw new ConflictingRequestException(message + ". User is not authenticated against alfresco repository");
        } else if(AlfrescoConnectorException.ExceptionType.REFRESH_FAILED.equals(ace.getType())) {
            throw new ConflictingRequestException(message + ". User is required to re-authenticate against alfresco repository.");
        } else {
            logger.error(ace.getMessage(), ace);
            throw new BadRequestException(message, ace);
        }
    }

    /**
     * A null pagination leaves the result's defaults. For skipCount 20 and totalItems 45, start
     * becomes 20 and total 45.
     */
    protected void populatePagination(ResultListDataRepresentation<? extends AbstractRepresentation>  rep, Pagination pagination) {
        if (pagination != null) {
            rep.setTotal(pagination.getTotalItems());
            rep.setStart(pagination.getSkipCount());
        }
    }
}
