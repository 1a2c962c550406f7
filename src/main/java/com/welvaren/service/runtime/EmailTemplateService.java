/*
 * Manages email templates per tenant: fixed system templates, which a tenant may override with its
 * own stored subject and body, and freely named custom templates, all persisted through one
 * repository. Nearly every public read or write first resolves a tenant through getTenantToUse,
 * which checks the caller's rights before any repository access. System template ids double as
 * FreeMarker template names, so a missing override falls back to the file loaded from the shared
 * FreeMarker configuration, with the subject taken from SYSTEM_TEMPLATES. The process methods
 * render subjects and bodies as FreeMarker text against a caller-supplied model and return both in
 * a ProcessedEmailTemplate.
 */
package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.EmailTemplate;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.runtime.EmailTemplateRepresentation;
import com.welvaren.repository.runtime.EmailTemplateRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.editor.BaseAlfrescoModelService;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.ConflictingRequestException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

/**
 * The class-level annotation runs each public method in a transaction on the named transaction
 * manager, so an upsert in saveSystemEmailTemplate or the row-by-row deletes in
 * resetSystemEmailTemplate commit or roll back together.
 */
@Service
@Transactional("activitiTransactionManager")
public class EmailTemplateService extends BaseAlfrescoModelService {

    private static final Logger logger = LoggerFactory.getLogger(EmailTemplateService.class);

    /**
     * Sort orders accepted by getCustomEmailTemplates, matched against the request string through
     * valueOf after upper-casing; determineSort turns each one into a Spring Data Sort on either
     * the "name" or the "created" property.
     */
    public enum SortType {
        SORT_BY_NAME_ASC,
        SORT_BY_NAME_DESC,
        SORT_BY_CREATE_DATE_ASC,
        SORT_BY_CREATE_DATE_DESC;
    }

    /**
     * Keys are the system template ids, which are also the names of the FreeMarker files loaded as
     * defaults and the value stored in a row's systemTemplateId. Values are default subjects that
     * are themselves FreeMarker text, evaluated against the model when rendered.
     */
    private static final Map<String, String> SYSTEM_TEMPLATES;

    static {
        // system template id -> default subject
        Map<String, String> dummyMap = new HashMap<>();
        dummyMap.put("process-model-shared-template.ftl", "Process model shared");
        dummyMap.put("process-model-shared-signup.ftl", "Process model shared");
        dummyMap.put("form-model-shared-template.ftl", "Form model shared");
        dummyMap.put("form-model-shared-signup.ftl", "Form model shared");
        dummyMap.put("app-model-shared-template.ftl", "App definition shared");
        dummyMap.put("app-model-shared-signup.ftl", "App definition shared");
        dummyMap.put("stencil-set-shared-template.ftl", "Stencil set shared");
        dummyMap.put("stencil-set-shared-signup.ftl", "Stencil set shared");
        dummyMap.put("activate-account.ftl", "Activate your online trial account \u2013 Alfresco Process Services");
        dummyMap.put("reset-password.ftl", "Activiti Editor - Reset password");
        dummyMap.put("feedback.ftl", "Activiti Editor - Feedback");
        dummyMap.put("task-created-signup.ftl", "A task was created for you!");
        dummyMap.put("task-created-template.ftl", "A task was created for you!");
        dummyMap.put("task-created-candidate-user-template.ftl", "A task was created for you!");
        dummyMap.put("task-created-for-group-template.ftl", "A task was created for the group ${groupName}!");
        dummyMap.put("process-created-signup.ftl", "A process was created that involves you!");
        // The map is private and filled once here; HashMap iteration order is unspecified, which
        // is why getSystemEmailTemplates sorts the ids before building its result.
        SYSTEM_TEMPLATES = dummyMap;
    }

    @Autowired
    protected EmailTemplateRepository emailTemplateRepository;

    @Autowired
    protected PermissionService permissionService;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * Serves two purposes: it loads the default system template files by name, and it supplies the
     * settings for every template parsed from stored or ad-hoc text.
     */
    @Autowired
    protected Configuration freemarkerConfig;

