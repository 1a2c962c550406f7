/*
 * Integration tests for four areas: per-user task and process instance filters, runtime form
 * lookup, the expressions that fill REST field URLs and headers, and tenant script files. The
 * filter tests check that indexes are assigned in creation order, that reordering and updating
 * work, that filters are kept per app, and that one user cannot reach another user's filters. The
 * form tests deploy a process whose elements point at stored form ids through activiti:formKey,
 * then check which forms are found and who may read them. The REST field test drives
 * RestFieldFormValueExpression directly with no database. The script test stores content through
 * ContentStorage and expects each tenant to receive only its own scripts.
 */
package com.welvaren.service.runtime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.Form;
import com.welvaren.domain.runtime.RuntimeAppDefinition;
import com.welvaren.domain.runtime.RuntimeAppDeployment;
import com.welvaren.domain.runtime.RuntimeScriptFile;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.RequestHeaderRepresentation;
import com.welvaren.model.editor.form.RestFieldRepresentation;
import com.welvaren.model.runtime.ProcessInstanceFilterRepresentation;
import com.welvaren.model.runtime.RuntimeFormRepresentation;
import com.welvaren.model.runtime.TaskFilterRepresentation;
import com.welvaren.model.runtime.UserFilterOrderRepresentation;
import com.welvaren.model.runtime.UserProcessInstanceFilterRepresentation;
import com.welvaren.model.runtime.UserTaskFilterRepresentation;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.repository.runtime.RuntimeScriptFileRepository;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.runtime.fieldexpression.RestFieldFormValueExpression;
import com.welvaren.util.TenantHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

class FormsAndFiltersTest extends AbstractIntegrationTest {

    @Autowired private AlfrescoUserFilterService filterService;
    @Autowired private AlfrescoRuntimeFormService formService;
    @Autowired private AlfrescoScriptFileService scriptFileService;
    @Autowired private FormRepository formRepository;
    @Autowired private RuntimeScriptFileRepository scriptFileRepository;
    @Autowired private ContentStorage contentStorage;
    @Autowired private ObjectMapper objectMapper;
    @Autowired private TransactionTemplate transactionTemplate;
    @Autowired private EntityManager entityManager;

    @AfterEach
    void clearUser() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Creates and logs in a user of the given tenant with the given capabilities, returning the
     * user so that a test can derive its engine tenant from it.
     */
    private User login(Long tenantId, String... capabilities) {
        User user = newUser(tenantId);
        login(user, capabilities);
        return user;
    }

    /**
     * Only the name and a single "state" parameter are set. The index is left empty, so the value
     * read back is whatever the service assigned.
     */
    private static UserTaskFilterRepresentation taskFilter(String name, String state) {
        UserTaskFilterRepresentation filter = new UserTaskFilterRepresentation();
        filter.setName(name);
        filter.setFilter(new TaskFilterRepresentation());
        filter.getFilter().setParam("state", state);
        return filter;
    }

    private List<String> taskFilters(Long appId) {
        // Each filter becomes its name followed by its stored index, for example "open0", so a
        // single assertion checks both the order and the indexes.
        return filterService.getUserTaskFilters(appId).getData().stream().map(f -> f.getName() + f.getIndex()).collect(Collectors.toList());
    }

    @Test
    void savesListsReordersUpdatesAndDeletesTheUsersFilters() {
        // The cast picks this class's login(Long, String...) rather than the inherited login(User,
        // String...), since a bare null would fit both.
        login((Long) null);
        Long open = filterService.createUserTaskFilter(taskFilter("open", "open")).getId();
        Long done = filterService.createUserTaskFilter(taskFilter("done", "completed")).getId();
        Long mine = filterService.createUserTaskFilter(taskFilter("mine", "open")).getId();
        UserProcessInstanceFilterRepresentation running = new UserProcessInstanceFilterRepresentation();
        running.setName("running");
        running.setFilter(new ProcessInstanceFilterRepresentation());
        running.getFilter().setParam("state", "running");
        Long runningId = filterService.createUserProcessInstanceFilter(running).getId();

        // Task filters get indexes 0, 1 and 2 in creation order. The process instance filter is
        // kept in its own list and takes no task filter index.
        assertThat(taskFilters(null)).containsExactly("open0", "done1", "mine2");
        assertThat(filterService.getUserTaskFilters(null).getData().get(1).getFilter().getParams()).containsEntry("state", "completed");
        assertThat(filterService.getUserProcessInstanceFilters(null).getData()).extracting(f -> f.getName()).containsExactly("running");

        UserFilterOrderRepresentation order = new UserFilterOrderRepresentation();
        // The order names mine twice, plus 424242, which is not one of this user's filters. The
        // result mine0, open1, done2 shows that unknown and repeated ids are dropped and that
        // unlisted filters (done) follow the listed ones.
        order.setOrder(Arrays.asList(mine, 424242L, mine, open));
        filterService.orderUserTaskFilters(order);
        assertThat(taskFilters(null)).containsExactly("mine0", "open1", "done2");

        filterService.updateUserTaskFilter(done, taskFilter("finished", "all"));
        UserTaskFilterRepresentation updated = filterService.getUserTaskFilter(done);
        // Updating replaces the name and the parameters but keeps the index the filter had, which
        // is 2 after the reorder.
        assertThat(updated.getName() + updated.getIndex()).isEqualTo("finished2");
        assertThat(updated.getFilter().getParams()).containsEntry("state", "all");

        filterService.deleteUserTaskFilter(open);
        // Deleting open does not renumber the rest, so finished keeps index 2 and leaves a gap at
        // 1.
        assertThat(taskFilters(null)).containsExactly("mine0", "finished2");
        assertThat(filterService.getUserProcessInstanceFilter(runningId).getFilter().getParams()).containsEntry("state", "running");
    }

