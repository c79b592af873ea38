/*
 * A small working replacement for the Google Drive v3 REST server, for this host, which can't reach Drive:
 * it serves, on 127.0.0.1 only and from memory only (nothing is written to disk), the requests that the
 * google-api-services-drive v3 client sends for the calls made by PhotoSyncer and FolderSyncer, once the
 * Drive client is built with .setRootUrl(server.getRootUrl()).
 *
 * Served (anything else answers 404 with a Drive-style JSON error):
 *   GET   /drive/v3/files              files.list: q (forms below), pageToken, fields; pages of 100 files
 *   POST  /drive/v3/files              files.create, metadata only (folders)
 *   POST  /upload/drive/v3/files?uploadType=resumable   files.create with content: opens a session, answers
 *                                      200 with Location: the same URL plus &upload_id=N
 *   PUT   that Location                the bytes, whole or in Content-Range chunks (308 + Range until complete,
 *                                      then 200 with the file's JSON)
 *   GET   /download/{id}               the content: this is each file's webContentLink
 * The client sends its JSON bodies gzipped: handled.
 * q: term (and term)*, a term being  name = '..' | name != '..' | mimeType = '..' | mimeType != '..' |
 *   trashed = true|false | '<id>' in parents   (quoted strings take \' and \\). Any other form answers 400.
 * fields: Drive's partial-response masks ("nextPageToken, files(id,name)", "files/id", "*"). As on Drive, a
 *   request without fields gets only kind, id, name and mimeType of each file.
 */
package localdrive;

import com.google.gson.*;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

/**
 * Serves a small part of the Drive v3 REST API from memory on 127.0.0.1. handle decodes each
 * request and, holding the server's lock, route dispatches it to listing, folder creation,
 * resumable upload or download. list and fileReply shape their JSON through the q filter and the
 * fields mask. Unlike Drive, every file is lost when the process ends.
 */
public class LocalDriveServer {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String DEFAULT_FILE_FIELDS = "kind,id,name,mimeType";
    private static final Object ALL = new Object();       // a field mask leaf: the whole value

    private static final class Node {
        String id, name, mimeType, originalFilename;
        final List<String> parents = new ArrayList<>();
        byte[] data;                                       // null for folders
    }

    private record Session(String uploadType, JsonObject meta, ByteArrayOutputStream bytes) {}

