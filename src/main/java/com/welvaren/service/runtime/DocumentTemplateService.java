/*
 * Manages document templates, each a stored binary in content storage plus a persisted entity that
 * holds the content id and belongs either to a tenant or to a model. The public methods resolve
 * and check access, mostly through getDocumentTemplate(id, checkRead, checkWrite) or a
 * tenant-management check, and then delegate to the repository and content storage. Uploads accept
 * only names ending in .docx. Content is always stored before the entity is saved, and a new
 * version writes its new content before the old content is deleted. Listing resolves a tenant,
 * counts and fetches one page with the same filter, and converts the entities to representations.
 */
package com.welvaren.service.runtime;

import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.editor.Model;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.DocumentTemplate;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.component.SimpleContentTypeMapper;
import com.welvaren.model.runtime.DocumentTemplateRepresentation;
import com.welvaren.repository.runtime.DocumentTemplateRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.editor.BaseAlfrescoModelService;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.ConflictingRequestException;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Class-level transaction settings apply to the public methods when they are called through the
 * Spring proxy, using the named transaction manager.
 */
@Service
@Transactional("activitiTransactionManager")
public class DocumentTemplateService extends BaseAlfrescoModelService {

    private static final Logger logger = LoggerFactory.getLogger(DocumentTemplateService.class);

    @Autowired
    protected DocumentTemplateRepository documentTemplateRepository;

    @Autowired
    protected ContentStorage contentStorage;

    @Autowired
    protected ContentRenditionService contentRenditionService;

    @Autowired
    protected SimpleContentTypeMapper simpleTypeMapper;

    @Autowired
    protected PermissionService permissionService;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * determineSort turns each constant into a Sort. getAllDocumentTemplates upper-cases the
     * incoming string and needs it to match a constant name: "sort_by_name_desc" becomes
     * SORT_BY_NAME_DESC, and any other text makes valueOf throw IllegalArgumentException.
     */
    public enum SortType {
        SORT_BY_NAME_ASC,
        SORT_BY_NAME_DESC,
        SORT_BY_CREATE_DATE_ASC,
        SORT_BY_CREATE_DATE_DESC;
    }

    /**
     * An explicit tenant requires the caller to manage it. Without one, the current user's tenant
     * is used, and a user with no tenant is refused. Start defaults to 0 and size to 50. Start is
     * passed to PageRequest as a page index, so start=2 with size=50 yields items 100 to 149.
     */
    public ResultListDataRepresentation<DocumentTemplateRepresentation> getAllDocumentTemplates(Long tenantId, String nameFilter, Integer start, Integer size, String sort) {
        Long tenantIdToUse = null;
        if (tenantId != null) {
            if (!SecurityUtils.currentUserCanManageTenant(tenantId)) {
                throw new NotPermittedException();
            }
            tenantIdToUse = tenantId;

        } else {
            tenantIdToUse = SecurityUtils.getCurrentUserObject().getTenantId();
        }

        if (tenantIdToUse == null) {
            throw new NotPermittedException();
        }

        SortType sortType = SortType.SORT_BY_NAME_ASC;
        if (sort != null) {
            sortType = SortType.valueOf(sort.toUpperCase());
        }

        Long count = countDocumentTemplates(tenantIdToUse, nameFilter);
        List<DocumentTemplate> fileModels = findDocumentTemplates(tenantIdToUse, nameFilter, start != null ? start : 0, size != null ? size : 50, sortType);
        List<DocumentTemplateRepresentation> result = convert(fileModels);

        // The first argument is the number of items on this page and the second is the total match
        // count from countDocumentTemplates.
        return new ResultListDataRepresentation(result.size(), count.intValue(), start != null ? start : 0, result);
    }

    /**
     * Streams the template's bytes to the response as a download after a read-access check.
     */
    public void getDocumentTemplateFile(HttpServletResponse response, Long documentTemplateId) {
        DocumentTemplate documentTemplate = getDocumentTemplate(documentTemplateId, true, false);

        try {
            // URLEncoder encodes a space as '+', but the RFC 5987 filename* form needs
            // percent-encoding, so "my file.docx" becomes "my%20file.docx".
            String fileName = URLEncoder.encode(documentTemplate.getName(), "UTF-8").replaceAll("\\+", "%20");
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
            response.setContentType(documentTemplate.getMimeType());

            // Try-with-resources closes both the response stream and the content stream, even when
            // copying fails.
            try (ServletOutputStream servletOutputStream = response.getOutputStream();
                    BufferedInputStream in = new BufferedInputStream(getContent(documentTemplate))) {

                byte[] buffer = new byte[8096];
                while (true) {
                    // read returns -1 only at end of stream; any other count, zero included, is
                    // written through as is.
                    int count = in.read(buffer);
                    if (count == -1)
                        break;

                    servletOutputStream.write(buffer, 0, count);
                }

                servletOutputStream.flush();
            }

        } catch (IOException e) {
            // An IOException from encoding, opening or copying is reported as a server error.
            throw new InternalServerErrorException("Could not download template");
        }
    }

