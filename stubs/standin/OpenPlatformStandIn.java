/*
 * Stand-in for the vendor's open platform (the hosts that CustomHttpURL posts to resolve nowhere here).
 * A small HTTP server on the JDK's com.sun.net.httpserver that answers platform/token, platform/userRegister
 * and platform/getDeviceList from the apps and owners' devices that its starter gives it. Reach it through
 * the JVM's http.proxyHost / http.proxyPort, so that the library's URLs stay as written.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenPlatformStandIn {
    private final Map<String, String> secrets = new HashMap<>();          // appid -> secret
    private final Map<String, List<JSONObject>> owners = new HashMap<>(); // owner's phone -> devices
    private final Map<String, String> tokens = new HashMap<>();           // access_token -> appid
    private final Map<String, String> users = new HashMap<>();            // owner's phone + user's phone -> tqUid
    private final Map<String, String> userOwners = new HashMap<>();       // tqUid -> owner's phone
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    public synchronized OpenPlatformStandIn addApp(String appid, String secret) {
        secrets.put(appid, secret);
        return this;
    }

    public synchronized OpenPlatformStandIn addDevice(String ownerPhone, String type, String mac, String deviceId, String deviceName) {
        try {
            owners.computeIfAbsent(ownerPhone, k -> new ArrayList<>()).add(new JSONObject()
                    .put("MAC_Addr", mac).put("deviceId", deviceId).put("deviceName", deviceName).put("type", type));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** Starts on 127.0.0.1 and points the JVM's HTTP proxy at it. */
    public OpenPlatformStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/OpenPlatform/platform/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** How many requests it has answered. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            JSONArray list = null;
            synchronized (this) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    list = null;
                } else if (path.endsWith("/platform/token")) {
                    list = token(form);
                } else if (path.endsWith("/platform/userRegister")) {
                    list = userRegister(form);
                } else if (path.endsWith("/platform/getDeviceList")) {
                    list = deviceList(form);
                }
            }
            answer = null != list
                    ? new JSONObject().put("errcode", 1).put("data", new JSONObject().put("listDate", list)).toString()
                    : new JSONObject().put("errcode", 0).put("errmsg", "refused: " + path).toString();
        } catch (JSONException e) {
            answer = "{\"errcode\":0,\"errmsg\":\"server error\"}";
        }
        reply(exchange, answer);
    }

    private JSONArray token(Map<String, String> form) throws JSONException {
        String appid = form.get("appid");
        if (null == appid || !form.getOrDefault("secret", "").equals(secrets.get(appid))) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, appid);
        return new JSONArray().put(new JSONObject().put("access_token", token));
    }

    private JSONArray userRegister(Map<String, String> form) throws JSONException {
        String ownerPhone = form.get("ownerPhone");
        String userPhone = form.get("userPhone");
        if (!tokens.containsKey(form.get("access_token")) || !owners.containsKey(ownerPhone) || null == userPhone) {
            return null;
        }
        String tqUid = users.computeIfAbsent(ownerPhone + "/" + userPhone, k -> String.valueOf(100000 + users.size()));
        userOwners.put(tqUid, ownerPhone);
        return new JSONArray().put(new JSONObject().put("tqUid", tqUid));
    }

    private JSONArray deviceList(Map<String, String> form) {
        String ownerPhone = userOwners.get(form.get("tqUid"));
        if (null == ownerPhone) {
            return null;
        }
        JSONArray devices = new JSONArray();
        for (JSONObject device : owners.get(ownerPhone)) {
            if (device.optString("type").equals(form.get("type"))) {
                devices.put(device);
            }
        }
        return devices;
    }

    private void reply(HttpExchange exchange, String answer) throws IOException {
        requests.incrementAndGet();
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
