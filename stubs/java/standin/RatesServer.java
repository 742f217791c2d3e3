// Stand-in (stubs/) for the outside exchange-rate server the emerald rate fetches from; not that server.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers {@code GET <any path>?base=XXX} on 127.0.0.1 with {@code {"base":"XXX","rates":{...}}}:
 * units of each currency per unit of XXX, from the table in a data file (stubs/rates.json), whose
 * rates are per unit of its own base. An unknown base gets 404.
 * Run: {@code java -cp <gson jar> stubs/java/standin/RatesServer.java PORT [stubs/rates.json]}.
 */
public final class RatesServer {
    private RatesServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/rates.json"));
        System.out.println("Rates stand-in on http://127.0.0.1:" + s.getAddress().getPort() + "/latest");
    }

    /** Starts serving on the port (0 for any free one); stop it with {@code stop(0)}. */
    public static HttpServer start(int port, Path table) throws IOException {
        JsonObject file = new Gson().fromJson(Files.readString(table), JsonObject.class);
        Map<String, Double> perRef = new TreeMap<>();
        file.getAsJsonObject("rates").entrySet().forEach(e -> perRef.put(e.getKey(), e.getValue().getAsDouble()));
        perRef.put(file.get("base").getAsString(), 1.0);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String q = ex.getRequestURI().getQuery();
            String base = q != null && q.startsWith("base=") ? q.substring(5).toUpperCase(Locale.ROOT) : "";
            Double b = perRef.get(base);
            Map<String, Double> rates = new TreeMap<>();
            if (b != null) perRef.forEach((cur, r) -> { if (!cur.equals(base)) rates.put(cur, r / b); });
            byte[] body = (b == null ? "{\"message\":\"not found\"}"
                    : new Gson().toJson(new TreeMap<>(Map.of("base", base, "rates", rates)))).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(b == null ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
