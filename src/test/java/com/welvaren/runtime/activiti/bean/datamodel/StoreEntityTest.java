/*
 * Integration tests for the store-entity delegate. Each test builds a data model over a data
 * source, deploys a process whose service task "store" writes an entity from mapped values, and
 * then checks the table rows, the "stored" process variable or an entity fetched again. The static
 * helpers customerDatabase, attribute and personModel create an H2 database and the model JSON,
 * and other tests use them too. Before each test, login signs in a fresh user of a fresh tenant.
 * run must set the engine's authenticated user before a process starts so that the initiator is
 * recorded.
 */
package com.welvaren.runtime.activiti.bean.datamodel;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.idm.User;
import com.welvaren.model.editor.ModelRepresentation;
import com.welvaren.service.api.DataSourceService;
import com.welvaren.service.editor.ModelInternalService;
import com.welvaren.service.runtime.AlfrescoRuntimeDataModelService;
import com.welvaren.service.runtime.integration.alfresco.AlfrescoOnPremService;
import com.welvaren.service.runtime.integration.dto.AlfrescoEndpointRepresentation;
import com.welvaren.service.runtime.integration.dto.UserAccountCredentialsRepresentation;
import com.welvaren.stubs.CmisServerLauncher;
import com.welvaren.stubs.RepositoryRestStandIn;
import com.welvaren.variable.VariableEntityWrapper;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.runtime.ProcessInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Store-entity tasks (${activiti_storeEntityDelegate}) and entity variable mappings against a
 * customer H2 database the test creates and against the CMIS stand-in.
 */
public class StoreEntityTest extends AbstractIntegrationTest {

    /**
     * Namespace declaration for the modeler prefix, appended inside the opening tag of each
     * element that carries modeler attributes; the child elements built by mapping have no
     * declaration of their own and inherit it from their parent.
     */
    private static final String M = " xmlns:modeler=\"http://welvaren.com/modeler\"";

    @Autowired
    private ModelInternalService modelInternalService;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private AlfrescoRuntimeDataModelService runtimeDataModelService;
    @Autowired
    private AlfrescoOnPremService onPremService;
    /**
     * Set anew before each test, so every test saves its models and data sources in its own
     * tenant.
     */
    private User user;

    @BeforeEach
    void login() {
        user = newUser(newTenant());
        login(user, "tenant-admin");
    }

    @AfterEach
    void logout() {
        // Both the engine's thread-bound user id and the Spring security context are cleared, so a
        // later test on the same thread does not start processes or save models as this user.
        Authentication.setAuthenticatedUserId(null);
        SecurityContextHolder.clearContext();
    }

    /** A customer database with a PERSON table, registered as a data source; gives its id. */
    public static Long customerDatabase(DataSourceService dataSourceService, Long tenantId, JdbcTemplate[] jdbc) {
        // newKey gives each call its own in-memory database. DB_CLOSE_DELAY=-1 keeps that database
        // alive between connections, which matters because DriverManagerDataSource opens a new
        // connection for every statement and H2 would otherwise drop the table once the first
        // connection closed.
        String url = "jdbc:h2:mem:" + newKey() + ";DB_CLOSE_DELAY=-1";
        // The one-element array is an out-parameter: callers get the template to insert and query
        // rows, while the method returns the data source id.
        jdbc[0] = new JdbcTemplate(new DriverManagerDataSource(url, "sa", ""));
        jdbc[0].execute("CREATE TABLE PERSON (ID BIGINT PRIMARY KEY, NAME VARCHAR(100), CITY VARCHAR(100), AGE BIGINT)");
        // The registered data source points at the same URL, so the application and the test see
        // one database; it is named "customers", the name an imported model uses to find its data
        // source.
        return dataSourceService.createDataSource(tenantId, "customers",
                "{\"jdbcUrl\":\"" + url + "\",\"driverClass\":\"org.h2.Driver\",\"username\":\"sa\",\"password\":\"\"}").getId();
    }

