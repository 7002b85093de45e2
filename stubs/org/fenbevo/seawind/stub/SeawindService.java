// A small in-memory stand-in of the cloud service, for tests and the example. It is not the real
// service: it keeps everything in memory, trusts any Basic credential and accepts no licence key.
package org.fenbevo.seawind.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the paths SeawindClient calls under /seawind/ on 127.0.0.1, over plain http. Each user
 * name of the Basic credential has its own folder list, workbooks and attachments.
 */
public class SeawindService {

    private static final String API_TYPE = "application/vnd.seawind.api+json; version=1";

    private static final String OBJECT_TYPE = "application/vnd.seawind.object+json";

    private static final String PNG_TYPE = "image/png";

    private static final int THUMBNAIL_WIDTH = 64;

    /** An answer of status * 10 + n with a name, sent as {"error": {...}}. */
    private static class ServiceError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;
        final String name;

        ServiceError(int status, int n, String name, String description) {
            super(description);
            this.status = status;
            this.code = status * 10 + n;
            this.name = name;
        }
    }

    /** A part of a multipart/form-data body. */
    private record Part(String name, String fileName, byte[] data) {
    }

    /** A stored sheet; replaced, never changed, on each upload. */
    private static class Sheet {
        JSONObject meta;
        String rev;
        String hash;
        byte[] content;
        byte[] preview;
        long creationTime;
        long modificationTime;

        JSONObject toJSON(String id) {
            return new JSONObject(meta.toString()).put("id", id).put("rev", rev).put("hash", hash)
                    .put("creationTime", creationTime).put("modificationTime", modificationTime);
        }
    }

    /** A stored workbook: its metadata, sheets in order and optional extensions. */
    private static class Workbook {
        JSONObject meta;
        Map<String, Sheet> sheets = new LinkedHashMap<String, Sheet>();
        byte[] extensions;
        String extensionsRev;
        long creationTime;
        long modificationTime;

        JSONObject toJSON(String id) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, Sheet> e : sheets.entrySet()) {
                array.put(e.getValue().toJSON(e.getKey()));
            }
            JSONObject o = new JSONObject(meta.toString()).put("id", id).put("sheets", array)
                    .put("creationTime", creationTime).put("modificationTime", modificationTime);
            o.remove("extensions");
            if (extensions != null) {
                o.put("extensions", new JSONObject().put("rev", extensionsRev)
                        .put("hash", hex("SHA-1", extensions)));
            }
            return o;
        }
    }

    /** What one user has stored. */
    private static class Account {
        JSONObject folder = new JSONObject();
        Map<String, Workbook> workbooks = new LinkedHashMap<String, Workbook>();
        Map<String, byte[]> attachments = new HashMap<String, byte[]>();
    }

    private final int requestedPort;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private long revCounter = 0;
    private HttpServer server;

    /** @param port the port to bind on 127.0.0.1; 0 takes a free one */
    public SeawindService(int port) {
        this.requestedPort = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/seawind/", this::handle);
        server.start(); // one request at a time, on the server's own thread
    }

    /** The port bound, once started. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String user = authorize(ex.getRequestHeaders().getFirst("Authorization"));
            String rawPath = ex.getRequestURI().getRawPath();
            String[] raw = rawPath.substring("/seawind/".length()).split("/", -1);
            String[] path = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                path[i] = URLDecoder.decode(raw[i], UTF_8);
            }
            synchronized (this) {
                Account account = accounts.computeIfAbsent(user, k -> new Account());
                route(ex, ex.getRequestMethod(), path, user, account);
            }
        } catch (ServiceError e) {
            sendError(ex, e);
        } catch (RuntimeException | IOException e) {
            sendError(ex, new ServiceError(500, 1, "internal_error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Returns the user name of a Basic credential "user:token". */
    private static String authorize(String header) throws ServiceError {
        if (header != null && header.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0)
                    return pair.substring(0, colon);
            } catch (IllegalArgumentException e) {
                // falls through to the refusal
            }
        }
        throw new ServiceError(401, 1, "unauthorized",
                "A Basic credential \"user:token\" is required.");
    }

    private void route(HttpExchange ex, String method, String[] p, String user, Account account)
            throws IOException, ServiceError {
        int n = p.length;
        if (n == 1 && p[0].equals("user")) {
            allow(method, "GET");
            sendJSON(ex, 200, new JSONObject().put("userName", user));
        } else if (n == 1 && p[0].equals("activate")) {
            allow(method, "POST");
            JSONObject request = readData(ex);
            if (!request.has("key"))
                throw new ServiceError(400, 1, "bad_request", "No licence key was sent.");
            throw new ServiceError(403, 1, "license_refused",
                    "This stand-in of the service accepts no licence key.");
        } else if (n == 1 && p[0].equals("folder")) {
            allow(method, "GET", "PUT");
            if (method.equals("PUT"))
                account.folder = readData(ex);
            sendJSON(ex, 200, account.folder);
        } else if (n == 1 && p[0].equals("workbooks")) {
            allow(method, "GET");
            JSONArray array = new JSONArray();
            for (Map.Entry<String, Workbook> e : account.workbooks.entrySet()) {
                array.put(e.getValue().toJSON(e.getKey()));
            }
            sendJSON(ex, 200, new JSONObject().put("workbooks", array));
        } else if (n == 2 && p[0].equals("workbooks")) {
            allow(method, "GET", "PUT", "DELETE");
            if (method.equals("PUT")) {
                putWorkbook(ex, account, p[1]);
            } else if (method.equals("GET")) {
                sendJSON(ex, 200, workbook(account, p[1]).toJSON(p[1]));
            } else {
                workbook(account, p[1]);
                account.workbooks.remove(p[1]);
                sendJSON(ex, 200, new JSONObject().put("id", p[1]).put("deleted", true));
            }
        } else if (n == 3 && p[0].equals("workbooks") && p[2].equals("extensions.json")) {
            allow(method, "GET");
            Workbook w = workbook(account, p[1]);
            if (w.extensions == null)
                throw new ServiceError(404, 4, "extensions_not_found",
                        "The workbook has no extensions.");
            send(ex, 200, OBJECT_TYPE, w.extensions);
        } else if (n == 4 && p[0].equals("workbooks") && p[2].equals("sheets")) {
            allow(method, "GET", "PUT", "DELETE");
            if (method.equals("PUT")) {
                putSheet(ex, workbook(account, p[1]), p[3]);
            } else if (method.equals("GET")) {
                sendJSON(ex, 200, sheet(account, p[1], p[3]).toJSON(p[3]));
            } else {
                deleteSheet(ex, account, p[1], p[3]);
            }
        } else if (n == 5 && p[0].equals("workbooks") && p[2].equals("sheets")) {
            allow(method, "GET");
            Sheet s = sheet(account, p[1], p[3]);
            if (p[4].equals("content.json")) {
                send(ex, 200, OBJECT_TYPE, s.content);
            } else if (p[4].equals("preview.png") || p[4].equals("thumbnail.png")) {
                if (s.preview == null)
                    throw new ServiceError(404, 5, "preview_not_found",
                            "The sheet has no preview.");
                boolean full = p[4].equals("preview.png");
                send(ex, 200, PNG_TYPE, full ? s.preview : thumbnail(s.preview));
            } else {
                throw new ServiceError(404, 0, "not_found", "No such API.");
            }
        } else if (n == 1 && p[0].equals("attachments")) {
            allow(method, "POST");
            postAttachments(ex, account);
        } else if (n == 2 && p[0].equals("attachments")) {
            allow(method, "GET");
            byte[] data = account.attachments.get(p[1]);
            if (data == null)
                throw new ServiceError(404, 3, "attachment_not_found",
                        "No attachment " + p[1] + ".");
            send(ex, 200, "application/octet-stream", data);
        } else {
            throw new ServiceError(404, 0, "not_found", "No such API.");
        }
    }

    private void putWorkbook(HttpExchange ex, Account account, String id)
            throws IOException, ServiceError {
        List<Part> parts = readParts(ex);
        JSONObject meta = metadata(parts, "workbook");
        Workbook old = account.workbooks.get(id);
        long now = System.currentTimeMillis();
        Workbook w = new Workbook();
        w.meta = strip(meta, "id", "sheets", "creationTime", "modificationTime");
        w.creationTime = old == null ? now : old.creationTime;
        w.modificationTime = now;
        JSONArray sheets = meta.optJSONArray("sheets");
        for (int i = 0; sheets != null && i < sheets.length(); i++) {
            JSONObject sheetMeta = sheets.optJSONObject(i);
            if (sheetMeta == null || sheetMeta.optString("id", "").isEmpty())
                throw new ServiceError(400, 1, "bad_request", "Every sheet needs an id.");
            String sid = sheetMeta.getString("id");
            Sheet oldSheet = old == null ? null : old.sheets.get(sid);
            byte[] content = file(parts, "sheets/" + sid + "/content.json");
            byte[] preview = file(parts, "sheets/" + sid + "/preview.png");
            Sheet s = newSheet(oldSheet, sheetMeta, content, preview, now);
            if (content == null && preview == null)
                s.rev = oldSheet.rev; // listed, not uploaded: same files, same rev
            w.sheets.put(sid, s);
        }
        if (meta.has("extensions")) {
            w.extensions = file(parts, "extensions.json");
            w.extensionsRev = nextRev();
            if (w.extensions == null && old != null && old.extensions != null) {
                w.extensions = old.extensions;
                w.extensionsRev = old.extensionsRev;
            }
            if (w.extensions == null)
                throw new ServiceError(400, 2, "missing_file", "extensions.json was not sent.");
        }
        account.workbooks.put(id, w);
        sendJSON(ex, 200, w.toJSON(id));
    }

    private void putSheet(HttpExchange ex, Workbook w, String sid)
            throws IOException, ServiceError {
        List<Part> parts = readParts(ex);
        long now = System.currentTimeMillis();
        Sheet s = newSheet(w.sheets.get(sid), metadata(parts, "sheet"), file(parts, "content.json"),
                file(parts, "preview.png"), now);
        w.sheets.put(sid, s);
        w.modificationTime = now;
        sendJSON(ex, 200, s.toJSON(sid));
    }

    /** A sheet with a new rev; files not sent are kept from the old one, if any. */
    private Sheet newSheet(Sheet old, JSONObject meta, byte[] content, byte[] preview, long now)
            throws ServiceError {
        if (content == null && old == null)
            throw new ServiceError(400, 2, "missing_file",
                    "The content of a new sheet was not sent.");
        Sheet s = new Sheet();
        s.meta = strip(meta, "id", "rev", "hash", "creationTime", "modificationTime");
        s.content = content != null ? content : old.content;
        s.preview = preview != null ? preview : old == null ? null : old.preview;
        s.hash = hex("SHA-1", s.content);
        s.rev = nextRev();
        s.creationTime = old == null ? now : old.creationTime;
        s.modificationTime = now;
        return s;
    }

    private void deleteSheet(HttpExchange ex, Account account, String id, String sid)
            throws IOException, ServiceError {
        Sheet s = sheet(account, id, sid);
        String rev = query(ex, "rev");
        if (rev == null)
            throw new ServiceError(400, 4, "rev_required", "The sheet's current rev is required.");
        if (!rev.equals(s.rev))
            throw new ServiceError(409, 1, "rev_conflict",
                    "The sheet's current rev is " + s.rev + ".");
        Workbook w = account.workbooks.get(id);
        w.sheets.remove(sid);
        w.modificationTime = System.currentTimeMillis();
        sendJSON(ex, 200, new JSONObject().put("id", sid).put("deleted", true));
    }

    /** Keeps each "validated" part under its file name, which must be its SHA-256 hex. */
    private void postAttachments(HttpExchange ex, Account account)
            throws IOException, ServiceError {
        Map<String, byte[]> received = new LinkedHashMap<String, byte[]>();
        for (Part part : readParts(ex)) {
            if (!part.name().equals("validated"))
                continue;
            String hash = hex("SHA-256", part.data());
            if (part.fileName() == null || !part.fileName().equalsIgnoreCase(hash))
                throw new ServiceError(400, 3, "hash_mismatch",
                        "The file name " + part.fileName() + " is not the content's SHA-256.");
            received.put(part.fileName(), part.data());
        }
        if (received.isEmpty())
            throw new ServiceError(400, 2, "missing_file", "No \"validated\" part was sent.");
        account.attachments.putAll(received);
        sendJSON(ex, 200, new JSONObject().put("attachments", new JSONArray(received.keySet())));
    }

    private static Workbook workbook(Account account, String id) throws ServiceError {
        Workbook w = account.workbooks.get(id);
        if (w == null)
            throw new ServiceError(404, 1, "workbook_not_found", "No workbook " + id + ".");
        return w;
    }

    private static Sheet sheet(Account account, String id, String sid) throws ServiceError {
        Sheet s = workbook(account, id).sheets.get(sid);
        if (s == null)
            throw new ServiceError(404, 2, "sheet_not_found",
                    "No sheet " + sid + " in workbook " + id + ".");
        return s;
    }

    private static void allow(String method, String... methods) throws ServiceError {
        for (String m : methods) {
            if (m.equals(method))
                return;
        }
        throw new ServiceError(405, 1, "method_not_allowed", method + " is not allowed here.");
    }

    private synchronized String nextRev() {
        return String.valueOf(++revCounter);
    }

    private static JSONObject strip(JSONObject o, String... keys) {
        JSONObject copy = new JSONObject(o.toString());
        for (String key : keys) {
            copy.remove(key);
        }
        return copy;
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            if (key.equals(name))
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
        }
        return null;
    }

    /** Reads a JSON body {"data": {...}} and returns the inner object. */
    private static JSONObject readData(HttpExchange ex) throws IOException, ServiceError {
        return unwrap(ex.getRequestBody().readAllBytes(), "the request body");
    }

    private static JSONObject unwrap(byte[] body, String what) throws ServiceError {
        try {
            JSONObject data = new JSONObject(new String(body, UTF_8)).optJSONObject("data");
            if (data != null)
                return data;
        } catch (JSONException e) {
            // falls through to the refusal
        }
        throw new ServiceError(400, 1, "bad_request",
                "Expected {\"data\": {...}} in " + what + ".");
    }

    private static JSONObject metadata(List<Part> parts, String name) throws ServiceError {
        byte[] data = file(parts, name);
        if (data == null)
            throw new ServiceError(400, 1, "bad_request",
                    "The \"" + name + "\" part was not sent.");
        return unwrap(data, "the \"" + name + "\" part");
    }

    private static byte[] file(List<Part> parts, String name) {
        for (Part part : parts) {
            if (part.name().equals(name))
                return part.data();
        }
        return null;
    }

    private static List<Part> readParts(final HttpExchange ex) throws IOException, ServiceError {
        RequestContext context = new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return ex.getRequestHeaders().getFirst("Content-Type");
            }

            @Deprecated
            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return ex.getRequestBody();
            }
        };
        List<Part> parts = new ArrayList<Part>();
        try {
            FileItemIterator items = new FileUpload().getItemIterator(context);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                String name = item.getFieldName();
                String[] segments = name.split("/", -1);
                if (segments.length == 3 && segments[0].equals("sheets")) // the id may be encoded
                    name = "sheets/" + URLDecoder.decode(segments[1], UTF_8) + "/" + segments[2];
                try (InputStream in = item.openStream()) {
                    parts.add(new Part(name, item.getName(), in.readAllBytes()));
                }
            }
        } catch (FileUploadException e) {
            throw new ServiceError(400, 1, "bad_request",
                    "Not a multipart/form-data body: " + e.getMessage());
        }
        return parts;
    }

    /** The preview scaled down to at most THUMBNAIL_WIDTH pixels wide, as PNG. */
    private static byte[] thumbnail(byte[] preview) throws IOException, ServiceError {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(preview));
        if (image == null)
            throw new ServiceError(422, 1, "preview_unreadable",
                    "The preview is not a readable image.");
        int width = Math.min(image.getWidth(), THUMBNAIL_WIDTH);
        int height = Math.max(1,
                (int) Math.round((double) image.getHeight() * width / image.getWidth()));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        return out.toByteArray();
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendError(HttpExchange ex, ServiceError e) throws IOException {
        if (ex.getResponseCode() != -1)
            return; // too late: the answer has begun
        sendBody(ex, e.status, new JSONObject().put("error", new JSONObject()
                .put("code", e.code).put("name", e.name).put("description", e.getMessage())));
    }

    private static void sendJSON(HttpExchange ex, int status, JSONObject data) throws IOException {
        sendBody(ex, status, new JSONObject().put("data", data));
    }

    private static void sendBody(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, API_TYPE, body.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