    /** An app whose one deployment is an engine deployment of the given engine tenant. */
    private Long app(String engineTenantId) {
        // Deploys a start-event-only process under the given engine tenant and looks up its
        // deployment id so that an app can point at it.
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/>", engineTenantId);
        String deploymentId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).singleResult().getDeploymentId();
        // entityManager.persist needs an active transaction, which the template provides. The
        // definition is persisted first because the deployment refers to it.
        return transactionTemplate.execute(status -> {
            RuntimeAppDefinition definition = new RuntimeAppDefinition();
            entityManager.persist(definition);
            RuntimeAppDeployment deployment = new RuntimeAppDeployment();
            deployment.setAppDefinition(definition);
            deployment.setDeploymentId(deploymentId);
            entityManager.persist(deployment);
            return definition.getId();
        });
    }

    @Test
    void keepsFiltersPerReadableAppAndRefusesOtherUsersTypesAndNamelessFilters() {
        User user = login((Long) null);
        Long own = filterService.createUserTaskFilter(taskFilter("own", "open")).getId();
        UserTaskFilterRepresentation inApp = taskFilter("in app", "open");
        // The app is deployed under the engine tenant derived from the logged-in user, so that
        // user may read it.
        inApp.setAppId(app(TenantHelper.getTenantIdForUser(user)));
        filterService.createUserTaskFilter(inApp);
        assertThat(taskFilters(inApp.getAppId())).containsExactly("in app0");
        // Filters are kept per app, so the app filter and the app-less filter each start at index
        // 0 in their own list.
        assertThat(taskFilters(null)).containsExactly("own0");

        // This app is deployed under an engine tenant that differs from the user's, so creating a
        // filter in it and listing its filters must both be refused.
        Long unreadable = app("tenant_0");
        inApp.setAppId(unreadable);
        assertThatThrownBy(() -> filterService.createUserTaskFilter(inApp)).isInstanceOf(NotPermittedException.class);
        assertThatThrownBy(() -> filterService.getUserTaskFilters(unreadable)).isInstanceOf(NotPermittedException.class);
        assertThatThrownBy(() -> filterService.createUserTaskFilter(taskFilter("", "open"))).isInstanceOf(BadRequestException.class);
        // A task filter id looked up or deleted as a process instance filter is not found, because
        // the two kinds are stored apart.
        assertThatThrownBy(() -> filterService.getUserProcessInstanceFilter(own)).isInstanceOf(NotFoundException.class);
        assertThatThrownBy(() -> filterService.deleteUserProcessInstanceFilter(own)).isInstanceOf(NotFoundException.class);

        // A second new user is logged in. For this user the first user's filter must look absent,
        // giving NotFound rather than NotPermitted, for read, update and delete alike, and the
        // user's own list starts empty.
        login((Long) null);
        assertThatThrownBy(() -> filterService.getUserTaskFilter(own)).isInstanceOf(NotFoundException.class);
        assertThatThrownBy(() -> filterService.updateUserTaskFilter(own, taskFilter("stolen", "open"))).isInstanceOf(NotFoundException.class);
        assertThatThrownBy(() -> filterService.deleteUserTaskFilter(own)).isInstanceOf(NotFoundException.class);
        assertThat(taskFilters(null)).isEmpty();
    }

    /**
     * Builds a dropdown field with id "country" whose URL and request headers may hold ${...}
     * placeholders.
     */
    private static RestFieldRepresentation restField(String restUrl, RequestHeaderRepresentation... headers) {
        RestFieldRepresentation field = new RestFieldRepresentation();
        field.setId("country");
        field.setType("dropdown");
        field.setRestUrl(restUrl);
        field.setRequestHeaders(Arrays.asList(headers));
        return field;
    }

    private static RequestHeaderRepresentation header(String name, String value) {
        RequestHeaderRepresentation header = new RequestHeaderRepresentation();
        header.setName(name);
        header.setValue(value);
        return header;
    }

    private Form form(Long tenantId, String name) throws Exception {
        FormDefinitionRepresentation definition = new FormDefinitionRepresentation();
        definition.setName(name);
        // Every form built here has one REST field with ${region} in both its URL and a header, so
        // the placeholders can be checked after reading the definition back.
        definition.setFields(Collections.singletonList(restField("/countries?region=${region}", header("X-Region", "${region}"))));
        Form form = new Form();
        form.setName(name);
        form.setTenantId(tenantId);
        // The definition is stored as a JSON string, which getFormDefinitionRepresentation is
        // expected to parse back into typed fields.
        form.setDefinition(objectMapper.writeValueAsString(definition));
        return formRepository.save(form);
    }

    @Test
    void findsTheFormsOfAProcessDefinitionAndReadsTheirDefinitions() throws Exception {
        Long tenantId = newTenant();
        Form start = form(tenantId, "start form");
        Form review = form(tenantId, "review form");
        Form nested = form(tenantId, "nested form");
        Form foreign = form(newTenant(), "foreign form");
        // The process references start twice (start event and task again), review once, a
        // non-numeric key on task odd, and nested inside a sub-process. It is deployed under the
        // engine tenant "tenant_" followed by the tenant id.
        String key = deployProcess(newKey(), "<startEvent id=\"start\" activiti:formKey=\"" + start.getId() + "\"/>"
                + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"review\"/>"
                + "<userTask id=\"review\" activiti:formKey=\"" + review.getId() + "\"/><sequenceFlow id=\"f2\" sourceRef=\"review\" targetRef=\"again\"/>"
                + "<userTask id=\"again\" activiti:formKey=\"" + start.getId() + "\"/><sequenceFlow id=\"f3\" sourceRef=\"again\" targetRef=\"odd\"/>"
                + "<userTask id=\"odd\" activiti:formKey=\"not-a-number\"/><sequenceFlow id=\"f4\" sourceRef=\"odd\" targetRef=\"sub\"/>"
                + "<subProcess id=\"sub\"><startEvent id=\"subStart\"/><sequenceFlow id=\"s1\" sourceRef=\"subStart\" targetRef=\"inner\"/>"
                + "<userTask id=\"inner\" activiti:formKey=\"" + nested.getId() + "\"/></subProcess>", "tenant_" + tenantId);
        String processDefinitionId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).singleResult().getId();

        login(tenantId, "tenant-admin");
        List<RuntimeFormRepresentation> forms = formService.getProcessDefinitionForms(processDefinitionId).getData();
        // The result holds start, review and nested exactly once each, in that order. The repeated
        // start id is listed once, "not-a-number" is skipped, and the sub-process is searched.
        // foreign is never referenced, so it does not appear.
        assertThat(forms).extracting(RuntimeFormRepresentation::getId).containsExactly(start.getId(), review.getId(), nested.getId());

        FormDefinitionRepresentation definition = formService.getFormDefinitionRepresentation(review.getId(), true);
        assertThat(definition.getName()).isEqualTo("review form");
        RestFieldRepresentation country = (RestFieldRepresentation) definition.getFields().get(0);
        // The placeholders come back exactly as stored, so reading the definition does not resolve
        // them.
        assertThat(country.getRestUrl()).isEqualTo("/countries?region=${region}");
        assertThat(country.getRequestHeaders()).extracting(RequestHeaderRepresentation::getValue).containsExactly("${region}");
        // The foreign form belongs to another tenant, so even a tenant admin of this tenant is
        // refused.
        assertThatThrownBy(() -> formService.getFormDefinitionRepresentation(foreign.getId(), true)).isInstanceOf(NotPermittedException.class);

        login(newTenant(), "tenant-admin");
        assertThatThrownBy(() -> formService.getProcessDefinitionForms(processDefinitionId)).isInstanceOf(NotPermittedException.class);
        // A plain user of the same tenant, with no capabilities, is refused both the process forms
        // and a single form definition, just like the admin of another tenant.
        login(tenantId);
        assertThatThrownBy(() -> formService.getProcessDefinitionForms(processDefinitionId)).isInstanceOf(NotPermittedException.class);
        assertThatThrownBy(() -> formService.getFormDefinitionRepresentation(review.getId(), true)).isInstanceOf(NotPermittedException.class);
    }

    @Test
    void fillsTheRestUrlAndRequestHeadersOfAFieldFromOtherFields() {
        RestFieldRepresentation field = restField("https://api.example.com/orders/${orderId}/items?country=${country}&from=${from}",
                header("Authorization", "Bearer ${token}"), header("X-Token", "${token}"), header("X-Fixed", "fixed"));
        RestFieldFormValueExpression expression = RestFieldFormValueExpression.createRestFieldFromValueExpression(field);
        // Required field ids follow order of appearance, URL first and then headers in order.
        // Duplicates are kept, so token appears twice and the fixed header adds none.
        assertThat(expression.getRequiredFieldIds()).containsExactly("orderId", "country", "from", "token", "token");

        Map<String, Object> values = new HashMap<>();
        // The value types cover different renderings. A Long prints as 42, a map contributes its
        // "id" entry ("NL"), and a Date renders in ISO-8601 UTC with milliseconds, so Date(0)
        // becomes 1970-01-01T00:00:00.000Z.
        values.put("orderId", 42L);
        values.put("country", Collections.singletonMap("id", "NL"));
        values.put("token", "abc");
        values.put("from", new Date(0));
        // apply writes the resolved URL and header values back into the same field object, which
        // is why the field itself is asserted afterwards.
        expression.apply(values, new HashMap<>(), null, null, null, objectMapper);
        assertThat(field.getRestUrl()).isEqualTo("https://api.example.com/orders/42/items?country=NL&from=1970-01-01T00:00:00.000Z");
        // Both headers that use ${token} receive "abc", and the header with no placeholder keeps
        // its value unchanged.
        assertThat(field.getRequestHeaders()).extracting(RequestHeaderRepresentation::getValue).containsExactly("Bearer abc", "abc", "fixed");

        FormFieldRepresentation plain = new FormFieldRepresentation();
        plain.setRestUrl("${url}");
        RestFieldFormValueExpression single = RestFieldFormValueExpression.createRestFieldFromValueExpression(plain);
        single.apply(new HashMap<>(), new HashMap<>(), null, null, null, objectMapper);
        // With no value for url, the placeholder is left in place rather than replaced with an
        // empty string.
        assertThat(plain.getRestUrl()).isEqualTo("${url}");
        single.apply(Collections.singletonMap("url", "https://other.example.com"), new HashMap<>(), null, null, null, objectMapper);
        // Once url is supplied, the whole URL becomes that value, because the placeholder was the
        // entire string.
        assertThat(plain.getRestUrl()).isEqualTo("https://other.example.com");
    }

    private void scriptFile(Long tenantId, int scriptType, String script) {
        byte[] bytes = script.getBytes(StandardCharsets.UTF_8);
        RuntimeScriptFile file = new RuntimeScriptFile();
        file.setTenantId(tenantId);
        file.setScriptType(scriptType);
        // The bytes go to content storage first, and the script row stores only the returned
        // content id together with tenant and script type.
        file.setContentStoreId(contentStorage.createContentObject(new ByteArrayInputStream(bytes), (long) bytes.length, true).getId());
        scriptFileRepository.save(file);
    }

    @Test
    void servesTheTenantsControllerAndLibraryScripts() {
        Long tenantId = newTenant();
        scriptFile(tenantId, 1, "stencil();");
        scriptFile(tenantId, 2, "library();");
        scriptFile(tenantId, 3, "controller();");
        // The tenant gets one script each of types 1, 2 and 3. A second tenant gets its own type 3
        // script, to check that tenants are kept apart.
        scriptFile(newTenant(), 3, "otherController();");

        login(tenantId);
        assertThat(scriptFileService.getControllers(new MockHttpServletResponse())).isEqualTo("controller();");
        // getControllers returns only this tenant's type 3 script and getLibraries only its type 2
        // script. The type 1 script and the other tenant's controller appear in neither.
        assertThat(scriptFileService.getLibraries(new MockHttpServletResponse())).isEqualTo("library();");

        login(newTenant());
        // A tenant without scripts gets empty strings rather than an error.
        assertThat(scriptFileService.getControllers(new MockHttpServletResponse())).isEmpty();
        assertThat(scriptFileService.getLibraries(new MockHttpServletResponse())).isEmpty();
    }
}
