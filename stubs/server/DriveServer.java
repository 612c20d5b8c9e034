// Stand-in for Google Drive's server (the Drive v3 calls the game's Drive client makes): a small
// HTTP server on 127.0.0.1, on a port the system picks, keeping the files of the app's
// appDataFolder in memory. It answers the file list (GET /drive/v3/files), a file's content
// (GET /drive/v3/files/ID?alt=media) and the resumable uploads that create a file
// (POST /upload/drive/v3/files) or replace its content (PATCH, or POST with X-HTTP-Method-Override,
// /upload/drive/v3/files/ID), whose content follows in a PUT to the address the upload answers
// with. It takes requests without a token. The Drive client is pointed at it by the setting
// drive.rootUrl (a system property) = url() + "/".
package server;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class DriveServer implements Closeable {
    /** A file of the app-data folder. */
    private static final class StoredFile {
        final String id;
        final String name;
        byte[] content = new byte[0];
        long modifiedTime;

        StoredFile(String id, String name) {
            this.id = id;
            this.name = name;
        }

        JsonObject metadata() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("modifiedTime", Instant.ofEpochMilli(modifiedTime).toString());
            return json;
        }
    }

    private final HttpServer server;
    /** The files by id, in the order they were made. */
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Started uploads by their id: the file they replace (null for a new one) and its name. */
    private final Map<String, String[]> uploads = new HashMap<>();
    private int lastId;
    private int lastUpload;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The server's address, http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Writes a file of the app-data folder, as another device of the player would. */
    public synchronized void put(String name, String content) {
        StoredFile file = find(name);
        if (file == null) {
            file = new StoredFile(String.valueOf(++lastId), name);
            files.put(file.id, file);
        }
        file.content = content.getBytes(StandardCharsets.UTF_8);
        file.modifiedTime = System.currentTimeMillis();
    }

    /** The content of the named file, or null when the folder holds none. */
    public synchronized String content(String name) {
        StoredFile file = find(name);
        return file == null ? null : new String(file.content, StandardCharsets.UTF_8);
    }

    private StoredFile find(String name) {
        for (StoredFile file : files.values()) {
            if (file.name.equals(name)) {
                return file;
            }
        }
        return null;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            Map<String, String> params = new HashMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
            // The client may send its body gzipped.
            byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
            Log.i("DriveServer", method + " " + path + (query == null ? "" : "?" + query) + " (" + body.length + " bytes)");
            if (method.equals("GET") && path.equals("/drive/v3/files")) {
                JsonArray list = new JsonArray();
                for (StoredFile file : files.values()) {
                    list.add(file.metadata());
                }
                JsonObject json = new JsonObject();
                json.add("files", list);
                send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/drive/v3/files/")) {
                StoredFile file = files.get(path.substring("/drive/v3/files/".length()));
                if (file == null) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, "media".equals(params.get("alt")) ? file.content
                            : file.metadata().toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/upload/drive/v3/files") && params.get("upload_id") == null) {
                // The upload starts: its metadata names a new file; a path with an id replaces that
                // file's content.
                String id = path.length() > "/upload/drive/v3/files/".length()
                        ? path.substring("/upload/drive/v3/files/".length()) : null;
                if (id != null && !files.containsKey(id)) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                JsonObject metadata = body.length == 0 ? new JsonObject()
                        : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                String name = id != null ? files.get(id).name
                        : metadata.has("name") ? metadata.get("name").getAsString() : "untitled";
                String uploadId = String.valueOf(++lastUpload);
                uploads.put(uploadId, new String[]{id, name});
                exchange.getResponseHeaders().set("Location", url() + path + "?uploadType=resumable&upload_id=" + uploadId);
                send(exchange, 200, new byte[0]);
            } else if (method.equals("PUT") && uploads.containsKey(params.get("upload_id"))) {
                String[] upload = uploads.remove(params.get("upload_id"));
                StoredFile file = upload[0] != null ? files.get(upload[0]) : new StoredFile(String.valueOf(++lastId), upload[1]);
                files.put(file.id, file);
                file.content = body;
                file.modifiedTime = System.currentTimeMillis();
                Log.i("DriveServer", "stored " + file.name + " (" + body.length + " bytes)");
                send(exchange, 200, file.metadata().toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
