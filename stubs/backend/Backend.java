// Stand-in for the servers the program calls (config and media hosts, the in-house ads backend, geo-IP), which
// can't be had here: an HTTP server on the loopback address. GET serves the files of its folder, /geoip answers
// the country it is set to, and every request is printed with its body. The "backend" setting (a system
// property) holds its address, so the code's fixed addresses are pointed at it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Backend {
    private static String country = "US";

    /** Serves the folder on the port (0 for any free one) and points the "backend" setting at it. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(folder.getCanonicalFile(), exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("backend", address);
        System.out.println("backend: serving " + folder + " at " + address);
        return server;
    }

    /** The country that the geo-IP lookup answers. */
    public static void setCountry(String countryCode) {
        country = countryCode;
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (body.isEmpty() ? "" : " " + URLDecoder.decode(body, "UTF-8")));
        if (path.equals("/geoip")) {
            send(exchange, 200, ("{\"countryCode\":\"" + country + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(folder, path).getCanonicalFile();
            boolean inside = file.getPath().startsWith(folder.getPath() + File.separator);
            if (inside && file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
            else send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