    private static final class DriveError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code; final String reason;
        DriveError(int code, String reason, String message) { super(message); this.code = code; this.reason = reason; }
    }

    private record Reply(int code, String type, byte[] body, Map<String, String> headers) {
        static Reply json(int code, JsonElement e) {
            return new Reply(code, "application/json; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8), Map.of());
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Node> files = new LinkedHashMap<>();   // creation order is listing order
    private final Map<String, Session> sessions = new HashMap<>();
    private long nextId = 1;

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving at once. */
    public LocalDriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "LocalDriveServer"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LocalDriveServer start(int port) throws IOException { return new LocalDriveServer(port); }

    public int getPort() { return server.getAddress().getPort(); }

    /** For Drive.Builder.setRootUrl: the client appends "drive/v3/files" and "/upload/drive/v3/files" to its host. */
    public String getRootUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        LocalDriveServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.getRootUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        // No Authorization header is read, so every request is served, whereas Drive answers 401
        // to a request without a valid token.
        Reply reply;
        try {
            Headers h = ex.getRequestHeaders();
            String method = ex.getRequestMethod();
            InputStream in = "gzip".equalsIgnoreCase(h.getFirst("Content-Encoding")) ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
            byte[] body = in.readAllBytes();
            URI uri = ex.getRequestURI();
            synchronized (this) { reply = route(method, uri.getPath(), uri.getRawQuery(), body, h); }
        } catch (DriveError e) {
            reply = error(e.code, e.reason, e.getMessage());
        } catch (RuntimeException | IOException e) {
            reply = error(500, "internalError", String.valueOf(e));
        }
        if (reply.type() != null) ex.getResponseHeaders().set("Content-Type", reply.type());
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) ex.getResponseBody().write(reply.body());
        ex.close();
    }

    private static Reply error(int code, String reason, String message) {
        return Reply.json(code, new Gson().toJsonTree(Map.of("error", Map.of("code", code, "message", message,
                "errors", List.of(Map.of("domain", "global", "reason", reason, "message", message))))));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (!part.isEmpty()) m.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private Reply route(String method, String path, String rawQuery, byte[] body, Headers h) {
        Map<String, String> q = parseQuery(rawQuery);
        // /download/{id} is this server's own content URL. Drive's files.get, including alt=media,
        // is not served: /drive/v3/files/{id} falls to the 404 default.
        if (method.equals("GET") && path.startsWith("/download/")) return media(find(path.substring("/download/".length())));
        switch (method + " " + path) {
            case "GET /drive/v3/files": return list(q);
            case "POST /drive/v3/files": return fileReply(create(parseJson(body), null, null), q);
            case "POST /upload/drive/v3/files": return startUpload(path, rawQuery, q, body, h);
            case "PUT /upload/drive/v3/files": return putBytes(q, body, h);
            default: throw new DriveError(404, "notFound", "LocalDriveServer does not serve " + method + " " + path);
        }
    }

    // ---- files ----

    private Node find(String id) {
        Node n = files.get(id);
        if (n == null) throw new DriveError(404, "notFound", "File not found: " + id + ".");
        return n;
    }

    private static JsonObject parseJson(byte[] body) {
        if (body.length == 0) return new JsonObject();
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) throw new DriveError(400, "badRequest", "Expected a JSON object as the request body");
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private Node create(JsonObject meta, String uploadType, byte[] data) {
        Node n = new Node();
        // Ids are "ld-" plus a counter that upload ids share, unlike Drive's opaque ids. For
        // example, a folder gets ld-1, an upload session then takes 2, and the uploaded file
        // becomes ld-3.
        n.id = "ld-" + (nextId++);
        n.name = str(meta, "name") != null ? str(meta, "name") : "Untitled";
        String guess = uploadType != null ? uploadType : URLConnection.guessContentTypeFromName(n.name);
        n.mimeType = str(meta, "mimeType") != null ? str(meta, "mimeType") : guess != null ? guess : "application/octet-stream";
        // A file created without parents keeps an empty list, whereas Drive puts it in the root of
        // My Drive. So the query 'root' in parents matches nothing here.
        if (meta.has("parents")) meta.getAsJsonArray("parents").forEach(p -> n.parents.add(find(p.getAsString()).id));
        if (FOLDER_MIME.equals(n.mimeType) && data != null && data.length > 0) throw new DriveError(400, "badRequest", "A folder can't have content");
        if (!FOLDER_MIME.equals(n.mimeType)) {
            n.data = data == null ? new byte[0] : data;
            n.originalFilename = str(meta, "originalFilename") != null ? str(meta, "originalFilename") : n.name;
        }
        files.put(n.id, n);
        return n;
    }

    private JsonObject toJson(Node n) {
        JsonObject o = new Gson().toJsonTree(Map.of("kind", "drive#file", "id", n.id, "name", n.name, "mimeType", n.mimeType,
                "parents", n.parents)).getAsJsonObject();
        if (n.data != null) {
            o.addProperty("originalFilename", n.originalFilename);
            o.addProperty("webContentLink", getRootUrl() + "download/" + n.id);
        }
        return o;
    }

    private Reply fileReply(Node n, Map<String, String> q) {
        return Reply.json(200, mask(toJson(n), parseMask(q.getOrDefault("fields", DEFAULT_FILE_FIELDS))));
    }

    private static Reply media(Node n) {
        if (n.data == null) throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        return new Reply(200, n.mimeType, n.data, Map.of());
    }

    private Reply list(Map<String, String> q) {
        Predicate<Node> filter = parseQ(q.getOrDefault("q", ""));
        // The pageSize query parameter is ignored and each page holds at most 100 files, while
        // Drive honours pageSize.
        int pageSize = 100, offset;
        try {
            offset = Integer.parseInt(q.getOrDefault("pageToken", "p0").substring(1));
        } catch (RuntimeException e) {
            offset = -1;
        }
        if (offset < 0) throw new DriveError(400, "invalid", "Invalid pageToken");
        List<Node> hits = new ArrayList<>();
        files.values().stream().filter(filter).forEach(hits::add);
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + pageSize); i++) page.add(toJson(hits.get(i)));
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#fileList");
        if (offset + pageSize < hits.size()) o.addProperty("nextPageToken", "p" + (offset + pageSize));
        o.addProperty("incompleteSearch", false);
        o.add("files", page);
        String fields = q.getOrDefault("fields", "kind,nextPageToken,incompleteSearch,files(" + DEFAULT_FILE_FIELDS + ")");
        return Reply.json(200, mask(o, parseMask(fields)));
    }

    // ---- resumable uploads ----

    private Reply startUpload(String path, String rawQuery, Map<String, String> q, byte[] body, Headers h) {
        // Only resumable uploads are accepted. Drive also takes uploadType=media and multipart,
        // which answer 400 here.
        if (!"resumable".equals(q.get("uploadType"))) throw new DriveError(400, "badRequest", "LocalDriveServer serves only uploadType=resumable");
        String uploadId = String.valueOf(nextId++);
        sessions.put(uploadId, new Session(h.getFirst("X-Upload-Content-Type"), parseJson(body), new ByteArrayOutputStream()));
        return new Reply(200, null, new byte[0], Map.of("Location", getRootUrl() + path.substring(1) + "?" + rawQuery + "&upload_id=" + uploadId));
    }

    private Reply putBytes(Map<String, String> q, byte[] body, Headers h) {
        Session s = sessions.get(q.get("upload_id"));
        if (s == null) throw new DriveError(404, "notFound", "No upload session " + q.get("upload_id"));
        long total = -1;
        String range = h.getFirst("Content-Range");         // "bytes a-b/total", "bytes a-b/*" or "bytes */total"
        if (range != null) {
            String[] r = range.replace("bytes", "").trim().split("/");
            if (!r[1].equals("*")) total = Long.parseLong(r[1]);
            if (!r[0].equals("*") && Long.parseLong(r[0].split("-")[0]) == s.bytes().size()) s.bytes().writeBytes(body);
        } else {
            s.bytes().writeBytes(body);
            total = s.bytes().size();
        }
        if (total != s.bytes().size()) {                     // more to come: say how far we are
            return new Reply(308, null, new byte[0], s.bytes().size() == 0 ? Map.of() : Map.of("Range", "bytes=0-" + (s.bytes().size() - 1)));
        }
        sessions.remove(q.get("upload_id"));
        return fileReply(create(s.meta(), s.uploadType(), s.bytes().toByteArray()), q);
    }

    // ---- q: the query language, only the forms the app builds ----

    private record Tok(String text, boolean quoted) {
        boolean is(String word) { return !quoted && text.equalsIgnoreCase(word); }
    }

    /**
     * Only the forms listed in the header comment parse. Drive's contains, or, not, parentheses
     * and other fields all answer 400 here.
     */
    private static Predicate<Node> parseQ(String q) {
        List<Tok> t = new ArrayList<>();
        for (int i = 0; i < q.length(); ) {
            char c = q.charAt(i);
            StringBuilder sb = new StringBuilder();
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                for (i++; i < q.length() && q.charAt(i) != '\''; i++) sb.append(q.charAt(i) == '\\' && i + 1 < q.length() ? q.charAt(++i) : q.charAt(i));
                if (i++ >= q.length()) throw badQ(q);
                t.add(new Tok(sb.toString(), true));
            } else if (c == '=' || q.startsWith("!=", i)) {
                t.add(new Tok(c == '=' ? "=" : "!=", false));
                i += c == '=' ? 1 : 2;
            } else {
                while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) sb.append(q.charAt(i++));
                if (sb.length() == 0) throw badQ(q);
                t.add(new Tok(sb.toString(), false));
            }
        }
        Predicate<Node> all = n -> true;
        for (int i = 0; i < t.size(); i += 3) {
            if (i > 0 && !t.get(i++).is("and")) throw badQ(q);
            if (i + 2 >= t.size()) throw badQ(q);
            Tok a = t.get(i), op = t.get(i + 1), v = t.get(i + 2);
            boolean eq = op.is("=");
            if (a.quoted() && op.is("in") && v.is("parents")) {
                all = all.and(n -> n.parents.contains(a.text()));
            } else if ((a.is("name") || a.is("mimeType")) && (eq || op.is("!=")) && v.quoted()) {
                boolean byName = a.is("name");
                all = all.and(n -> (byName ? n.name : n.mimeType).equals(v.text()) == eq);
            } else if (a.is("trashed") && (eq || op.is("!=")) && (v.is("true") || v.is("false"))) {
                // Every file counts as not trashed, so trashed = false and trashed != true match
                // all files, and the other two forms match none.
                all = all.and(n -> v.is("false") == eq);      // nothing here is ever trashed
            } else {
                throw badQ(q);
            }
        }
        return all;
    }

    private static DriveError badQ(String q) {
        return new DriveError(400, "invalid", "Invalid Value (q, a form LocalDriveServer does not parse): " + q);
    }

    // ---- fields: partial-response masks; a mask maps a field to ALL or to a mask of its members ----

    private static Map<String, Object> parseMask(String spec) {
        String s = spec.replaceAll("\\s+", "");
        int[] pos = {0};
        Map<String, Object> m = maskList(s, pos);
        if (pos[0] != s.length()) throw badMask(spec);
        return m;
    }

    private static DriveError badMask(String spec) { return new DriveError(400, "invalidParameter", "Invalid field selection " + spec); }

    private static Map<String, Object> maskList(String s, int[] pos) {
        Map<String, Object> m = new LinkedHashMap<>();
        do maskItem(s, pos, m); while (pos[0] < s.length() && s.charAt(pos[0]) == ',' && ++pos[0] > 0);
        return m;
    }

    private static void maskItem(String s, int[] pos, Map<String, Object> into) {
        int start = pos[0];
        while (pos[0] < s.length() && ",()/".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
        String name = s.substring(start, pos[0]);
        if (name.isEmpty()) throw badMask(s);
        Object sub = ALL;
        if (pos[0] < s.length() && s.charAt(pos[0]) == '/') {            // files/id
            pos[0]++;
            Map<String, Object> one = new LinkedHashMap<>();
            maskItem(s, pos, one);
            sub = one;
        } else if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {     // files(id,name)
            pos[0]++;
            sub = maskList(s, pos);
            if (pos[0] >= s.length() || s.charAt(pos[0]++) != ')') throw badMask(s);
        }
        into.merge(name, sub, LocalDriveServer::mergeMasks);
    }

    @SuppressWarnings("unchecked")
    private static Object mergeMasks(Object a, Object b) {
        if (a == ALL || b == ALL) return ALL;
        Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) a);
        ((Map<String, Object>) b).forEach((k, v) -> m.merge(k, v, LocalDriveServer::mergeMasks));
        return m;
    }

    @SuppressWarnings("unchecked")
    private static JsonElement mask(JsonElement e, Object m) {
        if (m == ALL || e == null) return e;
        Map<String, Object> fields = (Map<String, Object>) m;
        JsonArray a = new JsonArray();
        if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> a.add(mask(x, fields)));
        if (e.isJsonArray()) return a;
        if (!e.isJsonObject() || fields.containsKey("*")) return e;
        JsonObject out = new JsonObject();
        fields.forEach((k, sub) -> { if (e.getAsJsonObject().has(k)) out.add(k, mask(e.getAsJsonObject().get(k), sub)); });
        return out;
    }
}