    /**
     * JSON for one model attribute that maps a name onto a column; key attributes also get
     * generatedValue false and required true, so attribute("id", "ID", "number", true) gives
     * {"name":"id","mappedName":"ID","type":"number","primaryKey":true,"generatedValue":false,"required":true}.
     */
    public static String attribute(String name, String column, String type, boolean key) {
        return "{\"name\":\"" + name + "\",\"mappedName\":\"" + column + "\",\"type\":\"" + type + "\",\"primaryKey\":" + key
                + (key ? ",\"generatedValue\":false,\"required\":true" : "") + "}";
    }

    /**
     * A model with one entity, Person, over table PERSON and keyed by id; the id is concatenated
     * as it is, so any number, such as -1, still yields well-formed JSON.
     */
    public static String personModel(Long dataSourceId) {
        return "{\"name\":\"people\",\"dataSourceType\":\"database\",\"dataSourceId\":" + dataSourceId + ",\"entities\":[{\"name\":\"Person\","
                + "\"tableName\":\"PERSON\",\"attributes\":[" + attribute("id", "ID", "number", true) + "," + attribute("name", "NAME", "string", false)
                + "," + attribute("city", "CITY", "string", false) + "," + attribute("age", "AGE", "number", false) + "]}]}";
    }

    private Long saveModel(String json) {
        ModelRepresentation representation = new ModelRepresentation();
        representation.setName(newKey());
        representation.setModelType(5);
        // Saved on behalf of the test user; the returned id is what the process XML refers to as
        // mappedDataModel.
        return modelInternalService.createModel(representation, json, user).getId();
    }

    /**
     * One attribute-element-mapping, where source names the modeler attribute that says where the
     * value comes from; mapping("city", "staticValue", "Utrecht") writes
     * modeler:staticValue="Utrecht", and the first test then expects that literal in the CITY
     * column.
     */
    static String mapping(String attribute, String source, String value) {
        return "<modeler:attribute-element-mapping modeler:attribute-name=\"" + attribute + "\" modeler:" + source + "=\"" + value + "\"/>";
    }

    /** Start, the store-entity task "store" with the mappings, a user task "after" with the given elements, end. */
    private String deployStoreTask(Long dataModelId, String entity, String fields, String mappings, String afterElements) {
        // fields go before the entity mapping inside the service task's extension elements;
        // newVariableName "stored" names the process variable the delegate sets, which the tests
        // read back, and activiti:initiator records the user that run authenticates.
        return deployProcess(newKey(), "<startEvent id=\"start\" activiti:initiator=\"initiator\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"store\"/>"
                + "<serviceTask id=\"store\" activiti:delegateExpression=\"${activiti_storeEntityDelegate}\"><extensionElements>" + fields
                + "<modeler:entity-attribute-mapping" + M + " modeler:mappedDataModel=\"" + dataModelId + "\" modeler:mappedEntity=\"" + entity
                + "\" modeler:newVariableName=\"stored\">" + mappings + "</modeler:entity-attribute-mapping></extensionElements></serviceTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"store\" targetRef=\"after\"/>"
                + "<userTask id=\"after\"><extensionElements>" + afterElements + "</extensionElements></userTask>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"after\" targetRef=\"end\"/><endEvent id=\"end\"/>");
    }

    private ProcessInstance run(String key, Map<String, Object> variables) {
        // The engine's authenticated user is bound to the thread and is read when the start event
        // records the initiator, so it must be set before the process starts.
        Authentication.setAuthenticatedUserId(user.getId().toString());
        return runtimeService.startProcessInstanceByKey(key, variables);
    }

