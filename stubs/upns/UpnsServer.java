// Stand-in for the UPNS push server, which can't be had here: one small HTTP server that answers
// the push library's JSON requests (ResultTask, ServerTask) from its own state — devices, users,
// groups, badges and messages — and publishes each sent message to its receivers' PSID topics on
// a real MQTT broker (Debian's mosquitto), whose address it hands out as the device's UPNS server.
// Start: java ... upns.UpnsServer <http port> <broker url>, e.g. 8480 tcp://127.0.0.1:1883
package upns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class UpnsServer {
    /** A registered device, known by its PSID (also its MQTT topic). */
    public static class Device {
        public String deviceId, cuid = "", cname = "", token = "", key;
        public int badge;
        public long aliveAt;
    }

    /** A sent message and what its receiver confirmed. */
    public static class Message {
        public String receiverPsid, text;
        public boolean received, read;
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> groups = new ConcurrentHashMap<>();
    public final Map<String, Message> messages = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private final String brokerUrl;
    private final HttpServer http;
    private MqttClient publisher;

    public UpnsServer(int port, String brokerUrl) throws IOException {
        this.brokerUrl = brokerUrl;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        UpnsServer server = new UpnsServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("UPNS server replacement on http://127.0.0.1:" + server.getPort() + ", broker " + args[1]);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        try {
            if (publisher != null) publisher.disconnect();
        } catch (MqttException ignored) {
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath(), req).toString();
        } catch (Exception e) {
            answer = "{\"RESULT_CODE\":\"400\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject result(String code) throws JSONException {
        return new JSONObject().put("RESULT_CODE", code);
    }

    private synchronized JSONObject answer(String path, JSONObject req) throws MqttException, JSONException {
        Device device = devices.get(req.optString("PSID"));
        switch (path) {
            case "/registerService":
            case "/registerServiceAndUser":
                device = register(req);
                if (path.endsWith("AndUser")) setUser(device, req);
                return result("200").put("UPNS_PSID", psidOf(device)).put("PUBLIC_KEY", device.key);
            case "/serverConfig":
                return device == null ? result("500") : result("200").put("UPNS_SERVER_URL", brokerUrl);
            case "/reconnectInfo":
                return result("200").put("UPNS_SERVER_URL", brokerUrl);
        }
        if (device == null) {
            return result("500").put("RESULT_MSG", "unknown device");
        }
        switch (path) {
            case "/isRegistered":
                return result("200");
            case "/unregisterService":
                devices.remove(req.getString("PSID"));
                return result("200");
            case "/registerUser":
                setUser(device, req);
                return result("200");
            case "/unregisterUser":
                device.cuid = "";
                device.cname = "";
                return result("200");
            case "/updateRegistration":
                device.token = req.optString("TOKEN");
                return result("200");
            case "/registerGroup":
                groups.computeIfAbsent(req.getString("GROUP_NAME"), g -> new HashSet<>()).add(device.cuid);
                return result("200");
            case "/unregisterGroup":
                Set<String> members = groups.get(req.getString("GROUP_NAME"));
                return result(members != null && members.remove(device.cuid) ? "200" : "404");
            case "/initBadgeNo":
                device.badge = req.optInt("BADGE_NO", 0);
                return result("200").put("BADGE_NO", String.valueOf(device.badge));
            case "/appAlive":
                device.aliveAt = System.currentTimeMillis();
                return result("200");
            case "/sendMessage":
                return send(req);
            case "/readConfirm":
            case "/receiveConfirm":
                Message message = messages.get(req.optString("MESSAGE_ID"));
                if (message == null) return result("404");
                if (path.equals("/readConfirm")) message.read = true; else message.received = true;
                return result("200");
        }
        return result("404").put("RESULT_MSG", "no such request " + path);
    }

    private Device register(JSONObject req) throws JSONException {
        String deviceId = req.getString("DEVICE_ID");
        for (Device d : devices.values()) {
            if (d.deviceId.equals(deviceId)) return d;
        }
        Device d = new Device();
        d.deviceId = deviceId;
        d.key = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().substring(0, 16).getBytes(StandardCharsets.UTF_8));
        devices.put("PS" + UUID.randomUUID().toString().replace("-", ""), d);
        return d;
    }

    private static void setUser(Device device, JSONObject req) {
        device.cuid = req.optString("CUID");
        device.cname = req.optString("CNAME");
    }

    private String psidOf(Device device) {
        return devices.entrySet().stream().filter(e -> e.getValue() == device).findFirst().get().getKey();
    }

    /** Publishes the message to each device of the receiving user, or of each member of the group. */
    private JSONObject send(JSONObject req) throws MqttException, JSONException {
        String receiver = req.getString("RECEIVER");
        Set<String> users = groups.getOrDefault(receiver, Set.of(receiver));
        List<String> psids = devices.entrySet().stream().filter(e -> users.contains(e.getValue().cuid))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        if (psids.isEmpty()) return result("404").put("RESULT_MSG", "no such receiver");
        if (publisher == null || !publisher.isConnected()) {
            publisher = new MqttClient(brokerUrl, "upns-server-" + UUID.randomUUID(), new MemoryPersistence());
            publisher.connect();
        }
        Map<String, String> ids = new HashMap<>();
        for (String psid : psids) {
            String id = String.valueOf(seq.incrementAndGet());
            Message m = new Message();
            m.receiverPsid = psid;
            m.text = req.getString("MESSAGE");
            messages.put(id, m);
            JSONObject payload = new JSONObject()
                    .put("aps", new JSONObject().put("alert", m.text))
                    .put("mps", new JSONObject().put("appid", req.optString("APP_ID")).put("seqno", id).put("sender", req.optString("CUID")));
            publisher.publish(psid, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
            ids.put(psid, id);
        }
        return result("200").put("MESSAGE_ID", String.join(",", ids.values()));
    }
}
