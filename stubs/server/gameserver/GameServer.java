// Stand-in for the game's server, which is not rebuilt: a small HTTP server on 127.0.0.1 that
// answers the version check, the APK download and the login page. The app keeps its addresses on
// http://game.example and reaches it through the JVM's proxy settings (http.proxyHost/http.proxyPort).
// Settings, read at each request (system properties): server.version, the newest version (default
// 1.0.0, nothing newer than the app), and server.apk, the file sent as that version's APK.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class GameServer {

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sdk.php/Lingxiang/version", ex -> send(ex, 200, "{\"version\":\""
                + System.getProperty("server.version", "1.0.0") + "\",\"url\":\"http://game.example/download/game.apk\"}"));
        server.createContext("/download/", GameServer::download);
        server.createContext("/Lingxiang/index.html", GameServer::login);
        server.start();
        return server;
    }

    private static void download(HttpExchange ex) throws IOException {
        String apk = System.getProperty("server.apk");
        if (apk == null) {
            send(ex, 404, "");
        } else {
            send(ex, 200, Files.readAllBytes(Paths.get(apk)));
        }
    }

    private static void login(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String uid = query.getOrDefault("uid", "");
        String token = query.getOrDefault("token", "");
        if (uid.isEmpty() || token.isEmpty()) {
            send(ex, 200, "{\"code\":1,\"msg\":\"缺少uid或token\"}");
        } else {
            send(ex, 200, "{\"code\":0,\"data\":{\"url\":\"http://game.example/Lingxiang/game.html?uid="
                    + URLEncoder.encode(uid, StandardCharsets.UTF_8) + "&token="
                    + URLEncoder.encode(token, StandardCharsets.UTF_8) + "\"}}");
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