    /**
     * Returns exactly one entry per id in SYSTEM_TEMPLATES, ordered by id, using the tenant's
     * stored override where one exists and a default entry otherwise. For example, if the tenant
     * only overrides "feedback.ftl", that entry comes from the database, the other 15 are
     * defaults, and "activate-account.ftl" is listed first.
     */
    public ResultListDataRepresentation<EmailTemplateRepresentation> getSystemEmailTemplates(Long tenantId) {
        Long tenantIdToUse = getTenantToUse(tenantId);
        
        List<EmailTemplate> systemEmailTemplates = emailTemplateRepository.findByTenantIdAndSystemTemplateIdIsNotNull(tenantIdToUse, Sort.by(Direction.ASC, "name"));
        
        // Starts with every known id and removes each one that has a stored row, so the ids left
        // over are those still needing a default entry.
        List<String> unloadedSystemTemplateIds = new ArrayList<>(SYSTEM_TEMPLATES.keySet());
        Map<String, EmailTemplateRepresentation> unsortedEmailTemplates = new HashMap<>();
        for(EmailTemplate emailTemplate : systemEmailTemplates) {
            unloadedSystemTemplateIds.remove(emailTemplate.getSystemTemplateId());
            // If two rows share a systemTemplateId, the later one replaces the earlier one in the
            // map. Rows whose id is not a key of SYSTEM_TEMPLATES are put here but never reach the
            // result, because the final loop walks only the known ids.
            unsortedEmailTemplates.put(emailTemplate.getSystemTemplateId(), new EmailTemplateRepresentation(emailTemplate));
        }
        
        for (String systemTemplateId : unloadedSystemTemplateIds) {
            // Default entries in this list get a subject, id and name but no template content,
            // unlike getSystemEmailTemplate, which loads the file content.
            EmailTemplateRepresentation emailTemplateRepresentation = new EmailTemplateRepresentation();
            emailTemplateRepresentation.setTenantId(tenantIdToUse);
            emailTemplateRepresentation.setSubject(SYSTEM_TEMPLATES.get(systemTemplateId));
            emailTemplateRepresentation.setSystemTemplateId(systemTemplateId);
            emailTemplateRepresentation.setName(systemTemplateId);
            
            unsortedEmailTemplates.put(systemTemplateId, emailTemplateRepresentation);
        }
        
        // The repository's sort by name is superseded here: the output order is the alphabetical
        // order of the ids.
        List<String> sortedEmailTemplateIds = new ArrayList<>(SYSTEM_TEMPLATES.keySet());
        Collections.sort(sortedEmailTemplateIds);
        
        List<EmailTemplateRepresentation> result = new ArrayList<>();
        for (String systemTemplateId : sortedEmailTemplateIds) {
            result.add(unsortedEmailTemplates.get(systemTemplateId));
        }
        
        return new ResultListDataRepresentation<>(result);
    }
    
    /**
     * Unknown ids are rejected before any lookup. A stored override wins; otherwise the
     * representation is built from the defaults, including the template file's content.
     */
    public EmailTemplateRepresentation getSystemEmailTemplate(Long tenantId, String systemTemplateId) {
        Long tenantIdToUse = getTenantToUse(tenantId);
        
        if (!SYSTEM_TEMPLATES.containsKey(systemTemplateId)) {
            throw new NotFoundException();
        }
        
        List<EmailTemplate> systemEmailTemplates = emailTemplateRepository.findByTenantIdAndSystemTemplateId(tenantIdToUse, systemTemplateId);
        EmailTemplateRepresentation emailTemplateRepresentation = null;
        
        // Only the first matching row is used when several exist.
        if (systemEmailTemplates.size() > 0) {
            EmailTemplate systemEmailTemplate = systemEmailTemplates.get(0);
            emailTemplateRepresentation = new EmailTemplateRepresentation(systemEmailTemplate);
            emailTemplateRepresentation.setTemplate(systemEmailTemplate.getTemplate());
        } else {
            emailTemplateRepresentation = new EmailTemplateRepresentation();
            emailTemplateRepresentation.setTenantId(tenantIdToUse);
            emailTemplateRepresentation.setSubject(SYSTEM_TEMPLATES.get(systemTemplateId));
            emailTemplateRepresentation.setSystemTemplateId(systemTemplateId);
            emailTemplateRepresentation.setName(systemTemplateId);
            emailTemplateRepresentation.setTemplate(getDefaultSystemTemplateContent(systemTemplateId));
        }
        
        return emailTemplateRepresentation;
    }
    
