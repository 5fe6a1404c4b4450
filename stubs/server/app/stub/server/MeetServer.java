/*
 * Stands in for the Meet server, which can't be had here: the REST calls and the chat WebSocket
 * that the app makes to port 6688 (shared/PROTOCOL.md, sent as app.util.HttpUtil sends them), served through okhttp's
 * mockwebserver over TLS, with real state kept in memory. Its key and certificate come from the
 * JVM's javax.net.ssl.keyStore setting (stubs/tls.p12, which the app's side takes as its
 * javax.net.ssl.trustStore). Uploads are kept in the folder named by the
 * system property meet.server.dir (default: a fresh temporary folder), one subfolder per type.
 * Data starts empty: users come only through sign-up.
 */
package app.stub.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public final class MeetServer {
    public static final int PORT = 6688;
    private static final long SMS_INTERVAL = 2 * 60 * 1000L;
    private static final long WEEK = 7 * 24 * 60 * 60 * 1000L;
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern APK = Pattern.compile(".+-(\\d+)\\.apk");
    private static final ByteString BLANK_LINE = ByteString.encodeUtf8("\r\n\r\n");
    private static final String PRIVACY = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<title>隐私政策</title></head><body><h2>此时 隐私政策</h2>"
            + "<p>我们保存您的手机号、密码、资料（昵称、签名、年龄、性别、头像）、您上传的文件、反馈与投诉。</p>"
            + "<p>文字聊天消息只转发给您的聊天对象，服务器不保存。</p>"
            + "<p>注销账号后，您的账号即被删除。</p></body></html>";

    /** An account, as sign-up made it and the profile calls changed it. */
    public static final class User {
        public final int id;
        public final String mobile;
        public String password;
        public String token;
        public String nickname = "";
        public String signature = "";
        public String avatar = "";
        public String age = "";
        public int sex;
        /** Closed after three complaints within a week. */
        public boolean closed;

        User(int id, String mobile, String password) {
            this.id = id;
            this.mobile = mobile;
            this.password = password;
        }
    }

    private final MockWebServer web = new MockWebServer();
    private final File store;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    /** The SMS code last sent to each mobile, until used, and when it was sent. */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Long> smsSentAt = new HashMap<>();
    private long clockOffset;
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> complaints = new ArrayList<>();
    private final Map<Integer, WebSocket> online = new HashMap<>();
    private final Map<Integer, String> addresses = new HashMap<>();
    /** Partner of each user in a chat; 0 when the partner ended it while the user was away. */
    private final Map<Integer, Integer> partners = new HashMap<>();
    private Integer waiting;
    private int nextId = 1;
    private int uploads;

    private MeetServer(File store) {
        this.store = store;
    }

    /** Starts a server with empty data on 127.0.0.1:6688. */
    public static MeetServer start() {
        try {
            String dir = System.getProperty("meet.server.dir");
            File store = dir != null ? new File(dir) : Files.createTempDirectory("meet-server").toFile();
            store.mkdirs();
            MeetServer server = new MeetServer(store);
            server.web.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return server.dispatch(request);
                }
            });
            server.web.useHttps(SSLContext.getDefault().getSocketFactory(), false);
            server.web.start(InetAddress.getByName("127.0.0.1"), PORT);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shutdown() {
        try {
            web.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the server alone until the process is killed. */
    public static void main(String[] args) throws InterruptedException {
        MeetServer server = start();
        System.out.println("Meet stand-in server on https://127.0.0.1:" + PORT + ", uploads in " + server.store);
        Thread.currentThread().join();
    }

    // What tests may check.

    public File storeDir() {
        return store;
    }

    public synchronized User user(String mobile) {
        return users.get(mobile);
    }

    /** Moves the server's clock on, as if that much time had passed (for the SMS and complaint rules). */
    public synchronized void passTime(long millis) {
        clockOffset += millis;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** The SMS code last sent to the mobile and not used yet, or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Each complaint as sent, plus "time" (ms) when it came. */
    public synchronized List<JSONObject> complaints() {
        return new ArrayList<>(complaints);
    }

    public synchronized boolean isOnline(int uid) {
        return online.containsKey(uid);
    }

    /** The user's chat partner, or 0. */
    public synchronized int partnerOf(int uid) {
        Integer partner = partners.get(uid);
        return partner == null ? 0 : partner;
    }

    // REST

    private synchronized MockResponse dispatch(RecordedRequest req) {
        String path = req.getRequestUrl().encodedPath();
        try {
            switch (path) {
                case "/api/send_sms_code": return sendSmsCode(body(req));
                case "/api/register": return register(body(req));
                case "/api/login": return login(body(req));
                case "/api/rest_password": return resetPassword(body(req));
                case "/api/privacy":
                    return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(PRIVACY);
                default: break;
            }
            User me = byToken(req.getHeader("Auth-Token"));
            if (me == null) return fail(10014, "unknown token");
            switch (path) {
                case "/api/user": return "GET".equals(req.getMethod()) ? getUser(req) : updateUser(me, body(req));
                case "/api/upload": return upload(req);
                case "/api/download": return download(req);
                case "/api/addfeedback":
                    feedback.add(body(req));
                    return ok(null);
                case "/api/addcomplain": return complain(body(req));
                case "/api/withdraw": return withdraw(me, body(req));
                case "/api/getversion": return version();
                case "/server": return chat(me, req);
                default: return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException | IOException | RuntimeException e) {
            return fail(1, "bad request: " + e);
        }
    }

    private MockResponse sendSmsCode(JSONObject body) throws JSONException {
        String mobile = body.getString("mobile");
        long now = now();
        if (now - smsSentAt.getOrDefault(mobile, 0L) < SMS_INTERVAL) {
            return fail(2, "one code per mobile within 2 minutes");
        }
        if (body.getInt("sms_tpye") == 2 && !users.containsKey(mobile)) return fail(1, "no such user");
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(mobile, code);
        smsSentAt.put(mobile, now);
        // The SMS gateway is not rebuilt: the code goes to the console, never to the caller, who
        // proves owning the mobile by sending it back to register or rest_password.
        System.out.println("SMS code for " + mobile + ": " + code);
        return ok(null);
    }

    /** True when code is the one last sent to the mobile and not used yet; it is then used up. */
    private boolean takeSmsCode(String mobile, int code) {
        if (!String.valueOf(code).equals(smsCodes.get(mobile))) return false;
        smsCodes.remove(mobile);
        return true;
    }

    private MockResponse register(JSONObject body) throws JSONException {
        String mobile = body.getString("mobile");
        String password = body.getString("password");
        if (users.containsKey(mobile)) return fail(10003, "already registered");
        if (password.isEmpty() || !password.equals(body.getString("re_password"))) {
            return fail(1, "the passwords differ");
        }
        if (!takeSmsCode(mobile, body.getInt("sms_code"))) return fail(10025, "wrong SMS code");
        User user = new User(nextId++, mobile, password);
        users.put(mobile, user);
        return ok(signIn(user));
    }

    private MockResponse login(JSONObject body) throws JSONException {
        User user = users.get(body.getString("mobile"));
        if (user == null) return fail(10006, "no such user");
        if (!user.password.equals(body.getString("password"))) return fail(10007, "wrong password");
        if (user.closed) return fail(10009, "account closed");
        return ok(signIn(user));
    }

    /** Hands the user a new token; the old one stops working. */
    private JSONObject signIn(User user) {
        user.token = UUID.randomUUID().toString();
        return profile(user, true);
    }

    private MockResponse resetPassword(JSONObject body) throws JSONException {
        User user = users.get(body.getString("mobile"));
        String password = body.getString("password");
        if (user == null || user.closed) return fail(10006, "no such user");
        if (password.isEmpty() || !password.equals(body.getString("re_password"))) {
            return fail(1, "the passwords differ");
        }
        if (!takeSmsCode(user.mobile, body.getInt("sms_code"))) return fail(10025, "wrong SMS code");
        user.password = password;
        return ok(null);
    }

    private MockResponse getUser(RecordedRequest req) {
        User user = byId(Integer.parseInt(req.getRequestUrl().queryParameter("id")));
        if (user == null || user.closed) return fail(10006, "no such user");
        return ok(profile(user, false));
    }

    private MockResponse updateUser(User me, JSONObject body) {
        int sex = body.optInt("sex", me.sex);
        String avatar = body.optString("avatar", me.avatar);
        File avatarFile = stored("image", avatar);
        if (sex < 0 || sex > 2 || !avatar.isEmpty() && (avatarFile == null || !avatarFile.isFile())) {
            return fail(1, "no such sex or avatar");
        }
        me.sex = sex;
        me.avatar = avatar;
        me.nickname = body.optString("nickname", me.nickname);
        me.signature = body.optString("signature", me.signature);
        me.age = body.optString("age", me.age);
        return ok(profile(me, true));
    }

    private MockResponse upload(RecordedRequest req) throws IOException {
        Map<String, byte[]> parts = parts(req);
        byte[] content = parts.get("file");
        String name = new String(parts.getOrDefault("file_name", new byte[0]), StandardCharsets.UTF_8);
        String type = new String(parts.getOrDefault("type", new byte[0]), StandardCharsets.UTF_8);
        String storedName = Long.toString(System.currentTimeMillis(), 36) + (uploads++) + "_"
                + name.replaceAll("[^\\w.-]", "_");
        File file = stored(type, storedName);
        if (content == null || file == null) return fail(1, "no file or type");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return ok(json("file_name", storedName));
    }

    private MockResponse download(RecordedRequest req) throws IOException {
        HttpUrl url = req.getRequestUrl();
        File file = stored(url.queryParameter("type"), url.queryParameter("file_name"));
        if (file == null || !file.isFile()) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
    }

    /** The stored file of this type and name; null when either is missing or would leave the store. */
    private File stored(String type, String name) {
        boolean safe = type != null && name != null && type.matches("\\w+") && name.matches("\\w[\\w.-]*");
        return safe ? new File(new File(store, type), name) : null;
    }

    private MockResponse complain(JSONObject body) throws JSONException {
        int kind = body.getInt("kind");
        User target = byId(body.getInt("cid"));
        if (kind < 1 || kind > 4 || target == null) return fail(1, "no such kind or user");
        long now = now();
        complaints.add(body.put("time", now));
        int recent = 0;
        for (JSONObject complaint : complaints) {
            if (complaint.getInt("cid") == target.id && now - complaint.getLong("time") < WEEK) recent++;
        }
        if (recent < 3) {
            send(target.id, json("event_type", 8));
        } else {
            send(target.id, json("event_type", 9));
            target.closed = true;
            signOff(target);
        }
        return ok(null);
    }

    private MockResponse withdraw(User me, JSONObject body) throws JSONException {
        if (body.getInt("id") != me.id) return fail(1, "not your account");
        users.remove(me.mobile);
        signOff(me);
        return ok(null);
    }

    /** The newest APK held: the highest N among store/apk/*-N.apk; 0 when there is none. */
    private MockResponse version() {
        int newest = 0;
        String name = "";
        File[] files = new File(store, "apk").listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = APK.matcher(file.getName());
            if (m.matches() && Integer.parseInt(m.group(1)) > newest) {
                newest = Integer.parseInt(m.group(1));
                name = file.getName();
            }
        }
        return ok(json("version_code", newest, "version_url", name));
    }

    /** Ends the user's sign-in, chat (the partner is told 6) and socket. */
    private void signOff(User user) {
        user.token = null;
        endChat(user.id, 6);
        WebSocket socket = online.get(user.id);
        if (socket != null) {
            gone(user.id, socket, false);
            socket.close(1000, "account closed");
        }
    }

    // Chat

    private MockResponse chat(User me, RecordedRequest req) {
        if (!String.valueOf(me.id).equals(req.getHeader("UID"))) return fail(10014, "token and UID differ");
        int uid = me.id;
        String query = req.getRequestUrl().queryParameter("address");
        String address = query == null ? "" : query;
        // One user's socket; a newer socket of the same user replaces it.
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                connected(uid, address, socket);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    received(uid, socket, new JSONObject(text));
                } catch (JSONException e) {
                    System.out.println("chat: bad message from " + uid + ": " + text);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
                gone(uid, socket, true);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                gone(uid, socket, false);
            }
        });
    }

    /** Tells a user 1, or 7 with the partner held since the socket dropped (0 if that chat ended). */
    private synchronized void connected(int uid, String address, WebSocket socket) {
        online.put(uid, socket);
        addresses.put(uid, address);
        Integer held = partners.get(uid);
        if (held == null) {
            send(uid, json("event_type", 1));
            return;
        }
        if (held == 0) partners.remove(uid);
        send(uid, json("event_type", 7, "fid", held, "m_address", addresses.getOrDefault(held, "")));
    }

    private synchronized void received(int uid, WebSocket socket, JSONObject msg) throws JSONException {
        if (online.get(uid) != socket) return;
        int event = msg.getInt("event_type");
        if (event == 3) {
            match(uid);
        } else if (event == 0) {
            int did = msg.getInt("did");
            Integer partner = partners.get(uid);
            if (partner != null && partner == did) {
                send(did, json("event_type", 0, "uid", uid, "content_type", msg.getInt("content_type"),
                        "content", msg.getString("content"), "content_long", msg.optDouble("content_long", 0)));
            }
        }
    }

    /** Pairs the user with the one waiting (both told 4), or lets the user wait (3 with fid 0). */
    private void match(int uid) {
        endChat(uid, 5);
        if (waiting != null && waiting != uid && online.containsKey(waiting)) {
            int other = waiting;
            waiting = null;
            partners.put(uid, other);
            partners.put(other, uid);
            send(other, json("event_type", 4, "fid", uid, "m_address", addresses.get(uid)));
            send(uid, json("event_type", 4, "fid", other, "m_address", addresses.get(other)));
        } else {
            waiting = uid;
            send(uid, json("event_type", 3, "fid", 0, "m_address", ""));
        }
    }

    /** A socket closed (left: the user closed it) or failed (the chat is held for a reconnect). */
    private synchronized void gone(int uid, WebSocket socket, boolean left) {
        if (online.get(uid) != socket) return;
        online.remove(uid);
        if (waiting != null && waiting == uid) waiting = null;
        if (left) endChat(uid, 2);
    }

    /** Ends the user's chat: the partner is told the event, or learns of it (7, fid 0) on coming back. */
    private void endChat(int uid, int event) {
        Integer partner = partners.remove(uid);
        if (partner == null || partner == 0) return;
        if (online.containsKey(partner)) {
            partners.remove(partner);
            send(partner, json("event_type", event));
        } else {
            partners.put(partner, 0);
        }
    }

    private void send(int uid, JSONObject msg) {
        WebSocket socket = online.get(uid);
        if (socket != null) socket.send(msg.toString());
    }

    // Helpers

    private User byToken(String token) {
        return users.values().stream().filter(u -> u.token != null && u.token.equals(token)).findFirst().orElse(null);
    }

    private User byId(int id) {
        return users.values().stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    /** The user's profile; mobile and token only for the user's own calls. */
    private static JSONObject profile(User user, boolean own) {
        return json("id", user.id, "nickname", user.nickname, "signature", user.signature,
                "avatar", user.avatar, "sex", user.sex, "age", user.age,
                "mobile", own ? user.mobile : null, "token", own ? user.token : null);
    }

    private static JSONObject body(RecordedRequest req) throws JSONException {
        return new JSONObject(req.getBody().readUtf8());
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parts(RecordedRequest req) throws IOException {
        String type = req.getHeader("Content-Type");
        ByteString delimiter = ByteString.encodeUtf8("\r\n--" + type.substring(type.indexOf("boundary=") + 9));
        Buffer body = new Buffer().writeUtf8("\r\n");
        body.writeAll(req.getBody());
        Map<String, byte[]> parts = new HashMap<>();
        long at = body.indexOf(delimiter);
        while (at >= 0) {
            body.skip(at + delimiter.size());
            long next = body.indexOf(delimiter);
            long headEnd = body.indexOf(BLANK_LINE);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            Matcher name = PART_NAME.matcher(body.readUtf8(headEnd + BLANK_LINE.size()));
            byte[] content = body.readByteArray(next - headEnd - BLANK_LINE.size());
            if (name.find()) parts.put(name.group(1), content);
            at = 0;
        }
        return parts;
    }

    /** A JSON object of name, value pairs; a null value leaves its name out. */
    private static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static MockResponse reply(int status, int code, String msg, JSONObject data) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(json("status", status, "code", code, "msg", msg, "data", data).toString());
    }

    private static MockResponse ok(JSONObject data) {
        return reply(200, 0, "ok", data);
    }

    private static MockResponse fail(int code, String msg) {
        return reply(400, code, msg, null);
    }
}
