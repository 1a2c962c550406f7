/*
 * Stands in for Google's OAuth2 token endpoint and the Drive v3 HTTP API as GoogleDriveService
 * calls them through the Google client libraries: token exchange and refresh (/token), file listing
 * with the q terms "name contains", "in parents" and "trashed" (GET /drive/v3/files), file metadata
 * and content (GET /drive/v3/files/ID, GET /download/drive/v3/files/ID?alt=media), folder creation
 * (POST /drive/v3/files) and resumable uploads (POST and PUT /upload/drive/v3/files). It keeps one
 * drive's files in memory,
 * answers only the fields Drive returns by default or the ones asked for, and answers from what it
 * was sent. Settings that point at it: googledrive.web.token_uri = URL + token,
 * googledrive.api.root_url = URL.
 */
package com.welvaren.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles each request through HttpStandIn's handle, choosing by path and method, over in-memory
 * maps of files and open uploads; every call except the token exchange needs a bearer token that
 * /token handed out.
 */
public class GoogleDriveApiStandIn extends HttpStandIn {

    private static GoogleDriveApiStandIn instance;

    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private static final Pattern TERM = Pattern.compile("(?:name contains '((?:[^'\\\\]|\\\\.)*)'|'((?:[^'\\\\]|\\\\.)*)' in parents|trashed ?= ?(true|false))");

    /** A file or folder of the drive. */
    public static class DriveFile {
        public String id, name, mimeType, description, created, modified;
        public List<String> parents = new ArrayList<>();
        public Map<String, String> properties;
        public byte[] content;
        public boolean trashed;
    }

    protected final Map<String, DriveFile> files = new LinkedHashMap<>();
    protected final Map<String, Map<String, Object>> uploads = new HashMap<>();
    protected final Map<String, byte[]> uploadedBytes = new HashMap<>();
    protected final Set<String> usedCodes = new HashSet<>();
    protected final Set<String> accessTokens = new HashSet<>();
    protected final Set<String> refreshTokens = new HashSet<>();

    /** The stand-in of this JVM, started on a free port at the first call. */
    public static synchronized GoogleDriveApiStandIn instance() throws IOException {
        if (instance == null) {
            instance = (GoogleDriveApiStandIn) new GoogleDriveApiStandIn().start(0);
        }
        return instance;
    }

    public synchronized DriveFile getFile(String id) {
        return files.get(id);
    }

    /** The files (not trashed) of that name, in the order they were created. */
    public synchronized List<DriveFile> findFiles(String name) {
        List<DriveFile> result = new ArrayList<>();
        files.values().stream().filter(f -> f.name.equals(name) && !f.trashed).forEach(result::add);
        return result;
    }

    /** Puts a file into the drive (parent null: the root) as its owner would, and returns its id. */
    public synchronized String addFile(String parentId, String name, String mimeType, byte[] content) {
        DriveFile file = newFile(Map.of("name", name, "mimeType", mimeType, "parents", List.of(parentId == null ? "root" : parentId)));
        file.content = content;
        return file.id;
    }

