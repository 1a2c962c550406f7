/*
 * Stands in for the content repository's own HTTP calls beside CMIS, as the program makes them below
 * a repository URL: the ticket call of the on-premise ticket service (POST
 * service/activiti/sso/alfresco-ticket with {"secret", "username"}), the site list of the CMIS
 * content service (GET api/-default-/public/alfresco/versions/1/sites), and any other POST or PUT
 * (such as the action queue, service/api/actionQueue), which it stores and answers with
 * {"entry": body}. It keeps the repository's users, its shared secret and the tickets it issued;
 * CmisServerLauncher runs it beside the CMIS server and lets through only requests whose Basic
 * credentials authorize() accepts. Sites are read from the CMIS server: the folders below /Sites.
 */
package com.welvaren.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class RepositoryRestStandIn extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String TICKET_USER = "ROLE_TICKET";
    public static final String SITES_FOLDER = "/Sites";
    public static final String TICKET_PATH = "service/activiti/sso/alfresco-ticket";
    public static final String SITES_PATH = "api/-default-/public/alfresco/versions/1/sites";

    private static final Map<String, String> users = new ConcurrentHashMap<>();
    private static final Map<String, String> tickets = new ConcurrentHashMap<>();
    private static final Map<String, List<JsonNode>> received = new ConcurrentHashMap<>();
    private static volatile String secret;

    private final ObjectMapper json = new ObjectMapper();

    public static void addUser(String username, String password) {
        users.put(username, password);
    }

    /** The shared secret that the ticket call must send. */
    public static void setSecret(String sharedSecret) {
        secret = sharedSecret;
    }

    /** Tickets issued so far, with the user each was issued to. */
    public static Map<String, String> getTickets() {
        return tickets;
    }

    /** Bodies POSTed or PUT to the path (below the repository URL), in order. */
    public static List<JsonNode> getReceived(String path) {
        return received.getOrDefault(path, List.of());
    }

    /** A known user with the right password, or the ticket user with an issued ticket. */
    public static boolean authorize(String authorizationHeader) {
        if (authorizationHeader == null || !authorizationHeader.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String[] userAndPassword = new String(Base64.getDecoder().decode(authorizationHeader.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        if (userAndPassword.length < 2) {
            return false;
        }
        if (TICKET_USER.equals(userAndPassword[0])) {
            return tickets.containsKey(userAndPassword[1]);
        }
        return userAndPassword[1].equals(users.get(userAndPassword[0]));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = (request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "")).substring(1);
        byte[] bytes = request.getInputStream().readAllBytes();
        JsonNode body = bytes.length > 0 ? json.readTree(bytes) : json.createObjectNode();
        if ("POST".equals(request.getMethod()) && TICKET_PATH.equals(path)) {
            String username = body.path("username").asText(null);
            if (secret == null || !secret.equals(body.path("secret").asText(null)) || username == null || !users.containsKey(username)) {
                send(response, 401, error("Unknown user or wrong secret"));
                return;
            }
            String ticket = "TICKET_" + UUID.randomUUID().toString().replace("-", "");
            tickets.put(ticket, username);
            send(response, 200, json.createObjectNode().put("ticket", ticket));
        } else if ("GET".equals(request.getMethod()) && SITES_PATH.equals(path)) {
            send(response, 200, listSites(request, intParameter(request, "skipCount", 0), intParameter(request, "maxItems", 100)));
        } else if ("POST".equals(request.getMethod()) || "PUT".equals(request.getMethod())) {
            received.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>()).add(body);
            ObjectNode answer = json.createObjectNode();
            answer.set("entry", body);
            send(response, 200, answer);
        } else {
            send(response, 404, error("Nothing at " + path));
        }
    }

    /**
     * The folders below /Sites in the CMIS server, read with the caller's credentials; a site's
     * title is its folder's description, or else its name.
     */
    protected ObjectNode listSites(HttpServletRequest request, int skipCount, int maxItems) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
        parameters.put(SessionParameter.ATOMPUB_URL, "http://localhost:" + request.getLocalPort() + request.getContextPath() + CmisServerLauncher.CMIS_PATH);
        String[] userAndPassword = new String(Base64.getDecoder().decode(request.getHeader("Authorization").substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        parameters.put(SessionParameter.USER, userAndPassword[0]);
        parameters.put(SessionParameter.PASSWORD, userAndPassword[1]);

        List<Folder> sites = new ArrayList<>();
        Session session = SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession();
        if (session.existsPath(SITES_FOLDER)) {
            for (CmisObject child : ((Folder) session.getObjectByPath(SITES_FOLDER)).getChildren()) {
                if (child instanceof Folder) {
                    sites.add((Folder) child);
                }
            }
        }
        sites.sort((a, b) -> a.getName().compareTo(b.getName()));

        ObjectNode list = json.createObjectNode();
        ArrayNode entries = list.putArray("entries");
        for (Folder site : sites.subList(Math.min(skipCount, sites.size()), Math.min(skipCount + maxItems, sites.size()))) {
            ObjectNode entry = entries.addObject().putObject("entry");
            entry.put("id", site.getName());
            entry.put("guid", site.getId());
            entry.put("title", site.getDescription() != null && !site.getDescription().isEmpty() ? site.getDescription() : site.getName());
        }
        list.putObject("pagination").put("count", entries.size()).put("hasMoreItems", skipCount + entries.size() < sites.size())
                .put("totalItems", sites.size()).put("skipCount", skipCount).put("maxItems", maxItems);
        ObjectNode result = json.createObjectNode();
        result.set("list", list);
        return result;
    }

    private static int intParameter(HttpServletRequest request, String name, int defaultValue) {
        String value = request.getParameter(name);
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    private ObjectNode error(String message) {
        ObjectNode result = json.createObjectNode();
        result.putObject("error").put("briefSummary", message);
        return result;
    }

    private void send(HttpServletResponse response, int status, JsonNode body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(json.writeValueAsBytes(body));
    }
}
