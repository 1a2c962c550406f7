/*
 * Tests the data model service against an H2 customer database registered for each test. The first
 * test covers browsing tables and columns, importing a model that names its data source, saving a
 * new version, listing, history and export; the second covers the validation rules. save turns a
 * definition into a save request with newVersion set, and both saving and validation take that
 * request. StoreEntityTest's static helpers build the database and the model JSON.
 */
package com.welvaren.service.editor;

import static com.welvaren.runtime.activiti.bean.datamodel.StoreEntityTest.attribute;
import static com.welvaren.runtime.activiti.bean.datamodel.StoreEntityTest.customerDatabase;
import static com.welvaren.runtime.activiti.bean.datamodel.StoreEntityTest.personModel;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.editor.ModelHistory;
import com.welvaren.domain.idm.User;
import com.welvaren.model.editor.DataModelSaveRepresentation;
import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelRepresentation;
import com.welvaren.repository.editor.ModelHistoryRepository;
import com.welvaren.service.api.DataSourceService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Data model management and validation through the data model service, against a customer H2
 * database the test creates.
 */
class DataModelServiceTest extends AbstractIntegrationTest {

    @Autowired
    private AlfrescoDataModelService dataModelService;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private ModelHistoryRepository modelHistoryRepository;
    @Autowired
    private ObjectMapper objectMapper;

    private User user;
    private Long dataSourceId;

    @BeforeEach
    void login() {
        user = newUser(newTenant());
        login(user);
        // Each test gets its own database and data source in the user's tenant; the template array
        // is discarded because these tests read the schema only through the service.
        dataSourceId = customerDatabase(dataSourceService, user.getTenantId(), new JdbcTemplate[1]);
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    private DataModelSaveRepresentation save(String name, String definition) throws Exception {
        // The name is inserted into the JSON unescaped, so it must not contain quotes.
        return objectMapper.readValue("{\"newVersion\":true,\"comment\":\"renamed\",\"dataModelRepresentation\":{\"name\":\"" + name
                + "\",\"dataModelDefinition\":" + definition + "}}", DataModelSaveRepresentation.class);
    }

    @Test
    void importsSavesListsVersionsAndExportsADataModelAndBrowsesItsDataSource() throws Exception {
        // Tables are read from the database itself, so PERSON shows up because of the CREATE TABLE
        // in customerDatabase.
        assertThat(dataModelService.getDataSourceEntities(dataSourceId)).extracting("tableName").contains("PERSON");
        List<DataModelAttributeRepresentation> columns = dataModelService.getDataSourceAttributes(dataSourceId, "PERSON");
        // Column names come back as the database stores them; BIGINT maps to number, VARCHAR to
        // string, and the primary key column is also required.
        assertThat(columns).extracting("name", "type", "primaryKey", "required")
                .containsExactly(tuple("ID", "number", true, true), tuple("NAME", "string", false, false),
                        tuple("CITY", "string", false, false), tuple("AGE", "number", false, false));

        // the export names the data source; the import finds it again by that name in the user's tenant
        String file = "{\"name\":\"People\",\"dataSourceName\":\"customers\",\"dataModelDefinition\":" + personModel(-1L) + "}";
        // The file carries data source id -1; the import resolves "customers" in the user's tenant
        // instead, and the next line checks that the saved id is the registered one.
        DataModelRepresentation imported = dataModelService.importDataModel(null,
                new MockMultipartFile("file", "people.json", "application/json", file.getBytes(StandardCharsets.UTF_8)));
        Long id = imported.getId();
        assertThat(dataModelService.getDataModel(id).getDataModelDefinition().getDataSourceId()).isEqualTo(dataSourceId);

        // A new version with the model renamed and the entity renamed from Person to Customer.
        dataModelService.saveDataModel(id, save("People v2", personModel(dataSourceId).replace("\"Person\"", "\"Customer\"")));
        // The filter with surrounding spaces still finds "People v2", now at version 2.
        assertThat(dataModelService.getDataModels(null, " v2 ").getData()).extracting("id", "version").containsExactly(
                tuple(id, 2));
        assertThat(dataModelService.getEditorValues(new String[] {id.toString()}).get(0).findEntity("Customer")).isNotNull();

        // The newest history entry is the version before the save, which still holds the Person
        // entity.
        ModelHistory history = modelHistoryRepository.findByModelIdOrderByVersionDesc(id).get(0);
        assertThat(dataModelService.getHistoricDataModel(history.getId()).getDataModelDefinition().findEntity("Person")).isNotNull();
        MockHttpServletResponse response = new MockHttpServletResponse();
        dataModelService.exportDataModelHistory(response, id, history.getId());
        // The file name comes from the historic version's name, "People", in the filename* form
        // with a UTF-8 charset.
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment; filename*=UTF-8''People.json");
        // The export names the data source again, so the file can be imported once more.
        assertThat(objectMapper.readTree(response.getContentAsString()).get("dataSourceName").asText()).isEqualTo("customers");
    }

    @Test
    void eachRuleReportsItsProblemOnAFaultyModelAndNothingOnAGoodOne() throws Exception {
        Long id = dataModelService.importDataModel(null, new MockMultipartFile("file", "m.json", "application/json",
                ("{\"name\":\"M\",\"dataModelDefinition\":" + personModel(dataSourceId) + "}").getBytes(StandardCharsets.UTF_8))).getId();
        // The unchanged person model passes every rule.
        assertThat(dataModelService.validateModel(id, save("M", personModel(dataSourceId)))).isEmpty();

        // A data source with no tenant and an empty configuration, so it is not one of the user's
        // data sources.
        Long otherTenantSource = dataSourceService.createDataSource(null, "elsewhere", "{}").getId();
        String faulty = "{\"dataSourceType\":\"database\",\"dataSourceId\":" + otherTenantSource + ",\"entities\":["
                + "{\"name\":\"A\",\"tableName\":\"1a\",\"attributes\":[" + attribute("x", "x", "string", false) + "]},"
                + "{\"name\":\"B\",\"tableName\":\"BB\",\"attributes\":[" + attribute("k1", "K1", "number", true) + "," + attribute("k2", "K2", "number", true) + "]},"
                + "{\"name\":\"C\",\"tableName\":\"CC\",\"attributes\":[]}]}";
        // The order is fixed: the data source rule first, then the naming rules, then the
        // attribute and key rules. A's table name begins with a digit, its only column is
        // lowercase and it has no key; B has two keys; C has no attributes and draws only that
        // problem, not a missing key.
        assertThat(dataModelService.validateModel(id, save("M", faulty))).extracting("problem", "entityName").containsExactly(
                tuple("no-data-source", null), tuple("invalid-entity-name", "A"),
                tuple("invalid-column-name", "A"), tuple("no-attributes-defined", "C"),
                tuple("primary-key-required", "A"), tuple("multiple-primary-keys-defined", "B"));
        // A repository-type model with an unknown id and no entities; both problems belong to the
        // same validator set.
        assertThat(dataModelService.validateModel(id, save("M", "{\"dataSourceType\":\"alfresco\",\"dataSourceId\":-5,\"entities\":[]}")))
                .extracting("problem", "validatorSetName").containsExactly(tuple("no-repository-source", "datamodeleditor-valid-datamodel"),
                        tuple("no-entities-defined", "datamodeleditor-valid-datamodel"));
    }
}
