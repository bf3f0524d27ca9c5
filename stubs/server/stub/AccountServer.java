/*
 * Serves the account and server-list requests over HTTP on loopback, with one instance per process
 * kept in a static field and all state in memory. reseed() drops sessions and codes and rebuilds
 * the accounts and the game, district and server map from tab-separated seed lines, and start()
 * calls it on every call. Each request's body and query string are merged into one form, which
 * answer() dispatches by path; paths it does not list go to session(), which first looks the token
 * up. send() stores a code under a key made of aid, purpose and phone, and takeCode() consumes it
 * on a match. phone/rebind is accepted only after phone/verify has recorded the bound number in
 * unbindChecked.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the account service (sign-in) and the game server list, which can't be had here.
 * One small HTTP server on loopback, its state in memory, seeded from stubs/server/seed.txt. Every
 * answer is computed from the request and the state: passwords, session tokens and codes are
 * checked. No message leaves this machine: a code "sent" to a phone or e-mail is kept here and
 * printed on the console, where a user or a test reads it.
 *
 * Requests: POST, form-encoded. Answers: JSON, {"code":0,...} when done, {"code":2} when the
 * session token is unknown, {"code":1,"msg":reason} otherwise.
 */
public class AccountServer {
    private static final String SEED = "stubs/server/seed.txt";
    private static AccountServer running;

    private static class Account {
        String aid, name, alias, password, phone, email;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    /** game -> district -> servers, each server {gameId, areaId, serverId, ip, serverName, areaName}. */
    private final Map<String, Map<String, List<Map<String, String>>>> games = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    /** code key (account and channel) -> code */
    private final Map<String, String> codes = new HashMap<>();
    /** address (phone or e-mail) -> last code sent to it */
    private final Map<String, String> sent = new HashMap<>();
    /** aid -> phone whose unbind code was checked */
    private final Map<String, String> unbindChecked = new HashMap<>();

    /** Starts the server on the loopback port, or gives the running one back to its seed. */
    public static synchronized AccountServer start(int port) throws IOException {
        if (running == null) {
            running = new AccountServer(port);
        }
        running.reseed();
        return running;
    }

    private AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                try {
                    answer = answer(exchange.getRequestURI().getPath().substring(1), form(exchange));
                } catch (RuntimeException e) {
                    answer = fail("请求错误：" + e.getMessage());
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.start();
    }

    /** Forgets every session and code and reads the seed again. */
    public synchronized void reseed() throws IOException {
        accounts.clear();
        games.clear();
        sessions.clear();
        codes.clear();
        sent.clear();
        unbindChecked.clear();
        for (String line : Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("account")) {
                Account account = new Account();
                account.aid = f[1];
                account.name = f[2];
                account.alias = f[3];
                account.password = f[4];
                account.phone = f[5];
                account.email = f[6];
                accounts.add(account);
            } else if (f[0].equals("district")) {
                district(f[1], f[2]);
            } else if (f[0].equals("server")) {
                Map<String, String> server = new LinkedHashMap<>();
                server.put("gameId", f[3]);
                server.put("areaId", f[4]);
                server.put("serverId", f[5]);
                server.put("ip", f[6]);
                server.put("serverName", f[7]);
                server.put("areaName", f[2]);
                district(f[1], f[2]).add(server);
            }
        }
    }

    private List<Map<String, String>> district(String game, String district) {
        if (!games.containsKey(game)) {
            games.put(game, new LinkedHashMap<String, List<Map<String, String>>>());
        }
        if (!games.get(game).containsKey(district)) {
            games.get(game).put(district, new ArrayList<Map<String, String>>());
        }
        return games.get(game).get(district);
    }

