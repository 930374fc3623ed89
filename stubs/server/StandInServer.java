// Stand-in for the app's servers (which can't be had here): one program on 127.0.0.1 that answers
// every server name the app calls; config/hosts points those names here.
//   HTTPS 443  api.reader.example      member API  /reader-cloud/client/bandulogin/<call>, JSON
//                                      {code, message, data}; certificate from config/make-certs.sh
//   HTTP 80    app.reader.example      agreement.html, privacypolicy.html (GB2312),
//                                      child-privacy-policy.html and the help guide (*.htm, UTF-8)
//              update.example          /app/AppInfo.json and the APK it names
//              update-service.example  /config/AppInfo.json
//   HTTP 10321 cover.example, cover-service.example
//                                      POST /bookcover (cover recognition), GET /books/<id>/<file>
// Seeded reading cards (card number -> phone), see SEEDED_CARDS:
//   8800010001 -> 13800000001, 8800010002 -> 13800000002, 8800010003 -> 13912345678
// "Sent" SMS codes go to stdout and <data>/sms.log as "SMS <phone> <code>". The books are in Books.
// Start: java -cp <classpath> -Djava.library.path=target/native:/usr/lib/jni server.StandInServer
// (system properties: standin.data, default target/standin; standin.keystore, default
// target/certs/server.p12). Tests call start(dataDir) and the static hooks at the end.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.opencv.samples.facedetect.DetectionBasedTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** Seeded reading cards: card number, the card's phone. */
    public static final String[][] SEEDED_CARDS = {
            {"8800010001", "13800000001"}, {"8800010002", "13800000002"}, {"8800010003", "13912345678"}};
    /** The version AppInfo.json offers (the app is "1.0"). */
    public static final String NEW_VERSION = "1.1";
    static final String APK = "bookreader-" + NEW_VERSION + ".apk";
    static final String NO_CARD = "会员阅读卡不存在";
    static final String MEMBER_PATH = "/reader-cloud/client/bandulogin/";

    // The state lives in one map kept in the system properties, so that every class loader that
    // loads this class (Robolectric loads it once per sandbox) sees the same server and the same
    // cards, codes and records. Only JDK types go in it.
    private static final Map<String, Object> SHARED = part(System.getProperties(), "standin.server.state");
    private static final Map<String, String> CARDS = part(SHARED, "cards");    // card -> phone
    private static final Map<String, String> DEVICES = part(SHARED, "devices"); // card -> deviceId
    private static final Map<String, String> CODES = part(SHARED, "codes");     // phone -> last code
    private static final Map<String, Long> SENT = part(SHARED, "sent");         // phone -> time sent
    private static final List<Map<String, Object>> RECORDS = list("records");
    private static final List<Map<String, Object>> REPORTS = list("reports");
    private static final SecureRandom RANDOM = new SecureRandom();
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static File data;
    private static Books books;
    private static DetectionBasedTracker tracker;

    public static void main(String[] args) {
        start(System.getProperty("standin.data", "target/standin"));
        log("running; stop with Ctrl-C");
    }

    /** Makes the books and starts the three servers; does nothing when this JVM already runs them. */
    public static synchronized void start(String dataDir) {
        synchronized (SHARED) {
            if (SHARED.containsKey("data")) {
                return;
            }
            for (String[] card : SEEDED_CARDS) {
                CARDS.putIfAbsent(card[0], card[1]);
                log("card " + card[0] + " phone " + card[1]);
            }
            List<HttpServer> servers = new ArrayList<>();
            try {
                data = new File(dataDir).getAbsoluteFile();
                System.loadLibrary("opencv_java460");
                try {
                    System.loadLibrary("detection_based_tracker");
                    tracker = new DetectionBasedTracker("", 0);
                } catch (UnsatisfiedLinkError e) {
                    log("no native tracker, every signature is refused: " + e.getMessage());
                }
                books = new Books(data);
                makeApk(new File(data, "app/" + APK));
                SSLContext ssl = sslContext();
                InetAddress local = InetAddress.getLoopbackAddress();
                HttpsServer api = HttpsServer.create(new InetSocketAddress(local, 443), 0);
                api.setHttpsConfigurator(new HttpsConfigurator(ssl));
                api.createContext(MEMBER_PATH, ex -> serve(ex, StandInServer::member));
                servers.add(api);
                HttpServer web = HttpServer.create(new InetSocketAddress(local, 80), 0);
                web.createContext("/", ex -> serve(ex, StandInServer::web));
                servers.add(web);
                HttpServer cover = HttpServer.create(new InetSocketAddress(local, 10321), 0);
                cover.createContext("/", ex -> serve(ex, StandInServer::cover));
                servers.add(cover);
                for (HttpServer server : servers) {
                    server.setExecutor(Executors.newCachedThreadPool());
                    server.start();
                }
            } catch (IOException | GeneralSecurityException e) {
                servers.forEach(server -> server.stop(0));
                throw new IllegalStateException("stand-in server did not start: " + e, e);
            }
            SHARED.put("data", data.getPath());
            log("serving on 127.0.0.1:443/80/10321, data in " + data);
        }
    }

    /** TLS from the first provider that has it (Robolectric puts Conscrypt first, whose EC
     *  parameters then break the JDK's own TLS). */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/certs/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- member API (HTTPS) ----

    @SuppressWarnings("unchecked")
    private static Reply member(HttpExchange ex) throws IOException {
        Object in;
        try {
            in = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Object.class);
        } catch (RuntimeException e) { // not JSON
            in = null;
        }
        if (!(in instanceof Map)) {
            return Reply.json(fail(1, "请求格式错误"));
        }
        String call = ex.getRequestURI().getPath().substring(MEMBER_PATH.length());
        Map<String, Object> answer = memberCall(call, (Map<String, Object>) in);
        return answer == null ? Reply.NOT_FOUND : Reply.json(answer);
    }

    private static Map<String, Object> memberCall(String call, Map<String, Object> in) {
        String cardNo = text(in, "cardNo");
        String phone = text(in, "phone");
        switch (call) {
            case "sendPhoneCodeLimit": {
                if (!phone.matches("1\\d{10}")) {
                    return fail(1, "手机号格式不正确");
                }
                if (!cardNo.isEmpty() && !CARDS.containsKey(cardNo)) {
                    return fail(1, NO_CARD);
                }
                synchronized (SENT) {
                    long now = System.currentTimeMillis();
                    Long last = SENT.get(phone);
                    if (last != null && now - last < 60_000) {
                        return fail(1, "验证码发送过于频繁，请" + (60 - (now - last) / 1000) + "秒后再试");
                    }
                    SENT.put(phone, now);
                }
                String code = String.format("%06d", RANDOM.nextInt(1_000_000));
                CODES.put(phone, code);
                sms(phone, code);
                return ok(null);
            }
            case "bindDevice": {
                String cardPhone = CARDS.get(cardNo);
                if (cardPhone == null) {
                    return fail(1, NO_CARD);
                }
                if (!cardPhone.equals(phone)) {
                    return fail(2, "手机号与会员阅读卡不符");
                }
                String code = text(in, "code");
                if (code.isEmpty() || !code.equals(CODES.get(phone))) {
                    return fail(2, "验证码错误");
                }
                String deviceId = text(in, "deviceId");
                if (deviceId.isEmpty()) {
                    return fail(2, "设备号不能为空");
                }
                DEVICES.put(cardNo, deviceId);
                return ok(null);
            }
            case "getMemInfoByCardNo": {
                String tel = CARDS.get(cardNo);
                return tel == null ? fail(1, NO_CARD) : ok(obj("cardNo", cardNo, "tel", tel));
            }
            case "addReadRecord": {
                if (!CARDS.containsKey(cardNo)) {
                    return fail(1, NO_CARD);
                }
                if (!text(in, "deviceId").equals(DEVICES.get(cardNo))) {
                    return fail(2, "设备未绑定此会员阅读卡");
                }
                String uploadTime = text(in, "uploadTime");
                if (tracker == null || uploadTime.isEmpty()
                        || !tracker.signWith(cardNo, uploadTime).equals(text(in, "sign"))) {
                    return fail(4, "签名错误");
                }
                RECORDS.add(in);
                return ok(null);
            }
            case "addReport": {
                if (text(in, "reportContent").isEmpty()) {
                    return fail(1, "反馈内容不能为空");
                }
                REPORTS.add(in);
                return ok(null);
            }
            default:
                return null;
        }
    }

    private static void sms(String phone, String code) {
        String line = "SMS " + phone + " " + code;
        log(line);
        synchronized (SHARED) {
            try (FileOutputStream out = new FileOutputStream(new File((String) SHARED.get("data"), "sms.log"), true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                log("cannot write sms.log: " + e);
            }
        }
    }

    private static Map<String, Object> ok(Object data) {
        return obj("code", 0, "message", "成功", "data", data);
    }

    private static Map<String, Object> fail(int code, String message) {
        return obj("code", code, "message", message, "data", null);
    }

    // ---- cover recognition and book files (HTTP 10321) ----

    private static Reply cover(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/bookcover") && ex.getRequestMethod().equals("POST")) {
            return Reply.json(bookCover(ex));
        }
        String[] parts = path.split("/");
        // /books/<id>/<id>.zip|jpg|json
        if (parts.length == 4 && parts[1].equals("books") && parts[3].matches(
                java.util.regex.Pattern.quote(parts[2]) + "\\.(zip|jpg|json)") && books.title(parts[2]) != null) {
            String type = parts[3].endsWith(".zip") ? "application/zip"
                    : parts[3].endsWith(".jpg") ? "image/jpeg" : "application/json; charset=utf-8";
            return new Reply(200, type, Files.readAllBytes(new File(data, "books/" + parts[2] + "/" + parts[3]).toPath()));
        }
        return Reply.NOT_FOUND;
    }

    private static Map<String, Object> bookCover(HttpExchange ex) throws IOException {
        Map<String, String> raw = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            raw.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String deviceId = URLDecoder.decode(raw.getOrDefault("deviceid", ""), StandardCharsets.UTF_8);
        String given = "deviceid=" + raw.get("deviceid") + "&sign=" + raw.get("sign");
        if (tracker == null || !tracker.sign(deviceId).equals(given)) {
            return coverAnswer(1, "签名错误", "", 0, "", null);
        }
        byte[] image = formPart(ex, "files");
        if (image == null) {
            return coverAnswer(1, "缺少图片", "", 0, "", null);
        }
        Object[] best;
        try {
            best = books.match(image);
        } catch (IllegalArgumentException e) {
            return coverAnswer(1, "图片无法识别", "", 0, "", null);
        }
        String id = (String) best[0];
        int count = (Integer) best[1];
        if (id != null && count >= Books.MIN_MATCHES) {
            String host = ex.getRequestHeaders().getFirst("Host");
            return coverAnswer(0, "成功", id, count, "", "http://" + (host == null ? "cover.example:10321" : host)
                    + "/books/" + id + "/" + id);
        }
        return coverAnswer(0, "未匹配", "", count, id != null && count >= Books.MIN_GUESS ? id : "", null);
    }

    /** The cover answer; base (the book's files without their extension) is null when no book matched. */
    private static Map<String, Object> coverAnswer(int code, String message, String name, int matchNum,
                                                   String lostName, String base) {
        return obj("code", code, "message", message, "name", name, "matchNum", matchNum,
                "title", base == null ? "" : books.title(name), "zip", base == null ? "" : base + ".zip",
                "cover", base == null ? "" : base + ".jpg", "info", base == null ? "" : base + ".json",
                "lostName", lostName);
    }

    /** The bytes of the multipart/form-data part with that name, or null. */
    private static byte[] formPart(HttpExchange ex, String name) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0 && part.substring(0, headEnd).matches("(?is).*[;\\s]name=\"" + name + "\".*")) {
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    // ---- web pages and the app update (HTTP 80) ----

    /** Path, charset, heading, text. */
    private static final String[][] PAGES = {
            {"/agreement.html", "gb2312", "悦享阅读服务协议", "欢迎使用悦享阅读。使用本应用即表示您同意本协议的全部条款。"},
            {"/privacypolicy.html", "gb2312", "悦享阅读隐私政策", "我们只收集为您提供阅读服务所必需的信息，如会员卡号、手机号和设备信息。"},
            {"/child-privacy-policy.html", "utf-8", "悦享阅读儿童隐私政策", "我们特别重视儿童个人信息的保护，未经监护人同意不收集儿童的个人信息。"},
            {".htm", "utf-8", "操作指南", "把手机放在书本上方，前置摄像头对准书页；先放封面，听到提示后再翻页阅读。"}};

    private static Reply web(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        if (host.equals("app.reader.example")) {
            for (String[] page : PAGES) {
                if (page[0].startsWith("/") ? path.equals(page[0]) : path.endsWith(page[0])) {
                    String html = "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset="
                            + page[1] + "\"><title>" + page[2] + "</title></head><body><h1>" + page[2] + "</h1><p>"
                            + page[3] + "</p></body></html>";
                    return new Reply(200, "text/html; charset=" + page[1], html.getBytes(Charset.forName(page[1])));
                }
            }
        } else if (host.equals("update.example") && path.equals("/app/AppInfo.json")
                || host.equals("update-service.example") && path.equals("/config/AppInfo.json")) {
            Map<String, Object> android = obj("Version", NEW_VERSION,
                    "ReleaseContent", "1. 识别绘本更快更准<br/>2. 修复已知问题",
                    "ReleaseUrl", "http://update.example/app/" + APK);
            return Reply.json(obj("Android", android));
        } else if (host.equals("update.example") && path.equals("/app/" + APK)) {
            return new Reply(200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(data, "app/" + APK).toPath()));
        }
        return Reply.NOT_FOUND;
    }

    /** The update's package: a small zip in the shape of an APK. */
    private static void makeApk(File apk) throws IOException {
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<!-- stand-in update package, version " + NEW_VERSION + " -->\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{'d', 'e', 'x', '\n', '0', '3', '5', 0});
            zip.closeEntry();
        }
    }

    // ---- plumbing ----

    private interface Handler {
        Reply handle(HttpExchange ex) throws IOException;
    }

    private static final class Reply {
        static final Reply NOT_FOUND = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Map<String, Object> value) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serve(HttpExchange ex, Handler handler) {
        Reply reply;
        try {
            reply = handler.handle(ex);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length);
            ex.getResponseBody().write(reply.body);
        } catch (IOException e) {
            log("answer failed: " + e);
        } finally {
            ex.close();
        }
        log(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> "
                + reply.status + (reply.type.startsWith("application/json") && reply.body.length < 400
                ? " " + new String(reply.body, StandardCharsets.UTF_8) : ""));
    }

    /** An ordered JSON object from key, value, key, value, ... */
    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static String text(Map<String, Object> in, String key) {
        Object value = in.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static void log(String line) {
        System.out.println("[stand-in server] " + line);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T part(Map owner, String key) {
        return (T) owner.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) SHARED.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    // ---- hooks for tests ----

    /** Adds (or changes) a reading card. */
    public static void addCard(String cardNo, String phone) {
        CARDS.put(cardNo, phone);
    }

    /** The last code "sent" to that phone, or null. */
    public static String lastSmsCode(String phone) {
        return CODES.get(phone);
    }

    /** The device bound to that card, or null. */
    public static String boundDevice(String cardNo) {
        return DEVICES.get(cardNo);
    }

    /** The accepted read records, oldest first, each the request's JSON object. */
    public static List<Map<String, Object>> readRecords() {
        synchronized (RECORDS) {
            return new ArrayList<>(RECORDS);
        }
    }

    /** The accepted reports ({reportContent, tel}), oldest first. */
    public static List<Map<String, Object>> reports() {
        synchronized (REPORTS) {
            return new ArrayList<>(REPORTS);
        }
    }
}
