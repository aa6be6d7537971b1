/* Not part of the cloud SDK: plays the cloud server for the SDK replacement in this package.
 * Keeps the app's rows in getFilesDir()/avcloud.json (fastjson), rewritten on each change, and
 * runs queries, the cloud functions and the server-side rules (unique Like, UserFriend rows for an
 * agreed Apply, pushes to subscribed channels as broadcasts). Pointers are stored as
 * {__type:Pointer,className,objectId}; createdAt/updatedAt as epoch milliseconds. */
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BiConsumer;

final class Server {
    static final List<String> META = Arrays.asList("objectId", "createdAt", "updatedAt");
    private static final List<String> FRIEND_COPY = Arrays.asList("status", "sex", "is_single");
    private static final String PUSH = "com.teltevia.friend.PUSH";
    static final Map<String, Class<? extends AVObject>> subclasses = new HashMap<>();
    private static Context ctx;
    private static Map<String, Object> db = new LinkedHashMap<>();
    private static final Map<String, Object> cache = new HashMap<>();
    private static long lastTime;

    interface Job<R> {
        R run() throws AVException;
    }

    /** Resets every static and loads the app's store. */
    static synchronized void init(Context context) {
        ctx = context.getApplicationContext();
        cache.clear();
        lastTime = 0;
        AVUser.current = null;
        AVInstallation.current = null;
        db = new LinkedHashMap<>();
        File f = file();
        if (f.exists()) {
            try {
                db = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"), Feature.OrderedField);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static SharedPreferences prefs() {
        return ctx.getSharedPreferences("avoscloud", Context.MODE_PRIVATE);
    }

    /** Runs job now, in the calling thread, and delivers the result on the main thread. */
    static <R> void background(Job<R> job, final BiConsumer<R, AVException> callback) {
        R result = null;
        AVException error = null;
        try {
            // Only an AVException reaches the callback; any other exception, such as the
            // RuntimeException from a failed write, escapes straight to the caller of the
            // ...InBackground method, which cannot happen with the SDK's asynchronous calls.
            result = job.run();
        } catch (AVException e) {
            error = e;
        }
        if (callback != null) {
            final R r = result;
            final AVException e = error;
            post(() -> callback.accept(r, e));
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static File file() {
        return new File(ctx.getFilesDir(), "avcloud.json");
    }

    private static void write() {
        try {
            Files.write(file().toPath(), JSON.toJSONString(db).getBytes("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> table(String cls) {
        Object t = db.get(cls);
        if (t == null) {
            db.put(cls, t = new LinkedHashMap<String, Object>());
        }
        return (Map<String, Map<String, Object>>) t;
    }

    /** Strictly increasing, so createdAt cursors never tie. */
    private static long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static Map<String, Object> insert(String cls, String id, Map<String, Object> row) {
        long t = now();
        row.put("objectId", id != null ? id : UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        row.put("createdAt", t);
        row.put("updatedAt", t);
        table(cls).put((String) row.get("objectId"), row);
        return row;
    }

    static synchronized Map<String, Object> save(String cls, String id, Map<String, Object> set,
            Map<String, Integer> incs) throws AVException {
        Map<String, Map<String, Object>> t = table(cls);
        Map<String, Object> row = id == null ? null : t.get(id);
        if (cls.equals("_User")) {
            Object name = set.containsKey("username") ? set.get("username") : row == null ? null : row.get("username");
            if (name == null || "".equals(name)) {
                throw new AVException(AVException.USERNAME_MISSING, "Username is missing or empty");
            }
            if (row == null && set.get("password") == null) {
                throw new AVException(AVException.PASSWORD_MISSING, "Password is missing or empty");
            }
            // Only the username is checked for uniqueness; the cloud service also rejects a taken
            // email (203) and a malformed one (125), which this store never reports.
            for (Map<String, Object> u : t.values()) {
                if (u != row && name.equals(u.get("username"))) {
                    throw new AVException(AVException.USERNAME_TAKEN, "Username has already been taken.");
                }
            }
        }
        if (row == null && cls.equals("Like")) {
            for (Map<String, Object> r : t.values()) {
                if (Objects.equals(id(r, "user"), id(set, "user")) && Objects.equals(id(r, "like_user"), id(set, "like_user"))) {
                    throw new AVException(AVException.DUPLICATE_VALUE, "A unique field was given a value that is already taken.");
                }
            }
        }
        Map<String, Object> old = row == null ? null : new HashMap<>(row);
        if (row == null) {
            row = insert(cls, id, new LinkedHashMap<>());
        } else {
            row.put("updatedAt", now());
        }
        for (Map.Entry<String, Object> e : set.entrySet()) {
            if (e.getValue() == null) {
                row.remove(e.getKey());
            } else {
                row.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Integer> e : incs.entrySet()) {
            row.put(e.getKey(), num(row.get(e.getKey())) + e.getValue());
        }
        afterSave(cls, row, old);
        write();
        return copy(row);
    }

    static synchronized Map<String, Object> get(String cls, String id) {
        Map<String, Object> row = table(cls).get(id);
        return row == null ? null : copy(row);
    }

    static synchronized void delete(String cls, String id) {
        table(cls).remove(id);
        write();
    }

    static synchronized Object cached(String key) {
        return cache.get(key);
    }

    static synchronized void clearCache() {
        cache.clear();
    }

    /** The count, or copies of the matching rows with includes resolved; cached under key. */
    static synchronized Object query(AVQuery<?> q, boolean count, String key) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : table(q.className).values()) {
            boolean any = q.ors == null;
            for (int i = 0; !any && i < q.ors.size(); i++) {
                any = matches(r, q.ors.get(i));
            }
            if (any && matches(r, q.where)) {
                rows.add(r);
            }
        }
        Object result;
        if (count) {
            result = rows.size();
        } else {
            rows.sort((a, b) -> {
                for (String o : q.order) {
                    boolean desc = o.startsWith("-");
                    String k = desc ? o.substring(1) : o;
                    int c = cmp(norm(a.get(k)), norm(b.get(k)));
                    if (c != 0) {
                        return desc ? -c : c;
                    }
                }
                return 0;
            });
            int from = Math.min(q.skip, rows.size());
            // A negative limit returns every match and a positive one is not capped; the cloud
            // service applies a limit of 100 when none is set and allows at most 1000.
            int to = q.limit < 0 ? rows.size() : Math.min(rows.size(), from + q.limit);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : rows.subList(from, to)) {
                Map<String, Object> c = copy(r);
                for (String path : q.includes) {
                    include(c, path.split("\\."), 0);
                }
                out.add(c);
            }
            result = out;
        }
        cache.put(key, result);
        return result;
    }

    private static boolean matches(Map<String, Object> row, List<Object[]> where) {
        for (Object[] w : where) {
            Object v = norm(row.get((String) w[0]));
            Object c = norm(w[2]);
            boolean ok;
            switch ((String) w[1]) {
                case "eq":
                    // Whole-value equality only: unlike the cloud service, an array field does not
                    // match a single query value that it merely contains.
                    ok = Objects.equals(v, c);
                    break;
                case "ne":
                    ok = !Objects.equals(v, c);
                    break;
                case "in":
                    ok = false;
                    for (Object x : (List<?>) w[2]) {
                        ok |= Objects.equals(v, norm(x));
                    }
                    break;
                case "exists":
                    ok = v != null;
                    break;
                default:
                    int d = v != null && c != null && v.getClass() == c.getClass() ? cmp(v, c) : Integer.MIN_VALUE;
                    ok = d != Integer.MIN_VALUE && (w[1].equals("gt") ? d > 0 : w[1].equals("lt") ? d < 0 : d >= 0);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Comparable form: numbers and dates as double, pointers as their objectId. */
    private static Object norm(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (isType(v, "Date")) {
            return (double) date(v).getTime();
        }
        return v instanceof Map ? ((Map<?, ?>) v).get("objectId") : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int cmp(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return Integer.signum(((Comparable) a).compareTo(b));
        }
        return a.toString().compareTo(b.toString());
    }

    /** A copy without the password and with dangling pointers dropped. */
    private static Map<String, Object> copy(Map<String, Object> row) {
        Map<String, Object> c = new HashMap<>(row);
        c.remove("password");
        c.values().removeIf(v -> isType(v, "Pointer") && target(v) == null);
        return c;
    }

    @SuppressWarnings("unchecked")
    private static void include(Map<String, Object> m, String[] path, int i) {
        Object v = m.get(path[i]);
        if (isType(v, "Pointer")) {
            Map<String, Object> o = copy(target(v));
            o.put("__type", "Object");
            o.put("className", ((Map<?, ?>) v).get("className"));
            m.put(path[i], v = o);
        }
        if (i + 1 < path.length && isType(v, "Object")) {
            include((Map<String, Object>) v, path, i + 1);
        }
    }

    private static Map<String, Object> target(Object pointer) {
        Map<?, ?> p = (Map<?, ?>) pointer;
        return table((String) p.get("className")).get(p.get("objectId"));
    }

    private static boolean isType(Object v, String type) {
        return v instanceof Map && type.equals(((Map<?, ?>) v).get("__type"));
    }

    private static String id(Map<String, Object> row, String key) {
        Object v = row.get(key);
        return v instanceof Map ? (String) ((Map<?, ?>) v).get("objectId") : null;
    }

    private static int num(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private static Map<String, Object> pointer(String cls, String id) {
        Map<String, Object> p = new HashMap<>();
        p.put("__type", "Pointer");
        p.put("className", cls);
        p.put("objectId", id);
        return p;
    }

    static String classNameOf(Class<?> cls) {
        if (AVUser.class.isAssignableFrom(cls)) {
            return "_User";
        }
        for (Class<?> k = cls; k != null; k = k.getSuperclass()) {
            AVClassName a = k.getAnnotation(AVClassName.class);
            if (a != null) {
                return a.value();
            }
        }
        return cls.getSimpleName();
    }

    /** A client value in store form. */
    static Object encode(Object v) {
        if (v instanceof AVObject) {
            return pointer(((AVObject) v).className, ((AVObject) v).objectId);
        }
        Map<String, Object> m = new HashMap<>();
        if (v instanceof AVFile) {
            m.put("__type", "File");
            m.put("name", ((AVFile) v).name);
            m.put("url", ((AVFile) v).url);
        } else if (v instanceof AVGeoPoint) {
            m.put("__type", "GeoPoint");
            m.put("latitude", ((AVGeoPoint) v).getLatitude());
            m.put("longitude", ((AVGeoPoint) v).getLongitude());
        } else if (v instanceof Date) {
            m.put("__type", "Date");
            m.put("iso", iso((Date) v));
        } else if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), encode(e.getValue()));
            }
        } else if (v instanceof Collection || v instanceof org.json.JSONArray) {
            List<Object> l = new ArrayList<>();
            if (v instanceof Collection) {
                for (Object x : (Collection<?>) v) {
                    l.add(encode(x));
                }
            } else {
                for (int i = 0; i < ((org.json.JSONArray) v).length(); i++) {
                    l.add(encode(((org.json.JSONArray) v).opt(i)));
                }
            }
            return l;
        } else {
            return v;
        }
        return m;
    }

    /** A store (or cloud-function) value in client form. */
    @SuppressWarnings("unchecked")
    static Object decode(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            Object type = m.get("__type");
            if ("Pointer".equals(type) || "Object".equals(type)) {
                AVObject o = AVObject.create(null, (String) m.get("className"));
                o.apply(m);
                return o;
            } else if ("File".equals(type)) {
                return new AVFile((String) m.get("name"), (String) m.get("url"));
            } else if ("GeoPoint".equals(type)) {
                return new AVGeoPoint(((Number) m.get("latitude")).doubleValue(), ((Number) m.get("longitude")).doubleValue());
            } else if ("Date".equals(type)) {
                return date(m);
            }
            HashMap<String, Object> h = new HashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                h.put(e.getKey(), decode(e.getValue()));
            }
            return h;
        }
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) {
                l.add(decode(x));
            }
            return l;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).doubleValue() : v;
    }

    /** A store value as the cloud sends it to functions' callers: HashMap / ArrayList, ISO dates. */
    private static Object plain(Object v) {
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object x = e.getValue();
                if (!"password".equals(e.getKey())) {
                    m.put((String) e.getKey(), META.contains(e.getKey()) && x instanceof Number ? iso(date(x)) : plain(x));
                }
            }
            return m;
        }
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) {
                l.add(plain(x));
            }
            return l;
        }
        return v;
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String iso(Date d) {
        return isoFormat().format(d);
    }

    /** Epoch milliseconds, an ISO string or a {__type:Date,iso} map as a Date. */
    static Date date(Object v) {
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof Map) {
            v = ((Map<?, ?>) v).get("iso");
        }
        try {
            return v instanceof String ? isoFormat().parse((String) v) : (Date) v;
        } catch (ParseException e) {
            return null;
        }
    }

    static String upload(String name, String path) throws AVException {
        File dir = new File(ctx.getFilesDir(), "avfiles");
        File dest = new File(dir, UUID.randomUUID().toString().substring(0, 8) + "_" + name);
        try {
            dir.mkdirs();
            Files.copy(new File(path).toPath(), dest.toPath());
        } catch (IOException e) {
            throw new AVException(AVException.UNKNOWN, e.toString());
        }
        return AVFileProvider.url(ctx, dest);
    }

    static synchronized void updatePassword(String userId, String oldPassword, String newPassword) throws AVException {
        Map<String, Object> row = table("_User").get(userId);
        if (row == null || !Objects.equals(row.get("password"), oldPassword)) {
            throw new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch.");
        }
        row.put("password", newPassword);
        row.put("updatedAt", now());
        write();
    }

    static synchronized Map<String, Object> logIn(String username, String password) throws AVException {
        for (Map<String, Object> r : table("_User").values()) {
            if (r.get("username") != null && r.get("username").equals(username)) {
                if (!Objects.equals(r.get("password"), password)) {
                    throw new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch.");
                }
                return copy(r);
            }
        }
        throw new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user");
    }

    // ---- server-side rules ----

    private static void afterSave(String cls, Map<String, Object> row, Map<String, Object> old) {
        boolean created = old == null;
        switch (cls) {
            case "Apply":
                if (created) {
                    push(id(row, "friend"), id(row, "user"), "add_friend", name(row, "user") + " 想加你为好友", null, null);
                }
                if (num(row.get("status")) == 1 && (created || num(old.get("status")) != 1)) {
                    friend(id(row, "user"), id(row, "friend"));
                    friend(id(row, "friend"), id(row, "user"));
                }
                break;
            case "UserSayHi":
                if (created) {
                    push(id(row, "friend_obj"), id(row, "user_obj"), "say_hi", name(row, "user_obj") + " 跟你打了个招呼", null, null);
                }
                break;
            case "UserMatch":
                if (created && num(row.get("match_type")) == 2) {
                    // A request: the chosen friend is asked to introduce the asker.
                    Map<String, Object> ask = row("user_obj", id(row, "user_obj"), null, null);
                    ask.put("match_obj", pointer("UserMatch", (String) row.get("objectId")));
                    insert("UserAsk", null, ask);
                    push(id(row, "friend_obj"), id(row, "user_obj"), "match_ask",
                            name(row, "user_obj") + " 请你介绍 " + name(row, "to_friend_obj"), "ask_id", ask.get("objectId"));
                } else if (created) {
                    String alert = name(row, "user_obj") + " 为你配对了一位朋友";
                    push(id(row, "friend_obj"), id(row, "user_obj"), "match", alert, null, null);
                    push(id(row, "to_friend_obj"), id(row, "user_obj"), "match", alert, null, null);
                }
                break;
            case "PostComment":
                if (created) {
                    count("Post", id(row, "post"), "comment_count");
                    push(id(row, "post_user"), id(row, "user"), "post_comment", "你的话题有了新回复", "post_id", id(row, "post"));
                }
                break;
            case "Like":
                if (created) {
                    count("_User", id(row, "like_user"), "like_count");
                    unsuggest(id(row, "user"), id(row, "like_user"));
                    push(id(row, "like_user"), id(row, "user"), "like_me", "有人喜欢了你", null, null);
                }
                break;
            case "UserTag":
                if (created) {
                    if (row.get("name") != null && !"".equals(row.get("name"))) {
                        count("_User", id(row, "friend_obj"), "evaluate_count");
                    }
                    push(id(row, "friend_obj"), id(row, "user_obj"), "comment", name(row, "user_obj") + " 评价了你", "summary", row.get("name"));
                }
                break;
            case "_User":
                for (Map<String, Object> f : table("UserFriend").values()) {
                    if (row.get("objectId").equals(id(f, "friend_obj"))) {
                        copyFriendFields(row, f);
                    }
                }
                break;
            default:
        }
    }

    /** Adds 1 to a counter that only the server writes. */
    private static void count(String cls, String id, String key) {
        Map<String, Object> r = table(cls).get(id);
        if (r != null) {
            r.put(key, num(r.get(key)) + 1);
        }
    }

    /** A like or a dislike answers the suggestion: the user is not suggested the other again. */
    private static void unsuggest(String user, String other) {
        table("Suggest").values().removeIf(r -> user.equals(id(r, "user")) && other.equals(id(r, "suggest_user")));
    }

    private static void copyFriendFields(Map<String, Object> user, Map<String, Object> userFriend) {
        for (String k : FRIEND_COPY) {
            if (user.get(k) == null) {
                userFriend.remove(k);
            } else {
                userFriend.put(k, user.get(k));
            }
        }
    }

    /** A direct friend (degrees 1); each side's other direct friends become friends of a friend (2). */
    private static void friend(String user, String friend) {
        if (user == null || friend == null || table("_User").get(friend) == null) {
            return;
        }
        link(user, friend, 1);
        for (Map<String, Object> r : new ArrayList<>(table("UserFriend").values())) {
            if (num(r.get("degrees")) == 1) {
                if (friend.equals(id(r, "user_obj"))) {
                    link(user, id(r, "friend_obj"), 2);
                }
                if (user.equals(id(r, "friend_obj"))) {
                    link(id(r, "user_obj"), friend, 2);
                }
            }
        }
    }

    private static void link(String user, String friend, int degrees) {
        if (user.equals(friend) || table("_User").get(friend) == null) {
            return;
        }
        for (Map<String, Object> r : table("UserFriend").values()) {
            if (user.equals(id(r, "user_obj")) && friend.equals(id(r, "friend_obj"))) {
                r.put("degrees", Math.min(num(r.get("degrees")), degrees));
                return;
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("user_obj", pointer("_User", user));
        r.put("friend_obj", pointer("_User", friend));
        r.put("degrees", degrees);
        copyFriendFields(table("_User").get(friend), r);
        insert("UserFriend", null, r);
    }

    private static String name(Map<String, Object> row, String userKey) {
        Map<String, Object> u = table("_User").get(id(row, userKey));
        return u == null ? "" : String.valueOf(u.get("name"));
    }

    /** A push to the target user's channel, delivered as a broadcast if this device subscribed. */
    private static void push(String target, String sender, String type, String alert, String key, Object value) {
        if (target == null || target.equals(sender) || !PushService.channels().contains(target)) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("action", PUSH);
        data.put("type", type);
        data.put("alert", alert);
        if (key != null) {
            data.put(key, value);
        }
        final Intent intent = new Intent(PUSH).setPackage(ctx.getPackageName())
                .putExtra("com.avos.avoscloud.Channel", target)
                .putExtra("com.avos.avoscloud.Data", JSON.toJSONString(data));
        post(() -> ctx.sendBroadcast(intent));
    }

    // ---- cloud functions ----

    @SuppressWarnings("unchecked")
    static synchronized Object call(String name, Map<String, ?> params, String me) throws AVException {
        Map<String, Map<String, Object>> users = table("_User");
        if (name.equals("shareText")) {
            HashMap<String, Object> texts = new HashMap<>();
            for (Map<String, Object> r : table("ShareText").values()) {
                Object text = plain(r);
                ((Map<String, Object>) text).put("id", r.get("objectId"));
                texts.put(String.valueOf(r.get("type")), text);
            }
            return texts;
        }
        Map<String, Object> mine = me == null ? null : users.get(me);
        if (mine == null) {
            throw new AVException(AVException.UNKNOWN, "Not logged in");
        }
        Object result = null;
        if (name.equals("suggestUser")) {
            for (Map<String, Object> u : users.values()) {
                String uid = (String) u.get("objectId");
                if (perfectOpposite(u, mine) && !has("Like", "user", me, "like_user", uid)
                        && !has("Dislike", "user", me, "dislike_user", uid)
                        && !has("Suggest", "user", me, "suggest_user", uid)) {
                    insert("Suggest", null, row("user", me, "suggest_user", uid));
                }
            }
        } else if (name.equals("dislike")) {
            String uid = (String) params.get("objectId");
            insert("Dislike", null, row("user", me, "dislike_user", uid));
            unsuggest(me, uid);
        } else if (name.equals("post_like")) {
            Map<String, Object> post = table("Post").get(params.get("post_id"));
            if (post == null) {
                throw new AVException(AVException.OBJECT_NOT_FOUND, "Object is not found.");
            }
            List<Object> likes = post.get("like_all") == null ? new ArrayList<>() : new ArrayList<>((List<?>) post.get("like_all"));
            boolean liked = likes.remove(me);
            if (!liked) {
                likes.add(me);
            }
            post.put("like_all", likes);
            post.put("like_count", num(post.get("like_count")) + (liked ? -1 : 1));
            post.put("updatedAt", now());
            result = plain(copy(post));
        } else if (name.startsWith("card_")) {
            String field = name.substring(5);
            ArrayList<Object> hits = new ArrayList<>();
            for (Map<String, Object> u : users.values()) {
                boolean hit = name.equals("card_random") ? perfectOpposite(u, mine) && num(u.get("is_single")) == 1
                        : mine.get(field) != null && mine.get(field).equals(u.get(field));
                if (hit && !me.equals(u.get("objectId"))) {
                    hits.add(plain(copy(u)));
                }
            }
            if (name.equals("card_random")) {
                if (hits.isEmpty()) {
                    throw new AVException(AVException.OBJECT_NOT_FOUND, "No user found.");
                }
                result = hits.get(new Random().nextInt(hits.size()));
            } else {
                result = hits;
            }
            Map<String, Object> history = row("user", me, null, null);
            history.put("card_type", name);
            insert("CardHistory", null, history);
        } else {
            throw new AVException(AVException.UNKNOWN, "Cloud function not found: " + name);
        }
        write();
        return result;
    }

    private static boolean perfectOpposite(Map<String, Object> u, Map<String, Object> me) {
        return num(u.get("status")) == 2 && num(u.get("sex")) == (num(me.get("sex")) == 1 ? 0 : 1)
                && !u.get("objectId").equals(me.get("objectId"));
    }

    private static boolean has(String cls, String userKey, String user, String otherKey, String other) {
        for (Map<String, Object> r : table(cls).values()) {
            if (user.equals(id(r, userKey)) && other.equals(id(r, otherKey))) {
                return true;
            }
        }
        return false;
    }

    /** A new row with one or two user pointers. */
    private static Map<String, Object> row(String key1, String user1, String key2, String user2) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(key1, pointer("_User", user1));
        if (key2 != null) {
            r.put(key2, pointer("_User", user2));
        }
        return r;
    }
}