    /**
     * Permission, model and filename checks are done in uploadTemplate.
     */
    public DocumentTemplateRepresentation uploadNewDocumentTemplate(Long tenantId, Long modelId, MultipartFile file) {
        DocumentTemplate documentTemplate = uploadTemplate(file, tenantId, modelId);
        return new DocumentTemplateRepresentation(documentTemplate, simpleTypeMapper);
    }

    /**
     * uploadNewTemplateVersion checks write access. The entity keeps its id and name; only its
     * content id, creator and created date change.
     */
    public DocumentTemplateRepresentation uploadNewDocumentTemplateVersion(Long documentTemplateId, Long modelId, MultipartFile file) {
        DocumentTemplate documentTemplate = uploadNewTemplateVersion(file, documentTemplateId);
        return new DocumentTemplateRepresentation(documentTemplate, simpleTypeMapper);
    }

    public DocumentTemplateRepresentation getDocumentTemplate(Long documentTemplateId) {
        DocumentTemplate documentTemplate = getDocumentTemplate(documentTemplateId, true, false);
        return new DocumentTemplateRepresentation(documentTemplate, simpleTypeMapper);
    }

    /**
     * The write check runs first, so a missing or forbidden template throws before any content or
     * row is deleted.
     */
    public void deleteDocumentTemplate(Long documentTemplateId) {
        getDocumentTemplate(documentTemplateId, true, true);
        deleteDocumentTemplateFromDatabase(documentTemplateId);
    }

    /**
     * Returns null when no entity has the id. getDocumentTemplate turns that null into
     * NotFoundException.
     */
    public DocumentTemplate findById(Long documentTemplateId) {
        return documentTemplateRepository.findById(documentTemplateId).orElse(null);
    }

    /**
     * Start is a page number, not a row offset.
     */
    public List<DocumentTemplate> findDocumentTemplates(Long tenantId, String nameFilter, int start, int size, SortType sortType) {
        Sort sort = determineSort(sortType);
        PageRequest pageRequest = PageRequest.of(start, size, sort);

        // isEmpty treats null and "" alike; a non-empty filter matches any name containing it,
        // ignoring case.
        if (StringUtils.isEmpty(nameFilter)) {
            return documentTemplateRepository.findByTenantId(tenantId, pageRequest);
        } else {
            return documentTemplateRepository.findByTenantIdAndNameContainingIgnoreCase(tenantId, nameFilter, pageRequest);
        }
    }

    /**
     * Returns the first template with that exact name in the tenant, or null if there is none.
     */
    public DocumentTemplate findDocumentTemplate(Long tenantId, String name) {
        List<DocumentTemplate> templates = documentTemplateRepository.findByTenantIdAndName(tenantId, name);
        if (templates != null && templates.size() > 0) {
            return templates.get(0);
        } else {
            return null;
        }

    }

    /**
     * Uses the same filter branching as findDocumentTemplates, so the total matches what paging
     * walks through.
     */
    public Long countDocumentTemplates(Long tenantId, String nameFilter) {
        if (StringUtils.isEmpty(nameFilter)) {
            return documentTemplateRepository.countByTenantId(tenantId);
        } else {
            return documentTemplateRepository.countByTenantIdAndNameContainingIgnoreCase(tenantId, nameFilter);
        }
    }

    /**
     * "created" and "name" are entity property names that the repository resolves. The default
     * branch gives name ascending.
     */
    private Sort determineSort(SortType sortType) {
        Sort sort = null;
        switch (sortType) {
            case SORT_BY_CREATE_DATE_ASC:
                sort = Sort.by(Sort.Direction.ASC, "created");
                break;
            case SORT_BY_CREATE_DATE_DESC:
                sort = Sort.by(Sort.Direction.DESC, "created");
                break;
            case SORT_BY_NAME_DESC:
                sort = Sort.by(Sort.Direction.DESC, "name");
                break;
            case SORT_BY_NAME_ASC:
            default:
                sort = Sort.by(Sort.Direction.ASC, "name");
                break;
        }

        return sort;
    }