    @Test
    void storesAnEntityInTheCustomerDatabaseAndUpdatesItByItsKey() {
        JdbcTemplate[] jdbc = new JdbcTemplate[1];
        Long dataSourceId = customerDatabase(dataSourceService, user.getTenantId(), jdbc);
        Long modelId = saveModel(personModel(dataSourceId));
        // The four mappings cover every value source used here: key and age come from variables,
        // city is a fixed value, and name comes by form field id, which in this form-less process
        // takes the variable of that name, as the row check below shows.
        String key = deployStoreTask(modelId, "Person", "", mapping("id", "variable-id", "personId") + mapping("name", "form-field-id", "name")
                + mapping("city", "staticValue", "Utrecht") + mapping("age", "variable-id", "age"), "");

        ProcessInstance first = run(key, Map.of("personId", 7L, "name", "Ann", "age", 41));
        // AGE was passed as an int but reads back as a Long because the column is BIGINT.
        assertThat(jdbc[0].queryForMap("SELECT * FROM PERSON")).isEqualTo(Map.of("ID", 7L, "NAME", "Ann", "CITY", "Utrecht", "AGE", 41L));
        // The stored variable is a wrapper holding the key, the entity definition and the id of
        // the task that stored it.
        VariableEntityWrapper stored = (VariableEntityWrapper) runtimeService.getVariable(first.getId(), "stored");
        assertThat(stored.getKey()).isEqualTo(7L);
        assertThat(stored.getEntityDefinition().getName()).isEqualTo("Person");
        assertThat(stored.getFlowElementId()).isEqualTo("store");

        // Same key with new values: the delegate updates the existing row instead of inserting
        // one, so exactly one row remains.
        run(key, Map.of("personId", 7L, "name", "Bob", "age", 42));
        assertThat(jdbc[0].queryForList("SELECT * FROM PERSON")).containsExactly(Map.of("ID", 7L, "NAME", "Bob", "CITY", "Utrecht", "AGE", 42L));

        // a text key is kept as the text itself
        jdbc[0].execute("CREATE TABLE ORDERS (CODE VARCHAR(20) PRIMARY KEY, CITY VARCHAR(100))");
        // The second model reuses the same data source, since ORDERS was created in the same
        // in-memory database; its key attribute is a string.
        Long ordersId = saveModel("{\"name\":\"orders\",\"dataSourceType\":\"database\",\"dataSourceId\":" + dataSourceId + ",\"entities\":[{\"name\":\"Order\","
                + "\"tableName\":\"ORDERS\",\"attributes\":[" + attribute("code", "CODE", "string", true) + "," + attribute("city", "CITY", "string", false) + "]}]}");
        ProcessInstance order = run(deployStoreTask(ordersId, "Order", "", mapping("code", "variable-id", "code") + mapping("city", "staticValue", "Delft"), ""),
                Map.of("code", "A-1"));
        // The key keeps its string type, unlike the numeric key above, which comes back as a Long.
        assertThat(((VariableEntityWrapper) runtimeService.getVariable(order.getId(), "stored")).getKey()).isEqualTo("A-1");
    }

    @Test
    void fetchesAnEntityIntoVariablesByItsMapping() {
        JdbcTemplate[] jdbc = new JdbcTemplate[1];
        Long modelId = saveModel(personModel(customerDatabase(dataSourceService, user.getTenantId(), jdbc)));
        // The row exists before the process runs. The store task then writes only the mapped id
        // and name, and the city and age inserted here stay, as the full entity below shows.
        jdbc[0].update("INSERT INTO PERSON (ID, NAME, CITY, AGE) VALUES (3, 'Cor', 'Delft', 30)");
        // an execution variable element maps the key variable onto the entity it names
        String key = deployStoreTask(modelId, "Person", "", mapping("id", "variable-id", "personId") + mapping("name", "variable-id", "name"),
                "<modeler:executionvariables" + M + " modeler:variableName=\"personId\" modeler:mappedVariableName=\"person\" modeler:mappedDataModel=\""
                        + modelId + "\" modeler:mappedEntity=\"Person\" modeler:mappedColumn=\"id\"/>");
        ProcessInstance instance = run(key, Map.of("personId", 3L, "name", "Cor"));
        BpmnModel bpmnModel = repositoryService.getBpmnModel(instance.getProcessDefinitionId());
        // Resolves the execution variable mappings declared on the user task "after" for this
        // instance; the "person" variable is filled from the PERSON row whose id equals personId.
        List<VariableEntityWrapper> mapped = runtimeDataModelService.handleExecutionVariableMappings(bpmnModel.getFlowElement("after"), null,
                instance.getId(), false, instance.getProcessDefinitionId());
        assertThat(mapped).extracting("variableName").containsExactly("person");
        // The exact string fixes both the full row and the order of the model's attributes,
        // including columns the store task never mapped.
        assertThat(mapped.get(0).getEntity().toString()).isEqualTo("{\"id\":3,\"name\":\"Cor\",\"city\":\"Delft\",\"age\":30}");

        // the variable the store task set is read back by its key
        VariableEntityWrapper stored = runtimeDataModelService.handleStoreEntityDefinitionForVariable("stored", bpmnModel.getFlowElement("store"),
                "3", instance.getId(), instance.getProcessDefinitionId());
        assertThat(stored.getEntity().get("name").asText()).isEqualTo("Cor");
        // The key was passed as the text "3" but comes back as the Long 3, matching the key
        // attribute's number type.
        assertThat(stored.getKey()).isEqualTo(3L);
    }

