/*
 * Stand-in for the SDK's server (a game's server, not rebuilt). A small HTTP server that keeps
 * accounts in memory and answers the SDK's calls in the JSON shapes its screens read. It runs
 * alone (main, port as the argument) or is started by tests. The client settings the SDK loads
 * are the public "settings" object, which a run may change. Payment settings go out sealed with
 * the key the payment screen opens them with; a payment is confirmed when the billing stand-in's
 * signature holds. Under /stat/ it also stands in for the game's statistics server, keeping the
 * reports in order.
 */
package server;

import com.android.vending.billing.PurchaseSignature;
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
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SdkServer {
    public final JSONObject settings = new JSONObject();
    /** Tracked events, in order, as "key params". */
    public final List<String> events = new ArrayList<>();
    /** Confirmed payments, in order, as "productId target". */
    public final List<String> payments = new ArrayList<>();
    /** Statistics reports, in order, as "report key=value ..." with the keys sorted. */
    public final List<String> reports = new ArrayList<>();
    /** Receipts the SDK logged, in order, as their purchase data. */
    public final List<String> receipts = new ArrayList<>();
    private static final String PAYMENT_KEY = "OGZlZjM1MDU5MzI3NjkwNGIyM2U0ODU0ZTgwZWYyMDM=";
    private final JSONArray packages = new JSONArray();
    private final List<String> purchaseTokens = new ArrayList<>();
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
            settings.put("float_menu", new JSONArray()
                    .put(new JSONObject().put("type", "pr").put("title", "Tài khoản").put("link", "").put("icon", ""))
                    .put(new JSONObject().put("type", "ng").put("title", "Nạp tiền").put("link", "").put("icon", ""))
                    .put(new JSONObject().put("type", "fp").put("title", "Fanpage")
                            .put("link", "https://support.vendor.example/fanpage").put("icon", ""))
                    .put(new JSONObject().put("type", "lo").put("title", "Đăng xuất").put("link", "").put("icon", "")));
            String[][] items = {{"gem_50", "50 Kim cương", "22000", "22.000 VND"},
                    {"gem_120", "120 Kim cương", "49000", "49.000 VND"}, {"gem_300", "300 Kim cương", "109000", "109.000 VND"}};
            for (String[] item : items) {
                packages.put(new JSONObject().put("package_id", "com.selrifen.v5." + item[0]).put("name", item[1])
                        .put("amount", item[2]).put("price", item[3]).put("icon", ""));
            }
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
        if (path.startsWith("/stat/")) {
            StringBuilder report = new StringBuilder(path.substring("/stat/".length()));
            for (Map.Entry<String, String> param : new TreeMap<>(p).entrySet()) {
                report.append(' ').append(param.getKey()).append('=').append(param.getValue());
            }
            reports.add(report.toString());
            System.out.println("statistics: " + report);
            return new JSONObject().put("code", 0);
        }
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
            case "/user/info": {
                Account account = byToken.get(p.getOrDefault("access_token", ""));
                if (account == null) {
                    return error(7, "Phiên đăng nhập đã hết hạn");
                }
                return ok("").put("data", user(account).put("phone", account.phone)
                        .put("fullname", account.username).put("avatar", ""));
            }
            case "/user/update":
                return update(byToken.get(p.getOrDefault("access_token", "")), new JSONObject(p.getOrDefault("data", "{}")),
                        p.get("old_password"));
            case "/payment/config":
                return new JSONObject().put("errorCode", 0).put("message", "")
                        .put("data", seal(new JSONObject().put("packages", packages).toString()));
            case "/payment/confirm":
                return confirm(p.get("data"), p.get("signature"), p.getOrDefault("target", ""));
            case "/payment/log_receipt":
                receipts.add(p.get("data"));
                return new JSONObject().put("errorCode", 0).put("message", "");
            default:
                return null;
        }
    }

    private JSONObject update(Account account, JSONObject data, String oldPassword) throws JSONException {
        if (account == null) {
            return error(7, "Phiên đăng nhập đã hết hạn");
        }
        String username = data.optString("username", account.username);
        if (!username.equals(account.username) && accounts.containsKey(username)) {
            return error(5, "Tên đăng nhập đã tồn tại");
        }
        if (data.has("password") && !account.requireUpdatePassword && !account.password.equals(oldPassword)) {
            return error(6, "Mật khẩu cũ không đúng");
        }
        accounts.remove(account.username);
        account.username = username;
        accounts.put(username, account);
        account.email = data.optString("email", account.email);
        if (data.has("password")) {
            account.password = data.getString("password");
            account.requireUpdatePassword = false;
        }
        return ok("Cập nhật thành công");
    }

    private JSONObject confirm(String data, String signature, String target) throws JSONException {
        if (!PurchaseSignature.verify(data, signature)) {
            return new JSONObject().put("errorCode", 2).put("message", "Chữ ký giao dịch không hợp lệ");
        }
        JSONObject purchase = new JSONObject(data);
        String token = purchase.getString("purchaseToken");
        if (purchaseTokens.contains(token)) {
            return new JSONObject().put("errorCode", 3).put("message", "Giao dịch đã được xác nhận");
        }
        purchaseTokens.add(token);
        payments.add(purchase.getString("productId") + " " + target);
        return new JSONObject().put("errorCode", 0).put("message", "Giao dịch thành công");
    }

    /** AES/CBC under the payment key: Base64 of the IV and the cipher text. */
    private static String seal(String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(PAYMENT_KEY), "AES"),
                    new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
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
        String phone = "";
        boolean requireUpdatePassword;

        Account(String id, String username, String password, String email) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.email = email;
        }
    }
}