    /**
     * Looks up the entity without any permission check.
     */
    public InputStream getContent(Long documentTemplateId) {
        DocumentTemplate documentTemplate = findById(documentTemplateId);
        return getContent(documentTemplate);
    }

    /**
     * Performs no access check, so callers must verify access before exposing the stream.
     */
    public InputStream getContent(DocumentTemplate documentTemplate) {
        return contentStorage.getContentObject(documentTemplate.getContentStoreId()).getContent();
    }

    /**
     * Name uniqueness is checked only within a tenant. A clash throws
     * TemplateNameAlreadyUsedException, which uploadTemplate reports as a conflict.
     */
    public DocumentTemplate createNewTenantTemplate(String name, User author, Long tenantId, InputStream inputStream) {
        List<DocumentTemplate> existingTemplatesWithSameName = documentTemplateRepository.findByTenantIdAndName(tenantId, name);
        if (existingTemplatesWithSameName != null && existingTemplatesWithSameName.size() > 0) {
            throw new TemplateNameAlreadyUsedException();
        }

        return storeTemplate(name, author, tenantId, null, inputStream);
    }

    /**
     * Model-scoped templates get no duplicate-name check.
     */
    public DocumentTemplate createNewModelTemplate(String name, User author, Long modelId, InputStream inputStream) {
        return storeTemplate(name, author, null, modelId, inputStream);
    }

    /**
     * Writing the new content before deleting the old leaves the existing content in place if
     * storing fails.
     */
    public DocumentTemplate updateTemplateVersion(DocumentTemplate documentTemplate, User author, InputStream inputStream) {
        // Store new content
        ContentObject contentObject = storeContent(inputStream);

        // Then delete the existing content
        contentStorage.deleteContentObject(documentTemplate.getContentStoreId());

        // Resetting the created date to now means sorting by create date reflects the latest
        // version.
        documentTemplate.setCreated(new Date());
        documentTemplate.setCreatedBy(author);
        documentTemplate.setContentStoreId(contentObject.getId());
        documentTemplate = documentTemplateRepository.save(documentTemplate);

        return documentTemplate;
    }

