/*
 * StubServer: a small working replacement for the app's real server, which can't be had.
 * Plain Java on the JDK's com.sun.net.httpserver, loopback only. It answers the form posts the app
 * sends to <base>/api/v2/<resource> and a few web paths, computed from an in-memory state that each
 * start (and reset()) seeds from stubs/server/seed.json: accounts, catalogue, transactions, balance
 * mutations, deposits, notifications... Codes that a real server would send by SMS or mail are printed
 * to System.out and kept in `outbox`. It sends no reCAPTCHA key. `main` runs it on a port (default 8765).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
    static final String BAD_TOKEN = "Token tidak benar, silakan login kembali.";
    static final Map<String, String> LABEL = Map.of("ok", "Sukses", "ip", "Dalam Proses",
            "wp", "Menunggu Pembayaran", "cl", "Dibatalkan", "gg", "Gagal");
    static final Pattern REQ = Pattern.compile("requests\\[([^\\]]*)\\](?:\\[([^\\]]*)\\])?");
    static final Pattern PAY = Pattern.compile("/payment/([^/]+)/trx/(\\d+)");
    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
            "111101111001111"};

    private final HttpServer http;
    private final String seedPath;
    private final Random random = new Random();
    private final Map<String, String> captchas = new HashMap<>();
    /** What the SMS/mail gateway would have delivered, newest last. */
    public final List<String> outbox = java.util.Collections.synchronizedList(new ArrayList<>());
    private JSONObject s;

    /** A refusal: answered as {"success":false,"message":...}. */
    static class No extends RuntimeException {
        No(String message) {
            super(message);
        }
    }

    public static StubServer start(int port) {
        return start(port, "stubs/server/seed.json");
    }

    public static StubServer start(int port, String seedPath) {
        try {
            return new StubServer(port, seedPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("StubServer listening on " + server.baseUrl());
    }

    private StubServer(int port, String seedPath) throws IOException {
        this.seedPath = seedPath;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Puts the state back to a fresh copy of the seed. */
    public synchronized void reset() {
        try {
            s = new JSONObject(Files.readString(Path.of(seedPath)));
            long now = now();
            for (String k : new String[]{"transactions", "mutations", "deposits", "notifications"}) {
                for (JSONObject r : list(k)) if (r.optLong("time") <= 0) r.put("time", now + r.optLong("time"));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed " + seedPath + ": " + e.getMessage(), e);
        }
        captchas.clear();
        outbox.clear();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (query != null) form(query).forEach(f::putIfAbsent);
            synchronized (this) {
                Matcher pay = PAY.matcher(path);
                if (path.equals("/api/v2/autologin")) {
                    autologin(ex, f, query);
                } else if (path.startsWith("/api/v2/") || pay.matches()) {
                    if (pay.matches()) f.putAll(Map.of("payment", pay.group(1), "id", pay.group(2)));
                    JSONObject out = api(pay.matches() ? "/payment" : path.substring(8), f);
                    send(ex, out == null ? 404 : 200, "application/json",
                            (out == null ? fail("Resource tidak dikenal") : out).toString().replace("{base}", baseUrl()));
                } else if (path.startsWith("/assets/") && path.endsWith(".png")) {
                    send(ex, 200, "image/png", png(path.substring(8)));
                } else {
                    String page = s.getJSONObject("pages").optString(path.replaceAll("^/+|/+$", ""), null);
                    send(ex, page == null ? 404 : 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                            + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                            + (page == null ? "<h3>Halaman tidak ditemukan</h3>" : page) + "</body></html>");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"success\":false,\"message\":\"Server error\"}");
        }
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + (body instanceof byte[] ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            m.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
        }
        return m;
    }

    static String dec(String v) {
        return URLDecoder.decode(v, StandardCharsets.UTF_8);
    }

    /** GET autologin?auth_username&auth_token&redirect=<Base64 of the page>: signs in, then 302 to the page. */
    private void autologin(HttpExchange ex, Map<String, String> f, String query) throws Exception {
        String raw = query == null ? "" : query.replaceAll(".*(^|&)redirect=", "").replaceAll("&.*", "");
        String url;
        try {
            url = new String(Base64.getMimeDecoder().decode(dec(raw.replaceAll("%0[aAdD]", "").replace("+", "%2B"))),
                    StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            url = "";
        }
        JSONObject a = account(f.get("auth_username"));
        boolean ok = a != null && !a.optString("token").isEmpty() && a.optString("token").equals(f.get("auth_token"));
        ex.getResponseHeaders().set("Location", !ok ? baseUrl() + "/user/login" : url.isEmpty() ? baseUrl() + "/" : url);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    // ---- resources ----

    /** One resource; refusals become {"success":false,"message":...}, an unknown resource null. */
    private JSONObject api(String r, Map<String, String> f) throws Exception {
        JSONObject a = account(f.get("auth_username"));
        try {
            switch (r) {
                case "login": return login(f);
                case "register-terms": return ok().put("recaptcha_key", "").put("tos", o("content", page("tos")));
                case "register": return register(f);
                case "forgot-password": return forgotPassword(f);
            }
            if (a == null || a.optString("token").isEmpty() || !a.optString("token").equals(f.get("auth_token"))) return fail(BAD_TOKEN);
            need(!a.optString("status").equals("blocked"), "Akun anda diblokir");
            if (!r.matches("my_verification|send-verification|verify|verify-ktp") && !verified(a)) {
                return fail("Silakan verifikasi akun kamu terlebih dahulu.").put("error_code", "unverified");
            }
            switch (r) {
                case "get": return get(a, f);
                case "/payment": return confirmPayment(a, f);
                case "order": return order(a, f);
                case "cancel_transaction": return cancel(a, f);
                case "send-feedback": return feedback(a, f);
                case "send-testimonial": return testimonial(a, f);
                case "send-balance": return sendBalance(a, f);
                case "deposit": return deposit(a, f);
                case "send-money": return sendMoney(a, f);
                case "update-security": return security(a, f);
                case "update-profile": return profile(a, f);
                case "change-pin": return changePin(a, f);
                case "change-password": return changePassword(a, f);
                case "my_verification": return ok().put("results", verifications(a));
                case "send-verification": return sendCode(a, f);
                case "verify": return verify(a, f);
                case "verify-ktp": return verifyKtp(a, f);
                default: return null;
            }
        } catch (No e) {
            return fail(e.getMessage());
        }
    }

    private JSONObject login(Map<String, String> f) throws Exception {
        JSONObject a = account(f.get("username"));
        need(a != null && a.getString("password").equals(f.get("password")), "Username atau password salah");
        need(!a.getString("status").equals("blocked"), "Akun anda diblokir");
        if (a.getString("token").isEmpty()) a.put("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        if (a.getJSONObject("security").optBoolean("login_notify")) {
            notify(a, "Login baru", "Akun kamu login pada " + date(now()) + ".", true);
        }
        return ok("Login berhasil").put("results", o("username", a.get("username"), "token", a.get("token")));
    }

    private JSONObject register(Map<String, String> f) throws Exception {
        String u = p(f, "username"), email = p(f, "email"), phone = p(f, "phone");
        need(u.matches("[A-Za-z0-9_]{4,20}"), "Username 4-20 karakter, hanya huruf, angka dan _");
        need(account(u) == null, "Username sudah digunakan");
        need(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Email tidak valid");
        need(account(email) == null, "Email sudah digunakan");
        need(phone.matches("0\\d{8,14}"), "Nomor HP tidak valid");
        need(p(f, "password").length() >= 6, "Password minimal 6 karakter");
        s.getJSONArray("accounts").put(o("id", nextId("accounts"), "username", u, "password", f.get("password"),
                "name", u, "email", email, "phone", phone, "address", p(f, "address"), "token", "", "balance", 0,
                "pin", "", "status", "active", "level", s.optString("default_level"),
                "verified", o("phone", false, "email", false, "ktp", false), "ktp_status", "none",
                "security", o("otp", "none", "login_notify", false, "password_verify", false), "settings", new JSONObject()));
        return ok("Pendaftaran berhasil, silakan login.").put("results", o("username", u));
    }

    private JSONObject forgotPassword(Map<String, String> f) throws Exception {
        JSONObject a = account(f.get("username"));
        need(a != null, "Akun tidak ditemukan");
        String pw = String.format("%08d", random.nextInt(100000000));
        a.put("password", pw);
        deliver("Email ke " + a.get("email"), "Password baru akun " + a.get("username") + ": " + pw);
        return ok("Password baru telah dikirim ke email " + mask(a.getString("email")));
    }

    private JSONObject get(JSONObject a, Map<String, String> f) throws Exception {
        Map<String, Map<String, String>> reqs = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            Matcher m = REQ.matcher(e.getKey());
            if (!m.matches()) continue;
            if (m.group(2) == null) reqs.putIfAbsent(e.getValue(), new HashMap<>());
            else reqs.computeIfAbsent(m.group(1), k -> new HashMap<>()).put(m.group(2), e.getValue());
        }
        JSONObject out = ok();
        for (Map.Entry<String, Map<String, String>> e : reqs.entrySet()) {
            JSONObject item;
            try {
                item = item(a, e.getKey(), e.getValue());
            } catch (No x) {
                item = fail(x.getMessage());
            }
            out.put(e.getKey(), item == null ? fail("Permintaan tidak dikenal") : item);
            if (e.getKey().equals("products") && s.has("other_menu")) out.put("other_menu", res(s.get("other_menu")));
        }
        return out;
    }

    private JSONObject item(JSONObject a, String name, Map<String, String> p) throws Exception {
        long bal = a.optLong("balance");
        switch (name) {
            case "products": return res(s.get("products"));
            case "main_page": return res(s.get("main_page"));
            case "regional": return res(s.get("regional"));
            case "product_layout": return ok().put("result", s.optString("product_layout", "list"));
            case "payments": return res(payments());
            case "max_cart_item": return ok().put("result", s.optInt("max_cart_item"));
            case "config": return res(s.get("config"));
            case "splash_screen": return s.optJSONObject("splash_screen") == null ? fail("Tidak ada splash screen") : res(s.get("splash_screen"));
            case "account": return res(acc(a, false));
            case "account_details": return res(acc(a, true));
            case "navigation_menu": return res(s.get("navigation_menu")).put("override", false);
            case "account_menu": return res(s.get("account_menu"));
            case "unread_notification_count": {
                int n = 0;
                for (JSONObject x : mine("notifications", a)) if (!x.optBoolean("read")) n++;
                return ok().put("result", n);
            }
            case "popup": return fail("Tidak ada popup");
            case "privacy_policy": return ok().put("content", page("privacy-policy"));
            case "balance": return res(o("balance", bal, "balance_str", rp(bal)));
            case "validators": return res(s.get("validators"));
            case "recaptcha_key": return ok().put("result", "");
            case "print_logo": return ok().put("result", false);
            case "vouchers_by_id": {
                JSONArray r = new JSONArray();
                for (String id : p(p, "id").split("\\D+")) if (!id.isEmpty() && byId("vouchers", id) != null) r.put(vo(byId("vouchers", id)));
                need(r.length() > 0, "Produk tidak ditemukan");
                return res(r);
            }
            case "vouchers": return res(map(list("vouchers"), v -> v.getString("product_id").equals(p(p, "product")) ? vo(v) : null));
            case "customer_info": return customerInfo(p);
            case "coupon": return res(map(list("coupons"), c -> pick(c, "code", "ref_id", "name", "description", "enabled")));
            case "shipping_costs": return shippingCosts(p);
            case "settings": return settings(a, p);
            case "testimonial": {
                JSONObject t = find("testimonials", "transaction_id", p(p, "transaction_id"), a);
                return t == null ? fail("Belum ada testimoni") : res(pick(t, "id", "is_published", "message")
                        .put("name", a.get("name")).put("phone", mask(a.getString("phone"))).put("timestamp", t.get("time")));
            }
            case "transaction_details": {
                JSONObject t = trx(a, p(p, "id"));
                if (t.getString("status").equals("ip")) {
                    // In this stub an in-process transaction becomes successful on its second
                    // details request: complete gives it a random 16-digit serial, or an AWB
                    // number for shipped goods, and clears the customer's bill. No supplier is
                    // contacted.
                    if (t.optBoolean("seen")) complete(t);
                    t.put("seen", true);
                }
                return res(details(t));
            }
            case "payment_captcha": {
                need(payment(p(p, "payment")) != null, "Metode pembayaran tidak ditemukan");
                String key = Long.toHexString(random.nextLong()), code = String.format("%05d", random.nextInt(100000));
                captchas.put(key, code);
                return res(o("token", Base64.getEncoder().encodeToString(("captcha_key:" + key).getBytes(StandardCharsets.UTF_8)),
                        "captcha", "data:image/png;base64," + Base64.getEncoder().encodeToString(captcha(code))));
            }
            case "transactions": return res(map(mine("transactions", a), t -> {
                JSONObject v = byId("vouchers", t.get("voucher_id"));
                String st = p(p, "status"), sid = p(p, "sid"), phone = t.optString("phone").isEmpty() ? t.optString("customer_id") : t.getString("phone");
                return (st.matches("|all|" + t.getString("status"))) && inDates(t, p)
                        && p(p, "product").matches("|" + v.getString("product_id"))
                        && (t.optString("phone") + " " + t.optString("customer_id")).contains(sid)
                        ? pick(t, "id").put("name", v.get("name")).put("phone", phone).put("price_str", rp(t.getLong("price")))
                        .put("status", LABEL.get(t.getString("status"))) : null;
            }));
            case "balance_mutations": return res(map(mine("mutations", a), m -> p(p, "type").matches("|all|" + m.getString("type")) && inDates(m, p)
                    ? pick(m, "id", "type", "description", "amount").put("amount_str", rp(m.getLong("amount"))).put("balance_str", rp(m.getLong("balance"))) : null));
            case "deposits": return res(map(mine("deposits", a), this::depositOut));
            case "deposit_details": {
                JSONObject d = find("deposits", "id", p(p, "id"), a);
                need(d != null, "Deposit tidak ditemukan");
                return res(depositOut(d));
            }
            case "notifications": return res(map(mine("notifications", a), this::notificationOut));
            case "notification_details": {
                JSONObject n = find("notifications", "id", p(p, "id"), a);
                need(n != null, "Notifikasi tidak ditemukan");
                return res(notificationOut(n.put("read", true)));
            }
            case "send_money_info": {
                JSONObject sm = new JSONObject(s.getJSONObject("send_money").toString());
                sm.remove("daily_limit");
                sm.remove("daily_accounts");
                return res(sm);
            }
            case "send_money_history": return res(map(mine("sends", a), x -> pick(x, "id", "bank", "account_number", "amount", "fee", "status")));
            case "recent_buyers": {
                JSONArray r = new JSONArray();
                List<JSONObject> all = list("transactions");
                for (int i = all.size() - 1; i >= 0; i--) {
                    JSONObject t = all.get(i);
                    if (r.length() < 10 && t.get("voucher_id").toString().equals(p(p, "voucher_id")) && t.getString("status").equals("ok")) {
                        JSONObject buyer = account(t.getString("username"));
                        r.put(o("registered", buyer != null, "user_name", buyer != null ? buyer.get("name") : "",
                                "phone", mask(t.optString("phone")), "alt_phone", mask(t.optString("customer_id")),
                                "date", date(t.getLong("time"))));
                    }
                }
                return res(r);
            }
            default: return null;
        }
    }

    private JSONObject customerInfo(Map<String, String> p) throws Exception {
        JSONObject v = byId("vouchers", p(p, "voucher_id")), c = s.getJSONObject("customers").optJSONObject(p(p, "customer_id"));
        need(v != null, "Produk tidak ditemukan");
        need(c != null, "ID pelanggan tidak ditemukan");
        JSONArray rows = new JSONArray().put(new JSONArray().put("ID Pelanggan").put(p(p, "customer_id")))
                .put(new JSONArray().put("Nama").put(c.get("name")));
        if (v.has("bill") || v.has("inquiry")) rows.put(new JSONArray().put("Tagihan").put(rp(c.optLong("bill"))));
        return res(rows).put("timeout", 10);
    }

    private JSONObject shippingCosts(Map<String, String> p) throws Exception {
        JSONObject v = byId("vouchers", p(p, "voucher_id"));
        need(v != null && v.optInt("shipping_type") != 0, "Produk tidak dikirim");
        int qty = Math.max(1, (int) num(p(p, "quantity")));
        place(p(p, "province_id"), p(p, "city_id"));
        return res(map(list("couriers"), c -> {
            long cost = shipCost(v, qty, p(p, "province_id"), c), total = v.getLong("price") * qty + cost;
            return pick(c, "id", "name", "etd").put("cost", cost).put("cost_str", rp(cost)).put("payment_amount", total).put("payment_amount_str", rp(total));
        }));
    }

    private JSONObject settings(JSONObject a, Map<String, String> p) throws Exception {
        if (!p(p, "action").equals("set")) return res(layout(a));
        String key = p(p, "key"), value = p.getOrDefault("value", "");
        JSONObject item = null;
        JSONArray l = s.getJSONArray("settings");
        for (int i = 0; i < l.length(); i++) {
            JSONArray items = l.optJSONObject(i) == null ? new JSONArray() : l.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) if (items.getJSONObject(j).optString("key").equals(key)) item = items.getJSONObject(j);
        }
        need(item != null && !key.isEmpty(), "Pengaturan tidak ditemukan");
        if (item.optBoolean("pinVerification")) need(!a.getString("pin").isEmpty() && a.getString("pin").equals(p(p, "pin")), "PIN transaksi salah");
        String type = item.getString("type");
        Object stored = value;
        if (type.matches("switch|checkbox")) {
            need(value.matches("true|false"), "Nilai tidak valid");
            stored = Boolean.parseBoolean(value);
        } else if (type.matches("list|dropDown|multiSelectList")) {
            Set<String> allowed = new HashSet<>();
            for (int i = 0; i < item.getJSONArray("items").length(); i++) allowed.add(item.getJSONArray("items").getJSONObject(i).getString("value"));
            for (String v : type.equals("multiSelectList") ? value.split(",") : new String[]{value}) {
                need(allowed.contains(v) || (v.isEmpty() && type.equals("multiSelectList")), "Nilai tidak valid");
            }
        }
        a.getJSONObject("settings").put(key, stored);
        JSONObject r = ok("Pengaturan disimpan");
        if (p(p, "refresh").equals("1")) r.put("results", layout(a));
        return r;
    }

    private JSONArray layout(JSONObject a) throws Exception {
        JSONArray l = new JSONArray(s.getJSONArray("settings").toString());
        JSONObject values = a.getJSONObject("settings");
        for (int i = 0; i < l.length(); i++) {
            JSONArray items = l.optJSONObject(i) == null ? new JSONArray() : l.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject it = items.getJSONObject(j);
                if (values.has(it.optString("key"))) it.put("defaultValue", values.get(it.getString("key")));
            }
        }
        return l;
    }

    private JSONObject order(JSONObject a, Map<String, String> f) throws Exception {
        JSONObject v = byId("vouchers", p(f, "voucher_id"));
        need(v != null, "Produk tidak ditemukan");
        need(v.optInt("status") == 1, "Produk sedang gangguan");
        int qty = (int) Math.max(1, num(p(f, "quantity")));
        need(qty >= v.optInt("min_quantity", 1) && qty <= v.optInt("max_quantity", 1),
                "Jumlah harus antara " + v.optInt("min_quantity", 1) + " dan " + v.optInt("max_quantity", 1));
        String cid = p(f, "id_plgn"), phone = p(f, "phone");
        need(!cid.isEmpty() || !phone.isEmpty(), "Nomor tujuan belum diisi");
        if (s.getJSONObject("config").optBoolean("pin_required")) need(a.getString("pin").equals(p(f, "pin")), "PIN transaksi salah");
        long price = v.getLong("price") * qty;
        if (v.has("checker_label")) {
            JSONObject c = s.getJSONObject("customers").optJSONObject(cid);
            need(c != null, "ID pelanggan tidak ditemukan");
            if (v.has("bill")) {
                need(c.optLong("bill") > 0, "Tidak ada tagihan untuk ID pelanggan ini");
                price += c.getLong("bill");
            }
        }
        JSONObject t = o("id", nextId("transactions"), "username", a.get("username"), "voucher_id", v.get("id"),
                "customer_id", cid, "phone", phone, "quantity", qty, "sn", "", "time", now(), "original", price);
        if (v.optInt("shipping_type") != 0) {
            JSONObject c = byId("couriers", p(f, "shipping[courier_id]"));
            need(c != null, "Kurir belum dipilih");
            JSONObject[] to = place(p(f, "shipping[province_id]"), p(f, "shipping[city_id]"));
            JSONObject[] from = place(v.getJSONObject("origin").get("province_id").toString(), v.getJSONObject("origin").get("city_id").toString());
            need(!p(f, "shipping[name]").isEmpty() && !p(f, "shipping[address]").isEmpty(), "Alamat pengiriman belum lengkap");
            long cost = shipCost(v, qty, p(f, "shipping[province_id]"), c);
            price += cost;
            t.put("shipping", o("from", o("province_id", from[0].get("id"), "province", from[0].get("name"), "city_id", from[1].get("id"), "city", from[1].get("name")),
                    "to", o("name", p(f, "shipping[name]"), "phone", p(f, "shipping[phone]"), "province_id", to[0].get("id"),
                            "province", to[0].get("name"), "city_id", to[1].get("id"), "city", to[1].get("name"),
                            "postal_code", p(f, "shipping[postal_code]"), "address", p(f, "shipping[address]")),
                    "courier", o("id", c.get("id"), "name", c.get("name"), "cost", rp(cost), "etd", c.get("etd")),
                    "awb_number", "", "delivery_status", "Menunggu pengiriman"));
        }
        String code = p(f, "coupon_code");
        if (!code.isEmpty()) {
            JSONObject coupon = null;
            for (JSONObject c : list("coupons")) if (c.getString("code").equalsIgnoreCase(code) && c.optBoolean("enabled")) coupon = c;
            need(coupon != null, "Kupon " + code + " tidak berlaku");
            price = Math.max(0, price - coupon.getLong("discount"));
            t.put("coupon", coupon.get("code"));
        }
        JSONObject pay = payment(f.getOrDefault("payment", "").isEmpty() ? "balance" : p(f, "payment"));
        need(pay != null && !pay.optBoolean("disabled"), "Metode pembayaran tidak tersedia");
        t.put("price", price).put("payment", pay.get("id"));
        if (pay.getString("id").equals("balance")) {
            need(a.getLong("balance") >= price, "Saldo tidak mencukupi");
            if (price > 0) move(a, -price, "Pembelian " + v.get("name") + " " + (cid.isEmpty() ? phone : cid) + " (#" + t.get("id") + ")");
            t.put("status", "ip");
        } else {
            t.put("status", "wp").put("expires", now() + 86400);
        }
        s.getJSONArray("transactions").put(t);
        return ok("Transaksi #" + t.get("id") + " berhasil dibuat").put("status", true).put("results", o("id", t.get("id")));
    }

    /** The transaction as TransactionDetailsActivity reads it. */
    private JSONObject details(JSONObject t) throws Exception {
        String st = t.getString("status");
        if (st.equals("wp") && now() > t.optLong("expires", Long.MAX_VALUE)) t.put("status", st = "cl").put("expired", true);
        JSONObject v = byId("vouchers", t.get("voucher_id")), pay = payment(t.getString("payment")),
                pr = byId("products", v.getString("product_id"));
        long price = t.getLong("price");
        JSONObject r = o("id", t.get("id"), "payment", o("id", pay.get("id"), "logo", pay.optString("logo"), "name", pay.get("name")),
                "product", o("id", pr.get("id"), "name", pr.get("name")), "provider", o("id", v.get("provider_id"), "name", v.get("provider")),
                "voucher", o("id", v.get("id"), "name", v.get("name")), "price", price, "income", 0, "price_str", rp(price),
                "image", v.optString("image"), "weight", v.has("weight") ? v.getInt("weight") * t.getInt("quantity") + " gram" : "",
                "customer_id", t.optString("customer_id"), "phone", t.optString("phone"), "quantity", t.get("quantity"),
                "original_amount", rp(t.optLong("original", price)), "date", date(t.getLong("time")), "status", LABEL.get(st), "sn", t.optString("sn"),
                "expired_time", t.has("expires") ? date(t.getLong("expires")) : "", "is_success", st.equals("ok"),
                "is_in_process", st.equals("ip"), "is_waiting_payment", st.equals("wp"), "is_refund", t.optBoolean("refund"),
                "is_expired", t.optBoolean("expired"), "shipping", t.has("shipping") ? t.get("shipping") : false);
        if (st.equals("wp") && pay.has("account")) r.put("bank_account", pay.get("account"));
        if (st.equals("cl")) r.put("status_info", t.optBoolean("expired") ? "Batas waktu pembayaran habis"
                : t.optBoolean("refund") ? "Dibatalkan, saldo telah dikembalikan" : "Dibatalkan");
        if (st.equals("ok") && v.has("inquiry")) {
            JSONObject c = s.getJSONObject("customers").getJSONObject(t.getString("customer_id"));
            r.put("is_inquiry_product", true).put("billing_details", new JSONArray()
                    .put(new JSONArray().put("ID Pelanggan").put(t.get("customer_id")))
                    .put(new JSONArray().put("Nama").put(c.get("name")))
                    .put(new JSONArray().put("Tagihan").put(rp(c.optLong("bill")))));
            if (c.optLong("bill") > 0) {
                JSONObject pv = vo(byId("vouchers", v.get("inquiry")));
                long total = pv.getLong("price") + c.getLong("bill");
                r.put("ppob_product", pv.put("price", total).put("price_str", rp(total)));
            } else {
                r.put("status_info", "Tidak ada tagihan");
            }
        }
        return r;
    }

    private void complete(JSONObject t) throws Exception {
        JSONObject v = byId("vouchers", t.get("voucher_id"));
        t.put("status", "ok").put("sn", String.format("%016d", Math.abs(random.nextLong() % 10000000000000000L)));
        if (t.has("shipping")) {
            t.getJSONObject("shipping").put("awb_number", "AWB" + t.getString("sn").substring(6)).put("delivery_status", "Dikirim");
            t.put("sn", "");
        }
        if (v.has("bill")) s.getJSONObject("customers").getJSONObject(t.getString("customer_id")).put("bill", 0);
    }

    private JSONObject cancel(JSONObject a, Map<String, String> f) throws Exception {
        JSONObject t = trx(a, p(f, "id"));
        need(t.getString("status").matches("wp|ip"), "Transaksi tidak dapat dibatalkan");
        if ((t.getString("payment").equals("balance") || t.has("paid")) && t.getLong("price") > 0) {
            move(a, t.getLong("price"), "Refund transaksi #" + t.get("id"));
            t.put("refund", true);
        }
        t.put("status", "cl");
        return ok("Transaksi #" + t.get("id") + " dibatalkan");
    }

    /** POST /payment/{payment}/trx/{id}?format=json: confirms a bank transfer, the transaction goes on to processing. */
    private JSONObject confirmPayment(JSONObject a, Map<String, String> f) throws Exception {
        JSONObject t = trx(a, p(f, "id")), pay = payment(p(f, "payment"));
        need(t.getString("status").equals("wp") && t.getString("payment").equals(p(f, "payment")), "Transaksi tidak menunggu pembayaran");
        if (pay.optBoolean("captcha")) {
            String code = captchas.remove(p(f, "captcha_key"));
            need(code != null && code.equals(p(f, "captcha")), "Kode keamanan salah");
        }
        t.put("status", "ip").put("paid", now());
        return ok("Pembayaran diterima");
    }

    private JSONObject feedback(JSONObject a, Map<String, String> f) throws Exception {
        need(p(f, "message").length() >= 5, "Pesan terlalu pendek");
        s.getJSONArray("feedback").put(o("id", nextId("feedback"), "username", a.get("username"), "message", p(f, "message"),
                "invoice_id", p(f, "invoice_id"), "time", now()));
        return ok("Pesan kamu telah terkirim, tim kami akan segera menghubungi kamu.");
    }

    private JSONObject testimonial(JSONObject a, Map<String, String> f) throws Exception {
        JSONObject t = trx(a, p(f, "transaction_id"));
        need(t.getString("status").equals("ok"), "Testimoni hanya untuk transaksi sukses");
        String msg = p(f, "message");
        need(msg.length() >= 2, "Testimoni terlalu pendek");
        JSONObject old = find("testimonials", "transaction_id", t.get("id").toString(), a);
        if (old != null) {
            need(now() - old.getLong("time") < 172800, "Testimoni tidak dapat diubah lagi");
            old.put("message", msg).put("time", now()).put("is_published", false);
        } else {
            s.getJSONArray("testimonials").put(o("id", nextId("testimonials"), "username", a.get("username"),
                    "transaction_id", t.get("id"), "message", msg, "is_published", false, "time", now()));
        }
        return ok("Terima kasih, testimoni kamu akan tampil setelah ditinjau.");
    }

    private JSONObject sendBalance(JSONObject a, Map<String, String> f) throws Exception {
        JSONObject r = account(p(f, "receiver"));
        long amount = num(p(f, "amount"));
        need(a.getString("password").equals(f.get("user_password")), "Password salah");
        need(r != null && r != a, "Penerima tidak ditemukan");
        need(amount >= s.optLong("min_transfer"), "Minimal transfer " + rp(s.optLong("min_transfer")));
        need(amount <= a.getLong("balance"), "Saldo tidak mencukupi");
        String note = p(f, "note").isEmpty() ? "" : " (" + p(f, "note") + ")";
        move(a, -amount, "Transfer saldo ke " + r.get("username") + note);
        move(r, amount, "Transfer saldo dari " + a.get("username") + note);
        notify(r, "Saldo masuk", "Kamu menerima " + rp(amount) + " dari " + a.get("username") + note + ".", false);
        return ok("Saldo " + rp(amount) + " berhasil dikirim ke " + r.get("username"));
    }

    private JSONObject deposit(JSONObject a, Map<String, String> f) throws Exception {
        long amount = num(p(f, "amount"));
        JSONObject pay = payment(p(f, "payment"));
        need(pay != null && !pay.getString("id").equals("balance") && !pay.optBoolean("disabled"), "Metode pembayaran tidak tersedia");
        need(amount >= s.optLong("min_deposit") && amount <= s.optLong("max_deposit"),
                "Deposit antara " + rp(s.optLong("min_deposit")) + " dan " + rp(s.optLong("max_deposit")));
        JSONObject d = o("id", nextId("deposits"), "username", a.get("username"), "amount", amount, "payment", pay.get("id"),
                "status", "pending", "time", now());
        s.getJSONArray("deposits").put(d);
        JSONObject acc = pay.optJSONObject("account");
        return ok("Deposit #" + d.get("id") + " dibuat. Silakan bayar " + rp(amount) + " lewat " + pay.get("name")
                + (acc == null ? "." : " ke rekening " + acc.get("account") + " a.n. " + acc.get("name") + "."))
                .put("results", o("id", d.get("id")));
    }

    private JSONObject sendMoney(JSONObject a, Map<String, String> f) throws Exception {
        JSONObject sm = s.getJSONObject("send_money");
        String bank = sm.getJSONObject("banks").optString(p(f, "bank"), null), number = p(f, "account_number");
        long amount = num(p(f, "amount")), fee = sm.getLong("fee"), today = 0;
        need(bank != null, "Bank tujuan tidak tersedia");
        need(number.matches("\\d{5,20}"), "Nomor rekening tidak valid");
        need(amount >= sm.getLong("min") && amount <= sm.getLong("max"), "Jumlah antara " + rp(sm.getLong("min")) + " dan " + rp(sm.getLong("max")));
        need(amount + fee <= a.getLong("balance"), "Saldo tidak mencukupi");
        Set<String> numbers = new HashSet<>();
        numbers.add(number);
        for (JSONObject x : mine("sends", a)) {
            if (date(x.getLong("time")).startsWith(date(now()).substring(0, 10))) {
                today += x.getLong("amount");
                numbers.add(x.getString("account_number"));
            }
        }
        need(today + amount <= sm.getLong("daily_limit"), sm.getString("amount_limit"));
        need(numbers.size() <= sm.getInt("daily_accounts"), sm.getString("account_limit"));
        JSONObject x = o("id", nextId("sends"), "username", a.get("username"), "bank", bank, "account_number", number,
                "amount", amount, "fee", fee, "status", "Sukses", "time", now());
        s.getJSONArray("sends").put(x);
        move(a, -(amount + fee), "Kirim uang ke " + bank + " " + number + " (#" + x.get("id") + ")");
        return ok(rp(amount) + " terkirim ke " + bank + " " + number).put("results", o("id", x.get("id"), "status", 1));
    }

    private JSONObject security(JSONObject a, Map<String, String> f) throws Exception {
        need(p(f, "otp").matches("email|sms|none"), "Metode OTP tidak valid");
        a.put("security", o("otp", p(f, "otp"), "login_notify", p(f, "login_notify").equals("1"),
                "password_verify", p(f, "password_verify").equals("yes")));
        return ok("Pengaturan keamanan disimpan");
    }

    private JSONObject profile(JSONObject a, Map<String, String> f) throws Exception {
        String email = p(f, "email"), phone = p(f, "phone");
        need(!p(f, "name").isEmpty(), "Nama wajib diisi");
        need(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Email tidak valid");
        need(phone.matches("0\\d{8,14}"), "Nomor HP tidak valid");
        need(account(email) == null || account(email) == a, "Email sudah digunakan");
        if (!email.equalsIgnoreCase(a.getString("email"))) a.getJSONObject("verified").put("email", false);
        if (!phone.equals(a.getString("phone"))) a.getJSONObject("verified").put("phone", false);
        a.put("name", p(f, "name")).put("email", email).put("phone", phone).put("address", p(f, "address"));
        return ok("Profil disimpan").put("results", acc(a, true));
    }

    private JSONObject changePin(JSONObject a, Map<String, String> f) throws Exception {
        need(a.getString("pin").isEmpty() || a.getString("pin").equals(p(f, "pin")) || a.getString("password").equals(f.get("password")),
                f.containsKey("password") ? "Password salah" : "PIN lama salah");
        need(p(f, "new_pin").matches("\\d{4,6}"), "PIN harus 4-6 angka");
        a.put("pin", p(f, "new_pin"));
        return ok("PIN transaksi disimpan");
    }

    private JSONObject changePassword(JSONObject a, Map<String, String> f) throws Exception {
        need(a.getString("password").equals(f.get("password")), "Password lama salah");
        need(p(f, "new_password").length() >= 6, "Password minimal 6 karakter");
        need(!f.containsKey("confirm_password") || p(f, "new_password").equals(p(f, "confirm_password")), "Konfirmasi password tidak sama");
        a.put("password", p(f, "new_password"));
        return ok("Password diubah");
    }

    private JSONObject verifications(JSONObject a) throws Exception {
        JSONObject ver = a.getJSONObject("verified");
        return o("required", s.get("verification_required"), "verifications", o(
                "phone", o("data", a.get("phone"), "verified", ver.optBoolean("phone")),
                "email", o("data", a.get("email"), "verified", ver.optBoolean("email")),
                "ktp", o("verified", ver.optBoolean("ktp"), "status", a.optString("ktp_status", "none"))));
    }

    private JSONObject sendCode(JSONObject a, Map<String, String> f) throws Exception {
        String type = p(f, "type");
        need(type.matches("phone|email"), "Jenis verifikasi tidak valid");
        need(!a.getJSONObject("verified").optBoolean(type), "Sudah terverifikasi");
        String code = String.format("%06d", random.nextInt(1000000));
        a.put("code_" + type, code);
        deliver((type.equals("phone") ? "SMS ke " : "Email ke ") + a.get(type), "Kode verifikasi kamu: " + code);
        return ok("Kode verifikasi telah dikirim ke " + a.get(type));
    }

    private JSONObject verify(JSONObject a, Map<String, String> f) throws Exception {
        String type = p(f, "type");
        need(type.matches("phone|email"), "Jenis verifikasi tidak valid");
        need(!a.optString("code_" + type).isEmpty() && a.optString("code_" + type).equals(p(f, "code")), "Kode verifikasi salah");
        a.remove("code_" + type);
        a.getJSONObject("verified").put(type, true);
        return ok((type.equals("phone") ? "Nomor HP" : "Email") + " berhasil diverifikasi");
    }

    private JSONObject verifyKtp(JSONObject a, Map<String, String> f) throws Exception {
        need(!a.getJSONObject("verified").optBoolean("ktp"), "Sudah terverifikasi");
        need(p(f, "number").matches("\\d{16}"), "Nomor KTP harus 16 angka");
        need(!p(f, "photo").isEmpty(), "Foto KTP belum dipilih");
        // The KTP review never finishes in this stub. Nothing moves ktp_status past pending or
        // sets verified.ktp to true, so when the seed requires ktp and the account starts
        // unverified, that account is refused every resource except the verification ones.
        a.put("ktp_status", "pending").put("ktp_number", p(f, "number"));
        return ok("Data KTP terkirim dan sedang ditinjau");
    }

    // ---- state helpers ----

    private JSONObject acc(JSONObject a, boolean full) throws Exception {
        long b = a.optLong("balance");
        JSONObject r = o("id", a.get("id"), "username", a.get("username"), "name", a.get("name"), "email", a.optString("email"),
                "phone", a.optString("phone"), "balance", b, "balance_str", rp(b));
        if (full) r.put("address", a.optString("address")).put("status", a.get("status")).put("level", a.get("level"))
                .put("security", a.get("security"));
        return r;
    }

    private boolean verified(JSONObject a) throws Exception {
        JSONObject req = s.getJSONObject("verification_required");
        for (String k : new String[]{"phone", "email", "ktp"}) if (req.optBoolean(k) && !a.getJSONObject("verified").optBoolean(k)) return false;
        return true;
    }

    private JSONObject vo(JSONObject v) throws Exception {
        JSONObject r = new JSONObject(v.toString());
        for (String k : new String[]{"weight", "origin", "bill", "inquiry"}) r.remove(k);
        return r.put("price_str", rp(v.getLong("price")));
    }

    private JSONArray payments() throws Exception {
        return map(list("payments"), x -> pick(x, "id", "name", "template", "rate", "round", "confirm_button", "disabled"));
    }

    private JSONObject depositOut(JSONObject d) throws Exception {
        return pick(d, "id", "status").put("amount", rp(d.getLong("amount"))).put("payment", payment(d.getString("payment")).get("name"));
    }

    private JSONObject notificationOut(JSONObject n) throws Exception {
        return pick(n, "id", "title", "message").put("is_read", n.optBoolean("read")).put("is_security", n.optBoolean("security"));
    }

    private void move(JSONObject a, long delta, String description) throws Exception {
        a.put("balance", a.getLong("balance") + delta);
        s.getJSONArray("mutations").put(o("id", nextId("mutations"), "username", a.get("username"), "type", delta < 0 ? "debet" : "kredit",
                "amount", Math.abs(delta), "balance", a.getLong("balance"), "description", description, "time", now()));
    }

    private void notify(JSONObject a, String title, String message, boolean security) throws Exception {
        s.getJSONArray("notifications").put(o("id", nextId("notifications"), "username", a.get("username"), "title", title,
                "message", message, "read", false, "security", security, "time", now()));
    }

    private void deliver(String to, String text) {
        outbox.add(to + ": " + text);
        System.out.println("[StubServer gateway] " + to + ": " + text);
    }

    private JSONObject trx(JSONObject a, String id) throws Exception {
        JSONObject t = find("transactions", "id", id, a);
        need(t != null, "Transaksi tidak ditemukan");
        return t;
    }

    private JSONObject[] place(String provinceId, String cityId) throws Exception {
        JSONObject prov = byId("regional", provinceId), city = null;
        need(prov != null, "Provinsi tidak ditemukan");
        for (int i = 0; i < prov.getJSONArray("cities").length(); i++) {
            if (prov.getJSONArray("cities").getJSONObject(i).get("id").toString().equals(cityId)) city = prov.getJSONArray("cities").getJSONObject(i);
        }
        need(city != null, "Kota tidak ditemukan");
        return new JSONObject[]{prov, city};
    }

    private static long shipCost(JSONObject v, int qty, String provinceId, JSONObject courier) throws Exception {
        long kg = Math.max(1, (v.optLong("weight") * qty + 999) / 1000);
        return courier.getLong("rate") * kg * (v.getJSONObject("origin").get("province_id").toString().equals(provinceId) ? 1 : 2);
    }

    /** The account with that username or email. */
    private JSONObject account(String name) throws Exception {
        String n = name == null ? "" : name.trim();
        for (JSONObject a : list("accounts")) if (!n.isEmpty() && (a.getString("username").equalsIgnoreCase(n) || a.optString("email").equalsIgnoreCase(n))) return a;
        return null;
    }

    private JSONObject payment(String id) throws Exception {
        return byId("payments", id);
    }

    private String page(String name) throws Exception {
        return s.getJSONObject("pages").optString(name);
    }

    private List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        JSONArray arr = s.getJSONArray(key);
        for (int i = 0; i < arr.length(); i++) r.add(arr.getJSONObject(i));
        return r;
    }

    /** The account's records, newest first. */
    private List<JSONObject> mine(String key, JSONObject a) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject x : list(key)) if (x.optString("username").equals(a.getString("username"))) r.add(0, x);
        r.sort((x, y) -> Long.compare(y.optLong("time"), x.optLong("time")));
        return r;
    }

    private JSONObject find(String key, String field, String value, JSONObject a) throws Exception {
        for (JSONObject x : mine(key, a)) if (x.opt(field) != null && x.get(field).toString().equals(value)) return x;
        return null;
    }

    private JSONObject byId(String key, Object id) throws Exception {
        for (JSONObject x : list(key)) if (x.get("id").toString().equals(String.valueOf(id))) return x;
        return null;
    }

    private int nextId(String key) throws Exception {
        int max = 0;
        for (JSONObject x : list(key)) max = Math.max(max, x.getInt("id"));
        return max + 1;
    }

    private static boolean inDates(JSONObject r, Map<String, String> p) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        df.setLenient(false);
        long t = r.getLong("time") * 1000;
        try {
            if (!p(p, "from_date").isEmpty() && t < df.parse(p(p, "from_date")).getTime()) return false;
            return p(p, "to_date").isEmpty() || t < df.parse(p(p, "to_date")).getTime() + 86400000L;
        } catch (java.text.ParseException e) {
            throw new No("Tanggal tidak valid");
        }
    }

    // ---- small helpers ----

    static void need(boolean condition, String message) {
        if (!condition) throw new No(message);
    }

    static String p(Map<String, String> m, String key) {
        String v = m.get(key);
        return v == null ? "" : v.trim();
    }

    static long num(String v) {
        String d = v.replaceAll("\\D", "");
        return d.isEmpty() || d.length() > 15 ? 0 : Long.parseLong(d);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String date(long t) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(t * 1000));
    }

    static String rp(long v) {
        return "Rp " + String.format(Locale.GERMANY, "%,d", v);
    }

    static String mask(String v) {
        int at = v.indexOf('@');
        if (at > 1) return v.charAt(0) + "***" + v.substring(at);
        return v.length() > 6 ? v.substring(0, 4) + "****" + v.substring(v.length() - 3) : v;
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    interface Fn {
        JSONObject f(JSONObject x) throws Exception;
    }

    /** Each item mapped, nulls left out. */
    static JSONArray map(List<JSONObject> items, Fn fn) throws Exception {
        JSONArray r = new JSONArray();
        for (JSONObject x : items) {
            JSONObject y = fn.f(x);
            if (y != null) r.put(y);
        }
        return r;
    }

    /** The named fields of a record, plus its "date" when it has a time. */
    static JSONObject pick(JSONObject x, String... keys) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, x.opt(k));
        return x.has("time") ? r.put("date", date(x.getLong("time"))) : r;
    }

    static JSONObject ok() {
        return o("success", true);
    }

    static JSONObject ok(String message) {
        return o("success", true, "message", message);
    }

    static JSONObject fail(String message) {
        return o("success", false, "message", message);
    }

    static JSONObject res(Object results) {
        return o("success", true, "results", results);
    }

    /** A plain placeholder image: one solid colour from the name. */
    static byte[] png(String name) throws IOException {
        boolean banner = name.startsWith("banner");
        BufferedImage img = new BufferedImage(banner ? 560 : 96, banner ? 240 : 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return write(img);
    }

    /** The captcha code drawn with a 3x5 block font (no system fonts needed). */
    static byte[] captcha(String code) throws IOException {
        BufferedImage img = new BufferedImage(code.length() * 24 + 12, 42, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int c = 0; c < code.length(); c++) {
            String glyph = DIGITS[code.charAt(c) - '0'];
            for (int i = 0; i < 15; i++) if (glyph.charAt(i) == '1') g.fillRect(8 + c * 24 + i % 3 * 6, 6 + i / 3 * 6, 6, 6);
        }
        return write(img);
    }

    static byte[] write(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
