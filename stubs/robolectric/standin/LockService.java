/*
 * Stand-in for the lock service: on 127.0.0.1, GET /ekeys?userId=... answers that user's e-keys
 * from a JSON file of the form {"userId": [keys]}; an unknown user has none.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LockService {

    public static HttpServer start(String dataFile) throws IOException {
        JsonElement users = JsonParser.parseString(Files.readString(Path.of(dataFile)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ekeys", exchange -> {
            JsonElement keys = null;
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("userId=")) {
                    keys = users.getAsJsonObject().get(URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8));
                }
            }
            byte[] body = (keys == null ? "[]" : keys.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
