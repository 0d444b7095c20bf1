/*
 * Answers the SDK's /v3 account, login, real-name, play-time and payment calls from maps held in
 * memory. Each exchange goes through handle. First, read gathers the lowercased headers, the
 * URL-decoded query and, unless the body is multipart, its JSON object. Then route picks the
 * endpoint while holding this object's lock, the same lock the public test helpers take, so the
 * pool's four threads and a test change the maps one at a time. An endpoint either returns its
 * data or throws a Refusal that handle turns into the reply's code and message. Sessions are
 * random hex keys in tokens, found through an Authorization Bearer header; refresh, logout,
 * binding and a password change mark them revoked instead of removing them. A guest reaches a
 * formal account through register, which renames the same Acct, or through bind, which only links
 * it.
 */
package com.privirix.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK's account server (the sdk*.example hosts the SDK calls under /v3/...): an
 * HTTPS server on 127.0.0.1:443 that keeps accounts, guests, SMS codes, tokens, real-name data and
 * uploads in memory. SMS codes are "sent" by printing them to stdout. Game settings come from
 * game-config.json beside it (folder: system property stub.server.dir, default stubs/server).
 * Every reply is HTTP 200 with {"code","message","data"}; 200 = success, 401 = bad token or
 * credentials, other refusals 4xx with a message the SDK shows.
 */
public class AccountServer {
    static final String DIR = System.getProperty("stub.server.dir", "stubs/server");
    private static final SecureRandom RND = new SecureRandom();
    private static final String PHONE = "^\\+?[0-9]{5,15}$";
    private static final String PASSWORD = "^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$";
    private static final long REFRESH_WINDOW = 30L * 86400, SMS_LIFETIME = 300;

    static class Acct {
        long uid, createdAt, played, playDay, lastBeat;
        String name, password, pubToken, realName, idNumber;
        boolean guest, applied;
        Acct boundTo;
    }

    static class Token {
        Acct acct;
        long expireAt;
        boolean revoked;
    }

    /** A refusal: becomes {"code": code, "message": message, "data": data}. */
    static class Refusal extends RuntimeException {
        final int code;
        final Map<String, Object> data;

        Refusal(int code, String message, Map<String, Object> data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    static class Req {
        String method, path, host, message = "success";
        Map<String, String> query = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] raw;
    }

    private final Map<String, Acct> accts = new HashMap<>();     // by account name
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String[]> sms = new HashMap<>();   // purpose:phone -> {code, expire}
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, Acct> uploads = new HashMap<>();   // file url -> owner
    private final Map<String, byte[]> files = new HashMap<>();
    private Map<String, Object> settings;
    private long nextUid, nextOrder, lifetime, lastPayFen;
    private HttpsServer server;
    private ExecutorService pool;

