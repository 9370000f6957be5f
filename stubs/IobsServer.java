/*
 * Stand-in for the IOBS storage service, which can't be had here: for tests and tries on this
 * machine only. It keeps objects in memory, on a loopback port, and checks the SDK's upload tokens
 * and signed URLs with the keys it was started with.
 *
 * Start by hand: java stubs/IobsServer.java PORT ACCESS_KEY SECRET_KEY [PRIVATE_BUCKET...]
 *
 * POST /upload                  multipart form: token, bucket, key, file[, persistentOps, persistentNotifyUrl]
 * GET  /download/BUCKET/KEY     [?attname=NAME][&e=DEADLINE&token=AK:SIGN], signed for a private bucket
 * GET  /delete/BUCKET/KEY       ?e=DEADLINE&token=AK:SIGN
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class IobsServer implements HttpHandler {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final String accessKey;
    private final String secretKey;
    private final Set<String> privateBuckets;

    private IobsServer(String accessKey, String secretKey, String... privateBuckets) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.privateBuckets = new HashSet<String>(Arrays.asList(privateBuckets));
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
        System.out.println("IOBS stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts a server on the loopback port; port 0 takes a free one.
     */
    public static HttpServer start(int port, String accessKey, String secretKey, String... privateBuckets) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new IobsServer(accessKey, secretKey, privateBuckets));
        server.start();
        return server;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.equals("/upload") && ex.getRequestMethod().equals("POST")) {
                upload(ex);
                return;
            }
            String[] route = path.split("/", 4);
            if (route.length < 4) {
                reply(ex, 404, "no such route");
            } else if (route[1].equals("download")) {
                download(ex, decode(route[2]), decode(route[3]));
            } else if (route[1].equals("delete")) {
                delete(ex, decode(route[2]), decode(route[3]));
            } else {
                reply(ex, 404, "no such route");
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, byte[]> form = parseMultipart(ex);
        String bucket = text(form.get("bucket"));
        String key = text(form.get("key"));
        byte[] data = form.get("file");
        if (!upTokenValid(text(form.get("token")), bucket, key)) {
            reply(ex, 401, "bad or expired token");
        } else if (data == null) {
            reply(ex, 400, "no file");
        } else {
            objects.put(bucket + ":" + key, data);
            reply(ex, 200, "{\"bucket\":" + json(bucket) + ",\"key\":" + json(key) + ",\"size\":" + data.length
                    + ",\"persistentOps\":" + json(text(form.get("persistentOps")))
                    + ",\"persistentNotifyUrl\":" + json(text(form.get("persistentNotifyUrl"))) + "}");
        }
    }

    private void download(HttpExchange ex, String bucket, String key) throws IOException {
        boolean hasToken = requestUrl(ex).contains("&token=");
        if ((hasToken || privateBuckets.contains(bucket)) && !signedUrlValid(ex)) {
            reply(ex, 401, "bad or expired token");
            return;
        }
        byte[] data = objects.get(bucket + ":" + key);
        if (data == null) {
            reply(ex, 404, "no such object: " + bucket + ":" + key);
            return;
        }
        String attname = queryParam(ex, "attname");
        if (attname != null) {
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + attname + "\"");
        }
        reply(ex, 200, data);
    }

    private void delete(HttpExchange ex, String bucket, String key) throws IOException {
        if (!signedUrlValid(ex)) {
            reply(ex, 401, "bad or expired token");
        } else if (objects.remove(bucket + ":" + key) == null) {
            reply(ex, 404, "no such object: " + bucket + ":" + key);
        } else {
            reply(ex, 200, "deleted");
        }
    }

    /**
     * The whole URL as the client sent it, with the host it was sent to; a signature covers
     * what stands before &token=.
     */
    private static String requestUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
    }

    /**
     * Whether the URL ends in e=DEADLINE&token=AK:SIGN, signed with this server's keys and not past.
     */
    private boolean signedUrlValid(HttpExchange ex) {
        String url = requestUrl(ex);
        int token = url.lastIndexOf("&token=");
        if (token < 0) {
            return false;
        }
        String signed = url.substring(0, token);
        try {
            long deadline = Long.parseLong(signed.substring(signed.lastIndexOf("e=") + 2));
            return deadline >= now() && sign(signed).equals(url.substring(token + 7));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Whether the upload token is AK:SIGN:POLICY with a valid signature over POLICY, whose
     * decoded DEADLINE:BUCKET:KEY is not past and names this bucket and key.
     */
    private boolean upTokenValid(String token, String bucket, String key) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !sign(parts[2]).equals(parts[0] + ":" + parts[1])) {
            return false;
        }
        String[] policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8).split(":", 2);
        return Long.parseLong(policy[0]) >= now() && policy[1].equals(bucket + ":" + key);
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return accessKey + ":" + Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The parts of a multipart/form-data body by field name, each as its raw bytes.
     */
    private static Map<String, byte[]> parseMultipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.replaceAll(".*boundary=([^;]+).*", "$1");
        // ISO-8859-1 maps each byte to one char, so the parts go back to bytes unchanged.
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headEnd < 0 || name < 0 || name > headEnd) {
                continue;
            }
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            parts.put(field, part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String queryParam(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return decode(pair.substring(name.length() + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(byte[] field) {
        return field == null ? null : new String(field, StandardCharsets.UTF_8);
    }

    private static String json(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
