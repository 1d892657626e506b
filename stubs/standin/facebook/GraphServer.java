/*
 * Stand-in for Facebook's servers (a sign-in service, not rebuilt here): a small Graph API over
 * HTTPS on 127.0.0.1 only. It answers the calls that FacebookLib and FacebookLike make from what it
 * is sent and what it holds: users and their tokens and permissions, objects made by POST, and
 * likes. A bad token or an unknown path gets a Graph error body. Point the SDK at it with
 * Settings.setFacebookDomain(GraphServer.DOMAIN + ":" + port), the hosts file that the build writes
 * (-Djdk.net.hosts.file) and the keystore that the build makes (trusted by the test JVM).
 * The SDK streams every request in chunks, which Android's HTTP stack ignores for a GET and the
 * JVM's refuses, so https URLs here open an AndroidLikeConnection, sent through java.net.http.
 */
package standin.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphServer {
    public static final String DOMAIN = "facebook.test";

    private final HttpsServer mServer;
    private final Map<String, String> mUserByToken = new HashMap<>();
    private final Map<String, List<String>> mPermissionsByToken = new HashMap<>();
    private final Map<String, JSONObject> mObjects = new LinkedHashMap<>();
    private int mNextId = 1000;
    /** Each request as "METHOD path", kept so that a caller can read them back. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Serves on an ephemeral port of 127.0.0.1 with the key in keyStore (PKCS12). */
    public GraphServer(String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/", this::handle);
        mServer.start();
        synchronized (URL.class) {
            if (!sHttpsInstalled) {
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) {
                        return new AndroidLikeConnection(url);
                    }
                });
                sHttpsInstalled = true;
            }
        }
    }

    private static boolean sHttpsInstalled;

    /** An HTTPS connection that, like Android's, sends a GET without a body. */
    static class AndroidLikeConnection extends HttpURLConnection {
        private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
        private HttpResponse<byte[]> mResponse;

        AndroidLikeConnection(URL url) {
            super(url);
        }

        /**
         * Unlike HttpURLConnection, connect does nothing here. The request goes out only when the
         * response code or a stream is first read, so request headers set later are still sent
         * instead of being refused.
         */
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        /**
         * The JDK's HttpURLConnection refuses this when doOutput is false and turns a GET into a
         * POST. Here the buffer is always returned, the method is kept, and the bytes are sent
         * only if doOutput is set.
         */
        @Override
        public OutputStream getOutputStream() {
            return mBody;
        }

        private HttpResponse<byte[]> send() throws IOException {
            if (mResponse == null) {
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString()))
                        .method(method, doOutput ? HttpRequest.BodyPublishers.ofByteArray(mBody.toByteArray())
                                : HttpRequest.BodyPublishers.noBody());
                for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                    for (String value : header.getValue()) {
                        request.header(header.getKey(), value);
                    }
                }
                try {
                    // HttpClient's default policy follows no redirects, while HttpURLConnection
                    // follows them by default, so a redirect status reaches the caller here.
                    mResponse = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                responseCode = mResponse.statusCode();
            }
            return mResponse;
        }

        @Override
        public int getResponseCode() throws IOException {
            return send().statusCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Every status from 400 up throws a plain IOException, where the JDK class throws
            // FileNotFoundException for 404 and 410.
            if (send().statusCode() >= 400) {
                throw new IOException("HTTP " + responseCode);
            }
            return new ByteArrayInputStream(mResponse.body());
        }

        @Override
        public InputStream getErrorStream() {
            return mResponse == null || responseCode < 400 ? null : new ByteArrayInputStream(mResponse.body());
        }

        /**
         * Only lookup by name is served: getHeaderFields and getHeaderField(int) keep
         * URLConnection's empty answers here. Before a send, this gives null without sending.
         */
        @Override
        public String getHeaderField(String name) {
            return mResponse == null ? null : mResponse.headers().firstValue(name).orElse(null);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Holds the user (with its "id") and lets token act for it with the given permissions. */
    public synchronized void addUser(String token, JSONObject user, String... permissions) throws JSONException {
        mObjects.put(user.getString("id"), user);
        mUserByToken.put(token, user.getString("id"));
        mPermissionsByToken.put(token, new ArrayList<>(List.of(permissions)));
    }

    public synchronized JSONObject getObject(String id) {
        return mObjects.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        String body = new String(bytes, StandardCharsets.UTF_8);
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.contains("boundary=")) {
            params.putAll(parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9)));
        } else {
            params.putAll(parseQuery(body));
        }
        String method = params.containsKey("method") ? params.get("method").toUpperCase() : exchange.getRequestMethod();
        Object[] answer;
        synchronized (this) {
            answer = answer(method, exchange.getRequestURI().getPath(), params);
        }
        bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns {status, JSON body}. */
    private Object[] answer(String method, String path, Map<String, String> params) {
        requests.add(method + " " + path);
        try {
            String[] parts = path.replaceFirst("^/(v\\d+\\.\\d+/?)?", "").split("/");
            if (params.containsKey("batch")) {
                JSONArray batch = new JSONArray(params.get("batch"));
                JSONArray results = new JSONArray();
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject entry = batch.getJSONObject(i);
                    String[] url = entry.getString("relative_url").split("\\?", 2);
                    Map<String, String> entryParams = parseQuery(url.length > 1 ? url[1] : null);
                    entryParams.putAll(parseQuery(entry.optString("body", null)));
                    entryParams.putIfAbsent("access_token", params.get("access_token"));
                    Object[] result = answer(entry.getString("method"), "/" + url[0], entryParams);
                    // Each batch item carries only code and body, without the headers list that
                    // Graph API batch results also hold.
                    results.put(new JSONObject().put("code", result[0]).put("body", result[1].toString()));
                }
                return new Object[] {200, results};
            }
            String user = mUserByToken.get(params.get("access_token"));
            if (user == null) {
                return error(400, "Invalid OAuth access token.", "OAuthException", 190);
            }
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("me")) {
                    parts[i] = user;
                }
            }
            String id = parts[0];
            String edge = parts.length > 1 ? parts[1] : null;
            if (id.isEmpty() && params.containsKey("ids")) {
                JSONObject found = new JSONObject();
                for (String objectId : params.get("ids").split(",")) {
                    found.put(objectId, ogObject(objectId));
                }
                return new Object[] {200, found};
            }
            if ("permissions".equals(edge) && method.equals("GET")) {
                JSONArray data = new JSONArray();
                for (String permission : mPermissionsByToken.get(params.get("access_token"))) {
                    // Every permission is reported as granted. Unlike the Graph API, this server
                    // has no declined status.
                    data.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                return new Object[] {200, new JSONObject().put("data", data)};
            }
            if ("og.likes".equals(edge)) {
                return likes(method, user, params);
            }
            JSONObject object = mObjects.get(id);
            if (object == null) {
                return error(404, "Unknown path components: /" + String.join("/", parts), "OAuthException", 2500);
            }
            switch (method) {
                case "GET":
                    if (edge != null) {
                        return new Object[] {200, new JSONObject().put("data", edges(id, edge))};
                    }
                    // Any other fields value is ignored and the whole stored object is returned,
                    // where the Graph API answers only with the fields asked for.
                    if (params.getOrDefault("fields", "").startsWith("engagement")) {
                        return new Object[] {200, new JSONObject().put("id", id).put("engagement", engagement(id, user))};
                    }
                    return new Object[] {200, object};
                case "POST":
                    if (edge == null) {
                        putFields(object, params);
                        return new Object[] {200, new JSONObject().put("success", true)};
                    }
                    JSONObject created = new JSONObject().put("id", id + "_" + mNextId++).put("parent", id).put("edge", edge)
                            .put("from", user);
                    putFields(created, params);
                    mObjects.put(created.getString("id"), created);
                    return new Object[] {200, new JSONObject().put("id", created.getString("id"))};
                case "DELETE":
                    mObjects.remove(id);
                    return new Object[] {200, new JSONObject().put("success", true)};
                default:
                    return error(400, "Unsupported method " + method, "GraphMethodException", 100);
            }
        } catch (JSONException e) {
            return error(400, "Malformed request: " + e.getMessage(), "GraphMethodException", 100);
        }
    }

    /** Stores the request's fields on object, leaving out the protocol's own parameters. */
    private static void putFields(JSONObject object, Map<String, String> params) throws JSONException {
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!List.of("access_token", "format", "sdk", "method").contains(param.getKey())) {
                object.put(param.getKey(), param.getValue());
            }
        }
    }

    private static Object[] error(int status, String message, String type, int code) {
        try {
            return new Object[] {status, new JSONObject().put("error",
                    new JSONObject().put("message", message).put("type", type).put("code", code))};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Open Graph object for an id or URL, made on its first lookup as a scrape would. */
    private JSONObject ogObject(String objectId) throws JSONException {
        for (JSONObject object : mObjects.values()) {
            if ("og_object".equals(object.optString("edge")) && objectId.equals(object.optString("url"))) {
                return new JSONObject().put("id", objectId).put("og_object", new JSONObject().put("id", object.getString("id")));
            }
        }
        JSONObject object = new JSONObject().put("id", String.valueOf(mNextId++)).put("edge", "og_object").put("url", objectId);
        mObjects.put(object.getString("id"), object);
        return new JSONObject().put("id", objectId).put("og_object", new JSONObject().put("id", object.getString("id")));
    }

    private JSONArray edges(String id, String edge) {
        JSONArray data = new JSONArray();
        for (JSONObject object : mObjects.values()) {
            if (id.equals(object.optString("parent")) && edge.equals(object.optString("edge"))) {
                data.put(object);
            }
        }
        return data;
    }

    private Object[] likes(String method, String user, Map<String, String> params) throws JSONException {
        String target = params.get("object");
        if (method.equals("POST")) {
            JSONObject like = new JSONObject().put("id", String.valueOf(mNextId++)).put("edge", "og.likes")
                    .put("from", user).put("object", target);
            mObjects.put(like.getString("id"), like);
            return new Object[] {200, new JSONObject().put("id", like.getString("id"))};
        }
        JSONArray data = new JSONArray();
        for (JSONObject like : likesOf(target)) {
            if (user.equals(like.getString("from"))) {
                data.put(new JSONObject().put("id", like.getString("id")));
            }
        }
        return new Object[] {200, new JSONObject().put("data", data)};
    }

    private List<JSONObject> likesOf(String target) {
        List<JSONObject> likes = new ArrayList<>();
        for (JSONObject object : mObjects.values()) {
            if ("og.likes".equals(object.optString("edge")) && object.optString("object").equals(target)) {
                likes.add(object);
            }
        }
        return likes;
    }

    private JSONObject engagement(String id, String user) throws JSONException {
        int others = 0;
        for (JSONObject like : likesOf(id)) {
            if (!user.equals(like.optString("from"))) {
                others++;
            }
        }
        return new JSONObject()
                .put("count_string_with_like", String.valueOf(others + 1))
                .put("count_string_without_like", String.valueOf(others))
                .put("social_sentence_with_like", others == 0 ? "You like this." : "You and " + others + " others like this.")
                .put("social_sentence_without_like", others + " people like this.");
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static Map<String, String> parseMultipart(String body, String boundary) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String part : body.split("--" + boundary)) {
            int name = part.indexOf("name=\"");
            int value = part.indexOf("\r\n\r\n");
            if (name >= 0 && value >= 0) {
                params.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(value + 4).replaceFirst("\r\n$", ""));
            }
        }
        return params;
    }
}
