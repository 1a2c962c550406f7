/*
 * Serves runtime forms with tenant-aware access: a paged, filtered and sorted list, one form, one
 * form's parsed JSON definition, and the forms a process definition refers to. findForms settles
 * the tenant scope, builds a PageRequest with determineSort, then picks the repository find and
 * count pair that matches which of filter, app deployment id and tenant id are set, converting
 * rows with convertFormList. getProcessDefinitionForms checks the tenant that the engine records
 * for the process definition, and only then loads its BPMN model. extractProcessForms then
 * collects the form keys of start events and user tasks, and addFormToList resolves each key as a
 * numeric form id.
 */
package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.Form;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.runtime.RuntimeFormRepresentation;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.util.TenantHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.RepositoryService;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoRuntimeFormServiceImpl implements AlfrescoRuntimeFormService {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoRuntimeFormServiceImpl.class);

    /**
     * Page size used when the caller passes no size.
     */
    private static final Integer DEFAULT_SIZE = 100;

    @Autowired
    protected FormRepository formRepository;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected RepositoryService repositoryService;

    @Override
    public ResultListDataRepresentation<RuntimeFormRepresentation> findForms(String filter, Long appDeploymentId, Long tenantId, String sortBy, String order, Integer page, Integer size) {

        // A caller with neither tenant-management capability who gives no tenant is limited to
        // their own tenant; a capability holder may leave tenantId null, and the permission check
        // below then runs with null.
        if (tenantId == null && !SecurityUtils.currentUserHasCapability("tenant-mgmt") && !SecurityUtils.currentUserHasCapability("tenant-mgmt-api")) {
            tenantId = SecurityUtils.getCurrentUserObject().getTenantId();
        }

        if (!SecurityUtils.currentUserCanManageTenant(tenantId)) {
            throw new NotPermittedException();
        }

        List<Form> forms = null;
        ResultListDataRepresentation<RuntimeFormRepresentation> result = null;

        // Page numbers are zero-based, as PageRequest.of expects, so a missing page means the
        // first one.
        if (page == null) {
            page = 0;
        }

        if (size == null) {
            size = DEFAULT_SIZE;
        }

        Sort sort = determineSort(sortBy, order);

        PageRequest pageRequest = PageRequest.of(page, size, sort);
        String validatedFilter = filter;

        // An empty filter means no name filtering; otherwise use the trimmed value
        if (StringUtils.isEmpty(filter)) {
            validatedFilter = null;
        } else {
            validatedFilter = filter.trim();
        }

        // Each branch uses the find and count methods for one exact combination of non-null
        // criteria; the seven tests cover every partial combination, so the final else runs only
        // when filter, app deployment id and tenant id are all set.
        if (validatedFilter == null && appDeploymentId == null && tenantId == null) {
            forms = formRepository.findByIdIsNotNull(pageRequest);
            // The first number is the size of this page and the second the total over all pages;
            // for example, 250 matches with size 100 and page 2 give 50 and 250.
            result = new ResultListDataRepresentation<>(forms.size(), Long.valueOf(formRepository.count()).intValue(), page, convertFormList(forms));

        } else if (validatedFilter != null && appDeploymentId == null && tenantId == null) {
            // The trimmed filter goes into the LIKE query as it stands, so this method adds no
            // wildcard characters around it.
            forms = formRepository.findByNameLikeIgnoreCase(validatedFilter, pageRequest);
            result = new ResultListDataRepresentation<>(forms.size(), formRepository.countByNameLikeIgnoreCase(validatedFilter).intValue(), page, convertFormList(forms));

        } else if (appDeploymentId != null && validatedFilter == null && tenantId == null) {
            forms = formRepository.findByAppDeploymentId(appDeploymentId, pageRequest);
            result = new ResultListDataRepresentation<>(forms.size(), formRepository.countByAppDeploymentId(appDeploymentId).intValue(), page, convertFormList(forms));

        } else if (tenantId != null && validatedFilter == null && appDeploymentId == null) {
            forms = formRepository.findByTenantId(tenantId, pageRequest);
            result = new ResultListDataRepresentation<>(forms.size(), formRepository.countByTenantId(tenantId).intValue(), page, convertFormList(forms));

        } else if (validatedFilter != null && appDeploymentId != null && tenantId == null) {
            forms = formRepository.findByNameLikeIgnoreCaseAndAppDeploymentId(validatedFilter, appDeploymentId, pageRequest);
            result = new ResultListDataRepresentation<>(forms.size(), formRepository.countByNameLikeIgnoreCaseAndAppDeploymentId(validatedFilter, appDeploymentId).intValue(), page, convertFormList(forms));

        } else if (validatedFilter != null && tenantId != null && appDeploymentId == null) {
            forms = formRepository.findByNameLikeIgnoreCaseAndTenantId(validatedFilter, tenantId, pageRequest);
            result = new ResultListDataRepresentation<>(forms.size(), formRepository.countByNameLikeIgnoreCaseAndTenantId(validatedFilter, tenantId).intValue(), page, convertFormList(forms));

        } else if (appDeploymentId != null && tenantId != null && validatedFilter == null) {
            forms = formRepository.findByAppDeploymentIdAndTenantId(appDeploymentId, tenantId, pageRequest);
            result = new ResultListDataRepresentation<>(forms.size(), formRepository.countByAppDeploymentIdAndTenantId(appDeploymentId, tenantId).intValue(), page, convertFormList(forms));

        } else {
            forms = formRepository.findByNameLikeIgnoreCaseAndAppDeploymentIdAndTenantId(validatedFilter, appDeploymentId, tenantId, pageRequest);
            result = new ResultListDataRepresentation<>(forms.size(), formRepository.countByNameLikeIgnoreCaseAndAppDeploymentIdAndTenantId(validatedFilter, appDeploymentId, tenantId).intValue(), page, convertFormList(forms));
        }

        return result;
    }

    /**
     * Any order other than "DESC" in any letter case sorts ascending, including null and
     * "descending", and an empty sortBy falls back to "id"; for example, ("name", "desc") sorts by
     * name descending and (null, "asc") by id ascending.
     */
    protected Sort determineSort(String sortBy, String order) {
        Sort.Direction orderDirection = Sort.Direction.ASC;
        if (StringUtils.isNotEmpty(order) && "DESC".equalsIgnoreCase(order)) {
            orderDirection = Sort.Direction.DESC;
        }

        if (StringUtils.isEmpty(sortBy)) {
            sortBy = "id";
        }

        return Sort.by(orderDirection, sortBy);
    }

    /**
     * Always returns a new list, empty for null or empty input, with the input order kept.
     */
    protected List<RuntimeFormRepresentation> convertFormList(List<Form> forms) {
        List<RuntimeFormRepresentation> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(forms)) {

            for (Form form : forms) {
                result.add(new RuntimeFormRepresentation(form));
            }
        }
        return result;
    }

    @Override
    public RuntimeFormRepresentation getForm(Long formId) {
        // A missing id raises NotFoundException before any permission check. Holders of a
        // tenant-management capability may then read a form of any tenant, and other users only a
        // form of their own tenant.
        Form form = formRepository.findById(formId).orElse(null);
        if (form == null) {
            throw new NotFoundException("No form with id " + formId + " was found");
        }

        if (!SecurityUtils.currentUserHasCapability("tenant-mgmt") && !SecurityUtils.currentUserHasCapability("tenant-mgmt-api")) {
            if (!SecurityUtils.currentUserTenantIdEquals(form.getTenantId())) {
                throw new NotPermittedException("Not allowed to execute cross tenant calls");
            }
        }

        return new RuntimeFormRepresentation(form);
    }

    @Override
    public FormDefinitionRepresentation getFormDefinitionRepresentation(Long formId, boolean checkPermissions) {
        Form form = formRepository.findById(formId).orElse(null);
        if (form == null) {
            throw new NotFoundException("No form with id " + formId + " was found");
        }

        // With checkPermissions, the form's tenant must match the user's tenant even for
        // capability holders, and a user without either capability must also be able to manage
        // that tenant. With false, any existing form is returned with no check.
        if (checkPermissions) {
            if (!SecurityUtils.currentUserTenantIdEquals(form.getTenantId())) {
                throw new NotPermittedException("Not allowed to execute cross tenant calls");
            }

            if (!SecurityUtils.currentUserHasCapability("tenant-mgmt") && !SecurityUtils.currentUserHasCapability("tenant-mgmt-api")) {
                if (!SecurityUtils.currentUserCanManageTenant(form.getTenantId())) {
                    throw new NotPermittedException("Only tenant admins or tenant managers can access this model.");
                }
            }
        }

        try {
            // The stored definition is JSON text mapped onto FormDefinitionRepresentation; any
            // parse failure is logged with its cause and surfaces as InternalServerErrorException.
            return objectMapper.readValue(form.getDefinition(), FormDefinitionRepresentation.class);

        } catch (Exception e) {
            logger.error("Error reading form definition " + formId, e);
            throw new InternalServerErrorException("Error reading form " + formId);
        }
    }

    @Override
    public ResultListDataRepresentation<RuntimeFormRepresentation> getProcessDefinitionForms(String processDefinitionId) {
        if (!SecurityUtils.currentUserHasCapability("tenant-mgmt") && !SecurityUtils.currentUserHasCapability("tenant-mgmt-api")) {
            // The engine keeps the tenant as a string; a null or blank value leaves tenantId null
            // for the permission check, and any other value is resolved through TenantHelper to
            // the numeric id.
            String stringTenantId = repositoryService.getProcessDefinition(processDefinitionId).getTenantId();
            Long tenantId = null;
            if (stringTenantId != null && !stringTenantId.trim().isEmpty()) {
                tenantId = TenantHelper.getTenantId(stringTenantId).getId();
            }
            if (!SecurityUtils.currentUserCanManageTenant(tenantId)) {
                throw new NotPermittedException();
            }
        }

        // The model is read only after the permission check has passed.
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        // This result carries the whole list without paging numbers.
        return new ResultListDataRepresentation<>(convertFormList(extractProcessForms(bpmnModel, processDefinitionId)));
    }

    /**
     * Start events are scanned before user tasks, and the true argument includes elements inside
     * subprocesses, all within the main process only. formIds ensures each key is looked up once;
     * for example, a start event and two tasks sharing key "12" add one form.
     */
    protected List<Form> extractProcessForms(BpmnModel bpmnModel, String processDefinitionId) {
        Set<String> formIds = new HashSet<>();
        List<Form> forms = new ArrayList<>();

        List<StartEvent> startEvents = bpmnModel.getMainProcess().findFlowElementsOfType(StartEvent.class, true);
        for (StartEvent startEvent : startEvents) {
            if (startEvent.getFormKey() != null && !formIds.contains(startEvent.getFormKey())) {
                formIds.add(startEvent.getFormKey());
                addFormToList(forms, startEvent.getFormKey(), processDefinitionId);
            }
        }

        List<UserTask> userTasks = bpmnModel.getMainProcess().findFlowElementsOfType(UserTask.class, true);
        for (UserTask userTask : userTasks) {
            if (userTask.getFormKey() != null && !formIds.contains(userTask.getFormKey())) {
                formIds.add(userTask.getFormKey());
                addFormToList(forms, userTask.getFormKey(), processDefinitionId);
            }
        }

        return forms;
    }

    /**
     * Keys must parse as long ids. A non-numeric key logs once here and leaves form null, so the
     * not-found message below is logged as well; unknown ids are skipped, so the result can hold
     * fewer forms than there are keys.
     */
    protected void addFormToList(List<Form> forms, String stringFormId, String processDefinitionId) {
        Form form = null;
        try {
            form = formRepository.findById(Long.parseLong(stringFormId)).orElse(null);
        } catch (NumberFormatException ne) {
            // log invalid key, but don't break flow
            logger.error("Invalid form key " + stringFormId + " used in process definition '" + processDefinitionId + "'");
        }

        if (form != null) {
            forms.add(form);
        } else {
            logger.error("Form with key " + stringFormId + " in process definition '" + processDefinitionId + "' was not found.");
        }
    }
}
