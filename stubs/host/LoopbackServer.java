// Stand-in for the servers the app reaches by URL, on a loopback HTTP server (JDK HttpServer, 127.0.0.1, free port):
//  - the umbrella release API that commands the stands: GET /v2/release-umbrella?standId=<id> answers from the
//    stand's document stands/<id> in the Firestore stand-in (the stand itself is not changed);
//  - the document host: GET /terms.pdf and /privacy-policy.pdf serve stubs/docs/*.pdf (relative to the working dir).
// Anything else is 404.
package host;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LoopbackServer {
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    /** "http://127.0.0.1:<port>", once started. */
    public String getBaseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/v2/release-umbrella")) {
            reply(ex, 200, "application/json", release(query(ex, "standId")).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/terms.pdf") || path.equals("/privacy-policy.pdf")) {
            reply(ex, 200, "application/pdf", Files.readAllBytes(Paths.get("stubs/docs" + path)));
        } else {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String release(String standId) {
        DocumentSnapshot stand = standId == null ? null
                : FirebaseFirestore.getInstance().collection("stands").document(standId).get().getResult();
        if (stand == null || !stand.exists() || !Boolean.TRUE.equals(stand.get("isOnline"))) return "{\"error\":\"timeout\"}";
        int umbrellas = number(stand.get("availableUmbrellas")), empty = number(stand.get("emptyBays"));
        if (umbrellas <= 0) return "{\"error\":\"no_available_umbrella\"}";
        // the bays hold umbrellas from bay 1 up; the one to take is the last occupied bay
        return "{\"status\":\"ok\",\"size\":" + (umbrellas + empty) + ",\"visualBay\":" + umbrellas + "}";
    }

    private static int number(Object value) { return value instanceof Number ? ((Number) value).intValue() : 0; }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getQuery();
        if (q != null) for (String pair : q.split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
