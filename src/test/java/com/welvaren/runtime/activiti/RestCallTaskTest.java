/*
 * Checks the REST call service task, run through the delegate bean activiti_restCallDelegate,
 * against a local HTTP server that records the latest request and answers with a set body and
 * status. Each test registers an endpoint configuration through EndpointService that points at the
 * server's port. It then deploys a process written as the modeler's converter writes it, starts
 * the process, and checks what the server received and which variables were set. In the second
 * test both requests go to the same server, so each group of assertions reads the latest request.
 */
package com.welvaren.runtime.activiti;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.LocalHttpServer;
import com.welvaren.service.api.EndpointService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ActivitiException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RestCallTaskTest extends AbstractIntegrationTest {

    /**
     * The namespace declaration is added to every modeler extension element so that each one
     * parses with its "modeler:" prefix.
     */
    private static final String M = "xmlns:modeler=\"http://welvaren.com/modeler\" ";

    @Autowired
    private EndpointService endpointService;

    /**
     * The value sits in CDATA, so braces, slashes and quotes reach the field unchanged.
     * "${itemId}" in restUrl is still replaced by 7 in the sent URI.
     */
    private static String field(String name, String value) {
        return "<activiti:field name=\"" + name + "\"><activiti:string><![CDATA[" + value + "]]></activiti:string></activiti:field>";
    }

    /**
     * A process of one REST call task, as the kickstart converter writes it: delegate expression,
     * fields and modeler extension elements.
     */
    private String deployRestCall(String fields, String elements) {
        // The user task after the call keeps the instance running, so variables set from the
        // response can be read with runtimeService.getVariable.
        return deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"rest\"/>"
                + "<serviceTask id=\"rest\" activiti:delegateExpression=\"${activiti_restCallDelegate}\"><extensionElements>"
                + fields + elements + "</extensionElements></serviceTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"rest\" targetRef=\"wait\"/><userTask id=\"wait\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"wait\" targetRef=\"end\"/><endEvent id=\"end\"/>");
    }

    @Test
    void getSendsMappingsAsQueryAndMapsTheAnswerIntoATypedVariable() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.answer = "{\"a\": {\"b\": [{\"c\": \"42\"}]}}";
            // The endpoint has base path "/api" with no authentication. The restUrl
            // "items/${itemId}" is appended, with itemId 7, giving "/api/items/7".
            Long endpointId = endpointService.createConfiguration(5L, "inventory", "http", "localhost", server.port(), "/api", null, null).getId();
            // For GET, the request mapping puts variable "customer" into the query as q=acme. The
            // response mapping follows a.b[0].c to the string "42" and stores it as an Integer in
            // "count".
            String key = deployRestCall(field("baseEndpoint", String.valueOf(endpointId)) + field("restUrl", "items/${itemId}") + field("httpMethod", "GET"),
                    "<modeler:request-mapping " + M + "modeler:jsonPropertyName=\"q\" modeler:jsonPropertyType=\"string\" modeler:jsonPropertyValueFormField=\"customer\"/>"
                    + "<modeler:response-mapping " + M + "modeler:jsonPropertyName=\"a.b[0].c\" modeler:processVariableType=\"integer\" modeler:processVariableName=\"count\"/>");

            Map<String, Object> variables = new HashMap<>();
            variables.put("itemId", 7);
            variables.put("customer", "acme");
            String processInstanceId = runtimeService.startProcessInstanceByKey(key, variables).getId();

            assertThat(server.method).isEqualTo("GET");
            assertThat(server.uri).isEqualTo("/api/items/7?q=acme");
            assertThat(runtimeService.getVariable(processInstanceId, "count")).isEqualTo(42);
        }
    }

    @Test
    void postSendsJsonBodyHeadersAndBasicAuthAndAnErrorStatusFailsTheTask() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The endpoint refers to this basic-auth record. The server therefore gets "Basic "
            // followed by the Base64 of "clerk:s3cret".
            Long authId = endpointService.createBasicAuth(5L, "orders", "clerk", "s3cret", null).getId();
            Long endpointId = endpointService.createConfiguration(5L, "orders", "http", "localhost", server.port(), "/orders", authId, null).getId();
            String header = "<modeler:request-header " + M + "modeler:headerName=\"X-Ref\" modeler:headerValue=\"ref-${ref}\"/>";
            // For POST, the mappings become a JSON body: "amount" is taken from the variable of
            // the same name as a long, and "note" is the fixed value "rush", giving
            // {"amount":12,"note":"rush"}. The header value "ref-${ref}" becomes "ref-A1".
            String key = deployRestCall(field("baseEndpoint", String.valueOf(endpointId)) + field("httpMethod", "POST"),
                    "<modeler:request-mapping " + M + "modeler:jsonPropertyName=\"amount\" modeler:jsonPropertyType=\"long\" modeler:jsonPropertyValueFormField=\"amount\"/>"
                    + "<modeler:request-mapping " + M + "modeler:jsonPropertyName=\"note\" modeler:jsonPropertyType=\"string\" modeler:jsonPropertyValue=\"rush\"/>"
                    + "<modeler:executionvariables " + M + "modeler:variableName=\"amount\" modeler:variableType=\"integer\"/>" + header);

            Map<String, Object> variables = new HashMap<>();
            variables.put("amount", 12);
            variables.put("ref", "A1");
            runtimeService.startProcessInstanceByKey(key, variables);

            assertThat(server.method).isEqualTo("POST");
            assertThat(server.body).isEqualTo("{\"amount\":12,\"note\":\"rush\"}");
            assertThat(server.header("X-ref")).isEqualTo("ref-A1");
            assertThat(server.header("Authorization"))
                    .isEqualTo("Basic " + Base64.getEncoder().encodeToString("clerk:s3cret".getBytes(StandardCharsets.UTF_8)));

            // PUT with the JSON template the converter writes as an expression field; the server refuses it.
            server.status = 400;
            // The template is an expression field. ${ref} is resolved to A1, and the resulting
            // text is sent as the body exactly as written.
            String failing = deployRestCall(field("baseEndpoint", String.valueOf(endpointId)) + field("httpMethod", "PUT")
                    + "<activiti:field name=\"requestMappingJSONTemplate\"><activiti:expression>{\"ref\": \"${ref}\"}</activiti:expression></activiti:field>", "");
            // The 400 answer makes the start call throw an ActivitiException naming the status
            // code. The request has still reached the server, which is why its method and body are
            // checked afterwards.
            assertThatThrownBy(() -> runtimeService.startProcessInstanceByKey(failing, variables))
                    .isInstanceOf(ActivitiException.class).hasMessageContaining("status code: 400");
            assertThat(server.method).isEqualTo("PUT");
            assertThat(server.body).isEqualTo("{\"ref\": \"A1\"}");
        }
    }
}
