/*
 * Stands in for Box's HTTP API (api.box.com and upload.box.com) as the Box SDK calls it from
 * BoxApiService and BoxService: OAuth2 token exchange and refresh (/oauth2/token), folder listing
 * (/2.0/folders/ID/items), search (/2.0/search), folder creation (/2.0/folders), file info and its
 * update with shared links (/2.0/files/ID), content download (/2.0/files/ID/content), global
 * properties metadata (/2.0/files/ID/metadata/global/properties), file upload and new versions
 * (/api/2.0/files/content, /api/2.0/files/ID/content). It keeps one account's files in memory and
 * answers from what it was sent. Settings that point at it: box.web.token_uri = URL + oauth2/token,
 * box.api.base_url = URL + 2.0/, box.api.upload_url = URL + api/2.0/.
 */
package com.welvaren.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike Box, this stub holds one account's items in memory for the life of the JVM, shows one
 * fixed owner user on every item, and has no DELETE, so such requests get 405.
 */
public class BoxApiStandIn extends HttpStandIn {

    private static BoxApiStandIn instance;

    private static final Pattern ROUTE = Pattern.compile("/(2\\.0|api/2\\.0)/(folders|files|search)(?:/([^/]+))?(?:/(items|content|metadata/global/properties))?/?");

    public static final String ROOT_ID = "0";

    /** A file or folder of the account. */
    public static class Item {
        public String id, type, name, description = "", parentId, created, modified;
        public final List<byte[]> versions = new ArrayList<>();
        public Map<String, Object> sharedLink;
        public Map<String, Object> metadata;

        public byte[] getContent() {
            return versions.isEmpty() ? null : versions.get(versions.size() - 1);
        }
    }

    protected final Map<String, Item> items = new LinkedHashMap<>();
    protected final Set<String> usedCodes = new HashSet<>();
    protected final Set<String> accessTokens = new HashSet<>();
    protected final Set<String> refreshTokens = new HashSet<>();
    protected int nextId = 1000;

    public BoxApiStandIn() {
        Item root = newItem("folder", "All Files", null);
        items.remove(root.id);
        root.id = ROOT_ID;
        items.put(ROOT_ID, root);
    }

    /** The stand-in of this JVM, started on a free port at the first call. */
    public static synchronized BoxApiStandIn instance() throws IOException {
        if (instance == null) {
            instance = (BoxApiStandIn) new BoxApiStandIn().start(0);
        }
        return instance;
    }

    public synchronized Item getItem(String id) {
        return items.get(id);
    }