    /** Starts the server on 127.0.0.1:443 with the key store server.p12 (password changeit). */
    public static AccountServer start() throws Exception {
        AccountServer s = new AccountServer();
        s.reset();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.server.host", "127.0.0.1"), 443), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.server.createContext("/", s::handle);
        s.pool = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Forgets every account, token, code and upload, and reloads game-config.json. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() {
        accts.clear();
        tokens.clear();
        sms.clear();
        lastSms.clear();
        uploads.clear();
        files.clear();
        nextUid = 100001;
        lifetime = 7200;
        try {
            byte[] text = Files.readAllBytes(new File(DIR, "game-config.json").toPath());
            settings = (Map<String, Object>) Json.parse(new String(text, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The last SMS code "sent" to this phone (any purpose), or null. */
    public synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    /** Creates a formal account directly. */
    public synchronized void createAccount(String phone, String password) {
        newAcct(phone, false).password = password;
    }

    /** Marks an account as verified with this name and ID number (checked as /v3/account checks). */
    public synchronized void setRealName(String account, String name, String idNumber) {
        checkIdNumber(idNumber);
        Acct a = accts.get(account);
        a.realName = name;
        a.idNumber = idNumber;
    }

    /** Lifetime in seconds of the tokens issued from now on (default 7200). */
    public synchronized void setTokenLifetime(long seconds) {
        lifetime = seconds;
    }

    /** The price in fen of the last /v3/pay/config request (0 before any). */
    public synchronized long lastPayPrice() {
        return lastPayFen;
    }

    /** Overrides one field of the game config (the "config" object of game-config.json). */
    public synchronized void setConfig(String key, Object value) {
        config().put(key, value);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stub-server] listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) {
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Req r = read(ex);
            try {
                Object data;
                synchronized (this) {
                    data = route(r);
                }
                reply.put("code", 200);
                reply.put("message", r.message);
                reply.put("data", data);
            } catch (Refusal f) {
                reply.put("code", f.code);
                reply.put("message", f.getMessage());
                reply.put("data", f.data != null ? f.data : new LinkedHashMap<>());
            }
            byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            System.out.println("[stub-server] " + r.method + " " + r.path + " -> " + reply.get("code"));
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    private Req read(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.host = ex.getRequestHeaders().getFirst("Host");
        for (String k : ex.getRequestHeaders().keySet()) r.headers.put(k.toLowerCase(), ex.getRequestHeaders().getFirst(k));
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) r.query.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) bo.write(buf, 0, n);
        r.raw = bo.toByteArray();
        String type = r.headers.get("content-type");
        if (r.raw.length > 0 && (type == null || !type.startsWith("multipart"))) {
            try {
                Object b = Json.parse(new String(r.raw, StandardCharsets.UTF_8));
                if (b instanceof Map) r.body = (Map<String, Object>) b;
            } catch (IllegalArgumentException ignored) {
                // not JSON: endpoints that need fields refuse for want of them
            }
        }
        return r;
    }

    private Object route(Req r) throws Exception {
        switch (r.path) {
            case "/v3/game/config": method(r, "GET"); return gameConfig(r);
            case "/v3/game/qq-group": method(r, "GET"); return qqGroup();
            case "/v3/send/sms": method(r, "POST"); return sendSms(r);
            case "/v3/account/exists": method(r, "GET"); return map("exists", formal(r.query.get("account")) != null);
            case "/v3/guest": method(r, "POST"); return createGuest();
            case "/v3/register": method(r, "POST"); return register(r);
            case "/v3/account/bind": method(r, "POST"); return bind(r);
            case "/v3/login/account": method(r, "POST"); return pwdLogin(r);
            case "/v3/login/sms": method(r, "POST"); return codeLogin(r);
            case "/v3/login/phone": method(r, "POST"); return phoneLogin(r);
            case "/v3/login/refresh": method(r, "POST"); return refresh(r);
            case "/v3/loginout": method(r, "POST"); loginout(r); return map();
            case "/v3/account/userinfo": method(r, "GET"); return userInfo(token(r, false).acct);
            case "/v3/account":
                method(r, "PUT");
                return r.body.containsKey("card_no") ? realName(r) : changePassword(r);
            case "/v3/account/id-card-upload": method(r, "POST"); return upload(r);
            case "/v3/account/id-card-apply": method(r, "POST"); return apply(r);
            case "/v3/pay/config": method(r, "GET"); return payConfig(r);
            case "/v3/pay/precharge/wechat": method(r, "POST"); return wechatOrder(r);
            case "/v3/pay/precharge/alipay": method(r, "POST"); return alipayOrder(r);
            case "/v3/log/heart": method(r, "POST"); return heartbeat(token(r, false).acct);
            case "/v3/log/bugly":
            case "/v3/log/activation":
                method(r, "POST");
                System.out.println("[stub-server] log " + r.path.substring(8) + ": " + new String(r.raw, StandardCharsets.UTF_8));
                return map();
            default:
                throw fail(404, "接口不存在");
        }
    }

    // ------------------------------------------------------------------ endpoints

    private Object gameConfig(Req r) {
        if (empty(r.query.get("game_id"))) throw fail(400, "缺少游戏ID");
        return new LinkedHashMap<>(config());
    }

    private Object qqGroup() {
        if (!Boolean.TRUE.equals(config().get("is_qq_group"))) throw fail(404, "本游戏暂未开放QQ群");
        return map("android_key", settings.get("qq_group_key"));
    }

    private Object sendSms(Req r) {
        String phone = str(r, "mobile"), purpose = str(r, "channel");
        checkPhone(phone);
        if (!"register".equals(purpose) && !"login".equals(purpose) && !"password".equals(purpose)) {
            throw fail(400, "未知的验证码类型");
        }
        if ("register".equals(purpose) && formal(phone) != null) throw fail(409, "该手机号已注册，请直接登录");
        if ("password".equals(purpose) && formal(phone) == null) throw fail(404, "该手机号未注册");
        String code = String.valueOf(100000 + RND.nextInt(900000));
        sms.put(purpose + ":" + phone, new String[]{code, String.valueOf(now() + SMS_LIFETIME)});
        lastSms.put(phone, code);
        System.out.println("[stub-server] SMS to " + phone + " (" + purpose + "): " + code);
        return map("expire_in", SMS_LIFETIME);
    }

    private Object createGuest() {
        if (!Boolean.TRUE.equals(config().get("is_guest"))) throw fail(403, "本游戏暂不支持游客登录");
        Acct a = newAcct(null, true);
        a.password = hex(6);
        return map("account", a.name, "password", a.password);
    }

    private Object register(Req r) {
        String phone = str(r, "account"), password = str(r, "password");
        checkPhone(phone);
        checkPassword(password);
        if (formal(phone) != null) throw fail(409, "该手机号已注册，请直接登录");
        String auth = r.headers.get("authorization");
        Acct guest = auth != null && auth.startsWith("Bearer ") ? token(r, false).acct : null;
        checkCode("register", phone, r.body.get("code"), 400);
        Acct a;
        if (guest != null && guest.guest) {   // the calling guest becomes this formal account
            accts.remove(guest.name);
            a = guest;
            a.guest = false;
            a.name = phone;
            accts.put(phone, a);
            System.out.println("[stub-server] guest " + a.uid + " bound to new account " + phone);
        } else {
            a = newAcct(phone, false);
        }
        a.password = password;
        return issue(a);
    }

    private Object bind(Req r) {
        Acct guest = token(r, false).acct;
        if (!guest.guest) throw fail(400, "当前账号不是游客账号，无需绑定");
        Acct a = formal(str(r, "account"));
        if (a == null || a.password == null || !a.password.equals(str(r, "password"))) throw fail(401, "账号或密码错误");
        guest.boundTo = a;
        revokeAll(guest);
        return issue(a);
    }

    private Object pwdLogin(Req r) {
        Acct a = accts.get(str(r, "account"));
        if (a == null || a.password == null || !a.password.equals(str(r, "password"))) throw fail(401, "账号或密码错误");
        if (a.boundTo != null) throw fail(403, "该游客账号已绑定手机号，请使用手机号登录");
        if (a.guest && playLeft(a) == 0) throw new Refusal(423, "游客体验时间已用完，请绑定手机号后继续游戏", issue(a));
        return issue(a);
    }

    private Object codeLogin(Req r) {
        String phone = str(r, "account");
        checkPhone(phone);
        checkCode("login", phone, r.body.get("code"), 401);
        Acct a = formal(phone);
        return issue(a != null ? a : newAcct(phone, false));
    }

    private Object phoneLogin(Req r) {
        String token = str(r, "token"), carrier = str(r, "carrier");
        int c = token == null ? -1 : token.indexOf(':');
        // A carrier one-click token is normally exchanged with the carrier's server for the phone
        // number; here the number is read straight from the "carrier:number" token text, and
        // nothing outside this server is asked.
        if (c <= 0 || !token.substring(0, c).equals(carrier)) throw fail(401, "一键登录校验失败，请使用其他方式登录");
        String phone = token.substring(c + 1);
        checkPhone(phone);
        Acct a = formal(phone);
        return issue(a != null ? a : newAcct(phone, false));
    }

    private Object refresh(Req r) {
        Token t = token(r, true);
        t.revoked = true;
        return issue(t.acct);
    }

    private Object userInfo(Acct a) {
        int age = age(a);
        long single = -1, month = -1;      // fen; -1 = no limit
        if (age > 0 && age < 8) single = month = 0;
        else if (age >= 8 && age < 16) { single = 5000; month = 20000; }
        else if (age >= 16 && age < 18) { single = 10000; month = 40000; }
        Map<String, Object> m = map("name", a.guest ? String.valueOf(a.uid) : a.name, "type", a.guest ? "guest" : "account",
                "age", age, "level", 1, "play_duration", playLeft(a), "token", a.pubToken);
        m.putAll(map("single_pay", single, "month_pay", month, "remainder_pay", month,
                "guest_create_time", a.guest ? a.createdAt : 0, "vip_level", 0));
        return m;
    }

    private Object changePassword(Req r) {
        String phone = str(r, "account"), password = str(r, "password");
        Acct a = formal(phone);
        if (a == null) throw fail(404, "账号不存在");
        checkPassword(password);
        checkCode("password", phone, r.body.get("code"), 400);
        a.password = password;
        revokeAll(a);
        r.message = "密码修改成功";
        return map();
    }

    private Object realName(Req r) {
        Acct a = token(r, false).acct;
        if (a.guest) throw fail(403, "游客账号无需实名认证，请先绑定手机号");
        if (a.idNumber != null) throw fail(400, "该账号已完成实名认证");
        String name = str(r, "real_name"), id = str(r, "card_no");
        if (name == null || !name.matches("[\\u4e00-\\u9fa5·]{2,20}")) throw fail(400, "请输入正确的中文姓名");
        checkIdNumber(id);
        a.realName = name;
        a.idNumber = id.toUpperCase();
        r.message = "实名认证成功";
        return map("age", age(a));
    }

    private Object upload(Req r) {
        Acct a = token(r, false).acct;
        String type = r.headers.get("content-type"), body = new String(r.raw, StandardCharsets.ISO_8859_1);
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw fail(400, "请使用multipart/form-data上传");
        String sep = "--" + type.substring(b + 9).replace("\"", "").trim();
        int part = body.indexOf("filename=");
        int start = part < 0 ? -1 : body.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : body.indexOf("\r\n" + sep, start + 4);
        if (end <= start + 4) throw fail(400, "未收到上传的文件");
        String id = hex(8);
        String url = "https://" + (r.host != null ? r.host : "sdk.example") + "/v3/account/id-card/" + id + ".jpg";
        byte[] data = new byte[end - start - 4];
        System.arraycopy(r.raw, start + 4, data, 0, data.length);
        files.put(id, data);
        uploads.put(url, a);
        return map("url", url, "id", id);
    }

    private Object apply(Req r) {
        Acct a = token(r, false).acct;
        if (a.guest) throw fail(403, "游客账号无需实名认证，请先绑定手机号");
        if (a.idNumber != null) throw fail(400, "该账号已完成实名认证");
        if (empty(str(r, "id_card_name")) || empty(str(r, "id_card"))) throw fail(400, "请填写姓名和证件号码");
        if (uploads.get(str(r, "photo_1")) != a || uploads.get(str(r, "photo_2")) != a) throw fail(400, "请先上传证件照片");
        a.applied = true;
        r.message = "提交成功，请等待人工审核";
        return map();
    }

    private Object payConfig(Req r) {
        Acct a = token(r, false).acct;
        long fen;
        try {
            fen = lastPayFen = Long.parseLong(r.query.get("price"));
        } catch (NumberFormatException e) {
            throw fail(400, "支付金额错误");
        }
        checkPay(a, fen);
        Map<String, Object> pay = pay();
        return map("alipay", pay.get("alipay"), "wechat", pay.get("wechat"), "pcredit", pay.get("pcredit"));
    }

    private Object wechatOrder(Req r) throws Exception {
        Acct a = token(r, false).acct;
        if (empty(str(r, "sku_id")) || empty(str(r, "trade_no"))) throw fail(400, "订单参数不完整");
        checkPay(a, yuanToFen(str(r, "price")));
        Map<String, Object> pay = pay();
        Map<String, String> f = new TreeMap<>();
        f.put("appid", String.valueOf(pay.get("wechat_appid")));
        f.put("partnerid", String.valueOf(pay.get("wechat_partnerid")));
        // The prepayid is made up here from the local order counter rather than coming from
        // WeChat's unified-order call.
        f.put("prepayid", "wx" + orderId());
        f.put("noncestr", hex(16));
        f.put("timestamp", String.valueOf(now()));
        f.put("package", "Sign=WXPay");
        // WeChat Pay's v2 scheme appends "&key=" and the merchant API key to this sorted string
        // before hashing. This stub signs the string alone, with HMAC-SHA256 keyed by
        // pay.sign_key.
        f.put("sign", sign(join(f, false)));
        return new LinkedHashMap<String, Object>(f);
    }

    private Object alipayOrder(Req r) throws Exception {
        Acct a = token(r, false).acct;
        if (empty(str(r, "productId")) || empty(str(r, "gameOrderId"))) throw fail(400, "订单参数不完整");
        long fen = yuanToFen(str(r, "price"));   // the game's price, in yuan
        checkPay(a, fen);
        String orderId = orderId();
        String biz = Json.write(map("out_trade_no", orderId, "total_amount", String.format("%d.%02d", fen / 100, fen % 100),
                "subject", String.valueOf(r.body.get("productDesc")), "product_code", "QUICK_MSECURITY_PAY",
                "enable_pay_channels", "pcredit".equals(str(r, "alipay_method")) ? "pcredit" : "balance,moneyFund,bankPay"));
        Map<String, String> f = new TreeMap<>();
        f.put("app_id", String.valueOf(pay().get("alipay_app_id")));
        f.put("biz_content", biz);
        f.put("charset", "utf-8");
        f.put("method", "alipay.trade.app.pay");
        // Alipay signs app-pay order strings with RSA or RSA2 and the merchant's private key.
        // HMAC-SHA256 keyed by pay.sign_key is this stub's own scheme.
        f.put("sign_type", "HMAC-SHA256");
        // Alipay's timestamp parameter is a "yyyy-MM-dd HH:mm:ss" date-time; this stub sends epoch
        // seconds.
        f.put("timestamp", String.valueOf(now()));
        f.put("version", "1.0");
        String sign = sign(join(f, false));
        return map("order_id", orderId, "order_string", join(f, true) + "&sign=" + sign);
    }

    private Object heartbeat(Acct a) {
        long t = now(), day = (t + 8 * 3600) / 86400;    // Beijing day
        if (!a.guest && day != a.playDay) {
            a.playDay = day;
            a.played = 0;
        }
        if (a.lastBeat > 0 && t - a.lastBeat <= 120) a.played += t - a.lastBeat;
        a.lastBeat = t;
        return map("play_time", a.played, "play_duration", playLeft(a));
    }

    // ------------------------------------------------------------------ rules

    /** Age from the verified ID's birth date; 255 while a manual application waits; 0 unverified. */
    private static int age(Acct a) {
        if (a.idNumber == null) return a.applied ? 255 : 0;
        LocalDate birth = LocalDate.parse(a.idNumber.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        return Math.max(1, Math.min(254, Period.between(birth, LocalDate.now()).getYears()));
    }

    /** Seconds of play left: guests from guest_threshold, minors one hour a day, else -1 (no limit). */
    private long playLeft(Acct a) {
        int age = age(a);
        long limit = a.guest ? ((Number) config().get("guest_threshold")).longValue() : (age > 0 && age < 18) ? 3600 : -1;
        return limit < 0 ? -1 : Math.max(0, limit - a.played);
    }

    private void checkPay(Acct a, long fen) {
        if (a.guest) throw fail(403, "根据国家规定，游客账号无法充值，请先绑定手机号并完成实名认证");
        int age = age(a);
        if (age == 0 || age == 255) throw fail(403, "根据国家规定，未完成实名认证的账号无法充值");
        if (fen <= 0) throw fail(400, "支付金额错误");
        if (age < 8) throw fail(403, "根据国家规定，未满8周岁的用户无法充值");
        long single = age < 16 ? 5000 : age < 18 ? 10000 : -1;
        if (single >= 0 && fen > single) throw fail(403, "根据国家规定，您单次充值金额不能超过" + single / 100 + "元");
    }

    /** 18 characters, a real birth date, and the ISO 7064 mod 11-2 check character. */
    private static void checkIdNumber(String id) {
        if (id == null || !id.matches("[1-9]\\d{16}[0-9Xx]")) throw fail(400, "身份证号码格式不正确，请输入18位身份证号码");
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        boolean ok = "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            ok &= birth.getYear() >= 1900 && !birth.isAfter(LocalDate.now());
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok) throw fail(400, "身份证号码校验失败，请核对后重新输入");
    }

    private void checkCode(String purpose, String phone, Object code, int failCode) {
        String[] s = sms.get(purpose + ":" + phone);
        String given = code instanceof Number ? String.valueOf(((Number) code).longValue()) : String.valueOf(code).trim();
        if (s == null || Long.parseLong(s[1]) <= now() || !s[0].equals(given)) throw fail(failCode, "验证码错误或已过期");
        sms.remove(purpose + ":" + phone);
    }

    private static void checkPhone(String phone) {
        if (phone == null || !phone.matches(PHONE)) throw fail(400, "手机号码格式不正确");
    }

    private static void checkPassword(String password) {
        if (password == null || !password.matches(PASSWORD)) throw fail(400, "密码需为6-20位字母、数字或符号");
    }

    /** Logging out a token that a password change already revoked succeeds too. */
    private void loginout(Req r) {
        String h = r.headers.get("authorization");
        Token t = h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7).trim()) : null;
        if (t == null || !t.revoked) token(r, true).revoked = true;
    }

    /** The token of the Authorization header; expired ones pass (within 30 days) when allowExpired. */
    private Token token(Req r, boolean allowExpired) {
        String h = r.headers.get("authorization");
        Token t = h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7).trim()) : null;
        if (t == null || t.revoked) throw fail(401, "登录已失效，请重新登录");
        if (t.expireAt + (allowExpired ? REFRESH_WINDOW : 0) <= now()) throw fail(401, "登录已过期，请重新登录");
        return t;
    }

