// Stand-in for the servers the program calls (config and media hosts, the in-house ads backend, geo-IP, the
// Crackle SDK's servers, the Tormera SDK's manifest, analytics and MMP tracker endpoints and its ads' trackers),
// which can't be had here: an HTTP server on the loopback address. GET serves the files of its folder (one
// asked for with ?delay=MS that late), /geoip answers the country it is set to, the Crackle ad-unit map is the folder's crackle/config.json encrypted as the
// SDK decrypts it, the Crackle RTB bid endpoint answers the bids of the folder's rtb/ files, /track/... answers
// trackers, the Tormera manifest is the folder's tormera/manifest.json, posts are answered with an ok, and every
// request is printed with its body (a gzip body unzipped, and decrypted when the RTB SDK encrypted it). The
// "backend" setting (a system property) holds its address, so the code's fixed addresses are pointed at it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tech.jalvalor.core_sdk.BuildConfig;

public class Backend {
    private static String country = "US";
    /** The key the Crackle RTB SDK encrypts its bid requests and logs with, and decrypts the bids with. */
    private static final byte[] RTB_KEY = "abcdefghijklmnop".getBytes(StandardCharsets.UTF_8);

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
        byte[] raw = exchange.getRequestBody().readAllBytes();
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        String body = gzip ? rtbOpened(raw) : new String(raw, StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (body.isEmpty() ? "" : " " + (gzip ? body : URLDecoder.decode(body, "UTF-8"))));
        if (path.equals("/getBid/v4")) {
            byte[] bids = rtbBids(folder, body);
            if (bids == null) send(exchange, 204, new byte[0]);
            else send(exchange, 200, rtbSealed(bids));
        } else if (path.startsWith("/track/")) {
            send(exchange, 204, new byte[0]);
        } else if (path.equals("/user-module/v5/getAppIdAdUnitsMap")) {
            File config = new File(folder, "crackle/config.json");
            if (config.isFile()) send(exchange, 200, crackleEncrypted(Files.readAllBytes(config.toPath())));
            else send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/v1/manifest/")) {
            File manifest = new File(folder, "tormera/manifest.json");
            if (manifest.isFile()) send(exchange, 200, Files.readAllBytes(manifest.toPath()));
            else send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/geoip")) {
            send(exchange, 200, ("{\"countryCode\":\"" + country + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(folder, path).getCanonicalFile();
            boolean inside = file.getPath().startsWith(folder.getPath() + File.separator);
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.startsWith("delay=")) pause(Long.parseLong(query.substring(6)));
            if (inside && file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
            else send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A file asked for with ?delay=MS is answered that late, as a slow server answers. */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The Crackle config protocol: AES-GCM (128-bit tag) under the key the SDK builds from its secret (the first 32
     * hex digits of the secret's SHA-256), sent as the Base64 of a 12-byte IV followed by the Base64 cipher text.
     */
    static byte[] crackleEncrypted(byte[] plain) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(BuildConfig.SECRET_KEY.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                    new GCMParameterSpec(128, iv));
            Base64.Encoder base64 = Base64.getEncoder();
            return (base64.encodeToString(iv) + base64.encodeToString(cipher.doFinal(plain))).getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The Crackle RTB bid exchange: the bid for the request's placement (imp.tagId) is the folder's rtb/TAGID.json,
     * a bid as the SDK reads it (price, adm, creativeType, impressionTracker, clickTracker, expiryTime, ...), whose
     * "admFile" names a file of the folder that becomes its markup (adm), or a JSON array of such bids, answered in
     * its order. No file, or no price at or above the request's floor (imp.bidFloor): no bid. The answer is the JSON
     * list of the bids at or above the floor.
     */
    static byte[] rtbBids(File folder, String request) throws IOException {
        try {
            JSONObject imp = new JSONObject(request).getJSONObject("imp");
            File file = new File(folder, "rtb/" + imp.getString("tagId") + ".json");
            if (!file.isFile()) return null;
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            JSONArray given = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
            JSONArray bids = new JSONArray();
            for (int i = 0; i < given.length(); i++) {
                JSONObject bid = given.getJSONObject(i);
                if (bid.optDouble("price", 0) < imp.optDouble("bidFloor", 0)) continue;
                String admFile = (String) bid.remove("admFile");
                if (admFile != null) bid.put("adm", new String(Files.readAllBytes(new File(folder, admFile).toPath()), StandardCharsets.UTF_8));
                bids.put(bid);
            }
            return bids.length() == 0 ? null : bids.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException("not a bid request: " + e.getMessage(), e);
        }
    }

    /**
     * A body the Crackle RTB SDK sent: gzip of the URL-safe Base64 of a 12-byte IV and the AES-GCM cipher text
     * (under the SDK's fixed key), or gzip of the plain text when it does not encrypt.
     */
    static String rtbOpened(byte[] body) throws IOException {
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
        try {
            byte[] sealed = Base64.getUrlDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(RTB_KEY, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
            return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return text;
        }
    }

    /** An answer as the Crackle RTB SDK decrypts it: sealed and zipped the way it seals and zips its requests. */
    static byte[] rtbSealed(byte[] plain) throws IOException {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(RTB_KEY, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] all = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(sealed, 0, all, iv.length, sealed.length);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(Base64.getUrlEncoder().withoutPadding().encode(all));
            }
            return zipped.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (status == 204) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
