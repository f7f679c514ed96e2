/*
 * Stand-in for the cloud API that WEcuCore calls at mApiUri, a server that can't be had here: a small HTTPS
 * server on a free loopback port, keeping rooms, recordings, customers and push tokens in memory and answering
 * what WEcuCore sends. Its licence check always refuses: no licence key exists in this project. It loads its
 * key from the key store that the build makes and names as javax.net.ssl.trustStore.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudApi {
    public static class Room {
        public final String owner, license, phone, createdAt = Instant.now().toString();
        public final List<JSONObject> recordings = new ArrayList<>();
        public boolean recording;

        Room(String owner, String license, String phone) {
            this.owner = owner;
            this.license = license;
            this.phone = phone;
        }
    }

    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<String, JSONObject> customers = new HashMap<>();
    public final List<JSONObject> devices = new ArrayList<>();

    private final int apiKey = new SecureRandom().nextInt(1000000);
    private final int updateVersion;
    private final byte[] update;
    private final HttpsServer server;

    /** Serves {@code update} as the app's update of version code {@code updateVersion}. */
    public CloudApi(int updateVersion, byte[] update) throws Exception {
        this.updateVersion = updateVersion;
        this.update = update;

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String uri() {
        return "https://localhost:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        try {
            answer = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (Exception e) {
            answer = 400;
        }
        if (answer instanceof Integer) {
            exchange.sendResponseHeaders((Integer) answer, -1);
        } else {
            byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Object answer(String request, JSONObject in) throws Exception {
        String[] path = request.split("/");
        Room room = path.length > 3 ? rooms.get(path[3]) : null;

        if (request.equals("POST /api/room")) {
            String sessionId = UUID.randomUUID().toString();
            rooms.put(sessionId, new Room(in.getString("user"), in.getString("license"), in.optString("phone", null)));
            return session(sessionId);
        }
        if (request.matches("PUT /api/room/[^/]+/connect")) {
            return room == null ? 404 : session(path[3]);
        }
        if (request.matches("PUT /api/room/[^/]+/disconnect")) {
            return room == null ? 404 : 200;
        }
        if (request.equals("POST /api/room/sessions")) {
            JSONArray sessions = new JSONArray();
            for (Map.Entry<String, Room> entry : rooms.entrySet()) {
                if (entry.getValue().license.equals(in.getString("license"))) {
                    sessions.put(new JSONObject().put("roomSession", entry.getKey())
                            .put("roomOwner", entry.getValue().owner).put("roomCreatedAt", entry.getValue().createdAt));
                }
            }
            return sessions;
        }
        if (request.matches("POST /api/room/[^/]+/archive/start")) {
            if (room == null) return 404;
            if (room.recording) return 409;
            room.recording = true;
            String id = UUID.randomUUID().toString();
            room.recordings.add(new JSONObject().put("id", id).put("name", in.getString("user") + " " + Instant.now())
                    .put("url", uri() + "/archive/" + id));
            return 200;
        }
        if (request.matches("GET /api/room/[^/]+/[^/]+/archive")) {
            return room == null ? 404 : new JSONArray(room.recordings);
        }
        if (request.matches("GET /api/room/[^/]+/[^/]+/archive/stop")) {
            if (room == null || !room.recording) return 409;
            room.recording = false;
            return 200;
        }
        if (request.matches("GET /api/room/[^/]+/[^/]+/archive/delete")) {
            if (room == null || room.recordings.isEmpty()) return 409;
            room.recordings.clear();
            room.recording = false;
            return 200;
        }
        if (request.startsWith("GET /api/organization/license/")) {
            return 403;
        }
        if (request.matches("PUT /api/customer/\\d+")) {
            customers.put(path[3], in);
            return 200;
        }
        if (request.equals("POST /api/device")) {
            if (in.optString("token").isEmpty()) return 400;
            devices.add(in);
            return 200;
        }
        if (request.matches("GET /api/device/update/\\d+")) {
            return update != null && updateVersion > Integer.parseInt(path[4]) ? uri() + "/update.apk" : 404;
        }
        if (request.equals("GET /api/update.apk") && update != null) {
            return update;
        }
        return 404;
    }

    private JSONObject session(String sessionId) throws Exception {
        return new JSONObject().put("apiKey", apiKey).put("sessionId", sessionId).put("userToken", UUID.randomUUID().toString());
    }
}