    @Override
    protected void handle(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body) throws IOException {
        if (path.equals("/token") && method.equals("POST")) {
            token(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
        } else if (!accessTokens.contains(bearer(ex))) {
            error(ex, 401, "authError", "Invalid Credentials");
        } else if (path.equals("/upload/drive/v3/files") && query.get("upload_id") == null && method.equals("POST")
                && "resumable".equals(query.get("uploadType"))) {
            String uploadId = UUID.randomUUID().toString();
            Map<String, Object> metadata = body.length == 0 ? new HashMap<>() : readMap(body);
            metadata.put("$fields", query.get("fields"));
            uploads.put(uploadId, metadata);
            uploadedBytes.put(uploadId, new byte[0]);
            ex.getResponseHeaders().set("Location", getUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, "text/plain", new byte[0]);
        } else if (path.equals("/upload/drive/v3/files") && uploads.containsKey(query.get("upload_id")) && method.equals("PUT")) {
            resumeUpload(ex, query.get("upload_id"), body);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            sendJson(ex, 200, fields(newFile(readMap(body)), query.get("fields")));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(ex, query);
        } else if (path.matches("(/download)?/drive/v3/files/[^/]+") && method.equals("GET")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            DriveFile file = files.get(id);
            if (file == null) {
                error(ex, 404, "notFound", "File not found: " + id + ".");
            } else if ("media".equals(query.get("alt"))) {
                if (file.content == null) {
                    error(ex, 403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
                } else {
                    send(ex, 200, file.mimeType, file.content);
                }
            } else {
                sendJson(ex, 200, fields(file, query.get("fields")));
            }
        } else {
            error(ex, 404, "notFound", "Not Found");
        }
    }

    protected void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.get("grant_type");
        // Any authorization code is taken once and the client secret is never checked, unlike
        // Google, which accepts only codes it issued for that client.
        boolean valid = "authorization_code".equals(grant) ? form.get("code") != null && form.get("redirect_uri") != null && usedCodes.add(form.get("code"))
                : "refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token"));
        if (!valid || form.get("client_id") == null) {
            sendJson(ex, 400, Map.of("error", "invalid_grant", "error_description", "Bad Request"));
            return;
        }
        String access = "drive-access-" + UUID.randomUUID();
        // Access tokens here never expire, although the answer says expires_in 3599; Google's stop
        // working after that time.
        accessTokens.add(access);
        Map<String, Object> answer = new LinkedHashMap<>(Map.of("access_token", access, "expires_in", 3599, "token_type", "Bearer",
                "scope", "https://www.googleapis.com/auth/drive"));
        if ("authorization_code".equals(grant)) {
            String refresh = "drive-refresh-" + UUID.randomUUID();
            refreshTokens.add(refresh);
            answer.put("refresh_token", refresh);
        }
        sendJson(ex, 200, answer);
    }

    protected void resumeUpload(HttpExchange ex, String uploadId, byte[] body) throws IOException {
        byte[] received = concat(uploadedBytes.get(uploadId), body);
        uploadedBytes.put(uploadId, received);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range != null && range.endsWith("/*")) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (received.length - 1));
            send(ex, 308, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> metadata = uploads.remove(uploadId);
        uploadedBytes.remove(uploadId);
        DriveFile file = newFile(metadata);
        file.content = received;
        sendJson(ex, 200, fields(file, (String) metadata.get("$fields")));
    }

    protected void list(HttpExchange ex, Map<String, String> query) throws IOException {
        Predicate<DriveFile> matches = f -> true;
        String q = query.get("q");
        if (q != null && !q.isBlank()) {
            for (String term : q.trim().split(" and (?=(?:[^']*'[^']*')*[^']*$)")) {
                Matcher m = TERM.matcher(term.trim());
                // Any term except these three, or terms joined by anything but "and", gives 400
                // here, while Drive's query language also has or, not and fields such as mimeType.
                if (!m.matches()) {
                    error(ex, 400, "invalid", "Invalid Value");
                    return;
                }
                if (m.group(1) != null) {
                    String text = unescape(m.group(1)).toLowerCase();
                    matches = matches.and(f -> f.name.toLowerCase().contains(text));
                } else if (m.group(2) != null) {
                    String parent = unescape(m.group(2));
                    matches = matches.and(f -> f.parents.contains(parent));
                } else {
                    boolean trashed = Boolean.parseBoolean(m.group(3));
                    matches = matches.and(f -> f.trashed == trashed);
                }
            }
        }
        List<DriveFile> found = new ArrayList<>();
        files.values().stream().filter(matches).forEach(found::add);
        // The page token is just the start index as text, where Drive gives an opaque token.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int end = Math.min(found.size(), start + Integer.parseInt(query.getOrDefault("pageSize", "100")));
        List<Object> page = new ArrayList<>();
        String fields = query.get("fields");
        Matcher fileFields = Pattern.compile("files\\(([^)]*)\\)").matcher(fields == null ? "" : fields);
        String perFile = fileFields.find() ? fileFields.group(1) : fields != null && fields.matches(".*\\bfiles\\b.*") ? "*" : null;
        for (DriveFile file : found.subList(Math.min(start, end), end)) {
            page.add(fields(file, perFile));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "drive#fileList");
        answer.put("files", page);
        if (end < found.size()) {
            answer.put("nextPageToken", String.valueOf(end));
        }
        sendJson(ex, 200, answer);
    }

    @SuppressWarnings("unchecked")
    protected DriveFile newFile(Map<String, Object> metadata) {
        DriveFile file = new DriveFile();
        file.id = "d" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        file.name = (String) metadata.getOrDefault("name", "Untitled");
        file.mimeType = (String) metadata.getOrDefault("mimeType", "application/octet-stream");
        file.description = (String) metadata.get("description");
        List<String> parents = (List<String>) metadata.get("parents");
        // Unknown parent ids are kept as given, unlike Drive, which answers 404 for a parent it
        // cannot find.
        file.parents = parents == null || parents.isEmpty() ? List.of("root") : new ArrayList<>(parents);
        file.properties = (Map<String, String>) metadata.get("properties");
        file.created = file.modified = Instant.now().toString();
        files.put(file.id, file);
        return file;
    }

    /** The file's resource with the asked fields ("*": all), by default those Drive v3 sends unasked. */
    protected Map<String, Object> fields(DriveFile file, String fields) {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("kind", "drive#file");
        all.put("id", file.id);
        all.put("name", file.name);
        all.put("mimeType", file.mimeType);
        all.put("description", file.description);
        all.put("parents", file.parents);
        all.put("properties", file.properties);
        all.put("trashed", file.trashed);
        all.put("createdTime", file.created);
        all.put("modifiedTime", file.modified);
        all.put("webViewLink", getUrl() + "file/d/" + file.id + "/view");
        if (file.content != null) {
            all.put("size", String.valueOf(file.content.length));
        }
        all.values().removeIf(v -> v == null);
        if ("*".equals(fields)) {
            return all;
        }
        Set<String> wanted = new HashSet<>(List.of((fields == null ? "kind,id,name,mimeType" : fields).split("\\s*,\\s*")));
        all.keySet().removeIf(key -> !wanted.contains(key));
        return all;
    }

    protected static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    protected Map<String, Object> readMap(byte[] body) throws IOException {
        return json.readValue(body, new TypeReference<Map<String, Object>>() { });
    }

    protected void error(HttpExchange ex, int status, String reason, String message) throws IOException {
        Map<String, Object> error = Map.of("code", status, "message", message,
                "errors", List.of(Map.of("domain", "global", "reason", reason, "message", message)));
        sendJson(ex, status, Map.of("error", error));
    }
}