    private Map<String, Object> issue(Acct a) {
        Token t = new Token();
        t.acct = a;
        t.expireAt = now() + lifetime;
        String s = hex(24);
        tokens.put(s, t);
        return map("access_token", s, "expire_at", t.expireAt);
    }

    private void revokeAll(Acct a) {
        for (Token t : tokens.values()) if (t.acct == a) t.revoked = true;
    }

    private Acct newAcct(String name, boolean guest) {
        Acct a = new Acct();
        a.uid = nextUid++;
        a.guest = guest;
        a.name = guest ? "guest_" + a.uid : name;
        a.pubToken = hex(16);
        a.createdAt = now();
        accts.put(a.name, a);
        return a;
    }

    private Acct formal(String name) {
        Acct a = name == null ? null : accts.get(name);
        return a != null && !a.guest ? a : null;
    }

    // ------------------------------------------------------------------ helpers

    @SuppressWarnings("unchecked")
    private Map<String, Object> config() {
        return (Map<String, Object>) settings.get("config");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pay() {
        return (Map<String, Object>) settings.get("pay");
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(String.valueOf(pay().get("sign_key")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder b = new StringBuilder();
        for (byte x : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02X", x));
        return b.toString();
    }

    private static String join(Map<String, String> f, boolean encode) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (e.getKey().equals("sign")) continue;
            b.append(b.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(e.getValue(), "UTF-8") : e.getValue());
        }
        return b.toString();
    }

    private String orderId() {
        return String.format("QC%d%06d", now(), ++nextOrder);
    }

    private static long yuanToFen(String price) {
        try {
            return Math.round(Double.parseDouble(price) * 100);
        } catch (RuntimeException e) {
            throw fail(400, "支付金额错误");
        }
    }

    private static void method(Req r, String m) {
        if (!m.equals(r.method)) throw fail(405, "请求方法错误");
    }

    private static String str(Req r, String key) {
        Object v = r.body.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Refusal fail(int code, String message) {
        return new Refusal(code, message, null);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
