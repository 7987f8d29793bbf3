package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ECG SDK's cloud service (com.calnenex.osdk's network layer talks to it over HTTP).
 * Keeps users, ECG reports and uploaded records in memory. Requests are POSTs with form fields; a request
 * carrying a file has its fields in the query and the file as body. Every answer is HTTP 200 with
 * {"code":..,"msg":..,"data":{..}}, code 200 meaning done.
 * <p>
 * Run: {@code java -cp target/classes cloud.OsdkCloud PORT}
 */
public final class OsdkCloud {
    /** A report not replied to within this time counts as expired. */
    private static final long EXPIRY_MS = 7L * 24 * 3600 * 1000;

    private static final class User {
        String id, name, password, sex, age, phone, email;
    }

    private static final class Report {
        String id, uid, md5, replyTime, replyContent;
        long sentAt;
        Map<String, String> fields;
        byte[] data;
    }

    private static final class Upload {
        String serverFileId, uid, md5;
        Map<String, String> fields;
        byte[] data;
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Report> reports = new HashMap<String, Report>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private int nextId = 1;

    public OsdkCloud(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
    }

    public static void main(String[] args) throws IOException {
        OsdkCloud cloud = new OsdkCloud(Integer.parseInt(args[0]));
        cloud.start();
        System.out.println("OSDK cloud stand-in on http://127.0.0.1:" + cloud.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
            body = null;
        }
        String answer;
        synchronized (this) {
            switch (ex.getRequestURI().getPath()) {
                case "/user/register": answer = register(p); break;
                case "/user/login": answer = login(p); break;
                case "/report/send": answer = send(p, body); break;
                case "/report/query": answer = query(p); break;
                case "/report/reply": answer = reply(p); break;
                case "/record/upload": answer = upload(p, body); break;
                default: answer = null;
            }
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String register(Map<String, String> p) {
        if (empty(p.get("appId")) || empty(p.get("appSecret")) || empty(p.get("userName")) || empty(p.get("password"))) {
            return answer(10002, "参数不合法", null);
        }
        if (users.containsKey(p.get("userName"))) {
            return answer(30017, "用户名已被注册", null);
        }
        User u = new User();
        u.id = "U" + nextId++;
        u.name = p.get("userName");
        u.password = p.get("password");
        u.sex = p.get("sex");
        u.age = p.get("age");
        u.phone = empty(p.get("phone")) ? "" : new String(Base64.getDecoder().decode(p.get("phone")), StandardCharsets.UTF_8);
        u.email = p.get("email");
        users.put(u.name, u);
        return answer(200, "注册成功", null);
    }

    private String login(Map<String, String> p) {
        if (empty(p.get("appId")) || empty(p.get("appSecret"))) {
            return answer(10002, "参数不合法", null);
        }
        User u = users.get(p.get("userName"));
        if (u == null || !u.password.equals(p.get("password"))) {
            return answer(10003, "用户名或密码错误", null);
        }
        return answer(200, "登录成功", new String[]{"userId", u.id, "userState", "1", "stateMessage", "正常"});
    }

    private String send(Map<String, String> p, byte[] file) {
        if (user(p) == null) {
            return answer(10012, "用户无效", null);
        }
        if (file == null || file.length == 0 || !md5(file).equals(p.get("md5"))) {
            return answer(50004, "心电数据校验失败", null);
        }
        for (Report r : reports.values()) {
            if (r.md5.equals(p.get("md5"))) {
                return r.replyContent == null ? answer(919, "此数据已发送，未回复", reportData(r))
                        : answer(915, "此数据已发送，已回复", reportData(r));
            }
        }
        Report r = new Report();
        r.id = "R" + nextId++;
        r.uid = p.get("uid");
        r.md5 = p.get("md5");
        r.sentAt = System.currentTimeMillis();
        r.fields = p;
        r.data = file;
        reports.put(r.id, r);
        return answer(200, "发送成功", reportData(r));
    }

    private String query(Map<String, String> p) {
        if (user(p) == null) {
            return answer(10012, "用户无效", null);
        }
        Report r = reports.get(p.get("reportId"));
        if (r == null) {
            return answer(60002, "报告不存在", null);
        }
        String status = r.replyContent != null ? "2" : System.currentTimeMillis() - r.sentAt > EXPIRY_MS ? "3" : "1";
        String[] data = reportData(r);
        String[] withStatus = java.util.Arrays.copyOf(data, data.length + 2);
        withStatus[data.length] = "status";
        withStatus[data.length + 1] = status;
        return answer(200, "查询成功", withStatus);
    }

    private String reply(Map<String, String> p) {
        if (user(p) == null) {
            return answer(10012, "用户无效", null);
        }
        Report r = reports.get(p.get("reportId"));
        if (r == null) {
            return answer(70003, "报告不存在", null);
        }
        if (empty(p.get("content"))) {
            return answer(70002, "回复内容为空", null);
        }
        if (r.replyContent != null) {
            return answer(918, "此报告已被回复", reportData(r));
        }
        r.replyContent = p.get("content");
        r.replyTime = String.valueOf(System.currentTimeMillis() / 1000);
        return answer(200, "回复成功", reportData(r));
    }

    private String upload(Map<String, String> p, byte[] file) {
        if (user(p) == null) {
            return answer(10012, "用户无效", null);
        }
        String id = p.get("fileUniqueId");
        if (empty(id) || file == null || file.length == 0 || !md5(file).equals(p.get("md5"))) {
            return answer(10002, "记录数据不完整", null);
        }
        Upload known = uploads.get(id);
        if (known != null) {
            return answer(911, "此记录已上传", new String[]{"serverFileId", known.serverFileId});
        }
        Upload u = new Upload();
        u.uid = p.get("uid");
        u.md5 = p.get("md5");
        u.fields = p;
        u.data = file;
        for (Upload other : uploads.values()) {
            if (other.md5.equals(u.md5)) {
                u.serverFileId = other.serverFileId;
                uploads.put(id, u);
                return answer(951, "相同数据已保存", new String[]{"serverFileId", u.serverFileId});
            }
        }
        u.serverFileId = "F" + nextId++;
        uploads.put(id, u);
        return answer(200, "上传成功", new String[]{"serverFileId", u.serverFileId});
    }

    /** The user that the request's uid names, or null. */
    private User user(Map<String, String> p) {
        for (User u : users.values()) {
            if (u.id.equals(p.get("uid"))) {
                return u;
            }
        }
        return null;
    }

    private static String[] reportData(Report r) {
        return r.replyContent == null ? new String[]{"reportId", r.id}
                : new String[]{"reportId", r.id, "replyTime", r.replyTime, "replyContent", r.replyContent};
    }

    /** The JSON answer; data holds key, value pairs. */
    private static String answer(int code, String msg, String[] data) {
        StringBuilder sb = new StringBuilder("{\"code\":").append(code).append(",\"msg\":").append(quote(msg))
                .append(",\"data\":{");
        for (int i = 0; data != null && i < data.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote(data[i])).append(':').append(quote(data[i + 1]));
        }
        return sb.append("}}").toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
