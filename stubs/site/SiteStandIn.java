/*
 * Stand-in for the dating site, a sign-in service that can't be had here. It serves the three
 * addresses that the app calls over HTTPS on 127.0.0.1:443 and computes each answer from what it is
 * sent; accounts live in memory. The tests start it from inside a test, so that it takes the same
 * TLS provider as the app's requests; stubs/hosts points the site's names at this machine, and the
 * certificate that the build makes (target/site.p12, the tests' trust store) is its key store.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SiteStandIn {

    /** Login or display name → the account's fields: "password" for those that log in, the sent parameters for those that registered. */
    public static final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();

    private static final String TERMS = "<html><head><style>p { color: #333; }</style></head><body>"
            + "<h1>Conditions générales d'utilisation</h1><p>Le site est réservé aux personnes majeures.</p></body></html>";
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", SiteStandIn::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), type = "application/json", body;
        int status = 200;
        try {
            if (path.equals("/ws/cgu/index")) {
                type = "text/html; charset=UTF-8";
                body = TERMS;
            } else if (path.equals("/ws/public/auth")) {
                body = auth(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                if (body == null) {
                    status = 401;
                    body = "{}";
                }
            } else if (path.equals("/tool-register-form/register")) {
                body = register(query(exchange.getRequestURI().getRawQuery()));
            } else {
                status = 404;
                body = "{}";
            }
        } catch (Exception e) {
            status = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The answer to a login, or null for an unknown login or a wrong password. */
    private static String auth(JSONObject request) throws Exception {
        String login = request.optString("login"), password = request.optString("password");
        if (login.isEmpty() || password.isEmpty()) {
            return new JSONObject().put("success", false).toString();
        }
        Map<String, String> account = accounts.get(login);
        if (account == null || !password.equals(account.get("password"))) {
            return null;
        }
        return new JSONObject().put("success", true).put("jwt", token(login)).toString();
    }

    private static String register(Map<String, String> params) throws Exception {
        Map<String, String> errors = new LinkedHashMap<>();
        String name = params.getOrDefault("params[displayName]", "");
        String gender = params.getOrDefault("params[gender-select]", "0");
        if (name.isEmpty()) {
            errors.put("displayName", "Le pseudo est obligatoire.");
        } else if (accounts.containsKey(name)) {
            errors.put("displayName", "Ce pseudo est déjà pris.");
        }
        if (!params.getOrDefault("params[email]", "").contains("@")) {
            errors.put("email", "L'adresse email n'est pas valide.");
        }
        if (gender.equals("0")) {
            errors.put("gender-select", "Choisissez un genre.");
        }
        if (!params.containsKey("params[bornDate]") || gender.equals("3") && !params.containsKey("params[bornDateRelationship]")) {
            errors.put("bornDate", "La date de naissance est obligatoire.");
        }
        if (!errors.isEmpty()) {
            return new JSONObject().put("errors", new JSONObject(errors)).toString();
        }
        accounts.put(name, params);
        return new JSONObject().put("location", "https://m.dating.example/f/logingateway/redirect/?jwt=" + token(name)).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** A token made for the account: its name and the time, URL-safe. */
    private static String token(String account) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((account + ":" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
    }
}
