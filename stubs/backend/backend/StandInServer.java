// Stand-in for the app's own server and its media bucket, which can't be had here. One HTTP server on
// this machine answers by path whatever the Host: the app reaches it through the JVM settings
// http.proxyHost / http.proxyPort, so the hosts named in the app stay as they are. It keeps users,
// voices, likes, comments and media files in memory and starts empty. Forms and answers follow
// retrofitservice/UploadService and the screens that read them: plain text ids and ErrorCode values,
// or JSON matching the beans. Run it alone with: java backend.StandInServer PORT
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInServer {

    static final String NORMAL_ERROR = "-1", HAS_REGISTER = "-5", NO_USER = "-6", PASSWORD_ERROR = "-7",
            COMMENT_TOOMANY = "-8";
    static final int COMMENTS_A_DAY = 3;
    static final String[] MOTTOS = {"在嘈杂世界里，认真说话。", "今天也想听听你的声音。", "说给懂的人听。"};

    static class User {
        int id;
        String phone, password, deviceId, userName = "", userIntro = "";
    }

    static class Voice {
        int id;
        User owner;
        String title;
        boolean confirmed;
        int listenedNum;
        Set<Integer> likedBy = new HashSet<>();
    }

    static class Comment {
        int id, voiceId;
        User user;
        String context, uploadTime;
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, User> users = new HashMap<>();
    private final List<Voice> voices = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, byte[]> media = new HashMap<>();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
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

    /** The bytes stored at a media path such as voice/1.mp3, or null. */
    public synchronized byte[] getMedia(String path) {
        return media.get(path);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        Object answer;
        if (path.contains("/api/v1/")) {
            answer = api(path.substring(path.lastIndexOf('/') + 1), form(new String(body, StandardCharsets.UTF_8)));
        } else if (method.equals("PUT")) {
            media.put(path.substring(1), body);
            answer = "";
        } else {
            answer = media.get(path.substring(1));
        }
        if (answer == null) {
            exchange.sendResponseHeaders(path.contains("/api/v1/") ? 204 : 404, -1);
        } else {
            byte[] out = answer instanceof byte[] ? (byte[]) answer
                    : (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        }
        exchange.close();
    }

    /** Answers one API call: a String is sent as it is, null as 204 No Content, anything else as JSON. */
    private Object api(String name, Map<String, String> form) {
        User user = users.get(form.getOrDefault("phoneNum", form.get("userPhoneNum")));
        Voice voice = findVoice(form.getOrDefault("id", form.get("voiceId")));
        switch (name) {
            case "register":
                if (user != null) {
                    return HAS_REGISTER;
                }
                user = new User();
                user.id = users.size() + 1;
                user.phone = form.get("userPhoneNum");
                user.password = form.get("userPassword");
                user.deviceId = form.get("deviceId");
                users.put(user.phone, user);
                return "" + user.id;
            case "login":
                if (user == null) {
                    return NO_USER;
                }
                return user.password.equals(form.get("userPassword")) ? "" + user.id : PASSWORD_ERROR;
            case "changePassword":
                if (user == null) {
                    return NO_USER;
                }
                user.password = form.get("userPassword");
                return "" + user.id;
            case "getUser":
                return user == null ? null : profile(user);
            case "changeUserNameAndIntro":
                if (user == null) {
                    return NO_USER;
                }
                user.userName = form.get("userName");
                user.userIntro = form.get("userIntro");
                return profile(user);
            case "getTodayMotto":
                return MOTTOS[LocalDate.now().getDayOfYear() % MOTTOS.length];
            case "prepareUploadVoiceByPhone":
                if (user == null) {
                    return NO_USER;
                }
                voice = new Voice();
                voice.id = voices.size() + 1;
                voice.owner = user;
                voice.title = form.get("voiceTitle");
                voices.add(voice);
                return "" + voice.id;
            case "confirmUploadVoice":
                if (voice == null) {
                    return NORMAL_ERROR;
                }
                voice.confirmed = true;
                return "" + voice.id;
            case "getAllVoiceDataByPhone": {
                List<Object> list = new ArrayList<>();
                for (Voice each : newestFirst()) {
                    list.add(listed(each, user));
                }
                return list;
            }
            case "changeLikedNumByPhone":
                if (voice == null || user == null) {
                    return NORMAL_ERROR;
                }
                if ("1".equals(form.get("type"))) {
                    voice.likedBy.add(user.id);
                } else {
                    voice.likedBy.remove(user.id);
                }
                return "" + voice.likedBy.size();
            case "changeListenedNum":
                if (voice == null) {
                    return NORMAL_ERROR;
                }
                return "" + ++voice.listenedNum;
            case "getAllComment": {
                List<Object> list = new ArrayList<>();
                for (int i = comments.size() - 1; i >= 0; i--) {
                    Comment comment = comments.get(i);
                    if (voice != null && comment.voiceId == voice.id) {
                        Map<String, Object> json = new LinkedHashMap<>();
                        json.put("userId", comment.user.id);
                        json.put("context", comment.context);
                        json.put("uploadTime", comment.uploadTime);
                        list.add(json);
                    }
                }
                return list;
            }
            case "uploadComment": {
                if (user == null) {
                    return NO_USER;
                }
                if (voice == null) {
                    return NORMAL_ERROR;
                }
                int today = 0;
                for (Comment each : comments) {
                    if (each.user == user && each.uploadTime.equals(form.get("uploadTime"))) {
                        today++;
                    }
                }
                if (today >= COMMENTS_A_DAY) {
                    return COMMENT_TOOMANY;
                }
                Comment comment = new Comment();
                comment.id = comments.size() + 1;
                comment.voiceId = voice.id;
                comment.user = user;
                comment.context = form.get("comment");
                comment.uploadTime = form.get("uploadTime");
                comments.add(comment);
                return "" + comment.id;
            }
            case "getTodayShare":
                for (Voice each : newestFirst()) {
                    if (each.owner == user) {
                        return listed(each, user);
                    }
                }
                return null;
            case "getLikeListByPhone": {
                List<Object> list = new ArrayList<>();
                for (Voice each : newestFirst()) {
                    boolean wanted = user != null && ("1".equals(form.get("type"))
                            ? each.owner == user : each.likedBy.contains(user.id));
                    if (wanted) {
                        Map<String, Object> json = new LinkedHashMap<>();
                        json.put("voiceId", each.id);
                        json.put("deviceId", each.owner.deviceId);
                        json.put("voiceTitle", each.title);
                        list.add(json);
                    }
                }
                return list;
            }
            default:
                return null;
        }
    }

    private Voice findVoice(String id) {
        for (Voice voice : voices) {
            if (("" + voice.id).equals(id)) {
                return voice;
            }
        }
        return null;
    }

    private List<Voice> newestFirst() {
        List<Voice> list = new ArrayList<>();
        for (int i = voices.size() - 1; i >= 0; i--) {
            if (voices.get(i).confirmed) {
                list.add(voices.get(i));
            }
        }
        return list;
    }

    private static Map<String, Object> profile(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("userName", user.userName);
        json.put("userIntro", user.userIntro);
        return json;
    }

    private Map<String, Object> listed(Voice voice, User asker) {
        int commentNum = 0;
        for (Comment comment : comments) {
            if (comment.voiceId == voice.id) {
                commentNum++;
            }
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", voice.id);
        json.put("title", voice.title);
        json.put("isLike", asker != null && voice.likedBy.contains(asker.id) ? 1 : 0);
        json.put("likedNum", voice.likedBy.size());
        json.put("listenedNum", voice.listenedNum);
        json.put("commentNum", commentNum);
        return json;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
