// A stand-in for the rwgl app's backend server (Consts.url), which cannot be had. It answers the 34
// requests of Consts.map as ../shared/server-api.md describes: state in memory, seeded at start
// from data/data.json, every answer computed from that state and the request. JDK HttpServer + Gson.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class StubServer {
    static final String DEAD_TOKEN = "登录已失效，请重新登录";
    static final Set<String> OPEN_STATES = Set.of("发布中", "审核任务人员未通过", "待任务重复处理");
    static final Set<String> NEWS = Set.of("政策", "通知");

    /** A request: its form fields, uploaded files (original name → bytes) and the token's user. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final List<Map.Entry<String, byte[]>> files = new ArrayList<>();
        JsonObject user;
        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        boolean has(String k) { return p.containsKey(k); }
        int i(String k, int def) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return def; } }
    }

    interface Handler { JsonObject handle(Req r) throws Exception; }
    private record Route(String name, boolean login, Handler h) {}

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataDir;
    private final JsonObject db;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();   // token → user id
    private final Map<String, byte[]> uploads = new HashMap<>();   // stored name → bytes
    private int nextId = 1000;                                      // above every seeded id

    private StubServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("stub.data", "stubs/server/data"));
        db = JsonParser.parseString(Files.readString(dataDir.resolve("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static StubServer start(int port) {
        try { return new StubServer(port); } catch (IOException e) { throw new RuntimeException("stub server: " + e, e); }
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) {
        StubServer s = start(Integer.parseInt(System.getProperty("stub.port", "8080")));
        System.out.println("rwgl stub server listening at " + s.url());
    }

    // ---------------------------------------------------------------- wire

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) { serveFile(ex, path.substring(7)); return; }
            Route route = routes.get(path);
            JsonObject out;
            if (route == null) {
                out = fail("未知接口: " + path);
            } else {
                Req r = parse(ex);
                synchronized (this) {
                    if (route.login && (r.user = userOf(r.s("tokenId"))) == null) {
                        out = fail(DEAD_TOKEN);
                        out.addProperty("errorCode", 10000);
                    } else {
                        try { out = route.h.handle(r); } catch (Exception e) { out = fail("服务器内部错误: " + e); }
                    }
                }
            }
            send(ex, route == null ? 404 : 200, "application/json;charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] b = null;
        if (name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".")) {
            synchronized (this) { b = uploads.get(name); }
            Path f = dataDir.resolve(name);
            if (b == null && !name.equals("data.json") && Files.isRegularFile(f)) b = Files.readAllBytes(f);
        }
        if (b == null) { send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        String n = name.toLowerCase(Locale.ROOT);
        send(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".gif") ? "image/gif" : n.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream", b);
    }

    /** Query string and url-encoded form fields; multipart parts go to fields or, with a filename, to files. */
    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && bm.find()) {
            String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
            int pos = all.indexOf(delim);
            while (pos >= 0) {
                int start = pos + delim.length();
                if (all.startsWith("--", start)) break;
                int next = all.indexOf("\r\n" + delim, start);
                if (next < 0) break;
                String part = all.substring(start, next);
                part = part.startsWith("\r\n") ? part.substring(2) : part;
                int he = part.indexOf("\r\n\r\n");
                if (he >= 0) {
                    String headers = new String(part.substring(0, he).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    byte[] content = part.substring(he + 4).getBytes(StandardCharsets.ISO_8859_1);
                    Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                    Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
                    if (fn.find()) r.files.add(Map.entry(fn.group(1), content));
                    else if (nm.find()) r.p.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        } else {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("success", true); return o; }
    static JsonObject ok(String msg) { JsonObject o = ok(); o.addProperty("message", msg); return o; }
    static JsonObject fail(String msg) { JsonObject o = new JsonObject(); o.addProperty("success", false); o.addProperty("message", msg); return o; }
    static JsonObject with(JsonObject o, String k, JsonElement v) { o.add(k, v); return o; }

    static String str(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
    static int num(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }
    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    private List<JsonObject> all(String table) {
        List<JsonObject> l = new ArrayList<>();
        db.getAsJsonArray(table).forEach(e -> l.add(e.getAsJsonObject()));
        l.sort(Comparator.comparingInt((JsonObject o) -> num(o, "id")).reversed());   // newest first
        return l;
    }

    private JsonObject byId(String table, int id) {
        return all(table).stream().filter(o -> num(o, "id") == id).findFirst().orElse(null);
    }

    private JsonObject insert(String table, JsonObject o) {
        o.addProperty("id", nextId++);
        db.getAsJsonArray(table).add(o);
        return o;
    }

    /** page (1-based) of pagesize (or size) rows; past the end an empty array. */
    static JsonArray page(List<JsonObject> rows, Req r) {
        int size = Math.max(1, r.i("pagesize", r.i("size", 10))), page = Math.max(1, r.i("page", 1));
        JsonArray a = new JsonArray();
        rows.stream().skip((long) (page - 1) * size).limit(size).forEach(a::add);
        return a;
    }

    private String fileUrl(String stored) { return url() + "/files/" + stored; }

    private JsonArray urls(JsonElement names) {
        JsonArray a = new JsonArray();
        if (names != null && names.isJsonArray()) names.getAsJsonArray().forEach(e -> a.add(fileUrl(e.getAsString())));
        return a;
    }

    static JsonArray split(String csv) {
        JsonArray a = new JsonArray();
        for (String s : csv.split(",")) if (!s.isBlank()) a.add(s.trim());
        return a;
    }

    static JsonArray copy(JsonElement e) { return e != null && e.isJsonArray() ? e.getAsJsonArray().deepCopy() : new JsonArray(); }

    private JsonObject userOf(String token) {
        Integer id = token.isEmpty() ? null : tokens.get(token);
        return id == null ? null : byId("users", id);
    }

    private JsonObject userByAccount(String account) {
        return all("users").stream().filter(u -> str(u, "account").equals(account) || str(u, "phone").equals(account))
                .findFirst().orElse(null);
    }

    /** The user row the screens read: {id, account, name, ext {sex 男/女/"", phone, renyuanLeibie}}. */
    static JsonObject userVo(JsonObject u) {
        JsonObject o = new JsonObject(), ext = new JsonObject();
        o.addProperty("id", num(u, "id"));
        o.addProperty("account", str(u, "account"));
        o.addProperty("name", str(u, "fullname"));
        String sex = str(u, "sex");
        ext.addProperty("sex", sex.equals("1") ? "男" : sex.equals("0") ? "女" : "");
        ext.addProperty("phone", str(u, "phone"));
        ext.addProperty("renyuanLeibie", str(u, "renyuanLeibie"));
        o.add("ext", ext);
        return o;
    }

    private JsonObject loginAnswer(JsonObject u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, num(u, "id"));
        JsonObject vo = userVo(u);
        vo.addProperty("tokenId", token);
        return with(ok("登录成功"), "userInfoVo", vo);
    }

    static JsonObject taskRow(JsonObject t) {
        JsonObject o = new JsonObject();
        for (String k : List.of("id", "taskNo", "taskName", "catalogName", "taskState", "isTaskZhanshi", "paymented")) o.add(k, t.get(k));
        return o;
    }

    static JsonArray rows(JsonArray page, java.util.function.Function<JsonObject, JsonObject> f) {
        JsonArray a = new JsonArray();
        page.forEach(e -> a.add(f.apply(e.getAsJsonObject())));
        return a;
    }

    private List<JsonObject> notices(java.util.function.Predicate<JsonObject> f) {
        return all("notices").stream().filter(f).collect(Collectors.toList());
    }

    /** The user's application for a task, required to be approved, for the task showcase screens. */
    private JsonObject approvedApply(Req r) {
        int taskId = r.i("taskId", -1);
        if (r.i("receiverId", -1) != num(r.user, "id")) return fail("无权查看他人的任务证明");
        JsonObject a = all("applies").stream().filter(x -> num(x, "taskId") == taskId && num(x, "userId") == num(r.user, "id"))
                .findFirst().orElse(null);
        if (a == null) return fail("未找到该任务的申请记录");
        if (!str(a, "status").equals("已审批通过")) return fail("您的申请还未通过审批,请通过审批后上传任务证明!");
        return a;
    }

    private JsonObject picsInto(JsonObject out, JsonArray names, JsonArray paths) {
        out.add("picPaths", urls(paths));
        out.add("picNameList", names);
        out.add("picPathList", paths);
        return out;
    }

    // ---------------------------------------------------------------- routes (paths copied from Consts.map)

    private void on(String name, String path, boolean login, Handler h) { routes.put(path, new Route(name, login, h)); }

    private void routes() {
        on("login", "/rwgl/sys/sysUserExt/loginForWX.do", false, r -> {
            JsonObject u = userByAccount(r.s("account"));
            if (r.s("account").isEmpty() || u == null || !str(u, "password").equals(r.s("password"))) return fail("账号或密码错误");
            return loginAnswer(u);
        });
        on("register", "/rwgl/sys/sysUserExt/registerForWX.do", false, r -> {
            String phone = r.s("phone");
            if (r.s("fullname").isEmpty()) return fail("请输入姓名");
            if (phone.isEmpty()) return fail("请输入手机号");
            if (r.s("password").isEmpty()) return fail("请输入密码");
            if (!r.s("password").equals(r.s("password2"))) return fail("两次输入的密码不一致");
            if (userByAccount(phone) != null) return fail("该手机号已注册");
            boolean ds = r.s("type").equals("dianshang");
            JsonObject u = new JsonObject();
            u.addProperty("account", phone);
            u.addProperty("phone", phone);
            for (String k : List.of("password", "fullname", "email", "idType", "idCard")) u.addProperty(k, r.s(k));
            for (String k : List.of("ext1", "ext2", "ext3")) u.addProperty(k, ds ? "" : r.s(k));
            u.addProperty("sex", "");
            u.addProperty("renyuanLeibie", ds ? "电商客户" : "个人客户");
            u.add("picNames", split(r.s("picNames")));
            u.add("picPaths", split(r.s("picPaths")));
            u.addProperty("wxOpenid", "");
            insert("users", u);
            return ok("注册成功！请使用手机号登录");
        });
        on("registerQiye", "/rwgl/sys/sysOrgExt/registerQiyeForWX.do", false, r -> {
            String name = r.s("orgName");
            if (name.isEmpty()) return fail("请输入公司名称");
            if (all("orgs").stream().anyMatch(o -> str(o, "orgName").equals(name))) return fail("该公司已注册");
            JsonObject o = new JsonObject();
            o.addProperty("orgName", name);
            for (String k : List.of("ext1", "ext2", "ext3", "ext4", "ext5")) o.addProperty(k, r.s(k));
            o.add("picNames", split(r.s("picNames")));
            o.add("picPaths", split(r.s("picPaths")));
            insert("orgs", o);
            return ok("公司注册成功，请等待平台审核");
        });
        on("uploadPic", "/rwgl/sys/sysUserExt/uploadPicForAppForWX.do", false, r -> {
            if (r.files.isEmpty()) return fail("未收到上传的文件");
            List<String> names = new ArrayList<>(), paths = new ArrayList<>();
            for (Map.Entry<String, byte[]> f : r.files) {
                String orig = f.getKey().replace('\\', '/');
                orig = orig.substring(orig.lastIndexOf('/') + 1).replace(",", "_");
                Matcher ext = Pattern.compile("\\.[A-Za-z0-9]{1,5}$").matcher(orig);
                String stored = "up" + nextId++ + "-" + UUID.randomUUID().toString().substring(0, 8) + (ext.find() ? ext.group() : "");
                uploads.put(stored, f.getValue());
                names.add(orig.isEmpty() ? stored : orig);
                paths.add(stored);
            }
            JsonObject o = ok("上传成功");
            o.addProperty("picNames", String.join(",", names));
            o.addProperty("picPaths", String.join(",", paths));
            return o;
        });
        on("SwiperPics", "/rwgl/sys/rwglComm/getSwiperPicsForWX.do", false, r -> with(ok(), "picPaths", urls(db.get("bannerPics"))));
        on("ErWeiMaXiaoPicsAPP", "/rwgl/sys/rwglComm/getErWeiMaXiaoPicsAPPForWX.do", false, r -> with(ok(), "imgarray", urls(db.get("qrPics"))));
        on("ZuixinFabuzhongRwList", "/rwgl/task/rwTask/getZuixinFabuzhongRwListForWX.do", false,
                r -> with(ok(), "rwglList", rows(page(all("tasks"), r), StubServer::taskRow)));
        on("jiedanSearch", "/rwgl/task/rwTask/getjiedanSearchForWX.do", false, r -> {
            String text = r.s("search_columName"), paid = r.s("search_paymented");
            List<JsonObject> l = all("tasks").stream().filter(t -> str(t, "taskName").contains(text)
                    && (paid.isEmpty() || str(t, "paymented").equals(paid))).collect(Collectors.toList());
            return with(ok(), "rwtaskList", rows(page(l, r), StubServer::taskRow));
        });
        on("getjiedan", "/rwgl/task/rwTaskApply/getjiedanForWX.do", true, r -> {
            JsonObject t = byId("tasks", r.i("id", -1));
            if (t == null) return fail("任务不存在");
            if (str(r.user, "renyuanLeibie").equals("电商客户")) return fail("电商用户不可接单！");
            if (!OPEN_STATES.contains(str(t, "taskState"))) return fail("该任务当前不可申请");
            int uid = num(r.user, "id");
            if (all("applies").stream().anyMatch(a -> num(a, "taskId") == num(t, "id") && num(a, "userId") == uid)) return fail("您已申请过此任务，请勿重复申请");
            JsonObject a = new JsonObject();
            a.addProperty("taskId", num(t, "id"));
            a.addProperty("userId", uid);
            a.addProperty("status", "待审批");
            a.addProperty("createTime", now());
            insert("applies", a);
            return ok("成功接受此订单");
        });
        on("ApplyRwList", "/rwgl/task/rwTaskApply/getApplyRwListForWX.do", true, r -> {
            List<JsonObject> l = all("applies").stream().filter(a -> num(a, "userId") == num(r.user, "id")).collect(Collectors.toList());
            return with(ok(), "rwTaskApplyList", rows(page(l, r), a -> {
                JsonObject t = byId("tasks", num(a, "taskId")), o = taskRow(t);
                o.addProperty("id", num(a, "id"));
                o.addProperty("status", str(a, "status"));
                o.addProperty("taskId", num(t, "id"));
                o.addProperty("receiverId", num(a, "userId"));
                return o;
            }));
        });
        on("YiJiedanAndLishiRwList", "/rwgl/task/rwTaskProcess/getYiJiedanAndLishiRwListForWX.do", true, r -> {
            String paid = r.s("search_paymented");
            List<JsonObject> l = all("applies").stream().filter(a -> num(a, "userId") == num(r.user, "id")
                    && str(a, "status").equals("已审批通过")).map(a -> {
                        JsonObject o = taskRow(byId("tasks", num(a, "taskId")));
                        o.addProperty("taskId", num(a, "taskId"));
                        o.addProperty("receiverId", num(a, "userId"));
                        return o;
                    }).filter(o -> paid.isEmpty() || str(o, "paymented").equals(paid)).collect(Collectors.toList());
            return with(ok(), "rwTaskProcessList", page(l, r));
        });
        on("getTaksZhanshi", "/rwgl/task/rwTaskProcess/getTaksZhanshiForWX.do", true, r -> {
            JsonObject a = approvedApply(r);
            if (a.has("success")) return a;
            JsonObject z = a.has("zhanshi") ? a.getAsJsonObject("zhanshi") : new JsonObject(), p = new JsonObject();
            p.addProperty("taskId", num(a, "taskId"));
            p.addProperty("receiverId", num(a, "userId"));
            p.addProperty("taskZhanshiState", z.has("state") ? str(z, "state") : "未上传");
            return picsInto(with(ok(), "rwTaskProcess", p), copy(z.get("picNames")), copy(z.get("picPaths")));
        });
        on("saveTaskZhanshiImg", "/rwgl/task/rwTaskProcess/saveTaskZhanshiImgForWX.do", true, r -> {
            JsonObject a = approvedApply(r);
            if (a.has("success")) return a;
            JsonObject z = a.has("zhanshi") ? a.getAsJsonObject("zhanshi") : new JsonObject();
            if (str(z, "state").equals("已通过")) return fail("任务展示审批已通过，不可修改");
            JsonArray names = split(r.s("picNames")), paths = split(r.s("picPaths"));
            if (paths.isEmpty()) return fail("请上传任务证明图片");
            if (names.size() != paths.size()) return fail("图片名称与路径数量不一致");
            z.addProperty("state", "待审核");
            z.add("picNames", names);
            z.add("picPaths", paths);
            a.add("zhanshi", z);
            return ok("上传成功，请等待审核！");
        });
        on("ShouyeRwNoticeList", "/rwgl/task/rwNotice/getShouyeRwNoticeListForWX.do", false,
                r -> with(ok(), "rwNoticeList", page(notices(n -> NEWS.contains(str(n, "columnName"))), r)));
        on("getLiebiaoRwNoticeList", "/rwgl/task/rwNotice/getLiebiaoRwNoticeListForWX.do", false, r -> {
            String col = r.s("search_columnName");
            return with(ok(), "rwNoticeList", page(notices(n -> col.isEmpty() ? NEWS.contains(str(n, "columnName")) : str(n, "columnName").equals(col)), r));
        });
        on("getZixunSearch", "/rwgl/task/rwNotice/getZixunSearchForWX.do", false, r -> with(ok(), "rwNoticeList",
                page(notices(n -> NEWS.contains(str(n, "columnName")) && str(n, "title").contains(r.s("search_zixunName"))), r)));
        on("getRwNotice", "/rwgl/task/rwNotice/getRwNoticeForWX.do", false, r -> {
            JsonObject n = byId("notices", r.i("id", -1));
            return n == null ? fail("该资讯不存在或已删除") : with(ok(), "rwNotice", n.deepCopy());
        });
        on("FirstRwNotice", "/rwgl/task/rwNotice/getFirstRwNoticeForWX.do", false, r -> {
            List<JsonObject> l = notices(n -> str(n, "columnName").equals(r.s("search_columnName")));
            return l.isEmpty() ? fail("暂无内容") : with(ok(), "rwNotice", l.get(0).deepCopy());
        });
        on("Mx", "/rwgl/task/rwXieyi/getMxForWX.do", false, r -> {
            JsonObject ag = db.getAsJsonObject("agreements");
            if (!ag.has(r.s("typeName"))) return fail("未找到该类型的协议");
            JsonObject x = new JsonObject();
            x.addProperty("typeName", r.s("typeName"));
            x.addProperty("content", str(ag, r.s("typeName")));
            return with(ok(), "rwXieyi", x);
        });
        on("UserInfo", "/rwgl/sys/sysUserExt/getUserInfoForWX.do", true, r -> {
            JsonObject m = new JsonObject();
            m.addProperty("guanyuContent", str(db, "about"));
            m.add("userInfo", userVo(r.user));
            return with(ok(), "returnMap", m);
        });
        on("logout", "/rwgl/sys/sysUserExt/logoutForWX.do", true, r -> { tokens.remove(r.s("tokenId")); return ok("退出成功"); });
        on("modifyPassword", "/rwgl/sys/sysUserExt/modifyPasswordForWX.do", true, r -> {
            if (r.s("password").isEmpty()) return fail("请输入新密码");
            r.user.addProperty("password", r.s("password"));
            return ok("密码修改成功！");
        });
        on("wangjimima", "/rwgl/sys/sysUserExt/wangjimimaForWX.do", false, r -> {
            if (r.s("phone").isEmpty() || r.s("idCard").isEmpty() || r.s("password").isEmpty()) return fail("请填写手机号、证件号码和新密码");
            JsonObject u = all("users").stream().filter(x -> str(x, "phone").equals(r.s("phone")) && str(x, "idCard").equalsIgnoreCase(r.s("idCard")))
                    .findFirst().orElse(null);
            if (u == null) return fail("手机号与证件号码不匹配");
            u.addProperty("password", r.s("password"));
            return ok("密码重置成功，请使用新密码登录");
        });
        on("getUserUpdate", "/rwgl/sys/sysUserExt/getUserUpdateForWX.do", true, r -> {
            JsonObject s = new JsonObject();
            for (String k : List.of("fullname", "phone", "email", "ext1", "ext2", "ext3", "idCard", "idType", "sex")) s.addProperty(k, str(r.user, k));
            return picsInto(with(ok(), "sysUserExt", s), copy(r.user.get("picNames")), copy(r.user.get("picPaths")));
        });
        on("updateUser", "/rwgl/sys/sysUserExt/updateForWX.do", true, r -> {
            if (r.has("fullname") && r.s("fullname").isEmpty()) return fail("请输入姓名");
            for (String k : List.of("fullname", "email", "ext1", "ext2", "ext3", "idType", "idCard")) if (r.has(k)) r.user.addProperty(k, r.s(k));
            if (r.has("sex")) r.user.addProperty("sex", r.s("sex").equals("1") ? "1" : r.s("sex").equals("0") ? "0" : "");
            if (r.has("picNames") || r.has("picPaths")) {
                r.user.add("picNames", split(r.s("picNames")));
                r.user.add("picPaths", split(r.s("picPaths")));
            }
            return ok("修改成功！");
        });
        on("getDsbs", "/rwgl/task/rwDsbs/getDsbsForWX.do", true, r -> with(ok(), "rwDsbsList",
                rows(page(all("dsbs").stream().filter(d -> num(d, "userId") == num(r.user, "id")).collect(Collectors.toList()), r), d -> {
                    JsonObject o = d.deepCopy();
                    o.remove("userId");
                    return o;
                })));
        on("dianshangFaPiao", "/rwgl/task/rwDsbs/dianshangFaPiaoForWX.do", true, r -> {
            if (!str(r.user, "renyuanLeibie").equals("电商客户")) return fail("仅电商客户可申请报税开票");
            for (String k : List.of("taxName", "taxMonth", "jyProjects", "jyMoney")) if (r.s(k).isEmpty()) return fail("请填写完整的报税信息");
            String t = now();
            JsonObject d = new JsonObject(), f = new JsonObject();
            d.addProperty("userId", num(r.user, "id"));
            for (String k : List.of("taxName", "taxMonth", "jyProjects", "jyMoney", "beizhu")) d.addProperty(k, r.s(k));
            d.addProperty("createTimeStr", t);
            insert("dsbs", d);
            f.addProperty("userId", num(r.user, "id"));
            f.addProperty("kpr", str(r.user, "fullname"));
            f.addProperty("fpLx", r.s("fpLx").isEmpty() ? "电商" : r.s("fpLx"));
            f.addProperty("fpTt", r.s("taxName"));
            for (String k : List.of("qyNsrsbh", "qyKhh", "qyKhzh", "qyDz", "qyDh", "grEmail")) f.addProperty(k, "");
            f.addProperty("kpmx", r.s("taxMonth") + " " + r.s("jyProjects") + " " + r.s("jyMoney") + "元");
            f.addProperty("createTime", t);
            insert("invoices", f);
            return ok("申请成功！");
        });
        on("getFaPiao", "/rwgl/task/rwFpsq/getFaPiaoForWX.do", true, r -> with(ok(), "woFpsqList",
                rows(page(all("invoices").stream().filter(f -> num(f, "userId") == num(r.user, "id")).collect(Collectors.toList()), r), f -> {
                    JsonObject o = new JsonObject();
                    for (String k : List.of("id", "kpr", "fpLx", "fpTt", "kpmx")) o.add(k, f.get(k));
                    o.addProperty("createTimeStr", str(f, "createTime"));
                    return o;
                })));
        on("addFaPiao", "/rwgl/task/rwFpsq/addFaPiaoForWX.do", true, r -> {
            if (r.s("fpLx").isEmpty() || r.s("fpTt").isEmpty()) return fail("请选择发票类型并填写发票抬头");
            if (r.s("kpmx").isEmpty()) return fail("请输入开票明细！");
            JsonObject f = new JsonObject();
            f.addProperty("userId", num(r.user, "id"));
            f.addProperty("kpr", str(r.user, "fullname"));
            for (String k : List.of("fpLx", "fpTt", "qyNsrsbh", "qyKhh", "qyKhzh", "qyDz", "qyDh", "grEmail", "kpmx")) f.addProperty(k, r.s(k));
            f.addProperty("createTime", now());
            insert("invoices", f);
            return ok("申请成功！");
        });
        on("wodefapiaoget", "/rwgl/task/rwFpsq/wodefapiaogetForWX.do", true, r -> {
            JsonObject f = byId("invoices", r.i("id", -1));
            if (f == null || num(f, "userId") != num(r.user, "id")) return fail("未找到该发票申请");
            JsonObject o = f.deepCopy();
            o.remove("userId");
            o.addProperty("createTimeStr", str(f, "createTime"));
            return with(ok(), "woFpsq", o);
        });
        on("bbgx", "/rwgl/sys/rwglComm/getAndroidAPKForWX.do", false, r -> {
            JsonObject v = db.getAsJsonObject("latestVersion");
            if (num(v, "versionCode") <= r.i("nowUserBanbenHao", Integer.MAX_VALUE)) {
                JsonObject o = new JsonObject();
                o.addProperty("success", false);
                return o;
            }
            JsonObject o = ok();
            o.addProperty("versionCode", num(v, "versionCode"));
            o.addProperty("newApkUrl", fileUrl(str(v, "file")));
            return o;
        });
        on("getAppWxOpenId", "/rwgl/sys/rwglComm/getAppWxOpenIdForWX.do", false, r -> {
            if (r.s("code").isEmpty()) return fail("缺少微信授权code");
            byte[] h = MessageDigest.getInstance("SHA-256").digest(r.s("code").getBytes(StandardCharsets.UTF_8));
            JsonObject o = ok();
            o.addProperty("openId", "oStub" + HexFormat.of().formatHex(h, 0, 12));
            return o;
        });
        on("phoneApp_toLoginAuto", "/rwgl/sys/sysUserExt/phoneApp_toLoginAutoForWX.do", false, r -> {
            String id = r.s("wxOpenid");
            JsonObject u = id.isEmpty() ? null : all("users").stream().filter(x -> str(x, "wxOpenid").equals(id)).findFirst().orElse(null);
            return u == null ? fail("该微信尚未绑定账号，请输入账号密码后登录绑定") : loginAnswer(u);
        });
        on("phoneApp_loginAndBindWx", "/rwgl/sys/sysUserExt/phoneApp_loginAndBindWxForWX.do", false, r -> {
            String id = r.s("wxOpenid");
            if (id.isEmpty()) return fail("未获取到微信授权，请重新使用微信登录");
            JsonObject u = userByAccount(r.s("account"));
            if (r.s("account").isEmpty() || u == null || !str(u, "password").equals(r.s("password"))) return fail("账号或密码错误");
            all("users").forEach(x -> { if (str(x, "wxOpenid").equals(id)) x.addProperty("wxOpenid", ""); });
            u.addProperty("wxOpenid", id);
            return loginAnswer(u);
        });
    }
}