    /**
     * Performs an upsert: it updates the first stored override for the id, or creates one named
     * after the id and stamped with the creation date and current user. Only the subject and
     * template are overwritten on an existing row, so its name and creation data stay as they
     * were.
     */
    public EmailTemplateRepresentation saveSystemEmailTemplate(EmailTemplateRepresentation emailTemplateRepresentation, String systemTemplateId) {
        Long tenantIdToUse = getTenantToUse(emailTemplateRepresentation.getTenantId());
        
        if (!SYSTEM_TEMPLATES.containsKey(systemTemplateId)) {
            throw new NotFoundException();
        }
        
        List<EmailTemplate> systemEmailTemplates = emailTemplateRepository.findByTenantIdAndSystemTemplateId(tenantIdToUse, systemTemplateId);
        EmailTemplate systemEmailTemplate = null;
        
        if (systemEmailTemplates.size() > 0) {
            systemEmailTemplate = systemEmailTemplates.get(0);
        } else {
            systemEmailTemplate = new EmailTemplate();
            
            systemEmailTemplate.setTenantId(tenantIdToUse);
            systemEmailTemplate.setName(systemTemplateId);
            systemEmailTemplate.setSystemTemplateId(systemTemplateId);
            systemEmailTemplate.setCreated(new Date());
            systemEmailTemplate.setCreatedBy(SecurityUtils.getCurrentUserObject());
        }
        
        systemEmailTemplate.setSubject(emailTemplateRepresentation.getSubject());
        systemEmailTemplate.setTemplate(emailTemplateRepresentation.getTemplate());
        
        emailTemplateRepository.save(systemEmailTemplate);
        
        // The caller's representation is returned as given, not rebuilt from the saved entity.
        return emailTemplateRepresentation;
    }
    
    /**
     * Deletes every stored override for the id in the tenant, so later reads and renders fall back
     * to the defaults. The returned representation shows those defaults, including the file
     * content.
     */
    public EmailTemplateRepresentation resetSystemEmailTemplate(Long tenantId, String systemTemplateId) {
        Long tenantIdToUse = getTenantToUse(tenantId);
        
        if (!SYSTEM_TEMPLATES.containsKey(systemTemplateId)) {
            throw new NotFoundException();
        }
        
        List<EmailTemplate> systemEmailTemplates = emailTemplateRepository.findByTenantIdAndSystemTemplateId(tenantIdToUse, systemTemplateId);
        for (EmailTemplate systemEmailTemplate : systemEmailTemplates) {
            emailTemplateRepository.delete(systemEmailTemplate);
        }
        
        EmailTemplateRepresentation emailTemplateRepresentation = new EmailTemplateRepresentation();
        emailTemplateRepresentation.setTenantId(tenantIdToUse);
        emailTemplateRepresentation.setSystemTemplateId(systemTemplateId);
        emailTemplateRepresentation.setSubject(SYSTEM_TEMPLATES.get(systemTemplateId));
        emailTemplateRepresentation.setName(systemTemplateId);
        emailTemplateRepresentation.setTemplate(getDefaultSystemTemplateContent(systemTemplateId));
        
        return emailTemplateRepresentation;
    }
    
    /**
     * A template belonging to another tenant is reported as NotFoundException, the same as a
     * missing id.
     */
    public EmailTemplateRepresentation getCustomEmailTemplate(Long tenantId, Long templateId) {
        Long tenantIdToUse = getTenantToUse(tenantId);
        
        EmailTemplate emailTemplate = emailTemplateRepository.findById(templateId).orElse(null);
        if (emailTemplate == null || !tenantIdToUse.equals(emailTemplate.getTenantId())) {
            throw new NotFoundException();
        }
        
        EmailTemplateRepresentation emailTemplateRepresentation = new EmailTemplateRepresentation(emailTemplate);
        emailTemplateRepresentation.setTemplate(emailTemplate.getTemplate());
        
        return emailTemplateRepresentation;
    }
    