    /** The last code sent to a phone number or e-mail address, as printed on the console. */
    public synchronized String codeSentTo(String address) {
        return sent.get(address);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        String text = body.toString("UTF-8");
        if (exchange.getRequestURI().getRawQuery() != null) {
            text += "&" + exchange.getRequestURI().getRawQuery();
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\');
            }
            quoted.append(c < ' ' ? ' ' : c);
        }
        return quoted.append('"').toString();
    }

    private static String ok(String... pairs) {
        StringBuilder json = new StringBuilder("{\"code\":0");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            json.append(',').append(quote(pairs[i])).append(':').append(pairs[i + 1]);
        }
        return json.append('}').toString();
    }

    private static String fail(String reason) {
        return "{\"code\":1,\"msg\":" + quote(reason) + "}";
    }

    private static String list(Iterable<String> items) {
        StringBuilder json = new StringBuilder("[");
        for (String item : items) {
            json.append(json.length() > 1 ? "," : "").append(item);
        }
        return json.append(']').toString();
    }

    private static String accountJson(Account account) {
        return ok("aid", quote(account.aid), "name", quote(account.name), "alias", quote(account.alias));
    }

    private Account byName(String name) {
        for (Account account : accounts) {
            if (account.name.equalsIgnoreCase(name) || !account.alias.isEmpty() && account.alias.equalsIgnoreCase(name)) {
                return account;
            }
        }
        return null;
    }

    private void send(String key, String address) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(key, code);
        sent.put(address, code);
        System.out.println("[stand-in server] code for " + address + ": " + code);
    }

    /** A code is good once: it is gone after a right answer. */
    private boolean takeCode(String key, String code) {
        if (code != null && code.equals(codes.get(key))) {
            codes.remove(key);
            return true;
        }
        return false;
    }

    private synchronized String answer(String path, Map<String, String> q) {
        switch (path) {
            case "games": {
                List<String> names = new ArrayList<>();
                for (String game : games.keySet()) {
                    names.add(quote(game));
                }
                return ok("games", list(names));
            }
            case "districts": {
                if (!games.containsKey(q.get("game"))) {
                    return fail("没有这个游戏");
                }
                List<String> names = new ArrayList<>();
                for (String district : games.get(q.get("game")).keySet()) {
                    names.add(quote(district));
                }
                return ok("districts", list(names));
            }
            case "servers": {
                Map<String, List<Map<String, String>>> districts = games.get(q.get("game"));
                if (districts == null || !districts.containsKey(q.get("district"))) {
                    return fail("没有这个区");
                }
                List<String> servers = new ArrayList<>();
                for (Map<String, String> server : districts.get(q.get("district"))) {
                    List<String> fields = new ArrayList<>();
                    for (Map.Entry<String, String> field : server.entrySet()) {
                        fields.add(quote(field.getKey()) + ":" + quote(field.getValue()));
                    }
                    servers.add("{" + String.join(",", fields) + "}");
                }
                return ok("servers", list(servers));
            }
            case "login": {
                Account account = byName(q.get("name"));
                if (account == null || !account.password.equals(q.get("pwd"))) {
                    return fail("账号或密码错误");
                }
                sessions.values().remove(account);
                String token = UUID.randomUUID().toString();
                sessions.put(token, account);
                return ok("token", quote(token), "aid", quote(account.aid), "name", quote(account.name),
                        "alias", quote(account.alias));
            }
            case "contacts": {
                Account account = byName(q.get("name"));
                return account == null ? fail("账号不存在") : ok("phone", quote(account.phone), "email", quote(account.email));
            }
            case "reset/code": {
                Account account = byName(q.get("name"));
                if (account == null) {
                    return fail("账号不存在");
                }
                String address = "1".equals(q.get("type")) ? account.phone : account.email;
                if (address.isEmpty()) {
                    return fail("该账号未绑定" + ("1".equals(q.get("type")) ? "手机" : "邮箱"));
                }
                send(account.aid + ":reset:" + q.get("type"), address);
                return ok();
            }
            case "reset": {
                Account account = byName(q.get("name"));
                if (account == null) {
                    return fail("账号不存在");
                }
                if (!takeCode(account.aid + ":reset:" + q.get("type"), q.get("code"))) {
                    return fail("验证码错误");
                }
                account.password = q.get("pwd");
                return accountJson(account);
            }
            default:
                return session(path, q);
        }
    }

    /** The requests that need a live session. */
    private String session(String path, Map<String, String> q) {
        Account account = sessions.get(q.get("token"));
        if (account == null) {
            return "{\"code\":2,\"msg\":\"登录已失效\"}";
        }
        if (q.containsKey("aid") && !account.aid.equals(q.get("aid"))) {
            return fail("账号与登录不符");
        }
        String phone = q.get("phone");
        switch (path) {
            case "check":
                return ok();
            case "logout":
                sessions.remove(q.get("token"));
                return ok();
            case "password":
                if (!account.password.equals(q.get("old"))) {
                    return fail("原密码错误");
                }
                account.password = q.get("pwd");
                return accountJson(account);
            case "phone":
                return ok("phone", quote(account.phone));
            case "phone/bind":
                if ("1".equals(q.get("type"))) {
                    send(account.aid + ":phone:" + phone, phone);
                    return ok();
                }
                if (!takeCode(account.aid + ":phone:" + phone, q.get("code"))) {
                    return fail("验证码错误");
                }
                account.phone = phone;
                return ok();
            case "phone/code":
                if ("1".equals(q.get("type")) && !account.phone.equals(phone)) {
                    return fail("不是绑定的手机号");
                }
                send(account.aid + ":phone:" + phone, phone);
                return ok();
            case "phone/verify":
                if (!account.phone.equals(phone) || !takeCode(account.aid + ":phone:" + phone, q.get("code"))) {
                    return fail("验证码错误");
                }
                unbindChecked.put(account.aid, phone);
                return ok();
            case "phone/rebind":
                if (!account.phone.equals(unbindChecked.get(account.aid))) {
                    return fail("请先验证已绑定的手机");
                }
                if (!takeCode(account.aid + ":phone:" + phone, q.get("code"))) {
                    return fail("验证码错误");
                }
                unbindChecked.remove(account.aid);
                account.phone = phone;
                return ok();
            default:
                return fail("未知请求：" + path);
        }
    }
}
