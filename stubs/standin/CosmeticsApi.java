package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Stand-in for Evade's cosmetics API on loopback: checks a grant's partner and signature, and grants each item once. */
public final class CosmeticsApi {
    private final HttpServer http;
    private final String partnerId;
    private final String key;
    private final Map<String, Set<String>> owned = new ConcurrentHashMap<>();

    public CosmeticsApi(int port, String partnerId, String key) throws IOException {
        this.partnerId = partnerId;
        this.key = key;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/partner/grant", this::grant);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void grant(HttpExchange ex) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var h = ex.getRequestHeaders();
        JsonObject out = new JsonObject();
        int status = 200;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sig = HexFormat.of().formatHex(mac.doFinal((partnerId + "\n" + h.getFirst("x-evade-timestamp") + "\n" + raw).getBytes(StandardCharsets.UTF_8)));
            if (!partnerId.equals(h.getFirst("x-evade-partner"))) { status = 403; out.addProperty("error", "Unknown partner"); }
            else if (!sig.equals(h.getFirst("x-evade-signature"))) { status = 401; out.addProperty("error", "Bad signature"); }
            else {
                JsonObject body = JsonParser.parseString(raw).getAsJsonObject();
                String item = body.get("item").getAsString();
                out.addProperty("granted", owned.computeIfAbsent(body.get("uuid").getAsString(), k -> ConcurrentHashMap.newKeySet()).add(item));
            }
        } catch (Exception e) {
            status = 400;
            out.addProperty("error", "Bad request");
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        try (ex) { ex.getResponseBody().write(b); }
    }
}