    /**
     * Checks run in this order: system ids are refused, then blank name, subject and content are
     * rejected (a value containing only whitespace counts as blank after trim), then a name
     * already used by a custom template of the same tenant causes a conflict. Only then is a new
     * row created with the creation date and current user.
     */
    public EmailTemplateRepresentation createCustomEmailTemplate(EmailTemplateRepresentation emailTemplateRepresentation) {
        Long tenantIdToUse = getTenantToUse(emailTemplateRepresentation.getTenantId());
        
        if (emailTemplateRepresentation.getSystemTemplateId() != null) {
            // system template should be handled by #saveSystemEmailTemplate
            throw new NotPermittedException();
        }
        
        if (emailTemplateRepresentation.getName() == null || emailTemplateRepresentation.getName().trim().isEmpty()) {
            throw new BadRequestException("A template name is required.");
        }
        
        if (emailTemplateRepresentation.getSubject() == null || emailTemplateRepresentation.getSubject().trim().isEmpty()) {
            throw new BadRequestException("An email subject is required.");
        }
        
        if (emailTemplateRepresentation.getTemplate() == null || emailTemplateRepresentation.getTemplate().trim().isEmpty()) {
            throw new BadRequestException("An email content is required.");
        }
        
        // The lookup only covers rows whose systemTemplateId is null, so a custom template may
        // share a name with a system override.
        if (findCustomEmailTemplate(tenantIdToUse , emailTemplateRepresentation.getName()) != null) {
            throw new ConflictingRequestException("Name is already taken");
        }
        
        EmailTemplate emailTemplate = new EmailTemplate();
        
        emailTemplate = new EmailTemplate();
        emailTemplate.setTenantId(tenantIdToUse);
        emailTemplate.setName(emailTemplateRepresentation.getName());
        emailTemplate.setCreated(new Date());
        emailTemplate.setCreatedBy(SecurityUtils.getCurrentUserObject());
        
        emailTemplate.setSubject(emailTemplateRepresentation.getSubject());
        emailTemplate.setTemplate(emailTemplateRepresentation.getTemplate());
        
        emailTemplateRepository.save(emailTemplate);
        
        // The response is built from the saved entity rather than the request, with the template
        // content set on it explicitly.
        EmailTemplateRepresentation savedEmailTemplateRepresentation = new EmailTemplateRepresentation(emailTemplate);
        savedEmailTemplateRepresentation.setTemplate(emailTemplate.getTemplate());
        
        return savedEmailTemplateRepresentation;
    }
    
    /**
     * Applies the same blank checks as createCustomEmailTemplate, but to an existing template of
     * the resolved tenant. The tenant, creation date and creator of the row are left unchanged.
     */
    public EmailTemplateRepresentation saveCustomEmailTemplate(EmailTemplateRepresentation emailTemplateRepresentation, Long templateId) {
        Long tenantIdToUse = getTenantToUse(emailTemplateRepresentation.getTenantId());
        
        EmailTemplate emailTemplate = emailTemplateRepository.findById(templateId).orElse(null);
        if (emailTemplate == null || !tenantIdToUse.equals(emailTemplate.getTenantId())) {
            throw new NotFoundException();
        }
        
        if (emailTemplateRepresentation.getName() == null || emailTemplateRepresentation.getName().trim().isEmpty()) {
            throw new BadRequestException("A template name is required.");
        }
        
        if (emailTemplateRepresentation.getSubject() == null || emailTemplateRepresentation.getSubject().trim().isEmpty()) {
            throw new BadRequestException("An email subject is required.");
        }
        
        if (emailTemplateRepresentation.getTemplate() == null || emailTemplateRepresentation.getTemplate().trim().isEmpty()) {
            throw new BadRequestException("An email content is required.");
        }
        
        // The name check only runs when the name actually changes, so saving a template under its
        // own name never conflicts with itself; the comparison is case-sensitive, so renaming
        // "Invoice" to "invoice" still triggers the lookup.
        if (!emailTemplateRepresentation.getName().equals(emailTemplate.getName()) && 
                findCustomEmailTemplate(tenantIdToUse, emailTemplateRepresentation.getName()) != null) {
            throw new ConflictingRequestException("Name is already taken");
        }
        
        emailTemplate.setId(templateId);
        emailTemplate.setName(emailTemplateRepresentation.getName());
        emailTemplate.setSubject(emailTemplateRepresentation.getSubject());
        emailTemplate.setTemplate(emailTemplateRepresentation.getTemplate());
        
        emailTemplateRepository.save(emailTemplate);
        
        // As in saveSystemEmailTemplate, the incoming representation is returned as given.
        return emailTemplateRepresentation;
    }

