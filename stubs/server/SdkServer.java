/*
 * Stand-in for the SDK's server (a game's server, not rebuilt). A small HTTP server that keeps
 * accounts in memory and answers the SDK's calls in the JSON shapes its screens read. It runs
 * alone (main, port as the argument) or is started by tests. The client settings the SDK loads
 * are the public "settings" object, which a run may change.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SdkServer {
    public final JSONObject settings = new JSONObject();
    /** Tracked events, in order, as "key params". */
    public final List<String> events = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byLinkedId = new HashMap<>();
    private final HttpServer http;
    private int nextId = 100001;

    private SdkServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        try {
            settings.put("age_warning", new JSONObject().put("status", true)
                    .put("message", "Trò chơi dành cho người từ 18 tuổi trở lên.").put("image", ""));
            settings.put("support", new JSONObject()
                    .put("forgot_password", "https://id.vendor.example/reset")
                    .put("fanpage", "https://support.vendor.example/fanpage")
                    .put("group", "https://support.vendor.example/group")
                    .put("payment", "https://support.vendor.example/payment"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SdkServer start(int port) throws IOException {
        SdkServer server = new SdkServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        start(port);
        System.out.println("SDK server stand-in on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JSONObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), params);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/user/login": {
                Account account = accounts.get(p.getOrDefault("username", ""));
                if (account == null || !account.password.equals(p.get("password"))) {
                    return error(1, "Tên đăng nhập hoặc mật khẩu không đúng");
                }
                return login(account);
            }
            case "/user/quick_login":
                return quickLogin(p.get("device_id"));
            case "/user/login_facebook":
                return socialLogin("fb:" + p.getOrDefault("fb_token", ""), "fb", "");
            case "/user/login_google": {
                String token = p.getOrDefault("google_token", "");
                if (!token.startsWith("ya29.")) {
                    return error(3, "Mã đăng nhập Google không hợp lệ");
                }
                String email = new String(Base64.getUrlDecoder().decode(token.substring(5)), StandardCharsets.UTF_8);
                return socialLogin("gg:" + email, "gg", email);
            }
            case "/user/register":
                return register(p.getOrDefault("username", ""), p.getOrDefault("password", ""),
                        p.getOrDefault("email", ""));
            case "/event/tracking":
                events.add(p.get("event_key") + " " + p.getOrDefault("event_params", ""));
                return ok("");
            case "/client/settings":
                return ok("").put("data", settings);
            default:
                return null;
        }
    }

    private JSONObject quickLogin(String deviceId) throws JSONException {
        if (deviceId == null || deviceId.isEmpty()) {
            return error(2, "Thiếu mã thiết bị");
        }
        Account account = byLinkedId.get("device:" + deviceId);
        int firstLogin = 0;
        if (account == null) {
            account = create("guest" + nextId, UUID.randomUUID().toString(), "");
            account.requireUpdatePassword = true;
            byLinkedId.put("device:" + deviceId, account);
            firstLogin = 1;
        }
        JSONObject user = user(account).put("require_update_password", account.requireUpdatePassword)
                .put("token", new JSONObject().put("access_token", newToken(account)));
        return ok("").put("first_login", firstLogin).put("data", new JSONArray().put(user));
    }

    private JSONObject socialLogin(String linkedId, String prefix, String email) throws JSONException {
        if (linkedId.endsWith(":")) {
            return error(3, "Thiếu mã đăng nhập");
        }
        Account account = byLinkedId.get(linkedId);
        if (account == null) {
            account = create(prefix + nextId, UUID.randomUUID().toString(), email);
            byLinkedId.put(linkedId, account);
        }
        return login(account);
    }

    public synchronized JSONObject register(String username, String password, String email) throws JSONException {
        if (username.isEmpty() || password.isEmpty() || email.isEmpty()) {
            return error(4, "Thiếu thông tin đăng ký");
        }
        if (accounts.containsKey(username)) {
            return error(5, "Tên đăng nhập đã tồn tại");
        }
        create(username, password, email);
        return ok("Đăng ký thành công").put("username", username);
    }

    private Account create(String username, String password, String email) {
        Account account = new Account(String.valueOf(nextId++), username, password, email);
        accounts.put(username, account);
        return account;
    }

    private String newToken(Account account) {
        String token = UUID.randomUUID().toString();
        byToken.put(token, account);
        return token;
    }

    private JSONObject login(Account account) throws JSONException {
        return ok("Đăng nhập thành công").put("data", user(account).put("access_token", newToken(account)));
    }

    private static JSONObject user(Account account) throws JSONException {
        return new JSONObject().put("user_id", account.id).put("username", account.username)
                .put("email", account.email);
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", true).put("error_code", 0).put("message", message);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", false).put("error_code", code).put("message", message);
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static class Account {
        final String id;
        String username;
        String password;
        String email;
        boolean requireUpdatePassword;

        Account(String id, String username, String password, String email) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.email = email;
        }
    }
}