    /** The item of that name directly in the folder, or null. */
    public synchronized Item findItem(String parentId, String name) {
        return items.values().stream().filter(i -> parentId.equals(i.parentId) && i.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Puts a file into a folder as the account's owner would, and returns its id. */
    public synchronized String addFile(String parentId, String name, byte[] content) {
        Item item = newItem("file", name, parentId);
        item.versions.add(content);
        return item.id;
    }

    public synchronized Set<String> getAccessTokens() {
        return new HashSet<>(accessTokens);
    }

    @Override
    protected void handle(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body) throws IOException {
        if (path.equals("/oauth2/token") && method.equals("POST")) {
            token(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
            return;
        }
        Matcher m = ROUTE.matcher(path);
        if (!m.matches()) {
            error(ex, 404, "not_found", "No such endpoint");
            return;
        }
        // Token lifetime is not checked here: an access token stays valid until the JVM ends,
        // while Box ends it after the expires_in of 3600 seconds sent with it.
        if (!accessTokens.contains(bearer(ex))) {
            error(ex, 401, "unauthorized", "Invalid or missing access token");
            return;
        }
        boolean upload = m.group(1).startsWith("api");
        String kind = m.group(2), id = m.group(3), sub = m.group(4);
        Item item = id == null ? null : items.get(id);
        if (id != null && (item == null || !kind.startsWith(item.type)) && !(upload && "content".equals(id))) {
            error(ex, 404, "not_found", "Not found: " + id);
        } else if (upload && "content".equals(id) && method.equals("POST")) {
            uploadFile(ex, parseMultipart(ex, body));
        } else if (upload && "content".equals(sub) && method.equals("POST")) {
            item.versions.add(parseMultipart(ex, body).get("file"));
            item.modified = now();
            sendJson(ex, 201, Map.of("total_count", 1, "entries", List.of(json(item))));
        } else if (kind.equals("search") && method.equals("GET")) {
            search(ex, query);
        } else if (kind.equals("folders") && id == null && method.equals("POST")) {
            Map<String, Object> attributes = json.readValue(body, new TypeReference<Map<String, Object>>() { });
            create(ex, "folder", (String) attributes.get("name"), parentId(attributes), null);
        } else if ("items".equals(sub) && method.equals("GET")) {
            List<Object> entries = new ArrayList<>();
            items.values().stream().filter(i -> id.equals(i.parentId)).forEach(i -> entries.add(json(i)));
            page(ex, query, entries);
        } else if ("content".equals(sub) && method.equals("GET") && !upload) {
            // Box answers a download with a redirect to the file's content; here the bytes come
            // back directly with status 200.
            send(ex, 200, "application/octet-stream", item.getContent());
        } else if ("metadata/global/properties".equals(sub)) {
            metadata(ex, method, item, body);
        } else if (sub == null && method.equals("GET")) {
            sendJson(ex, 200, json(item));
        } else if (sub == null && method.equals("PUT")) {
            updateInfo(ex, item, json.readValue(body, new TypeReference<Map<String, Object>>() { }));
        } else {
            error(ex, 405, "method_not_allowed", method + " " + path);
        }
    }

    protected void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.get("grant_type");
        // Any code not seen before is accepted and no client secret is looked at, where Box
        // accepts only codes it issued to that client; a refresh token works once, as at Box.
        boolean valid = "authorization_code".equals(grant) ? form.get("code") != null && usedCodes.add(form.get("code"))
                : "refresh_token".equals(grant) && refreshTokens.remove(form.get("refresh_token"));
        if (!valid || form.get("client_id") == null) {
            sendJson(ex, 400, Map.of("error", "invalid_grant", "error_description", "Invalid grant"));
            return;
        }
        String access = "box-access-" + UUID.randomUUID(), refresh = "box-refresh-" + UUID.randomUUID();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        sendJson(ex, 200, Map.of("access_token", access, "refresh_token", refresh, "expires_in", 3600, "token_type", "bearer",
                "restricted_to", List.of()));
    }

    protected void uploadFile(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
        Map<String, Object> attributes = json.readValue(parts.get("attributes"), new TypeReference<Map<String, Object>>() { });
        create(ex, "file", (String) attributes.get("name"), parentId(attributes), parts.get("file"));
    }

    protected void create(HttpExchange ex, String type, String name, String parentId, byte[] content) throws IOException {
        Item parent = items.get(parentId);
        if (parent == null || !parent.type.equals("folder")) {
            error(ex, 404, "not_found", "Parent folder not found");
        } else if (name == null || name.isBlank() || name.contains("/")) {
            error(ex, 400, "item_name_invalid", "Item name invalid");
        } else if (findItem(parentId, name) != null) {
            Map<String, Object> conflict = json(findItem(parentId, name));
            Map<String, Object> body = errorBody(409, "item_name_in_use", "Item with the same name already exists");
            body.put("context_info", Map.of("conflicts", type.equals("file") ? conflict : List.of(conflict)));
            sendJson(ex, 409, body);
        } else {
            Item item = newItem(type, name, parentId);
            if (content != null) {
                item.versions.add(content);
            }
            sendJson(ex, 201, content == null ? json(item) : Map.of("total_count", 1, "entries", List.of(json(item))));
        }
    }

    protected void search(HttpExchange ex, Map<String, String> query) throws IOException {
        // Search here matches only a case-insensitive part of item names and sees new items at
        // once, while Box also searches descriptions, content and tags and indexes new items with
        // a delay.
        String text = query.getOrDefault("query", "").toLowerCase();
        String ancestor = query.get("ancestor_folder_ids");
        List<Object> entries = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.parentId != null && item.name.toLowerCase().contains(text) && (ancestor == null || isBelow(item, ancestor))) {
                entries.add(json(item));
            }
        }
        page(ex, query, entries);
    }

