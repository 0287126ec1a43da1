/*
 * Stand-in for the company's gateway server, which can't be had here. It answers every call that
 * the app makes (see README) from the data file beside it (gateway-data.json): devices with their
 * PINs and drivers, each driver's settings, the known parcels and the commands queued for a device.
 * It checks the key, keeps the events it is sent in memory, and keeps uploaded log files in a folder.
 *
 * Run: java -cp <app classpath> gateway.GatewayStub [port] [data file] [log folder]
 */
package gateway;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GatewayStub {
    private final JsonObject data;
    private final File logFolder;
    private final HttpServer server;
    /** Event id to the event, as sent by the app. */
    private final Map<Long, JsonObject> events = new LinkedHashMap<>();
    private long nextEventId = 1;

    public GatewayStub(int port, File dataFile, File logFolder) throws IOException {
        this.data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        this.logFolder = logFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/gateway/gateway-data.json");
        File logFolder = new File(args.length > 2 ? args[2] : "target/gateway-logs");
        GatewayStub stub = new GatewayStub(port, dataFile, logFolder);
        System.out.println("Gateway stand-in on http://localhost:" + stub.getPort() + " (data: " + dataFile + ", logs: " + logFolder + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), body(exchange));
        } catch (Exception e) {
            reply = result(1, "Bad request: " + e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, Map<String, String> query, byte[] body) throws IOException {
        if (!data.get("ApiKey").getAsString().equals(query.get("apikey")))
            return result(1, "Invalid key");
        String deviceId = query.get("deviceid");
        switch (path) {
            case "/cc/logs":
                return saveLog(body);
            case "/hc/authenticate": {
                JsonObject request = json(body).getAsJsonObject();
                JsonObject device = member(data, "Devices", request.get("DeviceId").getAsString());
                if (device == null || !device.get("Pin").getAsString().equals(request.get("Pin").getAsString()))
                    return result(1, "Unknown device or wrong PIN");
                JsonObject reply = result(0, "OK");
                reply.add("DriverId", device.get("DriverId"));
                reply.add("Username", device.get("Username"));
                reply.add("Id", device.get("Id"));
                reply.add("LatestAppVersion", data.get("LatestAppVersion"));
                return reply;
            }
            case "/hc/settings": {
                JsonElement driverId = json(body).getAsJsonObject().get("DriverId");
                JsonObject settings = driverId == null ? null : member(data, "Settings", driverId.getAsString());
                if (settings == null)
                    return result(1, "Unknown driver");
                return withData(settings);
            }
            case "/hc/shipments": {
                JsonObject found = new JsonObject();
                for (JsonElement cargoId : json(body).getAsJsonArray()) {
                    JsonObject parcel = member(data, "Parcels", cargoId.getAsString());
                    if (parcel != null)
                        found.add(cargoId.getAsString(), parcel);
                }
                return withData(found);
            }
            case "/hc/events": {
                JsonObject ids = new JsonObject();
                for (JsonElement event : json(body).getAsJsonArray()) {
                    long id = nextEventId++;
                    events.put(id, event.getAsJsonObject());
                    ids.addProperty(event.getAsJsonObject().get("FullCargoID").getAsString(), id);
                }
                return withData(ids);
            }
            case "/hc/confirm": {
                JsonObject confirmed = new JsonObject();
                for (JsonElement id : json(body).getAsJsonArray()) {
                    if (events.containsKey(id.getAsLong()))
                        confirmed.addProperty(id.getAsString(), "Confirmed " + Instant.now());
                }
                return withData(confirmed);
            }
            case "/hc/command": {
                JsonObject reply = result(0, "OK");
                JsonElement queue = data.has("Commands") ? data.getAsJsonObject("Commands").get(deviceId) : null;
                if (queue != null && queue.getAsJsonArray().size() > 0)
                    reply.add("Command", queue.getAsJsonArray().remove(0));
                return reply;
            }
            default:
                return result(1, "Unknown call " + path);
        }
    }

    /** Keeps the one file of a multipart/form-data upload under its own name. */
    private JsonObject saveLog(byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int nameStart = text.indexOf("filename=\"") + "filename=\"".length();
        String fileName = new File(text.substring(nameStart, text.indexOf('"', nameStart))).getName();
        int contentStart = text.indexOf("\r\n\r\n") + 4;
        int contentEnd = text.indexOf("\r\n" + boundary + "--", contentStart);
        logFolder.mkdirs();
        Files.write(new File(logFolder, fileName).toPath(), text.substring(contentStart, contentEnd).getBytes(StandardCharsets.ISO_8859_1));
        return result(0, "OK");
    }

    private static JsonObject member(JsonObject parent, String group, String key) {
        JsonElement members = parent.get(group);
        JsonElement member = members == null ? null : members.getAsJsonObject().get(key);
        return member == null ? null : member.getAsJsonObject();
    }

    private static JsonObject result(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject withData(JsonElement value) {
        JsonObject reply = result(0, "OK");
        reply.add("Data", value);
        return reply;
    }

    private static JsonElement json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null)
            return values;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The request body, gunzipped when the app sent it gzip'd. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