    @Test
    void storesAFolderEntityInTheContentRepositoryAndFetchesIt() {
        // Starts the CMIS server and returns its URL, which becomes the repository endpoint.
        String repositoryUrl = CmisServerLauncher.start();
        String password = "pw-" + user.getId();
        String account = "dm-" + newKey();
        // The account and password the repository accepts; the same pair is then registered below
        // as the account for the endpoint.
        RepositoryRestStandIn.addUser(account, password);
        AlfrescoEndpointRepresentation repository = new AlfrescoEndpointRepresentation();
        repository.setName("repo");
        repository.setRepositoryUrl(repositoryUrl);
        repository.setAuthenticationType("default");
        // The result is assigned back to get the generated id, which the account and the model's
        // dataSourceId refer to.
        repository = onPremService.createRepository(repository);
        UserAccountCredentialsRepresentation credentials = new UserAccountCredentialsRepresentation();
        credentials.setUsername(account);
        credentials.setPassword(password);
        onPremService.createRepositoryAccount(repository.getId(), credentials);

        // A repository-type model whose entity maps onto cmis:folder, with attributes for the
        // folder name, its parent path and its description.
        Long modelId = saveModel("{\"name\":\"cases\",\"dataSourceType\":\"alfresco\",\"dataSourceId\":" + repository.getId()
                + ",\"entities\":[{\"name\":\"Case\",\"tableName\":\"cmis:folder\",\"attributes\":[" + attribute("name", "cm:name", "string", false)
                + "," + attribute("parent", "cm:parentId", "string", false) + "," + attribute("description", "cmis:description", "string", false) + "]}]}");
        // The publishAsType field, with value process_initiator, reaches the delegate through the
        // service task's field injection.
        String key = deployStoreTask(modelId, "Case", "<activiti:field name=\"publishAsType\"><activiti:string>process_initiator</activiti:string></activiti:field>",
                mapping("name", "variable-id", "caseName") + mapping("parent", "variable-id", "parent") + mapping("description", "variable-id", "text"), "");
        // Fresh names keep these folders from clashing with folders from earlier runs against the
        // same server.
        String parent = newKey(), caseName = newKey();

        // a folder for the cases under the root, then the case folder in it: created, then updated by its name
        run(key, Map.of("caseName", parent, "parent", "/", "text", "cases"));
        // The case folder goes under the folder just created, addressed by the path "/" + parent;
        // its key is the folder's id in the repository.
        ProcessInstance first = run(key, Map.of("caseName", caseName, "parent", "/" + parent, "text", "opened"));
        String folderId = (String) ((VariableEntityWrapper) runtimeService.getVariable(first.getId(), "stored")).getKey();
        ProcessInstance second = run(key, Map.of("caseName", caseName, "parent", "/" + parent, "text", "closed"));
        // A second run with the same name and parent gives the same key, so the folder was updated
        // rather than created again.
        assertThat(((VariableEntityWrapper) runtimeService.getVariable(second.getId(), "stored")).getKey()).isEqualTo(folderId);

        // Fetches by that folder id through the task definition; the description "closed" shows
        // that the update took effect.
        VariableEntityWrapper fetched = runtimeDataModelService.handleStoreEntityDefinitionForVariable("stored",
                repositoryService.getBpmnModel(second.getProcessDefinitionId()).getFlowElement("store"), folderId, second.getId(),
                second.getProcessDefinitionId());
        assertThat(fetched.getEntity().get("name").asText()).isEqualTo(caseName);
        assertThat(fetched.getEntity().get("description").asText()).isEqualTo("closed");
    }
}