    /**
     * Resolves the tenant with the same rules as getTenantToUse, then returns one page of custom
     * templates together with the total count for the same filter. Defaults are name ascending,
     * start 0 and size 50.
     */
    public ResultListDataRepresentation<EmailTemplateRepresentation> getCustomEmailTemplates(Long tenantId, String nameFilter, Integer start, Integer size, String sort) {
        Long tenantIdToUse = null;
        
        if (tenantId != null) {
            if (SecurityUtils.currentUserCanManageTenant(tenantId)) {
                tenantIdToUse = tenantId;
            } else {
                throw new NotPermittedException();
            }
        } else {
            tenantIdToUse = SecurityUtils.getCurrentUserObject().getTenantId();
        }
        
        if (tenantIdToUse == null) {
            throw new NotPermittedException();
        }
        
        SortType sortType = SortType.SORT_BY_NAME_ASC;
        if (sort != null) {
            // Upper-casing lets "sort_by_name_desc" match SORT_BY_NAME_DESC; a string matching no
            // constant makes valueOf throw IllegalArgumentException.
            sortType = SortType.valueOf(sort.toUpperCase());
        }
        
        Long count = countEmailTemplates(tenantIdToUse, nameFilter); 
        // start is passed to PageRequest.of as a page number, not a row offset; for example, start
        // 2 with size 50 returns rows 100 to 149 of the sorted matches.
        List<EmailTemplateRepresentation> result = convert(findCustomEmailTemplates(tenantIdToUse, nameFilter, (start != null ? start : 0), (size != null ? size : 50), sortType));
        // The first argument is the page's own length and the second the full match count; for
        // example, 120 matches with size 50 gives 50 and 120.
        return new ResultListDataRepresentation<>(result.size(), count.intValue(), (start != null ? start : 0), result);
    }
    
    /**
     * A template with no tenant is reported as NotFoundException. Otherwise the caller must be
     * able to manage that tenant before the row is deleted.
     */
    public void deleteCustomEmailTemplate(Long emailTemplateId) {
        EmailTemplate emailTemplate = findById(emailTemplateId);
        if (emailTemplate == null) {
            throw new NotFoundException();
        }
        
        if (emailTemplate.getTenantId() != null) {
            if (SecurityUtils.currentUserCanManageTenant(emailTemplate.getTenantId())) {
                deleteEmailTemplateFromDatabase(emailTemplateId);
            } else {
                throw new NotPermittedException();
            }
        } else {
            throw new NotFoundException();
        }
    }
    
    public EmailTemplate findById(Long emailTemplateId) {
        return emailTemplateRepository.findById(emailTemplateId).orElse(null);
    }
    
    /**
     * An empty or null filter lists every custom template of the tenant. Any other filter,
     * including one made only of spaces, matches names containing it, ignoring case.
     */
    public List<EmailTemplate> findCustomEmailTemplates(Long tenantId, String nameFilter, int start, int size, SortType sortType) {
        Sort sort = determineSort(sortType);
        PageRequest pageRequest = PageRequest.of(start, size, sort);

        if (StringUtils.isEmpty(nameFilter)) {
            return emailTemplateRepository.findByTenantIdAndSystemTemplateIdIsNull(tenantId, pageRequest);
        } else {
            return emailTemplateRepository.findByTenantIdAndNameContainingIgnoreCaseAndSystemTemplateIdIsNull(tenantId, nameFilter, pageRequest);
        }
    }
    