    /** The entries from the offset on, at most limit of them, as Box pages a collection. */
    protected void page(HttpExchange ex, Map<String, String> query, List<Object> entries) throws IOException {
        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), entries.size());
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        List<Object> page = entries.subList(offset, Math.min(entries.size(), offset + limit));
        sendJson(ex, 200, Map.of("total_count", entries.size(), "entries", page, "offset", offset, "limit", limit));
    }

    protected boolean isBelow(Item item, String ancestorId) {
        for (Item p = items.get(item.parentId); p != null; p = items.get(p.parentId)) {
            if (p.id.equals(ancestorId)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected void metadata(HttpExchange ex, String method, Item item, byte[] body) throws IOException {
        if (method.equals("POST")) {
            if (item.metadata != null) {
                error(ex, 409, "tuple_already_exists", "Metadata instance already exists");
                return;
            }
            item.metadata = json.readValue(body, new TypeReference<LinkedHashMap<String, Object>>() { });
        } else if (item.metadata == null) {
            error(ex, 404, "instance_not_found", "Instance not found");
            return;
        } else if (method.equals("PUT")) {
            Map<String, Object> values = new LinkedHashMap<>(item.metadata);
            for (Map<String, Object> op : json.readValue(body, new TypeReference<List<Map<String, Object>>>() { })) {
                String key = ((String) op.get("path")).substring(1);
                String operation = (String) op.get("op");
                if (operation.equals("test") && !String.valueOf(op.get("value")).equals(String.valueOf(values.get(key)))
                        || (operation.equals("replace") || operation.equals("remove")) && !values.containsKey(key)) {
                    error(ex, 400, "bad_request", "Operation " + operation + " failed on " + key);
                    return;
                }
                if (operation.equals("remove")) {
                    values.remove(key);
                } else if (!operation.equals("test")) {
                    values.put(key, op.get("value"));
                }
            }
            item.metadata = values;
        } else if (!method.equals("GET")) {
            error(ex, 405, "method_not_allowed", method);
            return;
        }
        Map<String, Object> result = new LinkedHashMap<>(item.metadata);
        result.put("$parent", "file_" + item.id);
        result.put("$template", "properties");
        result.put("$scope", "global");
        sendJson(ex, method.equals("POST") ? 201 : 200, result);
    }

    @SuppressWarnings("unchecked")
    protected void updateInfo(HttpExchange ex, Item item, Map<String, Object> changes) throws IOException {
        // Only name, description and shared_link are applied; a new parent, which Box uses to move
        // the item, is ignored.
        if (changes.containsKey("name")) {
            Item other = findItem(item.parentId, (String) changes.get("name"));
            if (other != null && other != item) {
                error(ex, 409, "item_name_in_use", "Item with the same name already exists");
                return;
            }
            item.name = (String) changes.get("name");
        }
        if (changes.containsKey("description")) {
            item.description = (String) changes.get("description");
        }
        if (changes.containsKey("shared_link")) {
            Map<String, Object> link = (Map<String, Object>) changes.get("shared_link");
            if (link == null) {
                item.sharedLink = null;
            } else {
                item.sharedLink = new LinkedHashMap<>(link);
                // Shared link URLs point at this stub itself, and is_password_enabled is false
                // with zero counts even when a password is given, where Box reports the password
                // and counts the link's real use.
                item.sharedLink.put("url", getUrl() + "s/" + item.id);
                item.sharedLink.put("download_url", getUrl() + "shared/static/" + item.id);
                item.sharedLink.putIfAbsent("access", "open");
                item.sharedLink.put("effective_access", item.sharedLink.get("access"));
                item.sharedLink.put("is_password_enabled", false);
                item.sharedLink.put("download_count", 0);
                item.sharedLink.put("preview_count", 0);
            }
        }
        item.modified = now();
        sendJson(ex, 200, json(item));
    }

    protected Item newItem(String type, String name, String parentId) {
        Item item = new Item();
        item.id = String.valueOf(nextId++);
        item.type = type;
        item.name = name;
        item.parentId = parentId;
        item.created = item.modified = now();
        items.put(item.id, item);
        return item;
    }

    protected Map<String, Object> json(Item item) {
        Map<String, Object> user = Map.of("type", "user", "id", "1", "name", "Box account owner", "login", "owner@localhost");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", item.type);
        result.put("id", item.id);
        result.put("etag", String.valueOf(Math.max(0, item.versions.size() - 1)));
        result.put("name", item.name);
        result.put("description", item.description);
        result.put("created_at", item.created);
        result.put("modified_at", item.modified);
        result.put("content_created_at", item.created);
        result.put("content_modified_at", item.modified);
        result.put("created_by", user);
        result.put("modified_by", user);
        result.put("owned_by", user);
        if (item.parentId != null) {
            result.put("parent", Map.of("type", "folder", "id", item.parentId, "name", items.get(item.parentId).name));
        }
        if (item.type.equals("file")) {
            result.put("size", item.getContent() == null ? 0 : item.getContent().length);
            result.put("version_number", String.valueOf(item.versions.size()));
            result.put("extension", item.name.contains(".") ? item.name.substring(item.name.lastIndexOf('.') + 1) : "");
        }
        if (item.sharedLink != null) {
            result.put("shared_link", item.sharedLink);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected static String parentId(Map<String, Object> attributes) {
        Map<String, Object> parent = (Map<String, Object>) attributes.get("parent");
        return parent == null ? null : String.valueOf(parent.get("id"));
    }

    protected Map<String, Object> errorBody(int status, String code, String message) {
        Map<String, Object> body = new HashMap<>();
        body.put("type", "error");
        body.put("status", status);
        body.put("code", code);
        body.put("message", message);
        body.put("request_id", UUID.randomUUID().toString());
        return body;
    }

    protected void error(HttpExchange ex, int status, String code, String message) throws IOException {
        sendJson(ex, status, errorBody(status, code, message));
    }

    protected static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
