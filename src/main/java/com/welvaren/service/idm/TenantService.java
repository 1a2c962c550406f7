/*
 * Creates, updates and deletes tenants, and records tenant events for creation, renaming,
 * activation and deactivation. Every public method runs in a transaction on the named transaction
 * manager, so event rows and the tenant row are committed together. Deleting a tenant first
 * detaches and deactivates its users, then removes groups, events, endpoints, configuration
 * properties, data sources, document templates and email templates. The tenant row itself is
 * removed last. Logo updates store the new image before removing the old one.
 */
package com.welvaren.service.idm;

import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.common.ImageUpload;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.domain.idm.TenantEvent;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.domain.runtime.DocumentTemplate;
import com.welvaren.domain.runtime.RuntimeDocumentTemplate;
import com.welvaren.repository.common.ImageUploadRepository;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.repository.idm.TenantEventRepository;
import com.welvaren.repository.idm.TenantRepository;
import com.welvaren.repository.idm.UserRepository;
import com.welvaren.repository.runtime.DocumentTemplateRepository;
import com.welvaren.repository.runtime.RuntimeDocumentTemplateRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.DataSourceService;
import com.welvaren.service.api.TenantConfigService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.runtime.EmailTemplateService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional("activitiTransactionManager")
public class TenantService {

    private static final Logger logger = LoggerFactory.getLogger(TenantService.class);

    @Autowired
    protected TenantRepository tenantRepository;

    @Autowired
    protected GroupRepository groupRepository;

    @Autowired
    protected UserRepository userRepository;

    @Autowired
    protected UserService userService;

    @Autowired
    protected AlfrescoEndpointService alfrescoEndpointService;

    @Autowired
    protected ImageUploadRepository imageUploadRepository;

    @Autowired
    protected TenantEventRepository tenantEventRepository;

    @Autowired
    protected TenantConfigService tenantConfigService;

    @Autowired
    protected DataSourceService dataSourceService;

    @Autowired
    protected DocumentTemplateRepository documentTemplateRepository;

    @Autowired
    protected RuntimeDocumentTemplateRepository runtimeDocumentTemplateRepository;

    @Autowired
    protected ContentStorage contentStorage;

    @Autowired
    protected EmailTemplateService emailTemplateService;

    @Autowired
    protected ObjectMapper objectMapper;

    public Tenant createTenant(String name, String domain, Integer maxUsers, boolean active) {
        // Delegates with no external tenant id.
        return createTenant(name, domain, maxUsers, active, null);
    }

    public Tenant createTenant(String name, String domain, Integer maxUsers, boolean active, Long msmtTenantId) {
        Tenant tenant = new Tenant();
        tenant.setName(name);
        tenant.setDomain(domain);
        tenant.setMaxUsers(maxUsers);
        tenant.setActive(active);
        tenant.setActive(active);
        tenant.setCreated(new Date());
        tenant.setMsmtTenantId(msmtTenantId);
        // Saved before the event is built, since the event takes tenant.getId().
        tenantRepository.save(tenant);

        // Without a current user, the tenant is still created but no creation event is recorded.
        if (SecurityUtils.getCurrentUserObject() != null) {
            TenantEvent tenantEvent = new TenantEvent(new Date(), "tenantCreated", tenant.getId(),
                    SecurityUtils.getCurrentUserObject());
            tenantEventRepository.save(tenantEvent);
        }
        return tenant;
    }

    public Tenant getTenant(Long tenantId) {
        return tenantRepository.findById(tenantId).orElse(null);
    }

    public List<Object[]> getAllTenants() {
        return tenantRepository.getTenants();
    }

    public List<Tenant> findTenantsByName(String name) {
        return tenantRepository.findByName(name);
    }

    public Tenant getTenantByMsmtTenantId(Long msmtTenantId) {
        return tenantRepository.findOneByMsmtTenantId(msmtTenantId);
    }

    public Tenant updateTenant(Tenant tenant, String name, String domain, Integer maxUsers, Boolean isActive) {

        boolean saveTenant = false;

        // StringUtils.equals treats two nulls as equal, so replacing a null name with null is not
        // a change and records no event.
        if (!StringUtils.equals(tenant.getName(), name)) {

            TenantEvent tenantEvent = new TenantEvent(new Date(), "tenantNameChanged", tenant.getId(),
                    SecurityUtils.getCurrentUserObject());
            // Stores the old and new names as extra info, serialized through the shared
            // ObjectMapper.
            tenantEvent.setExtraInfo(objectMapper, "originalName", tenant.getName(), "newName", name);
            tenantEventRepository.save(tenantEvent);

            tenant.setName(name);
            saveTenant = true;
        }

        if (!StringUtils.equals(tenant.getDomain(), domain)) {
            tenant.setDomain(domain);
            saveTenant = true;
        }

        // True when exactly one side is null, or both are set and differ. Example: 10 to null or
        // 10 to 20 counts as a change; null to null does not.
        if (((tenant.getMaxUsers() == null && maxUsers != null) || (tenant.getMaxUsers() != null && maxUsers == null))
                || (tenant.getMaxUsers() != null && maxUsers != null && !tenant.getMaxUsers().equals(maxUsers))) {
            tenant.setMaxUsers(maxUsers);
            saveTenant = true;
        }

        // A null isActive leaves the active flag untouched; only a real change records an
        // activated or deactivated event.
        if (isActive != null && tenant.isActive() != isActive) {
            if (isActive) {
                TenantEvent tenantEvent = new TenantEvent(new Date(), "tenantActivated", tenant.getId(),
                        SecurityUtils.getCurrentUserObject());
                tenantEventRepository.save(tenantEvent);
            } else {
                TenantEvent tenantEvent = new TenantEvent(new Date(), "tenantDeactivated", tenant.getId(),
                        SecurityUtils.getCurrentUserObject());
                tenantEventRepository.save(tenantEvent);
            }
            tenant.setActive(isActive);
            saveTenant = true;
        }

        // Only a changed tenant is saved and gets a new last-update time; otherwise the passed
        // object comes back as it was.
        if (saveTenant) {
            tenant.setLastUpdate(new Date());
            return tenantRepository.save(tenant);

        } else {
            return tenant;
        }
    }