    /**
     * Finds a custom template by name in a tenant, ignoring system overrides, and returns the
     * first match or null when there is none.
     */
    public EmailTemplate findCustomEmailTemplate(Long tenantId, String name) {
        List<EmailTemplate> templates = emailTemplateRepository.findByTenantIdAndNameAndSystemTemplateIdIsNull(tenantId, name);
        if (templates != null && templates.size() > 0) {
            return templates.get(0);
        }
        return null;
    }
    
    /**
     * Branches on the filter exactly as findCustomEmailTemplates does, so the total count
     * describes the same set of rows that is paged.
     */
    public Long countEmailTemplates(Long tenantId, String nameFilter) {
        if (StringUtils.isEmpty(nameFilter)) {
            return emailTemplateRepository.countByTenantIdAndSystemTemplateIdIsNull(tenantId);
        } else {
            return emailTemplateRepository.countByTenantIdAndNameContainingIgnoreCaseAndSystemTemplateIdIsNull(tenantId, nameFilter);
        }
    }
    
    /**
     * SORT_BY_NAME_ASC and the default branch share the name-ascending order. A null argument
     * would make the switch throw NullPointerException, but getCustomEmailTemplates always passes
     * a constant.
     */
    private Sort determineSort(SortType sortType) {
        Sort sort = null;
        
        switch(sortType) {
        case SORT_BY_CREATE_DATE_ASC :
            sort = Sort.by(Direction.ASC, "created");
            break;

        case SORT_BY_CREATE_DATE_DESC :
            sort = Sort.by(Direction.DESC, "created");
            break;
            
        case SORT_BY_NAME_DESC :
            sort = Sort.by(Direction.DESC, "name");
            break;
            
        case SORT_BY_NAME_ASC:
        default :
            sort = Sort.by(Direction.ASC, "name");
        }
        
        return sort;
    }
    
    /**
     * Renders a system template for sending. With a tenant id, the tenant's first stored override
     * supplies both the subject and the body. Without a tenant id, or with no override, the
     * default subject from SYSTEM_TEMPLATES and the template file of the same name are used
     * instead.
     */
    public ProcessedEmailTemplate processSystemTemplate(Long tenantId, String systemTemplateId, Map<String, Object> model) throws Exception {
        Template template = null;
        String subject = "";
        String body = "";
        
        if (tenantId != null) {
            List<EmailTemplate> systemEmailTemplates = emailTemplateRepository.findByTenantIdAndSystemTemplateId(tenantId, systemTemplateId);
            if (systemEmailTemplates.size() > 0) {
                subject = evaluateEmailText(systemEmailTemplates.get(0).getSubject(), model);
                
                // The stored body is parsed under the system template id, so that id is the
                // template name FreeMarker reports.
                template = new Template(systemTemplateId, new StringReader(systemEmailTemplates.get(0).getTemplate()), freemarkerConfig);
                body = FreeMarkerTemplateUtils.processTemplateIntoString(template, model);
            }
        }
        
        // template stays null exactly when no override was rendered, which selects the default
        // path.
        if (template == null) {
            // Default subjects can contain placeholders; for example,
            // "task-created-for-group-template.ftl" with groupName "Sales" in the model yields "A
            // task was created for the group Sales!".
            subject = evaluateEmailText(SYSTEM_TEMPLATES.get(systemTemplateId), model);
            
            template = freemarkerConfig.getTemplate(systemTemplateId, "UTF-8");
            body = FreeMarkerTemplateUtils.processTemplateIntoString(template, model);
        }
        
        return new ProcessedEmailTemplate(subject, body);
    }
    
    /**
     * Looks the template up by id alone, with no tenant resolution, and renders both the subject
     * and the body as inline FreeMarker text. A missing id raises EmailTemplateNotFoundException
     * rather than the service's NotFoundException.
     */
    public ProcessedEmailTemplate processCustomEmailTemplate(Long emailTemplateId, Map<String, Object> model) throws Exception {
        String subject = "";
        String body = "";
        
        EmailTemplate emailTemplate = emailTemplateRepository.findById(emailTemplateId).orElse(null);
        if (emailTemplate != null) {
            subject = evaluateEmailText(emailTemplate.getSubject(), model);
            body = evaluateEmailText(emailTemplate.getTemplate(), model);
        } else {
            throw new EmailTemplateNotFoundException(emailTemplateId);
        }
        
        return new ProcessedEmailTemplate(subject, body);
    }
    
