/*
 * LumiServer: a stand-in for the app's cloud server, written for local runs and tests.
 * It is not the real server. It speaks the protocol of Communication/api/ApiTask.java and keeps
 * everything in memory (nothing survives a restart). JDK 17 only, no libraries.
 *
 * Run:   java stubs/server/LumiServer.java 8080 [--notices notices.json]
 * It listens on 127.0.0.1 at the given port (the app's R.string.server_url is http://127.0.0.1:8080).
 *
 * Protocol: POST /api/<Method> with a UTF-8 JSON body
 *   {"auth":{"user_seq":12,"mail_addr":"a@b.jp","password":"pw"}, "params":{...}}
 * and the reply is always HTTP 200 with
 *   {"status":"1"|"0", "result":"...", "error":"E00001"|..., "data":...}
 * A body that is not JSON gives HTTP 400 and an unknown method HTTP 404 (ApiTask: onFailure).
 * Error codes: E00001 authentication failed or unknown mail, E00002 mail already registered,
 * E00003 invitee mail not registered, E00004 the group state does not allow it, E00005 bad
 * parameters, X00001 internal error.
 * All methods except CanLogin, RegistUser, ReissuePassword, IndustryList and ExecDevice need a
 * valid auth (user_seq + password of an account that is not deleted).
 *
 * Mail stands-in: a new or reissued password and a group invitation are printed on the console.
 *
 * Sync lists (PointList, DataList, MeasurerList, TestCourseList, InfoList) return the rows whose
 * upd_date is strictly after params.since (null or "" = all), deleted rows included, oldest first.
 * The server stamps upd_date itself on every change, at millisecond precision
 * (yyyy-MM-dd HH:mm:ss.SSS, local time zone), strictly increasing. Exec* store the records in
 * order and reply with their server ids in the same order: id 0 or unknown = a new row owned by
 * the caller; a row of the caller is updated; a row of another user is left as it is.
 *
 * Groups: one group per owner; a user is in at most one group. PointList, DataList and
 * TestCourseList may read the caller's own rows and those of the users GroupUserList gives:
 * the owner sees every member; a member sees every member when the owner turned browse
 * authority on, otherwise only themself.
 *
 * Notices (--notices FILE): a JSON array of notice objects in the wire shape ApiTask parses,
 * re-read on each InfoList call:
 *   [{"info_seq":1, "lang_kbn":2, "info_start_date":"2024-04-01 00:00:00.000",
 *     "info_end_date":"2099-12-31 00:00:00.000", "del_flg":0, "upd_date":"2024-04-01 09:00:00.000",
 *     "title":"...", "text1".."text5":"...", "photo1".."photo5":"file name.jpg",
 *     "photo1_value".."photo5_value":"Base64 of the image", "url1".."url5":"https://...",
 *     "link_character1".."link_character5":"link text"}, ...]
 * Missing fields are sent as "" or 0; a missing upd_date is taken from the file's modification time.
 * Without --notices, InfoList returns no notices.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LumiServer {

    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    static final String[] DATE_FORMATS = {DATE_FORMAT, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    // Wire fields of each kind of row: name:type, S = string, I = integer, F = number.
    static final String[] USER_FIELDS = {"user_seq:I", "mail_addr:S", "company:S", "department:S",
            "country_kbn:I", "area_kbn:I", "user_name:S", "measurer_kbn:I", "industry_kbn:I",
            "group_name:S", "admin_icon:S", "del_flg:I", "upd_date:S"};
    static final String[] POINT_FIELDS = {"server_id:I", "user_seq:I", "measure_set:S", "measure_point:S",
            "photo:S", "photo_value:S", "ref_value1:F", "ref_value2:F", "del_flg:I", "upd_date:S",
            "display_name:S"};
    static final String[] DATA_FIELDS = {"server_id:I", "user_seq:I", "measure_date:S", "measure_set:S",
            "measure_point:S", "value:F", "photo:S", "result:S", "ref_value1:F", "ref_value2:F",
            "measurer:S", "biko:S", "serial_no:S", "measure_time_zone_filed:S", "state_flg:I",
            "temperature:F", "zero_calibration_value:I", "span_calibration_value:F", "data_save_num:I",
            "main_fw_ver:S", "ble_fw_ver:S", "parameter_ver:I", "insert_date:S", "os_ver:S",
            "device_name:S", "imei:S", "app_ver:S", "measure_mode:I", "del_flg:I", "upd_date:S",
            "measure_no:I", "point_id:I", "course_seq:I", "step_no:I", "point_row_id:I",
            "course_name:S", "state_flg2:I"};
    static final String[] MEASURER_FIELDS = {"server_id:I", "user_seq:I", "measurer_name:S",
            "measurer_icon:S", "del_flg:I", "upd_date:S"};
    static final String[] COURSE_FIELDS = {"course_seq:I", "course_name:S", "measurer_id:I", "send_flg:I",
            "user_seq:I", "delete_flg:I", "admin_flg:I", "display_name:S", "upd_date:S"};
    static final String[] STEP_FIELDS = {"server_id:I", "course_index:I"};
    static final String[] NOTICE_FIELDS = {"info_seq:I", "lang_kbn:I", "info_start_date:S",
            "info_end_date:S", "del_flg:I", "upd_date:S", "title:S",
            "text1:S", "text2:S", "text3:S", "text4:S", "text5:S",
            "photo1:S", "photo2:S", "photo3:S", "photo4:S", "photo5:S",
            "photo1_value:S", "photo2_value:S", "photo3_value:S", "photo4_value:S", "photo5_value:S",
            "url1:S", "url2:S", "url3:S", "url4:S", "url5:S",
            "link_character1:S", "link_character2:S", "link_character3:S", "link_character4:S",
            "link_character5:S"};
    static final String[] DEVICE_FIELDS = {"serial_no:S", "model_ver:S", "sw_ver:S", "hw_ver:S",
            "block1:S", "block2:S", "block3:S", "block4:S"};

    /** The methods that need a valid auth. */
    static final List<String> AUTH_METHODS = List.of("GetUserInfo", "UpdateUser", "ChangePassword",
            "GroupUserList", "InviteList", "InviteGroup", "RegistGroup", "GroupJoin", "UnsubscribeGroup",
            "PointList", "ExecPoint", "DataList", "ExecData", "MeasurerList", "ExecMeasurer", "TestCourseList",
            "ExecTestCourse", "InfoList");

    /** Industries the server offers (industry_kbn; 0 means none in the app). */
    static final String[][] INDUSTRIES = {{"1", "Food manufacturing"}, {"2", "Restaurants and catering"},
            {"3", "Retail"}, {"4", "Hospitals and clinics"}, {"5", "Nursing care"},
            {"6", "Hotels"}, {"7", "Other"}};

    static final class ApiError extends RuntimeException {
        final String code;
        ApiError(String code) {
            this(code, code);
        }
        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        final int seq;
        String password;
        final Map<String, Object> row;
        User(int seq, Map<String, Object> row) {
            this.seq = seq;
            this.row = row;
        }
        boolean deleted() { return toInt(row.get("del_flg")) == 1; }
        String mail() { return str(row.get("mail_addr")); }
        String name() { return str(row.get("user_name")); }
    }

    /** An invitation (joined = false) or a membership (joined = true) of a group. */
    static final class Entry {
        final String key;
        final int userSeq;
        final String date;
        boolean joined;
        Entry(String key, int userSeq, String date) {
            this.key = key;
            this.userSeq = userSeq;
            this.date = date;
        }
    }

    static final class Group {
        final int owner;
        String name;
        int browse;
        final List<Entry> entries = new ArrayList<>();
        Group(int owner) { this.owner = owner; }
    }

    /** Rows synced by Exec* / *List, keyed by server id; every row has user_seq and upd_date. */
    static final class Table {
        final String idField;
        final String[] fields;
        final Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
        int nextId = 1;
        Table(String idField, String[] fields) {
            this.idField = idField;
            this.fields = fields;
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<Group> groups = new ArrayList<>();
    final Table points = new Table("server_id", POINT_FIELDS);
    final Table data = new Table("server_id", DATA_FIELDS);
    final Table measurers = new Table("server_id", MEASURER_FIELDS);
    final Table courses = new Table("course_seq", COURSE_FIELDS);
    final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    final Path noticeFile;
    final SecureRandom random = new SecureRandom();
    int nextUserSeq = 1;
    int nextInvite = 1;
    long lastStamp;

    LumiServer(Path noticeFile) {
        this.noticeFile = noticeFile;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        Path notices = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--notices") && i + 1 < args.length) {
                notices = Paths.get(args[++i]);
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        LumiServer server = new LumiServer(notices);
        if (notices != null) System.out.println("notices: " + server.loadNotices().size() + " in " + notices);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", server::handle);
        http.start();
        System.out.println("LumiServer listening on http://127.0.0.1:" + port + "/api/<Method>");
    }

    // ---- HTTP ----

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestURI().getPath().substring("/api/".length());
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "{}");
                return;
            }
            Object body;
            try {
                body = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(exchange, 400, "{}");
                return;
            }
            if (!(body instanceof Map)) {
                send(exchange, 400, "{}");
                return;
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            try {
                Object[] out;
                synchronized (this) {
                    out = call(method, map(((Map<?, ?>) body).get("auth")), map(((Map<?, ?>) body).get("params")));
                }
                if (out == null) {
                    send(exchange, 404, "{}");
                    return;
                }
                reply.put("status", "1");
                reply.put("result", out[0]);
                reply.put("error", "");
                reply.put("data", out[1]);
            } catch (RuntimeException e) {
                String code = (e instanceof ApiError) ? ((ApiError) e).code : "X00001";
                if (!(e instanceof ApiError)) e.printStackTrace();
                reply.put("status", "0");
                reply.put("result", "");
                reply.put("error", code);
                reply.put("data", null);
            }
            System.out.println(method + " -> " + reply.get("status") + " " + reply.get("error"));
            send(exchange, 200, Json.write(reply));
        }
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs one API method. @return {result, data}, or null for an unknown method */
    Object[] call(String method, Map<String, Object> auth, Map<String, Object> p) {
        switch (method) {
            case "CanLogin": return canLogin(str(p.get("mail_addr")), str(p.get("password")));
            case "RegistUser": return registUser(str(p.get("mail_addr")));
            case "ReissuePassword": return reissuePassword(str(p.get("mail_addr")));
            case "IndustryList": return industryList();
            case "ExecDevice": return execDevice(auth, p);
            default: break;
        }
        if (!AUTH_METHODS.contains(method)) return null;
        User me = authenticate(auth);
        switch (method) {
            case "GetUserInfo": return ok("", userJson(me));
            case "UpdateUser": return updateUser(me, map(p.get("user")));
            case "ChangePassword": return changePassword(me, str(p.get("new_password")));
            case "GroupUserList": return groupUserList(me);
            case "InviteList": return inviteList(me);
            case "InviteGroup": return inviteGroup(me, str(p.get("target")), str(p.get("code")));
            case "RegistGroup": return registGroup(me, str(p.get("group_name")), toInt(p.get("authority")),
                    toInt(p.get("dissolve")));
            case "GroupJoin": return groupJoin(me, str(p.get("invite_key")), toInt(p.get("accept")));
            case "UnsubscribeGroup": return unsubscribeGroup(me, toInt(p.get("target_user_seq")));
            case "PointList": return list(points, readableSeq(me, p.get("user_seq")), p.get("since"));
            case "DataList": return list(data, readableSeq(me, p.get("user_seq")), p.get("since"));
            case "TestCourseList": return list(courses, readableSeq(me, p.get("user_seq")), p.get("since"));
            case "MeasurerList": return list(measurers, me.seq, p.get("since"));
            case "ExecPoint": return exec(points, me, p.get("records"));
            case "ExecData": return exec(data, me, p.get("records"));
            case "ExecMeasurer": return exec(measurers, me, p.get("records"));
            case "ExecTestCourse": return exec(courses, me, p.get("records"));
            default: return infoList(p.get("since"));
        }
    }

    static Object[] ok(String result, Object data) {
        return new Object[]{result, data};
    }

    // ---- accounts ----

    User authenticate(Map<String, Object> auth) {
        User user = users.get(toInt(auth.get("user_seq")));
        String password = str(auth.get("password"));
        if (user == null || user.deleted() || password.isEmpty() || !password.equals(user.password)) throw new ApiError("E00001");
        return user;
    }

    User findByMail(String mail) {
        for (User user : users.values()) {
            if (!user.deleted() && user.mail().equalsIgnoreCase(mail.trim())) return user;
        }
        return null;
    }

    Object[] canLogin(String mail, String password) {
        User user = findByMail(mail);
        if (user == null || password.isEmpty() || !password.equals(user.password)) throw new ApiError("E00001");
        return ok(String.valueOf(user.seq), null);
    }

    Object[] registUser(String mail) {
        mail = mail.trim();
        if (mail.isEmpty() || !mail.contains("@")) throw new ApiError("E00005");
        if (findByMail(mail) != null) throw new ApiError("E00002");
        Map<String, Object> row = normalize(new LinkedHashMap<>(), USER_FIELDS);
        User user = new User(nextUserSeq++, row);
        row.put("user_seq", user.seq);
        row.put("mail_addr", mail);
        row.put("upd_date", stamp());
        users.put(user.seq, user);
        mailPassword(user, "registration");
        return ok(String.valueOf(user.seq), null);
    }

    Object[] reissuePassword(String mail) {
        User user = findByMail(mail);
        if (user == null) throw new ApiError("E00001");
        mailPassword(user, "reissue");
        return ok("", null);
    }

    /** Sets a new password and "mails" it: prints it on the console. */
    void mailPassword(User user, String reason) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) password.append(chars.charAt(random.nextInt(chars.length())));
        user.password = password.toString();
        System.out.println("MAIL to " + user.mail() + " (" + reason + ", user_seq " + user.seq + "): password "
                + user.password);
    }

    Map<String, Object> userJson(User user) {
        Map<String, Object> row = new LinkedHashMap<>(user.row);
        Group group = groupOf(user.seq);
        row.put("group_name", group == null ? "" : group.name);
        return row;
    }

    Object[] updateUser(User me, Map<String, Object> sent) {
        Map<String, Object> in = normalize(sent, USER_FIELDS);
        if (toInt(in.get("del_flg")) == 1) {
            Group owned = ownedGroup(me.seq);
            if (owned != null) groups.remove(owned);
            for (Group group : groups) group.entries.removeIf(e -> e.userSeq == me.seq);
            me.row.put("del_flg", 1);
            me.row.put("upd_date", stamp());
            System.out.println("account " + me.seq + " (" + me.mail() + ") deleted");
            return ok("", null);
        }
        String mail = str(in.get("mail_addr")).trim();
        if (!mail.isEmpty() && !mail.equalsIgnoreCase(me.mail())) {
            if (!mail.contains("@")) throw new ApiError("E00005");
            if (findByMail(mail) != null) throw new ApiError("E00002");
            me.row.put("mail_addr", mail);
        }
        for (String field : new String[]{"company", "department", "country_kbn", "area_kbn", "user_name",
                "measurer_kbn", "industry_kbn", "admin_icon"}) {
            me.row.put(field, in.get(field));
        }
        me.row.put("upd_date", stamp());
        return ok("", null);
    }

    Object[] changePassword(User me, String newPassword) {
        if (newPassword.isEmpty()) throw new ApiError("E00005");
        me.password = newPassword;
        return ok("", null);
    }

    Object[] industryList() {
        List<Object> list = new ArrayList<>();
        for (String[] industry : INDUSTRIES) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", Integer.parseInt(industry[0]));
            row.put("name", industry[1]);
            list.add(row);
        }
        return ok("", list);
    }

    Object[] execDevice(Map<String, Object> auth, Map<String, Object> p) {
        Map<String, Object> row = normalize(p, DEVICE_FIELDS);
        int seq = 0;
        try {
            seq = authenticate(auth).seq;
        } catch (ApiError e) {
            // the device report is taken without a login too
        }
        row.put("user_seq", seq);
        row.put("upd_date", stamp());
        devices.put(str(row.get("serial_no")), row);
        return ok("", null);
    }

    // ---- groups ----

    Group ownedGroup(int seq) {
        for (Group group : groups) {
            if (group.owner == seq) return group;
        }
        return null;
    }

    /** The group the user owns or has joined, or null. */
    Group groupOf(int seq) {
        for (Group group : groups) {
            if (group.owner == seq) return group;
            for (Entry entry : group.entries) {
                if (entry.joined && entry.userSeq == seq) return group;
            }
        }
        return null;
    }

    /** Users whose data the caller may read: first the owner, then the members; [] without a group. */
    List<Integer> visibleUsers(User me) {
        List<Integer> seqs = new ArrayList<>();
        Group group = groupOf(me.seq);
        if (group == null) return seqs;
        if (group.owner != me.seq && group.browse != 1) {
            seqs.add(me.seq);
            return seqs;
        }
        seqs.add(group.owner);
        for (Entry entry : group.entries) {
            if (entry.joined) seqs.add(entry.userSeq);
        }
        return seqs;
    }

    Object[] groupUserList(User me) {
        Group group = groupOf(me.seq);
        List<Object> rows = new ArrayList<>();
        for (int seq : visibleUsers(me)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("login_user_seq", me.seq);
            row.put("user_seq", seq);
            row.put("authority", group.owner == seq ? 1 : 0);
            row.put("user_name", users.get(seq).name());
            rows.add(row);
        }
        return ok(group == null ? "" : group.name, rows);
    }

    /** One InviteList row (see GroupSettingFragment / UserController.getInviteList for the reading side). */
    Map<String, Object> groupRow(Group group, int memberSeq, String key, String date, String requestFlag) {
        User owner = users.get(group.owner);
        User member = users.get(memberSeq);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("owner_user_seq", group.owner);
        row.put("member_user_seq", memberSeq);
        row.put("invite_key", key);
        row.put("group_name", group.name);
        row.put("owner_name", owner.name());
        row.put("owner_mail", owner.mail());
        row.put("member_name", member.name());
        row.put("member_mail", member.mail());
        row.put("invite_date", date);
        row.put("request_flag", requestFlag);
        row.put("browse_authority", group.browse);
        return row;
    }

    /**
     * Owner: one row per invitation ("") and member ("1") with its invite key, or the owner's own
     * row with an empty key when there is none. Member: the owner's row first, then the members,
     * all with an empty key. No group: one row per pending invitation. Else [].
     */
    Object[] inviteList(User me) {
        List<Object> rows = new ArrayList<>();
        Group group = groupOf(me.seq);
        if (group != null && group.owner == me.seq) {
            for (Entry entry : group.entries) {
                rows.add(groupRow(group, entry.userSeq, entry.key, entry.date, entry.joined ? "1" : ""));
            }
            if (rows.isEmpty()) rows.add(groupRow(group, me.seq, "", "", "0"));
        } else if (group != null) {
            rows.add(groupRow(group, group.owner, "", "", "0"));
            for (Entry entry : group.entries) {
                if (entry.joined) rows.add(groupRow(group, entry.userSeq, "", entry.date, "1"));
            }
        } else {
            for (Group other : groups) {
                for (Entry entry : other.entries) {
                    if (entry.userSeq == me.seq) rows.add(groupRow(other, me.seq, entry.key, entry.date, ""));
                }
            }
        }
        return ok("", rows);
    }

    /** target "" = invite the user with mail code; else remove the invitation/member with key target. */
    Object[] inviteGroup(User me, String target, String code) {
        Group group = ownedGroup(me.seq);
        if (group == null) throw new ApiError("E00004");
        if (!target.isEmpty()) {
            // Removing what is already gone succeeds: the app sends this and UnsubscribeGroup together.
            group.entries.removeIf(e -> e.key.equals(target)
                    && (code.isEmpty() || users.get(e.userSeq).mail().equalsIgnoreCase(code)));
            return ok("", null);
        }
        User invitee = findByMail(code);
        if (invitee == null) throw new ApiError("E00003");
        if (groupOf(invitee.seq) != null) throw new ApiError("E00004");
        for (Entry entry : group.entries) if (entry.userSeq == invitee.seq) throw new ApiError("E00004");
        Entry entry = new Entry("INV" + (nextInvite++), invitee.seq, stamp());
        group.entries.add(entry);
        System.out.println("MAIL to " + invitee.mail() + ": " + me.mail() + " invites you to the group \""
                + group.name + "\" (invite_key " + entry.key + ")");
        return ok("", null);
    }

    /** dissolve 1 = delete the caller's group; else create it, or rename it and set browse authority. */
    Object[] registGroup(User me, String name, int authority, int dissolve) {
        Group group = groupOf(me.seq);
        if (group != null && group.owner != me.seq) throw new ApiError("E00004");
        if (dissolve == 1) {
            if (group == null) throw new ApiError("E00004");
            groups.remove(group);
            return ok("", null);
        }
        if (name.trim().isEmpty()) throw new ApiError("E00005");
        if (group == null) {
            group = new Group(me.seq);
            groups.add(group);
        }
        group.name = name;
        group.browse = authority == 1 ? 1 : 0;
        return ok("", null);
    }

    Object[] groupJoin(User me, String key, int accept) {
        for (Group group : groups) {
            for (Entry entry : group.entries) {
                if (entry.key.equals(key) && entry.userSeq == me.seq && !entry.joined) {
                    if (accept == 1 && groupOf(me.seq) != null) throw new ApiError("E00004");
                    if (accept == 1) entry.joined = true;
                    else group.entries.remove(entry);
                    return ok("", null);
                }
            }
        }
        throw new ApiError("E00004");
    }

    /** A member leaves (target = caller), or the owner removes a member (already gone = success). */
    Object[] unsubscribeGroup(User me, int target) {
        Group group = groupOf(me.seq);
        if (group == null || (target == me.seq) == (group.owner == me.seq)) throw new ApiError("E00004");
        group.entries.removeIf(e -> e.userSeq == target && e.joined);
        return ok("", null);
    }

    // ---- sync ----

    /** The user_seq asked for, if the caller may read it (own, or in visibleUsers). */
    int readableSeq(User me, Object asked) {
        int seq = (asked == null || toInt(asked) == 0) ? me.seq : toInt(asked);
        if (seq != me.seq && !visibleUsers(me).contains(seq)) throw new ApiError("E00004");
        return seq;
    }

    Object[] list(Table table, int owner, Object since) {
        long after = parseSince(since);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table.rows.values()) {
            if (toInt(row.get("user_seq")) == owner && parseDate(str(row.get("upd_date"))) > after) rows.add(row);
        }
        rows.sort(Comparator.comparingLong(row -> parseDate(str(row.get("upd_date")))));
        return ok("", rows);
    }

    Object[] exec(Table table, User me, Object records) {
        if (!(records instanceof List)) throw new ApiError("E00005");
        List<Object> ids = new ArrayList<>();
        for (Object record : (List<?>) records) {
            Map<String, Object> row = normalize(map(record), table.fields);
            if (table == courses) {
                List<Object> steps = new ArrayList<>();
                Object sent = map(record).get("steps");
                for (Object step : sent instanceof List ? (List<?>) sent : List.of()) {
                    steps.add(normalize(map(step), STEP_FIELDS));
                }
                row.put("steps", steps);
            }
            int id = toInt(row.get(table.idField));
            Map<String, Object> old = table.rows.get(id);
            if (old != null && toInt(old.get("user_seq")) != me.seq) {
                ids.add(id);
                continue;
            }
            if (old == null) id = table.nextId++;
            row.put(table.idField, id);
            row.put("user_seq", me.seq);
            row.put("upd_date", stamp());
            table.rows.put(id, row);
            ids.add(id);
        }
        return ok("", ids);
    }

    Object[] infoList(Object since) {
        long after = parseSince(since);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> notice : loadNotices()) {
            if (parseDate(str(notice.get("upd_date"))) > after) rows.add(notice);
        }
        rows.sort(Comparator.comparingLong(row -> parseDate(str(row.get("upd_date")))));
        return ok("", rows);
    }

    List<Map<String, Object>> loadNotices() {
        List<Map<String, Object>> notices = new ArrayList<>();
        if (noticeFile == null) return notices;
        try {
            Object parsed = Json.parse(Files.readString(noticeFile, StandardCharsets.UTF_8));
            String fileDate = formatDate(Files.getLastModifiedTime(noticeFile).toMillis());
            for (Object item : (List<?>) parsed) {
                Map<String, Object> notice = normalize(map(item), NOTICE_FIELDS);
                String upd = str(notice.get("upd_date"));
                notice.put("upd_date", upd.isEmpty() ? fileDate : formatDate(parseDate(upd)));
                notices.add(notice);
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("bad notices file " + noticeFile + ": " + e, e);
        }
        return notices;
    }

    // ---- values and dates ----

    /** A new upd_date: now, but always later than the one before. */
    String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return formatDate(lastStamp);
    }

    static String formatDate(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(millis));
    }

    /** A date text in the wire format (or cut after the seconds or the day) as milliseconds. */
    static long parseDate(String text) {
        for (String format : DATE_FORMATS) {
            ParsePosition position = new ParsePosition(0);
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            Date date = parser.parse(text.trim(), position);
            if (date != null && position.getIndex() == text.trim().length()) return date.getTime();
        }
        throw new ApiError("E00005", "E00005: not a date: " + text);
    }

    static long parseSince(Object since) {
        return (since == null || str(since).isEmpty()) ? Long.MIN_VALUE : parseDate(str(since));
    }

    /** A copy of the row with exactly the given fields, strings never null, numbers 0 when missing. */
    static Map<String, Object> normalize(Map<String, Object> in, String[] fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String field : fields) {
            String name = field.substring(0, field.length() - 2);
            Object value = in.get(name);
            switch (field.charAt(field.length() - 1)) {
                case 'S': out.put(name, str(value)); break;
                case 'I': out.put(name, toInt(value)); break;
                default: out.put(name, toDouble(value)); break;
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        if (value == null) return new LinkedHashMap<>();
        if (!(value instanceof Map)) throw new ApiError("E00005");
        return (Map<String, Object>) value;
    }

    static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    static int toInt(Object value) {
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        return (int) toDouble(value);
    }

    static double toDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return value == null || value.toString().trim().isEmpty() ? 0 : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new ApiError("E00005");
        }
    }

    /** A small JSON reader and writer: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.require(json.skip() == text.length());
            return value;
        }

        private void require(boolean ok) {
            if (!ok) throw new IllegalArgumentException("bad JSON at " + i);
        }

        /** Skips white space. @return the position of the next character */
        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        /** Takes the next character if it is c. */
        private boolean take(char c) {
            boolean found = skip() < s.length() && s.charAt(i) == c;
            if (found) i++;
            return found;
        }

        private Object value() {
            require(skip() < s.length());
            if (take('{')) {
                Map<String, Object> object = new LinkedHashMap<>();
                if (take('}')) return object;
                do {
                    require(skip() < s.length() && s.charAt(i) == '"');
                    String key = string();
                    require(take(':'));
                    object.put(key, value());
                } while (take(','));
                require(take('}'));
                return object;
            }
            if (take('[')) {
                List<Object> array = new ArrayList<>();
                if (take(']')) return array;
                do {
                    array.add(value());
                } while (take(','));
                require(take(']'));
                return array;
            }
            if (s.charAt(i) == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            try {
                return number.matches("-?\\d{1,18}") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad JSON number at " + start);
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i++;
            while (true) {
                require(i < s.length());
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                require(i < s.length());
                char e = s.charAt(i++);
                int at = "bfnrt".indexOf(e);
                if (at >= 0) {
                    out.append("\b\f\n\r\t".charAt(at));
                } else if (e == 'u') {
                    require(i + 4 <= s.length());
                    out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    out.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.charAt(out.length() - 1) == '{' ? "" : ",");
                    write(entry.getKey().toString(), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                for (Object element : (List<?>) value) {
                    out.append(out.charAt(out.length() - 1) == '[' ? "" : ",");
                    write(element, out);
                }
                out.append(']');
            } else if (value instanceof Double) {
                out.append(Double.isFinite((Double) value) ? value.toString() : "0");
            } else if (value == null || value instanceof Number || value instanceof Boolean) {
                out.append(value);
            } else {
                out.append('"');
                for (char c : value.toString().toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            }
        }
    }
}
