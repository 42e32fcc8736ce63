/*
 * Stand-in for the sign-in (OAuth) server, which is not part of this project. An HTTPS server on
 * 127.0.0.1:443 for both the REAL and the ALPHA host names (stubs/hosts points them here; its key
 * is the PKCS12 store that the build makes, named by -Dstubs.keystore):
 *  - authorize: without "login", a sign-in form; with it, a redirect to the client's callback
 *    carrying a code issued for that login;
 *  - accesstoken: a POST that exchanges an issued code, once, for a token (400 otherwise);
 *  - welcome: the account of a token as JSON (displayName, accid, id, ticket; 401 otherwise).
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Requests under /oauth2/ pass through handle to respond, which merges query and form body into
 * one map and dispatches on the path. A client must call authorize, then accesstoken, then
 * welcome: each step looks up the secret made by the step before in the in-memory maps. A code is
 * removed when it is exchanged, while a token stays valid until the process ends. Each new login
 * gets the next number as its id, starting at 1.
 */
public final class SignInServer implements HttpHandler {
    private static final String CALLBACK = "https://oauth.ixrorio.co.jp/oauth2/redirect.nhn";
    private static SignInServer running;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> loginByCode = new ConcurrentHashMap<>();
    private final Map<String, String> loginByToken = new ConcurrentHashMap<>();
    private final Map<String, Integer> idByLogin = new ConcurrentHashMap<>();

    /** Starts the server once; later calls give the running one. */
    public static synchronized SignInServer start() throws Exception {
        if (running == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            running = new SignInServer();
            server.createContext("/oauth2/", running);
            server.start();
        }
        return running;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws IOException, org.json.JSONException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(body));
        String path = exchange.getRequestURI().getPath();
        System.out.println("SignInServer: " + exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("Host") + path + " " + params.keySet());
        if (path.equals("/oauth2/authorize.nhn")) {
            String login = params.get("login");
            if (login == null || login.isEmpty() || params.get("client_id") == null) {
                answer(exchange, 200, "text/html", "<html><body><form action=\"authorize.nhn\">"
                        + "<input type=\"hidden\" name=\"response_type\" value=\"code\">"
                        + "<input type=\"hidden\" name=\"client_id\" value=\"" + params.get("client_id") + "\">"
                        + "<input name=\"login\"><input type=\"submit\"></form></body></html>");
                return;
            }
            String code = newSecret();
            loginByCode.put(params.get("client_id") + " " + code, login);
            // The redirect always goes to the fixed CALLBACK and carries no state parameter,
            // whereas under OAuth 2.0 a state sent by the client must come back in this redirect.
            exchange.getResponseHeaders().add("Location", CALLBACK + "?code=" + code);
            answer(exchange, 302, "text/plain", "");
        } else if (path.equals("/oauth2/accesstoken.nhn") && exchange.getRequestMethod().equals("POST")) {
            // Any non-empty client_secret is accepted here, whereas an OAuth 2.0 server
            // authenticates a confidential client by checking its secret.
            String login = "authorization_code".equals(params.get("grant_type")) && CALLBACK.equals(params.get("redirect_uri"))
                    && params.get("client_secret") != null && !params.get("client_secret").isEmpty()
                    ? loginByCode.remove(params.get("client_id") + " " + params.get("code")) : null;
            if (login == null) {
                answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = newSecret();
            loginByToken.put(token, login);
            // The answer holds only access_token, whereas OAuth 2.0 also requires token_type in a
            // token response.
            answer(exchange, 200, "application/json", new JSONObject().put("access_token", token).toString());
        } else if (path.equals("/oauth2/welcome.nhn")) {
            String login = params.get("oauth_token") == null ? null : loginByToken.get(params.get("oauth_token"));
            if (login == null) {
                answer(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
                return;
            }
            int id = idByLogin.computeIfAbsent(login, l -> idByLogin.size() + 1);
            answer(exchange, 200, "application/json", new JSONObject().put("displayName", login)
                    .put("accid", "acc" + id).put("id", String.valueOf(id)).put("ticket", newSecret()).toString());
        } else {
            answer(exchange, 404, "text/plain", "not found");
        }
    }

    private String newSecret() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
