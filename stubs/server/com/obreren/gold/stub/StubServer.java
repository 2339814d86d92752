/*
 * Stand-in for the app's servers (prices, kline, brand stores, store pictures, VIP and payment),
 * which can't be reached from here. It listens on 127.0.0.1 and answers from the data files in
 * stubs/data: it encrypts the home data and the brand stores as their callers decrypt them, picks
 * kline days by symbol and stores by brand, builds orders and records payments. The app's URLs stay
 * as written: start() points the JVM's HTTP proxy settings, which Forest and HttpURLConnection
 * follow, at this server and sends https URLs to it too.
 */
package com.obreren.gold.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    /** The key and IV that MainPage and StoreDetail decrypt with. */
    private static final String HOME_KEY = "AES_KEY_PLACEHOLDER";
    private static final String HOME_IV = "AES_IV_PLACEHOLDER";
    private static final String STORE_KEY = "PLACEHOLDER_KEY_";
    private static final String STORE_IV = "PLACEHOLDER_IV__";
    private static final Pattern BRAND_PATH = Pattern.compile("/Cache/brand/(.*)_1\\.json");

    private static StubServer instance;

    private final HttpServer server;
    private final Path data;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final AtomicInteger orderCount = new AtomicInteger();
    /** Every request, as host, path and "?" query. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The payments that pay_ok reported, as their form fields. */
    public final List<Map<String, String>> payments = new CopyOnWriteArrayList<>();

    private StubServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this JVM and routes the app's http and https URLs to it. */
    public static synchronized StubServer start(Path data) throws IOException {
        if (instance == null) {
            instance = new StubServer(data);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(instance.server.getAddress().getPort()));
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        // Spaces and other bytes percent-encoded, escapes kept, as Android's own
                        // client sends the query.
                        StringBuilder file = new StringBuilder(url.getPath());
                        for (byte b : (url.getQuery() == null ? "" : "?" + url.getQuery()).getBytes(StandardCharsets.UTF_8)) {
                            file.append(b > ' ' && b < 127 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
                        }
                        return new URL("http", "127.0.0.1", Integer.getInteger("http.proxyPort"), file.toString()).openConnection();
                    }
                } : null);
            } catch (Error alreadySet) {
                // another class loader of this JVM installed it; it reads the port from the settings
            }
        }
        return instance;
    }

    /**
     * For tests: answer host + path (for example "api.goldprice.example/Cache/up.json") with this
     * body instead of the data, or, with null, drop the connection without an answer.
     */
    public void answer(String hostAndPath, String body) {
        answers.put(hostAndPath, body == null ? "" : body);
    }

    /** Back to the answers from the data files, with no payment recorded. */
    public void reset() {
        answers.clear();
        requests.clear();
        payments.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : "";
        String path = uri.getPath();
        Map<String, String> query = parseForm(uri.getRawQuery());
        requests.add(host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        try {
            String answer = answers.get(host + path);
            if (answer != null) {
                if (answer.isEmpty()) {
                    exchange.close();
                } else {
                    send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Matcher brand = BRAND_PATH.matcher(path);
            if ("storepic".equals(query.get("op"))) {
                send(exchange, "image/png", Files.readAllBytes(data.resolve("store.png")));
            } else if (host.equals("api.goldprice.example") && (path.equals("/Cache/home.json") || path.equals("/index.php"))) {
                sendJson(exchange, encrypted(read("home.json"), HOME_KEY, HOME_IV));
            } else if (host.equals("api.goldprice.example") && path.equals("/Cache/up.json")) {
                sendJson(exchange, JSON.parseObject(read("up.json")));
            } else if (path.equals("/kline/")) {
                sendJson(exchange, kline(query.get("s")));
            } else if (host.equals("api.example") && brand.matches()) {
                sendJson(exchange, stores(brand.group(1)));
            } else if (host.equals("jj.api.example") && path.equals("/Cache/home.json")) {
                sendJson(exchange, wrapped("jj_home.json"));
            } else if (host.equals("prices.example") && path.equals("/Cache/silver.json")) {
                sendJson(exchange, wrapped("silver.json"));
            } else if (host.equals("prices.example") && path.equals("/Cache/brand.json")) {
                sendJson(exchange, wrapped("brand.json"));
            } else if (host.equals("api.vipservice.example") && "pay_info".equals(query.get("op"))) {
                // An entitlement server: its stand-in grants nothing.
                send(exchange, "text/plain", "0".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("api.pay-service.example") && "pay_recharge".equals(query.get("op"))) {
                sendJson(exchange, order(query));
            } else if (host.equals("api.pay-service.example") && "pay_ok_jinjia".equals(query.get("op"))) {
                payments.add(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                JSONObject result = new JSONObject();
                result.put("success", 1);
                result.put("msg", "");
                sendJson(exchange, result);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private String read(String name) throws IOException {
        return Files.readString(data.resolve(name), StandardCharsets.UTF_8);
    }

    /** {"status":"1","msg":"","data":"<Base64 of AES/CBC/PKCS5Padding of the JSON>"}. */
    private JSONObject encrypted(String json, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"),
                new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16)));
        JSONObject result = new JSONObject();
        result.put("status", "1");
        result.put("msg", "");
        result.put("data", Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8))));
        return result;
    }

    /** {"data":"<the file's JSON as text>"}. */
    private JSONObject wrapped(String name) throws IOException {
        JSONObject result = new JSONObject();
        result.put("data", JSON.parseObject(read(name)).toJSONString());
        return result;
    }

    /** The symbol's days, oldest first, each with its Unix time as id; none for an unknown symbol. */
    private JSONArray kline(String symbol) throws IOException {
        JSONArray days = new JSONArray();
        JSONObject history = JSON.parseObject(read("kline.json")).getJSONObject(symbol);
        if (history == null) {
            return days;
        }
        long time = history.getLongValue("start");
        for (Object day : history.getJSONArray("days")) {
            JSONArray prices = (JSONArray) day;
            JSONObject item = new JSONObject(true);
            item.put("id", time);
            item.put("open", prices.getBigDecimal(0));
            item.put("close", prices.getBigDecimal(1));
            item.put("high", prices.getBigDecimal(2));
            item.put("low", prices.getBigDecimal(3));
            days.add(item);
            time += 86400;
        }
        return days;
    }

    private JSONObject stores(String dir) throws Exception {
        JSONArray stores = JSON.parseObject(read("stores.json")).getJSONArray(dir);
        if (stores == null) {
            JSONObject result = new JSONObject();
            result.put("status", "0");
            result.put("msg", "没有该品牌的金店");
            return result;
        }
        JSONObject inner = new JSONObject();
        inner.put("store", stores);
        return encrypted(inner.toJSONString(), STORE_KEY, STORE_IV);
    }

    /** An order for the product and price asked for, or success 0 when either is missing. */
    private JSONObject order(Map<String, String> query) {
        JSONObject result = new JSONObject(true);
        String pname = query.getOrDefault("pname", "");
        String price = query.getOrDefault("price", "");
        if (pname.isEmpty() || price.isEmpty()) {
            result.put("success", 0);
            result.put("msg", "缺少商品名称或价格");
            return result;
        }
        JSONObject order = new JSONObject();
        order.put("orderStr", "out_trade_no=" + System.currentTimeMillis() + orderCount.incrementAndGet()
                + "&subject=" + pname + "&total_amount=" + price + "&from=" + query.getOrDefault("from", ""));
        result.put("success", 1);
        result.put("msg", "");
        result.put("data", order.toJSONString());
        return result;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, "application/json", JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