    /**
     * The upload is closed whether or not storing succeeds.
     */
    protected ContentObject storeContent(InputStream inputStream) {
        try {
            return contentStorage.createContentObject(inputStream, null); // TODO: mimetype
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.warn("Could not close document template inputstream", e);
            }
        }
    }

    /**
     * Performs no permission check; deleteDocumentTemplate checks write access before calling it.
     * The stored content is removed first, then the row.
     */
    public void deleteDocumentTemplateFromDatabase(Long documentTemplateId) {
        DocumentTemplate documentTemplate = findById(documentTemplateId);

        // Delete content store object
        contentStorage.deleteContentObject(documentTemplate.getContentStoreId());

        // Delete entity
        documentTemplateRepository.delete(documentTemplate);
    }

    /**
     * Callers set exactly one of tenantId and modelId. The fixed Word mime type matches the
     * .docx-only name check, and getDocumentTemplateFile sends it as the content type.
     */
    protected DocumentTemplate storeTemplate(String name, User author, Long tenantId, Long modelId, InputStream inputStream) {
        // Store content
        ContentObject contentObject = storeContent(inputStream);

        // Persist the entity
        DocumentTemplate documentTemplate = new DocumentTemplate();
        documentTemplate.setTenantId(tenantId);
        documentTemplate.setModelId(modelId);
        documentTemplate.setName(name);
        documentTemplate.setCreated(new Date());
        documentTemplate.setCreatedBy(author);
        documentTemplate.setContentStoreId(contentObject.getId());
        documentTemplate.setMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        documentTemplate = documentTemplateRepository.save(documentTemplate);

        return documentTemplate;
    }

    /**
     * Managing the tenant is required when a tenant is given. A model must be returned by getModel
     * with read and write requested, otherwise the upload is refused. If both ids are given, the
     * tenant branch wins.
     */
    protected DocumentTemplate uploadTemplate(MultipartFile file, Long tenantId, Long modelId) {
        if (tenantId != null && !SecurityUtils.currentUserCanManageTenant(tenantId)) {
            throw new NotPermittedException();
        }

        if (modelId != null) {
            Model model = getModel(modelId, true, true);
            if (model == null) {
                throw new NotPermittedException();
            }
        }

        String fileName = file.getOriginalFilename();
        if (fileName != null && fileName.endsWith(".docx")) {
            // HTML entities are decoded after the suffix check, so "a&amp;b.docx" is stored under
            // the name "a&b.docx".
            fileName = StringEscapeUtils.unescapeHtml3(fileName);

            try {
                if (tenantId != null) {
                    return createNewTenantTemplate(fileName, SecurityUtils.getCurrentUserObject(), tenantId, file.getInputStream());
                } else if (modelId != null) {
                    return createNewModelTemplate(fileName, SecurityUtils.getCurrentUserObject(), modelId, file.getInputStream());
                } else {
                    throw new BadRequestException("Either tenantId or modelId needs to be passed.");
                }

            } catch (TemplateNameAlreadyUsedException templateNameAlreadyUsedException) {
                throw new ConflictingRequestException("Name is already taken");
            } catch (Exception e) {
                logger.error("Upload failed for " + fileName, e);
                throw new BadRequestException("Upload failed for " + fileName + ", error message " + e.getMessage());
            }
        } else {
            // A missing original filename ends here too, with "null" in the message.
            throw new BadRequestException("Invalid file name, only .docx files are supported, not " + fileName);
        }
    }

    /**
     * The existing template must pass the write check before its name is examined.
     */
    protected DocumentTemplate uploadNewTemplateVersion(MultipartFile file, Long documentTemplateId) {
        DocumentTemplate documentTemplate = getDocumentTemplate(documentTemplateId, true, true);

        String fileName = file.getOriginalFilename(); // no contenttype passed
        if (fileName != null && fileName.endsWith(".docx")) {
            // The decoded name is used only in log and error messages; the template keeps its
            // stored name.
            fileName = StringEscapeUtils.unescapeHtml3(fileName);

            try {
                return updateTemplateVersion(documentTemplate, SecurityUtils.getCurrentUserObject(), file.getInputStream());

            } catch (Exception e) {
                logger.error("Upload failed for " + fileName, e);
                throw new BadRequestException("Upload failed for " + fileName + ", error message " + e.getMessage());
            }
        } else {
            throw new BadRequestException("Invalid file name, only .docx files are supported, not " + fileName);
        }
    }

    /**
     * Keeps the repository's order, which carries the requested sort.
     */
    protected List<DocumentTemplateRepresentation> convert(List<DocumentTemplate> documentTemplates) {
        List<DocumentTemplateRepresentation> converted = new ArrayList<>(documentTemplates.size());
        for (DocumentTemplate documentTemplate : documentTemplates) {
            converted.add(new DocumentTemplateRepresentation(documentTemplate, simpleTypeMapper));
        }
        return converted;
    }

    /**
     * With both flags false, only existence is checked. For a tenant template, managers always
     * pass; other users pass only a read of their own tenant's template. For example, a
     * non-manager in tenant 5 may read a tenant-5 template but any write throws. Model templates
     * pass if getModel returns the model, with read always requested and write when checkWrite is
     * set. A template with neither owner is treated as not found.
     */
    protected DocumentTemplate getDocumentTemplate(Long documentTemplateId, boolean checkRead, boolean checkWrite) {
        DocumentTemplate documentTemplate = findById(documentTemplateId);
        if (documentTemplate == null) {
            throw new NotFoundException();
        }

        if (!checkRead && !checkWrite) {
            return documentTemplate;
        }

        Long tenantId = documentTemplate.getTenantId();
        if (documentTemplate.getTenantId() != null) {
            if (!SecurityUtils.currentUserCanManageTenant(tenantId)) {
                if (checkWrite || !tenantId.equals(SecurityUtils.getCurrentUserObject().getTenantId())) {
                    throw new NotPermittedException();
                }
            }

        } else if (documentTemplate.getModelId() != null) {
            Model model = getModel(documentTemplate.getModelId(), true, checkWrite);
            if (model == null) {
                throw new NotPermittedException();
            }

        } else {
            throw new NotFoundException();
        }

        return documentTemplate;
    }

    /**
     * Thrown by createNewTenantTemplate on a duplicate name; uploadTemplate maps it to
     * ConflictingRequestException.
     */
    public static class TemplateNameAlreadyUsedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

    }

}
