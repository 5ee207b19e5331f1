/*
 * Stand-in for Helm's team server. The real server is not in the repo and no registry serves it; this
 * program speaks the protocol of the app's client (team/Api.kt), as shared/spec/server.md derives it from
 * the app: accounts with salted PBKDF2 passwords, tokens and recovery codes, orgs and invites, chats whose
 * bodies are kept as the opaque end-to-end envelopes they arrive as, projects, departments, tasks,
 * expenses, events, the club, notifications and audit entries. Everything lives in memory.
 *
 * Run: java stubs/server/app/helm/server/TeamServer.java 8787   (listens on 127.0.0.1:8787)
 * Tests: TeamServer.start(0), then port() and stop().
 */
package app.helm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class TeamServer {

    /** A failure the client shows: {"ok":false,"error":code,"message":text}. */
    static final class ApiErr extends RuntimeException {
        final String code;
        ApiErr(String code, String message) { super(message); this.code = code; }
    }

    private static ApiErr err(String code, String message) { return new ApiErr(code, message); }

    /** The columns each table sends; everything else on a row (hashes, link data) stays here. */
    private static final Map<String, List<String>> COLS = Map.ofEntries(
        cols("users", "id helm_id name headline company city bio kind pubkey key_ver"),
        cols("orgs", "id name kind owner_id currency deleted"),
        cols("org_members", "id org_id user_id role title status can_approve pa_for invited_by"),
        cols("projects", "id org_id name deleted"),
        cols("departments", "id org_id project_id name deleted"),
        cols("dept_members", "id dept_id org_id user_id is_head deleted"),
        cols("conversations", "id kind title org_id ref_type ref_id created_by created deleted"),
        cols("conv_members", "id conv_id user_id read_ver deleted"),
        cols("messages", "id conv_id sender_id client_id created ver priority body"),
        cols("expenses", "id org_id user_id project_id dept_id amount currency category merchant note spent_on"
            + " status decided_by decided_at reason created"),
        cols("events", "id org_id owner_id creator_id title place notes start_at end_at cancelled created"),
        cols("event_attendees", "id event_id user_id status"),
        cols("tasks", "id org_id creator_id assignee_id title notes due_at done done_at deleted created"),
        cols("notifications", "id kind title body ref_type ref_id actor_id created seen"),
        cols("connections", "id a_id b_id ok_a ok_b status requested_by introduced_by note created"));

    private static Map.Entry<String, List<String>> cols(String table, String names) {
        return Map.entry(table, List.of(names.split(" ")));
    }

    /** Fields of sent rows that name a user; `people` covers every one of them. */
    private static final Set<String> USER_REFS = Set.of("user_id", "owner_id", "invited_by", "pa_for", "created_by",
        "sender_id", "creator_id", "assignee_id", "decided_by", "a_id", "b_id", "requested_by", "introduced_by", "actor_id");
    private static final Map<String, String> ROLES = Map.of("owner", "Owner", "coowner", "Co-owner", "head", "Head",
        "pa", "Personal assistant", "advisor", "Advisor", "member", "Member");
    /** Helm IDs and recovery codes leave out look-alike characters (0/O, 1/I). */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long DAY = 86_400_000L;

    private final HttpServer http;
    private final Map<String, TreeMap<Long, Map<String, Object>>> db = new HashMap<>();
    /** SHA-256 of each live token → its user. */
    private final Map<String, Long> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The change counter: the sync cursor and message `ver`. Seeded from the clock so it never goes back. */
    private long seq = System.currentTimeMillis();
    private long nextId;

    private TeamServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static TeamServer start(int port) {
        try { return new TeamServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        TeamServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Helm team server stand-in listening on http://127.0.0.1:" + s.port() + "/api/");
    }

    // ---- HTTP ----

    /** Any path and method: the body is {"a": action, ...args}; the reply is always JSON. */
    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Map<String, Object> out;
        try {
            Object in;
            try {
                in = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw err("bad_request", "The request was not understood.");
            }
            if (!(in instanceof Map)) throw err("bad_request", "The request was not understood.");
            synchronized (this) {
                out = dispatch((Map<String, Object>) in, ex.getRequestHeaders().getFirst("X-Helm-Token"));
            }
        } catch (ApiErr e) {
            // 403, not 401, for "auth": the JDK's HttpURLConnection (the app's, under Robolectric)
            // can't read a 401 body while streaming a fixed-length request. The app reads the code.
            status = e.code.equals("auth") ? 403 : 400;
            out = failure(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = failure("server", "Something went wrong on the server.");
        }
        byte[] body = Json.write(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, Object> failure(String code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", false);
        m.put("error", code);
        m.put("message", message);
        return m;
    }

    private Map<String, Object> dispatch(Map<String, Object> a, String token) {
        String action = S(a, "a");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ok", true);
        switch (action) {
            case "register" -> register(a, r);
            case "login" -> login(a, r);
            case "recover" -> recover(a, r);
            default -> {
                long me = auth(token);
                switch (action) {
                    case "logout" -> tokens.remove(sha256(token));
                    case "logout_all" -> tokens.values().removeIf(u -> u == me);
                    case "change_password" -> changePassword(a, me);
                    case "profile" -> profile(a, me);
                    case "lookup" -> r.put("person", pub("users", byHelmId(S(a, "helm_id"))));
                    case "notif_seen" -> where("notifications", n -> L(n, "user_id") == me && L(n, "id") <= L(a, "up_to_id"))
                        .forEach(n -> n.put("seen", true));
                    case "audit" -> audit(a, me, r);
                    case "sync" -> sync(a, me, r);
                    case "chat_send" -> chatSend(a, me, r);
                    case "chat_read" -> { var m = myLink(L(a, "conv_id"), me); m.put("read_ver", Math.max(L(m, "read_ver"), L(a, "read_ver"))); }
                    case "chat_mute" -> myLink(L(a, "conv_id"), me).put("muted", B(a, "muted"));
                    case "chat_direct" -> chatDirect(a, me, r);
                    case "chat_group_create" -> chatGroupCreate(a, me, r);
                    case "chat_group_update" -> chatGroupUpdate(a, me);
                    case "chat_leave" -> chatLeave(a, me);
                    case "org_create" -> orgCreate(a, me, r);
                    case "org_invite" -> orgInvite(a, me, r);
                    case "org_respond" -> orgRespond(a, me);
                    case "org_member_update" -> orgMemberUpdate(a, me);
                    case "org_leave" -> orgLeave(a, me);
                    case "org_remove" -> orgRemove(a, me);
                    case "project_create" -> projectCreate(a, me, r);
                    case "project_update" -> projectUpdate(a, me);
                    case "dept_create" -> deptCreate(a, me, r);
                    case "dept_update" -> deptUpdate(a, me);
                    case "dept_member" -> deptMember(a, me);
                    case "task_save" -> taskSave(a, me, r);
                    case "task_done" -> taskDone(a, me);
                    case "task_delete" -> taskDelete(a, me);
                    case "expense_add" -> expenseAdd(a, me, r);
                    case "expense_decide" -> expenseDecide(a, me);
                    case "expense_cancel" -> expenseCancel(a, me);
                    case "event_save" -> eventSave(a, me, r);
                    case "event_respond" -> eventRespond(a, me);
                    case "event_cancel" -> eventCancel(a, me);
                    case "club_request" -> clubRequest(a, me, r);
                    case "club_respond" -> clubRespond(a, me);
                    case "club_remove" -> clubRemove(a, me);
                    case "club_intro" -> clubIntro(a, me);
                    default -> throw err("unknown_action", "This server doesn't know \"" + action + "\".");
                }
            }
        }
        if (!action.equals("sync")) seq++;
        return r;
    }

    // ---- Rows ----

    private TreeMap<Long, Map<String, Object>> table(String name) { return db.computeIfAbsent(name, k -> new TreeMap<>()); }

    private Map<String, Object> insert(String table, Object... kv) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", ++nextId);
        for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
        table(table).put(nextId, row);
        return row;
    }

    private List<Map<String, Object>> where(String table, Predicate<Map<String, Object>> p) {
        return table(table).values().stream().filter(p).collect(Collectors.toList());
    }

    private Map<String, Object> first(String table, Predicate<Map<String, Object>> p) {
        for (var row : table(table).values()) if (p.test(row)) return row;
        return null;
    }

    private Map<String, Object> find(String table, long id, String what) {
        var row = table(table).get(id);
        if (row == null) throw err("not_found", "That " + what + " no longer exists.");
        return row;
    }

    /** The row as the client sees it: only the table's public columns, in order. */
    private static Map<String, Object> pub(String table, Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : COLS.get(table)) out.put(k, row.get(k));
        return out;
    }

    static long L(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number n) return n.longValue();
        if (v instanceof Boolean b) return b ? 1 : 0;
        if (v instanceof String s) try { return (long) Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) { }
        return 0;
    }

    static double D(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) { }
        return 0;
    }

    static String S(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v instanceof Double ? Json.write(v) : v.toString();
    }

    static boolean B(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Boolean b ? b : v instanceof Number n ? n.longValue() != 0 : "true".equals(v) || "1".equals(v);
    }

    static List<Long> longs(Map<String, Object> m, String k) {
        List<Long> out = new ArrayList<>();
        if (m.get(k) instanceof List<?> l) for (Object o : l) if (o instanceof Number n) out.add(n.longValue());
        return out;
    }

    private static String text(Map<String, Object> a, String k, String ifBlank) {
        String s = S(a, k).trim();
        if (s.isEmpty()) throw err("bad_request", ifBlank);
        return s;
    }

    private static String or(String s, String fallback) { return s.isBlank() ? fallback : s; }

    private static long now() { return System.currentTimeMillis(); }

    // ---- Accounts ----

    private long auth(String token) {
        Long uid = token == null ? null : tokens.get(sha256(token));
        if (uid == null) throw err("auth", "Please sign in again.");
        return uid;
    }

    private Map<String, Object> user(long id) { return find("users", id, "person"); }

    private String name(long uid) {
        var u = table("users").get(uid);
        return u == null ? "Someone" : S(u, "name");
    }

    /** The user with that Helm ID (any case, spaces trimmed), or null. */
    private Map<String, Object> withHelmId(String helmId) {
        String h = helmId.trim().toUpperCase(Locale.ROOT);
        return first("users", x -> S(x, "helm_id").equals(h));
    }

    private Map<String, Object> byHelmId(String helmId) {
        var u = withHelmId(helmId);
        if (u == null) throw err("not_found", "No one has that Helm ID.");
        return u;
    }

    private String code(int groups) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < groups * 4; i++) {
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    /** Recovery codes compare without case, dashes or spaces. */
    private static String plain(String code) { return code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", ""); }

    private static void checkPassword(String pw) {
        if (pw.length() < 8) throw err("weak_password", "Use at least 8 characters for your password.");
    }

    /** Stores a salted PBKDF2 hash of [secret] as `<field>_salt` and `<field>_hash`. */
    private void setSecret(Map<String, Object> u, String field, String secret) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        u.put(field + "_salt", Base64.getEncoder().encodeToString(salt));
        u.put(field + "_hash", Base64.getEncoder().encodeToString(pbkdf2(secret, salt)));
    }

    private static boolean checkSecret(Map<String, Object> u, String field, String secret) {
        byte[] salt = Base64.getDecoder().decode(S(u, field + "_salt"));
        return MessageDigest.isEqual(pbkdf2(secret, salt), Base64.getDecoder().decode(S(u, field + "_hash")));
    }

    private static byte[] pbkdf2(String secret, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(secret.toCharArray(), salt, 20_000, 256)).getEncoded();
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    private String newRecoveryCode(Map<String, Object> u) {
        String c = code(4);
        setSecret(u, "rec", plain(c));
        return c;
    }

    /** Publishes a new public key (key_ver goes up), issues a token, and answers with `token` and `me`. */
    private void signIn(Map<String, Object> u, String pubkey, Map<String, Object> r) {
        if (!pubkey.isEmpty() && !pubkey.equals(S(u, "pubkey"))) {
            u.put("pubkey", pubkey);
            u.put("key_ver", L(u, "key_ver") + 1);
        }
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        tokens.put(sha256(token), L(u, "id"));
        r.put("token", token);
        r.put("me", pub("users", u));
    }

    private void register(Map<String, Object> a, Map<String, Object> r) {
        String name = S(a, "name").trim();
        if (name.length() < 2) throw err("bad_request", "Please enter your name.");
        checkPassword(S(a, "password"));
        String helmId = "HLM-" + code(2);
        while (withHelmId(helmId) != null) helmId = "HLM-" + code(2);
        var u = insert("users", "helm_id", helmId, "name", name, "headline", S(a, "headline").trim(),
            "company", S(a, "company").trim(), "city", S(a, "city").trim(), "bio", "", "kind", or(S(a, "kind"), "founder"),
            "pubkey", "", "key_ver", 0L, "created", now());
        setSecret(u, "pw", S(a, "password"));
        r.put("recovery_code", newRecoveryCode(u));
        signIn(u, S(a, "pubkey"), r);
    }

    private void login(Map<String, Object> a, Map<String, Object> r) {
        var u = withHelmId(S(a, "helm_id"));
        if (u == null || !checkSecret(u, "pw", S(a, "password"))) throw err("bad_login", "Helm ID or password is wrong.");
        signIn(u, S(a, "pubkey"), r);
    }

    private void recover(Map<String, Object> a, Map<String, Object> r) {
        var u = withHelmId(S(a, "helm_id"));
        if (u == null || !checkSecret(u, "rec", plain(S(a, "recovery_code")))) throw err("bad_code", "Helm ID or recovery code is wrong.");
        checkPassword(S(a, "password"));
        setSecret(u, "pw", S(a, "password"));
        r.put("recovery_code", newRecoveryCode(u));
        signIn(u, S(a, "pubkey"), r);
    }

    private void changePassword(Map<String, Object> a, long me) {
        var u = user(me);
        if (!checkSecret(u, "pw", S(a, "old"))) throw err("bad_password", "Your current password is wrong.");
        checkPassword(S(a, "new"));
        setSecret(u, "pw", S(a, "new"));
    }

    private void profile(Map<String, Object> a, long me) {
        var u = user(me);
        text(a, "name", "Your name can't be empty.");
        for (String k : List.of("name", "headline", "company", "city", "bio")) if (a.containsKey(k)) u.put(k, S(a, k).trim());
    }

    // ---- Notifications and audit ----

    /** Never tells the actor about their own change. */
    private void notify(long uid, String kind, String title, String body, String refType, long refId, long actor) {
        if (uid <= 0 || uid == actor) return;
        insert("notifications", "user_id", uid, "kind", kind, "title", title, "body", body, "ref_type", refType,
            "ref_id", refId, "actor_id", actor, "created", now(), "seen", false);
    }

    private void audit(long org, long actor, String action, String detail) {
        insert("audit", "org_id", org, "actor_id", actor, "action", action, "detail", detail, "created", now());
    }

    private void audit(Map<String, Object> a, long me, Map<String, Object> r) {
        long org = L(a, "org_id");
        requireAdmin(org, me);
        List<Map<String, Object>> entries = new ArrayList<>();
        for (var e : table("audit").descendingMap().values()) {
            if (L(e, "org_id") != org) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            for (String k : List.of("actor_id", "action", "detail", "created")) row.put(k, e.get(k));
            entries.add(row);
            if (entries.size() == 200) break;
        }
        r.put("entries", entries);
    }

    // ---- Orgs: shared checks ----

    private Map<String, Object> org(long id) {
        var o = find("orgs", id, "organisation");
        if (B(o, "deleted")) throw err("not_found", "That organisation no longer exists.");
        return o;
    }

    /** The user's member row in the org, whatever its status. */
    private Map<String, Object> member(long org, long uid) {
        return first("org_members", m -> L(m, "org_id") == org && L(m, "user_id") == uid);
    }

    /** The user's member row if they are an active member of a live org, else null. */
    private Map<String, Object> active(long org, long uid) {
        var m = member(org, uid);
        var o = table("orgs").get(org);
        return m != null && S(m, "status").equals("active") && o != null && !B(o, "deleted") ? m : null;
    }

    private boolean isAdmin(long org, long uid) {
        var m = active(org, uid);
        return m != null && (S(m, "role").equals("owner") || S(m, "role").equals("coowner"));
    }

    private Map<String, Object> requireAdmin(long org, long uid) {
        if (!isAdmin(org, uid)) throw err("forbidden", "Only the owner and co-owners can do that.");
        return active(org, uid);
    }

    private boolean canApprove(long org, long uid) {
        var m = active(org, uid);
        return m != null && (S(m, "role").equals("owner") || B(m, "can_approve"));
    }

    private Set<Long> activeOrgs(long uid) {
        Set<Long> ids = new TreeSet<>();
        for (var m : where("org_members", m -> L(m, "user_id") == uid)) if (active(L(m, "org_id"), uid) != null) ids.add(L(m, "org_id"));
        return ids;
    }

    private long sharedOrg(long x, long y) {
        for (long o : activeOrgs(x)) if (active(o, y) != null) return o;
        return 0;
    }

    private Map<String, Object> connection(long x, long y) {
        return first("connections", c -> L(c, "a_id") == x && L(c, "b_id") == y || L(c, "a_id") == y && L(c, "b_id") == x);
    }

    private boolean connected(long x, long y) {
        var c = connection(x, y);
        return c != null && S(c, "status").equals("accepted");
    }

    /** Two people can message, plan and assign work together when they share an org or are connected. */
    private boolean reachable(long x, long y) { return x == y || sharedOrg(x, y) > 0 || connected(x, y); }

    /** Whose calendars the user manages: their own, their principal's (as a PA) and their PAs'. */
    private Set<Long> calendars(long uid) {
        Set<Long> ids = new TreeSet<>(List.of(uid));
        for (var m : where("org_members", m -> S(m, "status").equals("active") && S(m, "role").equals("pa")
            && (L(m, "user_id") == uid || L(m, "pa_for") == uid))) ids.add(L(m, "user_id") == uid ? L(m, "pa_for") : L(m, "user_id"));
        ids.remove(0L);
        return ids;
    }

    private static void checkRole(String role, boolean byOwner) {
        if (!ROLES.containsKey(role) || role.equals("owner")) throw err("bad_request", "Pick one of the roles.");
        if (role.equals("coowner") && !byOwner) throw err("forbidden", "Only the owner can make someone a co-owner.");
    }

    /** A PA's principal must be another active member of the same org. */
    private long principal(long org, long pa, long principal) {
        if (principal == pa || active(org, principal) == null) throw err("bad_request", "Pick someone in the organisation to assist.");
        return principal;
    }

    // ---- Chats: membership ----

    private Map<String, Object> link(long conv, long uid) {
        return first("conv_members", m -> L(m, "conv_id") == conv && L(m, "user_id") == uid);
    }

    private Map<String, Object> myLink(long conv, long me) {
        var m = link(conv, me);
        if (m == null) throw err("not_found", "That chat no longer exists.");
        return m;
    }

    /** Adds the user to the chat or takes them back in; true if they were not in it. A member sees messages from joining on. */
    private boolean join(long conv, long uid) {
        var m = link(conv, uid);
        if (m != null && !B(m, "deleted")) return false;
        if (m == null) m = insert("conv_members", "conv_id", conv, "user_id", uid, "read_ver", 0L, "muted", false);
        m.put("deleted", false);
        m.put("joined", now());
        m.put("join_ver", seq);
        m.put("left_ver", 0L);
        return true;
    }

    /** Takes the user out; their conversation then reads left_chat and they see no messages after this point. */
    private void leave(Map<String, Object> m) {
        if (B(m, "deleted")) return;
        m.put("deleted", true);
        m.put("left_ver", seq);
    }

    private Map<String, Object> newConv(String kind, String title, long org, String refType, long refId, long by) {
        return insert("conversations", "kind", kind, "title", title, "org_id", org, "ref_type", refType, "ref_id", refId,
            "created_by", by, "created", now(), "deleted", false);
    }

    private Map<String, Object> conv(String refType, long refId) {
        return first("conversations", c -> S(c, "ref_type").equals(refType) && L(c, "ref_id") == refId);
    }

    private void setMembers(Map<String, Object> conv, Set<Long> want) {
        long id = L(conv, "id");
        for (var m : where("conv_members", m -> L(m, "conv_id") == id)) if (!want.contains(L(m, "user_id"))) leave(m);
        for (long u : want) join(id, u);
    }

    /** The org chat has every active member; a dept chat its members, a project chat its departments' members; admins are in all. */
    private void syncOrgChats(long org) {
        Set<Long> active = new TreeSet<>(), admins = new TreeSet<>();
        for (var m : where("org_members", m -> L(m, "org_id") == org && S(m, "status").equals("active"))) {
            active.add(L(m, "user_id"));
            if (Set.of("owner", "coowner").contains(S(m, "role"))) admins.add(L(m, "user_id"));
        }
        setMembers(conv("org", org), active);
        for (var p : where("projects", p -> L(p, "org_id") == org)) {
            Set<Long> inProject = new TreeSet<>(admins);
            for (var d : where("departments", d -> L(d, "project_id") == L(p, "id") && !B(d, "deleted"))) {
                Set<Long> inDept = new TreeSet<>(admins);
                for (var dm : where("dept_members", dm -> L(dm, "dept_id") == L(d, "id") && !B(dm, "deleted"))) {
                    if (active.contains(L(dm, "user_id"))) inDept.add(L(dm, "user_id"));
                }
                setMembers(conv("dept", L(d, "id")), inDept);
                inProject.addAll(inDept);
            }
            setMembers(conv("project", L(p, "id")), inProject);
        }
    }

    // ---- Sync ----

    /** Every row the viewer can see (messages: only those past `since`), with the per-viewer fields filled in. */
    private void sync(Map<String, Object> a, long me, Map<String, Object> r) {
        long since = L(a, "since") > seq ? 0 : L(a, "since");
        Set<Long> orgs = activeOrgs(me), cals = calendars(me);
        Set<Long> approving = orgs.stream().filter(o -> canApprove(o, me)).collect(Collectors.toSet());
        r.put("cursor", seq);
        r.put("more", false);
        r.put("me", pub("users", user(me)));

        for (var m : where("org_members", m -> L(m, "user_id") == me)) {
            var o = pub("orgs", table("orgs").get(L(m, "org_id")));
            o.put("my_status", S(m, "status"));
            o.put("my_role", S(m, "role"));
            o.put("my_member_id", L(m, "id"));
            section(r, "orgs").add(o);
        }
        emit(r, "org_members", m -> orgs.contains(L(m, "org_id")) || L(m, "user_id") == me);
        emit(r, "projects", p -> orgs.contains(L(p, "org_id")));
        emit(r, "departments", d -> orgs.contains(L(d, "org_id")));
        emit(r, "dept_members", d -> orgs.contains(L(d, "org_id")));

        Map<Long, Map<String, Object>> links = new HashMap<>();
        for (var m : where("conv_members", m -> L(m, "user_id") == me)) {
            links.put(L(m, "conv_id"), m);
            var c = pub("conversations", table("conversations").get(L(m, "conv_id")));
            c.put("left_chat", B(m, "deleted"));
            c.put("read_ver", L(m, "read_ver"));
            c.put("muted", B(m, "muted"));
            c.put("joined", L(m, "joined"));
            section(r, "conversations").add(c);
        }
        emit(r, "conv_members", m -> links.containsKey(L(m, "conv_id")) && !B(links.get(L(m, "conv_id")), "deleted"));
        emit(r, "messages", x -> {
            var m = links.get(L(x, "conv_id"));
            long v = L(x, "ver");
            return m != null && v > since && v > L(m, "join_ver") && (L(m, "left_ver") == 0 || v <= L(m, "left_ver"));
        });

        emit(r, "expenses", e -> L(e, "user_id") == me || approving.contains(L(e, "org_id")));
        Set<Long> events = new TreeSet<>();
        for (var e : table("events").values()) {
            if (L(e, "creator_id") == me || cals.contains(L(e, "owner_id"))) events.add(L(e, "id"));
        }
        for (var x : where("event_attendees", x -> L(x, "user_id") == me)) events.add(L(x, "event_id"));
        emit(r, "events", e -> events.contains(L(e, "id")));
        emit(r, "event_attendees", x -> events.contains(L(x, "event_id")));
        emit(r, "tasks", t -> L(t, "creator_id") == me || L(t, "assignee_id") == me);
        var mine = where("notifications", n -> L(n, "user_id") == me);
        for (var n : mine.subList(Math.max(0, mine.size() - 300), mine.size())) section(r, "notifications").add(pub("notifications", n));
        emit(r, "connections", c -> L(c, "a_id") == me || L(c, "b_id") == me);

        Set<Long> people = new TreeSet<>(List.of(me));
        for (Object rows : new ArrayList<>(r.values())) {
            if (!(rows instanceof List<?> list)) continue;
            for (Object row : list) for (String k : USER_REFS) if (((Map<?, ?>) row).get(k) instanceof Number id && id.longValue() > 0) people.add(id.longValue());
        }
        r.put("people", people.stream().map(table("users")::get).filter(Objects::nonNull).map(u -> pub("users", u)).collect(Collectors.toList()));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> section(Map<String, Object> r, String name) {
        return (List<Map<String, Object>>) r.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private void emit(Map<String, Object> r, String table, Predicate<Map<String, Object>> visible) {
        var rows = section(r, table);
        for (var row : table(table).values()) if (visible.test(row)) rows.add(pub(table, row));
    }

    // ---- Chats ----

    private void chatSend(Map<String, Object> a, long me, Map<String, Object> r) {
        long conv = L(a, "conv_id");
        var c = find("conversations", conv, "chat");
        var m = link(conv, me);
        if (m == null || B(m, "deleted") || B(c, "deleted")) throw err("forbidden", "You're not in this chat any more.");
        if (S(c, "ref_type").equals("direct")) {
            var other = first("conv_members", x -> L(x, "conv_id") == conv && L(x, "user_id") != me);
            if (other != null && !reachable(me, L(other, "user_id"))) {
                throw err("forbidden", "You can't message each other unless you share an organisation or are connected.");
            }
        }
        String clientId = S(a, "client_id");
        var msg = clientId.isEmpty() ? null
            : first("messages", x -> L(x, "conv_id") == conv && L(x, "sender_id") == me && S(x, "client_id").equals(clientId));
        if (msg == null) {
            // Up to 5 priority pings a day; past that the message still goes, as a normal one.
            long since = now() - DAY;
            boolean priority = B(a, "priority")
                && where("messages", x -> L(x, "sender_id") == me && B(x, "priority") && L(x, "created") > since).size() < 5;
            msg = insert("messages", "conv_id", conv, "sender_id", me, "client_id", clientId, "created", now(),
                "ver", ++seq, "priority", priority, "body", S(a, "body"));
        }
        m.put("read_ver", Math.max(L(m, "read_ver"), L(msg, "ver")));
        r.put("id", L(msg, "id"));
        r.put("created", L(msg, "created"));
        r.put("ver", L(msg, "ver"));
    }

    private void chatDirect(Map<String, Object> a, long me, Map<String, Object> r) {
        long them = L(user(L(a, "user_id")), "id");
        if (them == me) throw err("bad_request", "That's you.");
        if (!reachable(me, them)) throw err("forbidden", "You can't message each other unless you share an organisation or are connected.");
        var c = first("conversations", x -> S(x, "ref_type").equals("direct")
            && link(L(x, "id"), me) != null && link(L(x, "id"), them) != null);
        if (c == null) c = newConv("direct", "", sharedOrg(me, them), "direct", 0, me);
        join(L(c, "id"), me);
        join(L(c, "id"), them);
        r.put("conv_id", L(c, "id"));
    }

    /** Org groups take active members of the org; circles take the caller's connections. */
    private void checkAddable(long org, long me, long uid) {
        if (org > 0 ? active(org, uid) == null : !connected(me, uid)) {
            throw err("forbidden", org > 0 ? name(uid) + " isn't in the organisation." : "You can only add your connections.");
        }
    }

    private void addToGroup(Map<String, Object> c, long uid, long me) {
        if (join(L(c, "id"), uid)) notify(uid, "conv_added", name(me) + " added you to " + S(c, "title"), "", "conv", L(c, "id"), me);
    }

    private void chatGroupCreate(Map<String, Object> a, long me, Map<String, Object> r) {
        String title = text(a, "title", "Give the group a name.");
        long org = L(a, "org_id");
        if (org > 0 && active(org, me) == null) throw err("forbidden", "You're not in that organisation.");
        Set<Long> ids = new LinkedHashSet<>(longs(a, "user_ids"));
        ids.remove(me);
        for (long u : ids) checkAddable(org, me, u);
        var c = newConv("group", title, org, org > 0 ? "custom" : "circle", 0, me);
        join(L(c, "id"), me);
        for (long u : ids) addToGroup(c, u, me);
        r.put("conv_id", L(c, "id"));
    }

    private Map<String, Object> ownGroup(Map<String, Object> a) {
        var c = find("conversations", L(a, "conv_id"), "chat");
        if (!Set.of("custom", "circle").contains(S(c, "ref_type"))) throw err("forbidden", "This chat follows its team and can't be changed here.");
        return c;
    }

    private void chatGroupUpdate(Map<String, Object> a, long me) {
        var c = ownGroup(a);
        long org = L(c, "org_id");
        if (L(c, "created_by") != me && !(org > 0 && isAdmin(org, me))) throw err("forbidden", "Only the person who made the group can change it.");
        if (a.containsKey("title")) c.put("title", text(a, "title", "Give the group a name."));
        for (long u : longs(a, "add")) checkAddable(org, me, u);
        for (long u : longs(a, "add")) addToGroup(c, u, me);
    }

    private void chatLeave(Map<String, Object> a, long me) {
        var c = ownGroup(a);
        leave(myLink(L(c, "id"), me));
    }

    // ---- Orgs ----

    private void orgCreate(Map<String, Object> a, long me, Map<String, Object> r) {
        String name = text(a, "name", "Give the organisation a name.");
        var o = insert("orgs", "name", name, "kind", or(S(a, "kind"), "startup"), "owner_id", me,
            "currency", or(S(a, "currency"), "INR"), "deleted", false);
        long org = L(o, "id");
        insert("org_members", "org_id", org, "user_id", me, "role", "owner", "title", S(a, "title").trim(), "status", "active",
            "can_approve", true, "pa_for", 0L, "invited_by", 0L);
        newConv("group", name, org, "org", org, me);
        syncOrgChats(org);
        audit(org, me, "org.create", name);
        r.put("org_id", org);
    }

    /** {org_id, helm_id, role, title?, pa_for?}: invites someone; a declined or former member can be invited again. */
    private void orgInvite(Map<String, Object> a, long me, Map<String, Object> r) {
        long org = L(org(L(a, "org_id")), "id");
        var mine = requireAdmin(org, me);
        long uid = L(byHelmId(S(a, "helm_id")), "id");
        String role = or(S(a, "role"), "member");
        checkRole(role, S(mine, "role").equals("owner"));
        var m = member(org, uid);
        if (m != null && S(m, "status").equals("active")) throw err("conflict", name(uid) + " is already in this organisation.");
        long paFor = role.equals("pa") ? principal(org, uid, L(a, "pa_for") > 0 ? L(a, "pa_for") : me) : 0L;
        if (m == null) m = insert("org_members", "org_id", org, "user_id", uid);
        m.put("role", role);
        m.put("title", S(a, "title").trim());
        m.put("status", "invited");
        m.put("can_approve", false);
        m.put("pa_for", paFor);
        m.put("invited_by", me);
        String title = S(m, "title");
        notify(uid, "org_invite", name(me) + " invited you to " + S(org(org), "name"),
            "Role: " + ROLES.get(role) + (title.isEmpty() ? "" : " · " + title), "org", org, me);
        audit(org, me, "member.invite", name(uid));
        r.put("member_id", L(m, "id"));
    }

    private void orgRespond(Map<String, Object> a, long me) {
        long org = L(org(L(a, "org_id")), "id");
        var m = member(org, me);
        if (m == null || !S(m, "status").equals("invited")) throw err("not_found", "There's no invitation to answer.");
        boolean yes = B(a, "accept");
        m.put("status", yes ? "active" : "declined");
        if (yes) syncOrgChats(org);
        String orgName = S(org(org), "name");
        notify(L(m, "invited_by"), yes ? "org_joined" : "org_declined",
            name(me) + (yes ? " joined " : " declined the invitation to ") + orgName, "", "org", org, me);
        audit(org, me, yes ? "member.join" : "member.decline", name(me));
    }

    private void orgMemberUpdate(Map<String, Object> a, long me) {
        var m = find("org_members", L(a, "member_id"), "member");
        long org = L(m, "org_id"), uid = L(m, "user_id");
        boolean byOwner = S(requireAdmin(org, me), "role").equals("owner");
        if (uid == me || S(m, "role").equals("owner")) throw err("forbidden", "You can't change that member.");
        if (S(m, "role").equals("coowner") && !byOwner) throw err("forbidden", "Only the owner can change a co-owner.");
        if (a.containsKey("can_approve") && !byOwner) throw err("forbidden", "Only the owner decides who approves expenses.");
        if (a.containsKey("role")) {
            String role = S(a, "role");
            checkRole(role, byOwner);
            m.put("pa_for", role.equals("pa") ? principal(org, uid, L(a, "pa_for")) : 0L);
            if (!role.equals(S(m, "role"))) notify(uid, "org_role", "You're now " + ROLES.get(role) + " in " + S(org(org), "name"), "", "org", org, me);
            m.put("role", role);
        } else if (a.containsKey("pa_for")) {
            if (!S(m, "role").equals("pa")) throw err("bad_request", name(uid) + " isn't a personal assistant.");
            m.put("pa_for", principal(org, uid, L(a, "pa_for")));
        }
        if (a.containsKey("title")) m.put("title", S(a, "title").trim());
        if (a.containsKey("can_approve")) m.put("can_approve", B(a, "can_approve"));
        syncOrgChats(org);
        audit(org, me, "member.update", name(uid));
    }

    /** Leaving or removal: out of the org's departments and its group chats. */
    private void drop(Map<String, Object> m, String status) {
        long org = L(m, "org_id"), uid = L(m, "user_id");
        m.put("status", status);
        for (var d : where("dept_members", d -> L(d, "org_id") == org && L(d, "user_id") == uid)) d.put("deleted", true);
        for (var c : where("conversations", c -> L(c, "org_id") == org && !S(c, "ref_type").equals("direct"))) {
            var link = link(L(c, "id"), uid);
            if (link != null) leave(link);
        }
        syncOrgChats(org);
    }

    private void orgLeave(Map<String, Object> a, long me) {
        var m = active(L(a, "org_id"), me);
        if (m == null) throw err("not_found", "You're not in that organisation.");
        if (S(m, "role").equals("owner")) throw err("forbidden", "The owner can't leave the organisation.");
        drop(m, "left");
    }

    private void orgRemove(Map<String, Object> a, long me) {
        var m = find("org_members", L(a, "member_id"), "member");
        long org = L(m, "org_id"), uid = L(m, "user_id");
        boolean byOwner = S(requireAdmin(org, me), "role").equals("owner");
        if (uid == me || S(m, "role").equals("owner") || S(m, "role").equals("coowner") && !byOwner) {
            throw err("forbidden", "You can't remove that member.");
        }
        drop(m, "removed");
        notify(uid, "org_removed", "You were removed from " + S(org(org), "name"), "", "org", org, me);
        audit(org, me, "member.remove", name(uid));
    }

    // ---- Projects and departments ----

    private void projectCreate(Map<String, Object> a, long me, Map<String, Object> r) {
        long org = L(org(L(a, "org_id")), "id");
        requireAdmin(org, me);
        String name = text(a, "name", "Give the project a name.");
        var p = insert("projects", "org_id", org, "name", name, "deleted", false);
        newConv("group", name, org, "project", L(p, "id"), me);
        syncOrgChats(org);
        audit(org, me, "project.create", name);
        r.put("project_id", L(p, "id"));
    }

    private void projectUpdate(Map<String, Object> a, long me) {
        var p = find("projects", L(a, "project_id"), "project");
        requireAdmin(L(p, "org_id"), me);
        String name = text(a, "name", "Give the project a name.");
        p.put("name", name);
        conv("project", L(p, "id")).put("title", name);
        for (var d : where("departments", d -> L(d, "project_id") == L(p, "id"))) conv("dept", L(d, "id")).put("title", name + " · " + S(d, "name"));
    }

    private void deptCreate(Map<String, Object> a, long me, Map<String, Object> r) {
        var p = find("projects", L(a, "project_id"), "project");
        long org = L(p, "org_id");
        requireAdmin(org, me);
        String name = text(a, "name", "Give the department a name.");
        var d = insert("departments", "org_id", org, "project_id", L(p, "id"), "name", name, "deleted", false);
        newConv("group", S(p, "name") + " · " + name, org, "dept", L(d, "id"), me);
        syncOrgChats(org);
        audit(org, me, "dept.create", name);
        r.put("dept_id", L(d, "id"));
    }

    private Map<String, Object> dept(long id) {
        var d = find("departments", id, "department");
        if (B(d, "deleted")) throw err("not_found", "That department no longer exists.");
        return d;
    }

    private void deptUpdate(Map<String, Object> a, long me) {
        var d = dept(L(a, "dept_id"));
        long org = L(d, "org_id"), id = L(d, "id");
        requireAdmin(org, me);
        var chat = conv("dept", id);
        if (B(a, "delete")) {
            d.put("deleted", true);
            where("dept_members", m -> L(m, "dept_id") == id).forEach(m -> m.put("deleted", true));
            chat.put("deleted", true);
        } else {
            d.put("name", text(a, "name", "Give the department a name."));
            chat.put("title", S(find("projects", L(d, "project_id"), "project"), "name") + " · " + S(d, "name"));
        }
        syncOrgChats(org);
    }

    private void deptMember(Map<String, Object> a, long me) {
        var d = dept(L(a, "dept_id"));
        long org = L(d, "org_id"), id = L(d, "id"), uid = L(a, "user_id");
        requireAdmin(org, me);
        var dm = first("dept_members", m -> L(m, "dept_id") == id && L(m, "user_id") == uid);
        if (B(a, "remove")) {
            if (dm != null) dm.put("deleted", true);
            audit(org, me, "dept.remove", name(uid) + " from " + S(d, "name"));
        } else {
            if (active(org, uid) == null) throw err("bad_request", "Invite them to the organisation first.");
            boolean added = dm == null || B(dm, "deleted");
            if (dm == null) dm = insert("dept_members", "dept_id", id, "org_id", org, "user_id", uid);
            dm.put("is_head", B(a, "is_head"));
            dm.put("deleted", false);
            if (added) {
                notify(uid, "dept_added", "You were added to " + S(d, "name"), "", "dept", id, me);
                audit(org, me, "dept.add", name(uid) + " to " + S(d, "name"));
            }
        }
        syncOrgChats(org);
    }

    // ---- Tasks ----

    private void taskSave(Map<String, Object> a, long me, Map<String, Object> r) {
        String title = text(a, "title", "Give the task a title.");
        long org = L(a, "org_id"), who = L(a, "assignee_id") > 0 ? L(a, "assignee_id") : me, id = L(a, "task_id");
        if (org > 0 ? active(org, me) == null || who != me && active(org, who) == null : !reachable(me, who)) {
            throw err("forbidden", "You can only give tasks to people you work with.");
        }
        var t = id > 0 ? find("tasks", id, "task")
            : insert("tasks", "creator_id", me, "notes", "", "done", false, "done_at", 0L, "deleted", false, "created", now());
        if (L(t, "creator_id") != me) throw err("forbidden", "Only the person who set the task can change it.");
        boolean handedOver = L(t, "assignee_id") != who;
        t.put("org_id", org);
        t.put("assignee_id", who);
        t.put("title", title);
        t.put("due_at", L(a, "due_at"));
        if (handedOver) notify(who, "task_assigned", name(me) + " gave you a task", title, "task", L(t, "id"), me);
        r.put("task_id", L(t, "id"));
    }

    private Map<String, Object> task(Map<String, Object> a) {
        var t = find("tasks", L(a, "task_id"), "task");
        if (B(t, "deleted")) throw err("not_found", "That task no longer exists.");
        return t;
    }

    private void taskDone(Map<String, Object> a, long me) {
        var t = task(a);
        if (L(t, "assignee_id") != me && L(t, "creator_id") != me) throw err("forbidden", "That isn't your task.");
        boolean done = B(a, "done");
        t.put("done", done);
        t.put("done_at", done ? now() : 0L);
        if (done && L(t, "assignee_id") == me) notify(L(t, "creator_id"), "task_done", name(me) + " finished a task", S(t, "title"), "task", L(t, "id"), me);
    }

    private void taskDelete(Map<String, Object> a, long me) {
        var t = task(a);
        if (L(t, "creator_id") != me) throw err("forbidden", "Only the person who set the task can delete it.");
        t.put("deleted", true);
    }

    // ---- Expenses ----

    /** "INR 1,200 · Travel · Uber". */
    private static String describe(Map<String, Object> e) {
        String amount = String.format(Locale.ROOT, "%,.2f", D(e, "amount")).replaceAll("\\.00$", "");
        return S(e, "currency") + " " + amount + " · " + S(e, "category") + (S(e, "merchant").isEmpty() ? "" : " · " + S(e, "merchant"));
    }

    private void expenseAdd(Map<String, Object> a, long me, Map<String, Object> r) {
        long org = L(a, "org_id"), deptId = L(a, "dept_id"), project = 0;
        if (active(org, me) == null) throw err("forbidden", "You're not in that organisation.");
        double amount = D(a, "amount");
        if (!(amount > 0)) throw err("bad_request", "Enter an amount above zero.");
        if (deptId > 0) {
            var d = dept(deptId);
            if (L(d, "org_id") != org) throw err("bad_request", "That department is in another organisation.");
            project = L(d, "project_id");
        }
        boolean self = canApprove(org, me);
        long now = now();
        var e = insert("expenses", "org_id", org, "user_id", me, "project_id", project, "dept_id", deptId, "amount", amount,
            "currency", S(org(org), "currency"), "category", or(S(a, "category"), "Other"), "merchant", S(a, "merchant").trim(),
            "note", S(a, "note").trim(), "spent_on", now, "status", self ? "approved" : "pending",
            "decided_by", self ? me : 0L, "decided_at", self ? now : 0L, "reason", "", "created", now);
        if (!self) {
            for (var m : where("org_members", m -> L(m, "org_id") == org)) {
                if (canApprove(org, L(m, "user_id"))) notify(L(m, "user_id"), "expense_pending", name(me) + " sent an expense", describe(e), "expense", L(e, "id"), me);
            }
        }
        audit(org, me, "expense.add", describe(e));
        r.put("expense_id", L(e, "id"));
        r.put("status", S(e, "status"));
    }

    private void expenseDecide(Map<String, Object> a, long me) {
        var e = find("expenses", L(a, "expense_id"), "expense");
        long org = L(e, "org_id");
        if (!canApprove(org, me)) throw err("forbidden", "You can't approve expenses in this organisation.");
        if (L(e, "user_id") == me) throw err("forbidden", "Someone else has to decide your own expense.");
        if (!S(e, "status").equals("pending")) throw err("conflict", "This expense was already decided.");
        boolean yes = B(a, "approve");
        e.put("status", yes ? "approved" : "rejected");
        e.put("decided_by", me);
        e.put("decided_at", now());
        e.put("reason", yes ? "" : S(a, "reason").trim());
        notify(L(e, "user_id"), yes ? "expense_approved" : "expense_rejected", name(me) + (yes ? " approved" : " rejected") + " your expense",
            yes ? describe(e) : S(e, "reason"), "expense", L(e, "id"), me);
        audit(org, me, yes ? "expense.approve" : "expense.reject", describe(e));
    }

    /** Withdraws a pending expense, or undoes one that its submitter approved themself. */
    private void expenseCancel(Map<String, Object> a, long me) {
        var e = find("expenses", L(a, "expense_id"), "expense");
        if (L(e, "user_id") != me) throw err("forbidden", "Only the person who sent it can withdraw an expense.");
        boolean selfApproved = S(e, "status").equals("approved") && L(e, "decided_by") == me;
        if (!S(e, "status").equals("pending") && !selfApproved) throw err("conflict", "This expense was already decided.");
        e.put("status", "withdrawn");
    }

    // ---- Events ----

    private List<Map<String, Object>> attendees(long event) { return where("event_attendees", x -> L(x, "event_id") == event); }

    /** Creates (event_id 0) or edits an event: the owner attends; new attendees are pending, dropped ones removed. */
    private void eventSave(Map<String, Object> a, long me, Map<String, Object> r) {
        Set<Long> cals = calendars(me);
        long owner = L(a, "owner_id") > 0 ? L(a, "owner_id") : me, id = L(a, "event_id");
        if (!cals.contains(owner)) throw err("forbidden", "You can't add events to that calendar.");
        String title = text(a, "title", "Give the meeting a title.");
        Set<Long> invited = new LinkedHashSet<>(longs(a, "attendee_ids"));
        invited.remove(owner);
        for (long u : invited) {
            if (!reachable(me, u) && !reachable(owner, u)) throw err("forbidden", "You can only invite people you work with or are connected to.");
        }
        var e = id > 0 ? find("events", id, "event")
            : insert("events", "org_id", L(a, "org_id"), "creator_id", me, "cancelled", false, "created", now());
        if (L(e, "creator_id") != me && !cals.contains(L(e, "owner_id"))) throw err("forbidden", "You can't change this event.");
        if (B(e, "cancelled")) throw err("conflict", "This event was cancelled.");
        for (String k : List.of("place", "notes")) e.put(k, S(a, k).trim());
        e.put("owner_id", owner);
        e.put("title", title);
        e.put("start_at", L(a, "start_at"));
        e.put("end_at", L(a, "end_at"));
        long eid = L(e, "id");
        Set<Long> fresh = new TreeSet<>(), seen = new TreeSet<>();
        for (var x : attendees(eid)) {
            long u = L(x, "user_id");
            seen.add(u);
            if (u == owner) x.put("status", "accepted");
            else if (!invited.contains(u)) x.put("status", "removed");
            else if (S(x, "status").equals("removed")) { x.put("status", "pending"); fresh.add(u); }
        }
        if (!seen.contains(owner)) insert("event_attendees", "event_id", eid, "user_id", owner, "status", "accepted");
        for (long u : invited) {
            if (seen.contains(u)) continue;
            insert("event_attendees", "event_id", eid, "user_id", u, "status", "pending");
            fresh.add(u);
        }
        for (var x : attendees(eid)) {
            long u = L(x, "user_id");
            if (S(x, "status").equals("removed")) continue;
            boolean invite = id == 0 || fresh.contains(u);
            notify(u, invite ? "event_invite" : "event_updated", name(me) + (invite ? " invited you: " : " changed ") + title, "", "event", eid, me);
        }
        r.put("event_id", eid);
    }

    private void eventRespond(Map<String, Object> a, long me) {
        var e = find("events", L(a, "event_id"), "event");
        String status = S(a, "status");
        if (!status.equals("accepted") && !status.equals("declined")) throw err("bad_request", "Answer with accepted or declined.");
        var x = first("event_attendees", y -> L(y, "event_id") == L(e, "id") && L(y, "user_id") == me);
        if (x == null || S(x, "status").equals("removed")) throw err("not_found", "You're not invited to this event.");
        if (B(e, "cancelled")) throw err("conflict", "This event was cancelled.");
        x.put("status", status);
        String title = name(me) + (status.equals("accepted") ? " is going to " : " can't make ") + S(e, "title");
        for (long u : new TreeSet<>(List.of(L(e, "owner_id"), L(e, "creator_id")))) notify(u, "event_" + status, title, "", "event", L(e, "id"), me);
    }

    private void eventCancel(Map<String, Object> a, long me) {
        var e = find("events", L(a, "event_id"), "event");
        if (L(e, "creator_id") != me && !calendars(me).contains(L(e, "owner_id"))) throw err("forbidden", "You can't cancel this event.");
        e.put("cancelled", true);
        for (var x : attendees(L(e, "id"))) {
            if (!S(x, "status").equals("removed")) notify(L(x, "user_id"), "event_cancelled", name(me) + " cancelled " + S(e, "title"), "", "event", L(e, "id"), me);
        }
    }

    // ---- Club ----

    private static long other(Map<String, Object> c, long me) { return L(c, "a_id") == me ? L(c, "b_id") : L(c, "a_id"); }

    private static boolean mineOk(Map<String, Object> c, long me) { return B(c, L(c, "a_id") == me ? "ok_a" : "ok_b"); }

    /** (Re)opens the pair's one row as a pending request: from [me] (ok on my side) or, as an intro, from neither. */
    private Map<String, Object> openRequest(Map<String, Object> c, long x, long y, boolean xOk, long by, long introducer, String note) {
        if (c == null) c = insert("connections");
        c.put("a_id", x);
        c.put("b_id", y);
        c.put("ok_a", xOk);
        c.put("ok_b", false);
        c.put("status", "pending");
        c.put("requested_by", by);
        c.put("introduced_by", introducer);
        c.put("note", note);
        c.put("created", now());
        return c;
    }

    /** My side says yes; once both have, the two are connected. */
    private void approve(Map<String, Object> c, long me) {
        c.put(L(c, "a_id") == me ? "ok_a" : "ok_b", true);
        if (!B(c, "ok_a") || !B(c, "ok_b")) return;
        c.put("status", "accepted");
        long them = other(c, me), id = L(c, "id");
        notify(them, "club_accepted", "You're now connected with " + name(me), "", "connection", id, me);
        if (L(c, "introduced_by") > 0) {
            notify(L(c, "introduced_by"), "club_accepted", name(me) + " and " + name(them) + " are now connected", "", "connection", id, me);
        }
    }

    private void clubRequest(Map<String, Object> a, long me, Map<String, Object> r) {
        long them = L(byHelmId(S(a, "helm_id")), "id");
        if (them == me) throw err("bad_request", "That's you.");
        var c = connection(me, them);
        String status = c == null ? "" : S(c, "status");
        if (c == null || status.equals("declined") || status.equals("removed")) {
            c = openRequest(c, me, them, true, me, 0, S(a, "note").trim());
            notify(them, "club_request", name(me) + " wants to connect", S(c, "note"), "connection", L(c, "id"), me);
        } else if (status.equals("pending") && !mineOk(c, me)) {
            approve(c, me);
        }
        r.put("status", S(c, "status"));
        r.put("connection_id", L(c, "id"));
    }

    private Map<String, Object> myConnection(Map<String, Object> a, long me) {
        var c = find("connections", L(a, "connection_id"), "request");
        if (L(c, "a_id") != me && L(c, "b_id") != me) throw err("forbidden", "That isn't your connection.");
        return c;
    }

    private void clubRespond(Map<String, Object> a, long me) {
        var c = myConnection(a, me);
        if (!S(c, "status").equals("pending") || mineOk(c, me)) throw err("conflict", "This request was already answered.");
        if (B(a, "accept")) approve(c, me);
        else c.put("status", "declined");
    }

    private void clubRemove(Map<String, Object> a, long me) {
        var c = myConnection(a, me);
        if (!S(c, "status").equals("accepted")) throw err("conflict", "You're not connected.");
        c.put("status", "removed");
    }

    private void clubIntro(Map<String, Object> a, long me) {
        long x = L(a, "user_a"), y = L(a, "user_b");
        if (x == y || x == me || y == me) throw err("bad_request", "Pick two other people.");
        if (!connected(me, x) || !connected(me, y)) throw err("forbidden", "You can only introduce your own connections.");
        var c = connection(x, y);
        if (c != null && Set.of("pending", "accepted").contains(S(c, "status"))) throw err("conflict", "They're already connected.");
        c = openRequest(c, x, y, false, me, me, S(a, "note").trim());
        notify(x, "club_intro", name(me) + " introduced you to " + name(y), S(c, "note"), "connection", L(c, "id"), me);
        notify(y, "club_intro", name(me) + " introduced you to " + name(x), S(c, "note"), "connection", L(c, "id"), me);
    }

    // ---- JSON ----

    /** Just enough JSON: objects → LinkedHashMap, arrays → ArrayList, integers → Long, decimals → Double. */
    static final class Json {
        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String s) {
                quote(sb, s);
            } else if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                if (!Double.isFinite(d)) sb.append("null");
                else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);  // whole: no ".0"
                else sb.append(d);
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (var e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof Iterable<?> list) {
                sb.append('[');
                boolean first = true;
                for (Object o : list) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else {
                quote(sb, v.toString());
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                    }
                }
            }
            sb.append('"');
        }

        static Object parse(String text) {
            Parser p = new Parser(text);
            Object v = p.value();
            p.space();
            if (p.i != text.length()) throw p.fail();
            return v;
        }

        private static final class Parser {
            final String s;
            int i;

            Parser(String s) { this.s = s; }

            IllegalArgumentException fail() { return new IllegalArgumentException("Bad JSON at " + i); }

            void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

            char peek() {
                space();
                if (i >= s.length()) throw fail();
                return s.charAt(i);
            }

            void expect(char c) {
                if (peek() != c) throw fail();
                i++;
            }

            Object value() {
                char c = peek();
                if (c == '{') return object();
                if (c == '[') return array();
                if (c == '"') return string();
                if (s.startsWith("true", i)) { i += 4; return true; }
                if (s.startsWith("false", i)) { i += 5; return false; }
                if (s.startsWith("null", i)) { i += 4; return null; }
                return number();
            }

            Map<String, Object> object() {
                Map<String, Object> m = new LinkedHashMap<>();
                expect('{');
                if (peek() == '}') { i++; return m; }
                do {
                    if (peek() != '"') throw fail();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (more('}'));
                return m;
            }

            List<Object> array() {
                List<Object> l = new ArrayList<>();
                expect('[');
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while (more(']'));
                return l;
            }

            /** After an element: true on ',', false on the closing bracket. */
            boolean more(char close) {
                char c = peek();
                i++;
                if (c == ',') return true;
                if (c == close) return false;
                throw fail();
            }

            String string() {
                StringBuilder sb = new StringBuilder();
                i++;  // opening quote
                while (true) {
                    if (i >= s.length()) throw fail();
                    char c = s.charAt(i++);
                    if (c == '"') return sb.toString();
                    if (c != '\\') { sb.append(c); continue; }
                    if (i >= s.length()) throw fail();
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case 'r' -> sb.append('\r');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'u' -> {
                            if (i + 4 > s.length()) throw fail();
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                        }
                        case '"', '\\', '/' -> sb.append(e);
                        default -> throw fail();
                    }
                }
            }

            Object number() {
                int start = i;
                while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                String n = s.substring(start, i);
                if (n.isEmpty()) throw fail();
                if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
                    try { return Long.parseLong(n); } catch (NumberFormatException ignored) { }
                }
                return Double.parseDouble(n);
            }
        }
    }
}