    /**
     * Renders a caller-supplied subject and body without reading or storing anything.
     */
    public ProcessedEmailTemplate processCustomTextTemplate(String emailSubject, String emailBody, Map<String, Object> model) throws Exception {
        String subject = evaluateEmailText(emailSubject, model);
        String body = evaluateEmailText(emailBody, model);
        
        return new ProcessedEmailTemplate(subject, body);
    }

    /**
     * Parses the text as a fresh template named "custom-text" on every call and renders it with
     * the model. Null text fails in the StringReader constructor with NullPointerException.
     */
    protected String evaluateEmailText (String textTemplate, Map<String, Object> model) throws Exception {
        Template template = new Template("custom-text", new StringReader(textTemplate), freemarkerConfig);
        return FreeMarkerTemplateUtils.processTemplateIntoString(template, model);
    }
    
    /**
     * Loads the default template file for the id in UTF-8 and returns its string form. An
     * IOException is logged and turned into an empty string, so callers get blank content instead
     * of an error.
     */
    protected String getDefaultSystemTemplateContent(String templateId) {
        try {
            return freemarkerConfig.getTemplate(templateId, "UTF-8").toString();
        } catch (IOException e) {
            logger.error("Error reading default system template '" + templateId + "' content");
            return "";
        }
    }
    
    /**
     * Loads the row again by id before deleting it; deleteCustomEmailTemplate calls this only
     * after its own lookup and permission check.
     */
    public void deleteEmailTemplateFromDatabase(Long emailTemplateId) {
        EmailTemplate emailTemplate = findById(emailTemplateId);
        emailTemplateRepository.delete(emailTemplate);
    }

    /**
     * The query filters only by tenant id, so both the tenant's custom templates and its system
     * overrides are removed.
     */
    public void deleteTenantEmailTemplates(Long tenantId) {
        emailTemplateRepository.deleteByTenantId(tenantId);
    }

    /*
     * Helpers
     */

    protected List<EmailTemplateRepresentation> convert(List<EmailTemplate> emailTemplates) {
        // Produces one representation per entity, in the same order, without setting template
        // content explicitly, so list responses are built from the representation constructor
        // alone.
        List<EmailTemplateRepresentation> converted = new ArrayList<>(emailTemplates.size());
        for(EmailTemplate emailTemplate : emailTemplates) {
            converted.add(new EmailTemplateRepresentation(emailTemplate));
        }
        
        return converted;
    }
    
    /**
     * An explicit tenant id is accepted only if the current user can manage that tenant. A null id
     * falls back to the current user's own tenant; for example, null for a user of tenant 7
     * resolves to 7. If neither gives a tenant, NotPermittedException is thrown.
     */
    protected Long getTenantToUse(Long tenantId) {
        Long tenantIdToUse = null;
        if (tenantId != null) {
            if (SecurityUtils.currentUserCanManageTenant(tenantId)) {
                tenantIdToUse = tenantId;
            } else {
                throw new NotPermittedException();
            }
        } else {
            tenantIdToUse = SecurityUtils.getCurrentUserObject().getTenantId();
        }
        
        if (tenantIdToUse == null) {
            throw new NotPermittedException();
        }
        
        return tenantIdToUse;
    }
    
    /*
     * Inner classes
     */
    
    public static class ProcessedEmailTemplate {
        /**
         * Holds the rendered subject and body produced by the process methods; there are no
         * setters.
         */
        protected String subject;
        protected String body;
        
        public ProcessedEmailTemplate(String subject, String body) {
            this.subject = subject;
            this.body = body;
        }
        
        public String getSubject() {
            return subject;
        }
        
        public String getBody() {
            return body;
        }
    }
    
    /**
     * Unchecked exception thrown by processCustomEmailTemplate; its message includes the id that
     * was not found.
     */
    public static class EmailTemplateNotFoundException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        
        public EmailTemplateNotFoundException(Long templateId) {
            super("Template with id " + templateId +  " doesn't exist");
        }
        
        
    }
}