    public void deleteTenant(Long tenantId) {

        // An unknown tenant id makes this method do nothing.
        if (getTenant(tenantId) != null) {
            // Remove tenant from all users
            Pageable pageable = PageRequest.of(0, 500);
            // Users are processed in batches of up to 500.
            List<User> users = userRepository.findByTenantId(tenantId, pageable);
            while (users != null && users.size() > 0) {
                for (User user : users) {
                    user.setTenantId(null);
                    user.setStatus(UserStatus.INACTIVE);
                    userRepository.save(user);
                }
                // Each processed user loses its tenant id, so querying the first page again
                // returns the next batch. The loop ends when no users of the tenant remain.
                pageable = pageable.first();
                users = userRepository.findByTenantId(tenantId, pageable);
            }

            // Delete all groups for tenant
            groupRepository.deleteAll(groupRepository.findSystemGroupsByTenantId(tenantId));
            // Both system and functional groups of the tenant are deleted.
            groupRepository.deleteAll(groupRepository.findFunctionalGroupsByTenantId(tenantId));

            // Delete all tenant events
            List<TenantEvent> events = tenantEventRepository.findByTenantIdOrderByEventTimeDesc(tenantId);
            // All events of the tenant are loaded in one list and deleted together.
            tenantEventRepository.deleteAll(events);

            // Remove configured Alfresco endpoints
            alfrescoEndpointService.deleteAllEndpointsForTenant(tenantId);

            // Remove configured Tenant Properties
            tenantConfigService.deleteAllPropertiesForTenant(tenantId);

            // Remove configured Data sources
            dataSourceService.deleteAllDataSourcesForTenant(tenantId);


            // remove document templates (available for users)
            deleteDocumentTemplates(tenantId);

            //Delete tenant mail templates
            emailTemplateService.deleteTenantEmailTemplates(tenantId);

            // The tenant row goes last, after everything that refers to its id.
            tenantRepository.deleteById(tenantId);
        }
    }

    public ImageUpload updateLogo(MultipartFile file, Long tenantId) throws IOException {

        Tenant tenant = getTenant(tenantId);
        if (tenant == null) {
            // Returns null without storing anything when the tenant does not exist.
            return null;
        }

        ImageUpload imageUpload = new ImageUpload();
        imageUpload.setName(file.getOriginalFilename());
        imageUpload.setCreated(new Date());
        imageUpload.setUserId(SecurityUtils.getCurrentUserId());
        imageUpload.setImage(file.getBytes());
        // The new image is saved first, so its id is available to set on the tenant below.
        imageUpload = imageUploadRepository.save(imageUpload);

        // Remove old image
        if (tenant.getLogoId() != null) {
            ImageUpload oldLogoImage = imageUploadRepository.findById(tenant.getLogoId()).orElse(null);
            if (oldLogoImage != null) {
                // A logo id that points at a missing image is ignored.
                imageUploadRepository.delete(oldLogoImage);
            }
        }

        tenant.setLogoId(imageUpload.getId());
        // Swapping the logo also counts as an update of the tenant.
        tenant.setLastUpdate(new Date());
        tenantRepository.save(tenant);
        return imageUpload;
    }

    // Deletes the tenant's document templates and runtime document templates together with their stored content
    protected void deleteDocumentTemplates(Long tenantId) {
        List<DocumentTemplate> documentTemplates = documentTemplateRepository.findByTenantId(tenantId);
        for (DocumentTemplate documentTemplate : documentTemplates) {
            try {
                // A failure to delete stored content is logged and skipped, so one bad content
                // object does not stop the rest.
                contentStorage.deleteContentObject(documentTemplate.getContentStoreId());
            } catch (Exception e) {
                logger.error("Error deleting content object " + documentTemplate.getContentStoreId(), e);
            }
        }
        // Rows are deleted after the content loop, whether or not each content deletion succeeded.
        documentTemplateRepository.deleteByTenantId(tenantId);

        List<RuntimeDocumentTemplate> runtimeDocumentTemplates = runtimeDocumentTemplateRepository.findByTenantId(tenantId);
        for (RuntimeDocumentTemplate documentTemplate : runtimeDocumentTemplates) {
            try {
                contentStorage.deleteContentObject(documentTemplate.getContentStoreId());
            } catch (Exception e) {
                logger.error("Error deleting content object " + documentTemplate.getContentStoreId(), e);
            }
        }
        // Runtime templates are handled the same way: content first, with failures logged, then
        // all rows for the tenant.
        runtimeDocumentTemplateRepository.deleteByTenantId(tenantId);
    }
}
