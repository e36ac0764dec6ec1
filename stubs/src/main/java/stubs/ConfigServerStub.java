/*
 * Stand-in for the config server, which can't be had here. It keeps buckets in memory, every version's
 * keys and every change's message, and answers the requests of the read and write clients with the
 * bodies and status codes of the wire format. Sign-in is not rebuilt: it asks for no credentials.
 * Start: java stubs.ConfigServerStub PORT WATCH_TIMEOUT_MILLIS
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConfigServerStub {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, History> buckets = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final long watchTimeoutMillis;

    public ConfigServerStub(int port, long watchTimeoutMillis) throws IOException {
        this.watchTimeoutMillis = watchTimeoutMillis;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ConfigServerStub stub = new ConfigServerStub(Integer.parseInt(args[0]), Long.parseLong(args[1]));
        System.out.println(String.format("Config server stand-in listening on port %d", stub.getPort()));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** One bucket: the keys of version v stand at index v - 1, beside the message of that change. */
    private static class History {
        final List<Map<String, Object>> keys = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        boolean deleted;

        int latest() {
            return keys.size();
        }

        void add(Map<String, Object> versionKeys, String message) {
            keys.add(versionKeys);
            messages.add(message);
        }
    }

    /** A refusal of a request, sent as its status and an error body. */
    private static class Refusal extends Exception {
        final int status;
        final String type;

        Refusal(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            int sourceVersion = number(exchange.getRequestHeaders().getFirst("X-Config-Bucket-Version"), 0);
            String route = path.length < 4 || !path[1].matches("v\\d+") ? "" : method + " " + path[2] + "/" + (path.length - 3);
            String message = query.get("message");
            switch (route) {
                case "GET history/1":
                    send(exchange, 200, history(path[3], number(query.get("limit"), Integer.MAX_VALUE)));
                    break;
                case "GET buckets/1":
                    if ("true".equals(query.get("watch"))) {
                        watch(exchange, path[3], sourceVersion);
                    } else {
                        send(exchange, 200, bucket(path[3], number(query.get("version"), 0)));
                    }
                    break;
                case "PUT buckets/1":
                    send(exchange, 201, create(path[3], message));
                    break;
                case "DELETE buckets/1":
                    delete(path[3]);
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                    break;
                case "POST buckets/2":
                    send(exchange, 200, updateKeys(path[3], path[4], keys(exchange), sourceVersion, message));
                    break;
                case "DELETE buckets/3":
                    send(exchange, 200, deleteKey(path[3], path[4], path[5], sourceVersion, message));
                    break;
                default:
                    throw new Refusal(404, "NOT_FOUND", String.format("No such resource: %s %s", method, exchange.getRequestURI()));
            }
        } catch (Refusal refusal) {
            send(exchange, refusal.status, error(refusal.type, refusal.getMessage()));
        }
    }

    private synchronized Map<String, Object> bucket(String name, int version) throws Refusal {
        History history = find(name);
        int wanted = version > 0 ? version : history.latest();
        if (wanted > history.latest()) {
            throw new Refusal(404, "NOT_FOUND", String.format("Version %d of bucket %s not found", wanted, name));
        }
        return bucketBody(name, wanted, history.keys.get(wanted - 1));
    }

    private synchronized Map<String, Object> create(String name, String message) throws Refusal {
        if (buckets.containsKey(name)) {
            throw new Refusal(409, "CONFLICT", String.format("Bucket %s already exists", name));
        }
        History history = new History();
        history.add(new LinkedHashMap<>(), message);
        buckets.put(name, history);
        return metadata(name, 1);
    }

    private synchronized void delete(String name) throws Refusal {
        find(name).deleted = true;
        buckets.remove(name);
        notifyAll();
    }

    private synchronized Map<String, Object> updateKeys(String name, String part, Map<String, Object> keys, int sourceVersion, String message) throws Refusal {
        Map<String, Object> next = nextVersion(name, part, sourceVersion);
        next.putAll(keys);
        return addVersion(name, next, message);
    }

    private synchronized Map<String, Object> deleteKey(String name, String part, String key, int sourceVersion, String message) throws Refusal {
        Map<String, Object> next = nextVersion(name, part, sourceVersion);
        if (!next.containsKey(key)) {
            throw new Refusal(404, "NOT_FOUND", String.format("Key %s not found in bucket %s", key, name));
        }
        next.remove(key);
        return addVersion(name, next, message);
    }

    /** A copy of the latest keys, once the path names the keys and the client writes from the latest version. */
    private Map<String, Object> nextVersion(String name, String part, int sourceVersion) throws Refusal {
        History history = find(name);
        if (!part.equals("keys")) {
            throw new Refusal(404, "NOT_FOUND", String.format("No such resource under bucket %s: %s", name, part));
        }
        if (sourceVersion != history.latest()) {
            throw new Refusal(409, "CONFLICT", String.format("Bucket %s is at version %d, not %d", name, history.latest(), sourceVersion));
        }
        return new LinkedHashMap<>(history.keys.get(history.latest() - 1));
    }

    private Map<String, Object> addVersion(String name, Map<String, Object> keys, String message) {
        History history = buckets.get(name);
        history.add(keys, message);
        notifyAll();
        return metadata(name, history.latest());
    }

    private synchronized List<Map<String, Object>> history(String name, int limit) throws Refusal {
        History history = find(name);
        List<Map<String, Object>> changes = new ArrayList<>();
        for (int version = history.latest(); version > 0 && changes.size() < limit; version--) {
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("version", version);
            change.put("message", history.messages.get(version - 1));
            changes.add(change);
        }
        return changes;
    }

    /** Sends 200 at once, then holds the request until there is something to tell the client. */
    private void watch(HttpExchange exchange, String name, int sourceVersion) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        Object body;
        synchronized (this) {
            History history = buckets.get(name);
            long deadline = System.currentTimeMillis() + watchTimeoutMillis;
            long left;
            try {
                while (history != null && !history.deleted && history.latest() == sourceVersion
                        && (left = deadline - System.currentTimeMillis()) > 0) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                exchange.close();
                return;
            }
            if (history == null) {
                body = error("NOT_FOUND", String.format("Bucket %s not found", name));
            } else if (history.deleted) {
                body = error("BUCKET_DELETED", String.format("Bucket %s was deleted", name));
            } else if (sourceVersion > history.latest()) {
                body = error("STALE_SERVER", String.format("Bucket %s is at version %d, older than %d", name, history.latest(), sourceVersion));
            } else if (history.latest() > sourceVersion) {
                body = bucketBody(name, history.latest(), history.keys.get(history.latest() - 1));
            } else {
                body = error("WATCH_TIMEOUT", String.format("No change of bucket %s in %d ms", name, watchTimeoutMillis));
            }
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(JSON.writeValueAsBytes(body));
        }
    }

    private History find(String name) throws Refusal {
        History history = buckets.get(name);
        if (history == null) {
            throw new Refusal(404, "NOT_FOUND", String.format("Bucket %s not found", name));
        }
        return history;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> keys(HttpExchange exchange) throws Refusal {
        try {
            return JSON.readValue(exchange.getRequestBody(), Map.class);
        } catch (IOException e) {
            throw new Refusal(400, "BAD_REQUEST", String.format("Keys are not a JSON object: %s", e.getMessage()));
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static int number(String value, int absent) throws Refusal {
        try {
            return value == null ? absent : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Refusal(400, "BAD_REQUEST", String.format("Not a number: %s", value));
        }
    }

    private static Map<String, Object> bucketBody(String name, int version, Map<String, Object> keys) {
        Map<String, Object> body = metadata(name, version);
        body.put("keys", keys);
        return body;
    }

    private static Map<String, Object> metadata(String name, int version) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("version", version);
        return body;
    }

    private static Map<String, Object> error(String type, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", type);
        body.put("message", message);
        return body;
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
