// Stand-in for the SDK's server, which can't be had here: it takes the threat report on loopback,
// decrypts and checks it, prints it and answers what the checks found.
// Run: java stubs/ThreatServer.java PORT USER_KEY SECRET_ID (port 0 takes a free one).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ThreatServer {

    // The SDK's report key (StringUtil.KEY).
    private static final byte[] KEY = "PriderexCaesarK1".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        String userKey = args[1];
        String secretId = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/rest/device/threatPerception", exchange -> {
            try {
                String report = decrypt(formField(exchange, "data"));
                String signature = md5("timestamp=" + field(report, "timestamp") + "&userId=" + field(report, "userId") + "&userKey=" + userKey);
                boolean appType = "android".equals(exchange.getRequestHeaders().getFirst("app-type"));
                boolean secret = secretId.equals(exchange.getRequestHeaders().getFirst("secretId"));
                boolean signed = signature.equals(field(report, "signature"));
                String checks = "{\"appType\":" + appType + ",\"secretId\":" + secret + ",\"signature\":" + signed + "}";
                System.out.println("report: " + report + "\nchecks: " + checks);
                answer(exchange, appType && secret && signed ? 200 : 403, checks);
            } catch (GeneralSecurityException | RuntimeException e) {
                answer(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static String formField(HttpExchange exchange, String name) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name) && parts.length == 2) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("no form field " + name);
    }

    private static String decrypt(String data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    // A top-level string field of the report, which the SDK writes with org.json.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String md5(String text) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
