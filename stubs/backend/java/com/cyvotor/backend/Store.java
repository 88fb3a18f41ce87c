// Stands in for the app's community server (which can't be had): its in-memory state, seeded from
// stubs/backend/seed.json, the request plumbing, and the JSON shapes of the app's models
// (src/main/java/com/cyvotor/android/api/model) that several endpoints share.
package com.cyvotor.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

abstract class Store {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Seed fields that hold minutes from the start; they are turned into epoch milliseconds. */
    static final Set<String> TIMES = Set.of("postDate", "date", "startTime", "createdDate", "timestamp");
    /** Fields of the state that no model has: left out of every answer. */
    static final Set<String> INTERNAL = Set.of("likedBy", "ratings", "flaggedBy", "votes", "password", "blocks", "members",
            "connected", "policy", "responses", "texts", "text", "color", "secret");

    final Map<String, List<JsonObject>> db = new LinkedHashMap<>();
    final JsonObject seed;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, byte[]> blobs = new HashMap<>();
    final List<String> outbox = new ArrayList<>();
    final long startedAt = now();
    final Random random = new SecureRandom();
    int port;
    int nextId = 5000;

    static final int OPEN = 0, MEMBER = 1, PAGE = 2;

    /** Answers one kind of request: a JsonElement (sent as JSON), a Reply, or null (404). */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** "GET /api/content/{id}": the method, the path's segments ({x} matches any one) and who may call it. */
    static final class Route {
        final String method;
        final String[] path;
        final int access;
        final Handler handler;

        Route(String spec, int access, Handler handler) {
            String[] p = spec.split(" ");
            this.method = p[0];
            this.path = p[1].split("/");
            this.access = access;
            this.handler = handler;
        }
    }

    final List<Route> routes = new ArrayList<>();

    void on(String spec, int access, Handler handler) {
        routes.add(new Route(spec, access, handler));
    }

    /** A logged-in member in one community; validated after the member proved it with a code. */
    static final class Session {
        final JsonObject member, community;
        boolean validated;
        String code;

        Session(JsonObject member, JsonObject community) {
            this.member = member;
            this.community = community;
        }
    }

    /** An uploaded file part of a multipart request. */
    static final class Part {
        final String name, filename, type;
        final byte[] data;

        Part(String name, String filename, String type, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    /** An answer other than JSON with status 200. */
    static final class Reply {
        final int status;
        final String type, location;
        final byte[] body;

        Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    /** One request: its community (chosen by the Host header), the session's member and its parameters. */
    static final class Req {
        final HttpExchange ex;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();
        JsonObject community, me;
        Session session;
        String body, cookie;

        Req(HttpExchange ex) {
            this.ex = ex;
        }

        String s(String name) {
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        String s(String name, String orElse) {
            String v = s(name);
            return v == null ? orElse : v;
        }

        int i(String name, int orElse) {
            try {
                return Integer.parseInt(s(name).trim());
            } catch (RuntimeException e) {
                return orElse;
            }
        }

        boolean b(String name) {
            return Boolean.parseBoolean(s(name, "false").trim());
        }
    }

    Store() throws IOException {
        String path = System.getProperty("backend.seed", "stubs/backend/seed.json");
        seed = JsonParser.parseString(Files.readString(Paths.get(path))).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : e.getValue().getAsJsonArray()) rows.add(times(row.getAsJsonObject()));
            db.put(e.getKey(), rows);
        }
        for (JsonObject f : t("files")) {
            blobs.put(num(f, "id"), f.has("text") ? str(f, "text").getBytes(StandardCharsets.UTF_8) : png(str(f, "color")));
        }
    }

    private JsonObject times(JsonObject row) {
        for (String k : TIMES) {
            if (row.has(k)) row.addProperty(k, startedAt + row.get(k).getAsLong() * 60000);
        }
        return row;
    }

    /** The wall clock (read through java.time, which Robolectric's sandbox leaves alone, unlike System.currentTimeMillis). */
    static long now() {
        return Clock.systemUTC().millis();
    }

    // ---- state lookups

    List<JsonObject> t(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    JsonObject find(String table, Object id) {
        if (id == null) return null;
        return t(table).stream().filter(o -> String.valueOf(id).equals(str(o, "id"))).findFirst().orElse(null);
    }

    List<JsonObject> where(String table, Predicate<JsonObject> test) {
        return t(table).stream().filter(test).collect(Collectors.toList());
    }

    JsonObject insert(String table, JsonObject row) {
        row.addProperty("id", nextId++);
        t(table).add(row);
        return row;
    }

    static String str(JsonObject o, String k) {
        JsonElement v = o == null ? null : o.get(k);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static int num(JsonObject o, String k) {
        JsonElement v = o == null ? null : o.get(k);
        return v == null || v.isJsonNull() ? 0 : v.getAsInt();
    }

    static boolean flag(JsonObject o, String k) {
        JsonElement v = o == null ? null : o.get(k);
        return v != null && !v.isJsonNull() && v.getAsBoolean();
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    static JsonObject child(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    static JsonArray list(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static List<String> strings(JsonObject o, String k) {
        List<String> all = new ArrayList<>();
        list(o, k).forEach(e -> all.add(e.getAsString()));
        return all;
    }

    static boolean has(JsonObject o, String k, Object value) {
        return o.has(k) && o.get(k).isJsonArray() && o.getAsJsonArray(k).contains(json(value));
    }

    /** Adds value to the array o[k] when absent, removes it when present; answers whether it is in now. */
    static boolean toggle(JsonObject o, String k, Object value) {
        JsonArray a = list(o, k);
        return a.remove(json(value)) ? false : add(a, value);
    }

    static boolean add(JsonArray a, Object value) {
        if (!a.contains(json(value))) a.add(json(value));
        return true;
    }

    JsonObject member(Object id) {
        return find("members", id);
    }

    JsonObject memberByLogin(String login) {
        if (login == null) return null;
        String l = login.trim();
        return t("members").stream().filter(m -> !flag(m, "moderator")
                && (l.equalsIgnoreCase(str(m, "username")) || l.equalsIgnoreCase(str(m, "email")))).findFirst().orElse(null);
    }

    static String membership(JsonObject m, JsonObject c) {
        return str(child(m, "communities"), str(c, "id"));
    }

    int points(JsonObject m, JsonObject c) {
        return num(child(m, "points"), str(c, "id"));
    }

    void addPoints(JsonObject m, JsonObject c, int delta) {
        child(m, "points").addProperty(str(c, "id"), points(m, c) + delta);
    }

    boolean inCommunity(JsonObject row, Req r) {
        return str(r.community, "id").equals(str(row, "communityId"));
    }

    boolean own(JsonObject row, Req r) {
        return r.me != null && str(r.me, "id").equals(str(row, "authorId"));
    }

    JsonObject store(Part p, String status) {
        JsonObject f = insert("files", obj("name", p.filename, "contentType", p.type == null ? "application/octet-stream" : p.type, "status", status));
        blobs.put(num(f, "id"), p.data);
        return f;
    }

    String base(JsonObject community) {
        return "http://" + str(community, "host") + ":" + port;
    }

    String abs(Req r, String path) {
        return path == null || !path.startsWith("/") ? path : base(r.community) + path;
    }

    String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    void send(String to, String subject, String text) {
        outbox.add("To: " + to + "\nSubject: " + subject + "\n\n" + text);
        System.out.println("[backend] message to " + to + ": " + subject + " | " + text);
    }

    /** Records what a member did: their activity list, and a notification for the owner of what they did it to. */
    void event(Req r, String type, JsonObject owner, Object... fields) {
        JsonObject e = obj(fields);
        e.addProperty("type", type);
        e.addProperty("communityId", num(r.community, "id"));
        e.addProperty("actorId", num(r.me, "id"));
        e.addProperty("date", now());
        if (owner != null && !flag(member(str(owner, "authorId")), "moderator")) e.addProperty("ownerId", num(owner, "authorId"));
        insert("events", e);
    }

    // ---- JSON

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) v) a.add(json(o));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    static JsonObject ok(Object data) {
        return obj("success", true, "error", false, "data", data);
    }

    static JsonObject fail(String type, String message) {
        return obj("success", false, "error", true, "errorType", type, "errorMessage", message);
    }

    /** A copy of a stored row without the fields that only the state keeps. */
    static JsonObject out(JsonObject row) {
        JsonObject o = row.deepCopy();
        INTERNAL.forEach(o::remove);
        return o;
    }

    static <T> List<T> page(List<T> all, Req r, int count) {
        int from = Math.min(Math.max(r.i("offset", 0), 0), all.size());
        return all.subList(from, Math.min(all.size(), from + Math.max(r.i("count", count), 0)));
    }

    static Comparator<JsonObject> newest(String k) {
        return Comparator.comparingLong((JsonObject o) -> o.get(k).getAsLong()).reversed();
    }

    // ---- the shapes of the app's models

    /** Author (User when full: the logged-in member's own account). */
    JsonObject author(Req r, JsonObject m, boolean full) {
        if (m == null) return null;
        JsonObject a = obj("id", num(m, "id"), "username", str(m, "username"), "firstName", str(m, "firstName"),
                "lastName", str(m, "lastName"), "avatar", abs(r, str(m, "avatar")), "isMember", !flag(m, "moderator"));
        if (full) {
            for (String k : List.of("email", "gender", "birthDate", "mobileDigits", "mobileCountryCode")) {
                if (m.has(k)) a.add(k, m.get(k));
            }
            a.addProperty("readOnlyAccess", flag(m, "readOnly"));
        }
        return a;
    }

    JsonObject community(JsonObject c, JsonObject m) {
        return obj("id", num(c, "id"), "name", str(c, "name"), "baseUrl", base(c), "webUrl", base(c) + "/about",
                "email", m == null ? null : str(m, "email"), "active", m == null ? null : "active".equals(membership(m, c)));
    }

    JsonObject nameId(JsonObject o) {
        return o == null ? null : obj("id", num(o, "id"), "name", str(o, "name"));
    }

    List<JsonObject> visibleComments(Req r, String contentId, String attachmentId) {
        return where("comments", cm -> contentId.equals(str(cm, "contentId")) && Objects.equals(attachmentId, str(cm, "attachmentId"))
                && visible(cm, r));
    }

    /** A private comment is seen by its author and by the author of the comment it answers. */
    boolean visible(JsonObject cm, Req r) {
        return !flag(cm, "privateComment") || own(cm, r) || own(find("comments", str(cm, "parentId")), r);
    }

    /** The member's marks on a row: likes, ratings and flags. */
    void marks(Req r, JsonObject row, JsonObject o) {
        String me = str(r.me, "id");
        JsonObject ratings = child(row, "ratings");
        o.addProperty("likeCount", list(row, "likedBy").size());
        o.addProperty("isLiked", has(row, "likedBy", num(r.me, "id")));
        o.addProperty("isFlagged", has(row, "flaggedBy", num(r.me, "id")));
        o.addProperty("ratingCount", ratings.size());
        o.addProperty("averageRating", ratings.entrySet().stream().mapToInt(e -> e.getValue().getAsInt()).average().orElse(0));
        o.addProperty("isRated", ratings.has(me));
        o.addProperty("ratedScore", ratings.has(me) ? ratings.get(me).getAsInt() : 0);
    }

    JsonObject content(Req r, JsonObject c) {
        if (c == null) return null;
        JsonObject o = out(c);
        String id = str(c, "id");
        List<JsonObject> files = where("attachments", a -> id.equals(str(a, "contentId")) && !a.has("commentId"));
        o.addProperty("contentId", num(c, "id"));
        marks(r, c, o);
        o.addProperty("commentCount", visibleComments(r, id, null).size());
        o.addProperty("attachmentCount", files.size());
        o.addProperty("hasAttachedFiles", !files.isEmpty());
        o.addProperty("viewCount", num(c, "viewCount"));
        o.addProperty("isHasComments", flag(c, "commentingEnabled"));
        o.addProperty("isFlaggingEnabled", true);
        o.addProperty("showComments", !c.has("showComments") || flag(c, "showComments"));
        o.addProperty("lastActivity", Math.max(c.get("postDate").getAsLong(), where("comments", cm -> id.equals(str(cm, "contentId")))
                .stream().mapToLong(cm -> cm.get("postDate").getAsLong()).max().orElse(0)));
        o.addProperty("hasSurveys", !where("surveys", s -> id.equals(str(s, "contentId"))).isEmpty());
        o.addProperty("widgetCover", abs(r, str(c, "widgetCover")));
        o.add("author", author(r, member(str(c, "authorId")), false));
        o.add("user", o.get("author"));
        o.add("category", nameId(find("categories", str(c, "categoryId"))));
        if (c.has("topicIds")) o.add("topics", json(strings(c, "topicIds").stream().map(t -> nameId(find("topics", t))).collect(Collectors.toList())));
        if (c.has("blocks")) o.add("descriptionHyperMessage", obj("hyperItems", blocks(r, c)));
        return o;
    }

    List<JsonObject> blocks(Req r, JsonObject owner) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : list(owner, "blocks")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            if (b.has("surveyId")) b.add("survey", survey(r, find("surveys", str(b, "surveyId"))));
            if (b.has("attachmentId")) b.add("file", attachment(r, find("attachments", str(b, "attachmentId"))));
            if (b.has("study")) b.getAsJsonObject("study").addProperty("link", abs(r, str(b.getAsJsonObject("study"), "link")));
            if (b.has("slotIds")) {
                List<JsonObject> slots = strings(b, "slotIds").stream().map(s -> find("slots", s)).collect(Collectors.toList());
                b.add("availableTimes", json(slots.stream().filter(s -> !has(s, "members", num(r.me, "id")) && list(s, "members").size() < num(s, "capacity"))
                        .map(s -> slot(r, s, "AVAILABLE")).collect(Collectors.toList())));
                b.add("selectedTimes", json(slots.stream().filter(s -> has(s, "members", num(r.me, "id"))).map(s -> slot(r, s, "SCHEDULED")).collect(Collectors.toList())));
            }
            items.add(b);
        }
        return items;
    }

    JsonObject slot(Req r, JsonObject s, String status) {
        return obj("id", str(s, "id"), "startTime", s.get("startTime").getAsLong(), "duration", s.get("duration").getAsLong(), "status", status,
                "location", abs(r, str(s, "location")));
    }

    JsonObject survey(Req r, JsonObject s) {
        return obj("title", str(s, "title"), "type", str(s, "type"), "link", base(r.community) + "/member/v2/survey/" + str(s, "id"),
                "takenByUser", has(r.me, "surveysTaken", num(s, "id")), "archived", false, "allowRetake", flag(s, "allowRetake"));
    }

    JsonObject comment(Req r, JsonObject cm) {
        JsonObject o = out(cm);
        String id = str(cm, "id");
        boolean own = own(cm, r);
        marks(r, cm, o);
        o.addProperty("level", num(cm, "parentId") == 0 ? 1 : 2);
        o.addProperty("replyCount", where("comments", c -> id.equals(str(c, "parentId"))).size());
        o.addProperty("isDeletable", own);
        o.addProperty("isEditable", own);
        o.addProperty("isLikeable", !own);
        o.addProperty("isFlaggable", !own);
        o.addProperty("isPrivateComment", flag(cm, "privateComment"));
        o.add("author", author(r, member(str(cm, "authorId")), false));
        List<JsonObject> files = where("attachments", a -> id.equals(str(a, "commentId")));
        o.add("attachments", json(files.stream().map(a -> attachment(r, a)).collect(Collectors.toList())));
        o.addProperty("totalAttachmentsCount", files.size());
        return o;
    }

    JsonObject attachment(Req r, JsonObject a) {
        if (a == null) return null;
        JsonObject o = out(a);
        JsonObject c = find("contents", str(a, "contentId"));
        marks(r, a, o);
        o.add("user", author(r, member(str(a, "authorId")), false));
        o.addProperty("commentCount", where("comments", cm -> str(a, "id").equals(str(cm, "attachmentId"))).size());
        o.addProperty("commentingEnabled", flag(c, "commentingEnabled"));
        o.addProperty("flaggingEnabled", true);
        o.addProperty("attachmentVotingType", c == null ? null : str(c, "contentVotingType"));
        o.addProperty("fileStatus", "COMPLETED");
        o.addProperty("status", "COMPLETED");
        fileFields(r, find("files", str(a, "fileId")), o, "type");
        return o;
    }

    /** fileUrl, thumbnailUrl and the FileType (under typeKey) of a stored file. */
    void fileFields(Req r, JsonObject f, JsonObject o, String typeKey) {
        String url = base(r.community) + "/files/" + str(f, "id");
        String type = fileType(str(f, "contentType"), str(f, "name"));
        o.addProperty("fileUrl", url);
        o.addProperty("thumbnailUrl", "IMAGE".equals(type) ? url : null);
        o.addProperty(typeKey, type);
    }

    static String fileType(String contentType, String name) {
        String t = String.valueOf(contentType).toLowerCase() + " " + String.valueOf(name).toLowerCase();
        String[][] kinds = {{"IMAGE", "image/", ".png", ".jpg", ".jpeg", ".gif"}, {"VIDEO", "video/", ".mp4", ".mov"}, {"AUDIO", "audio/", ".mp3"},
                {"PDF", "pdf"}, {"WORD", ".doc"}, {"POWERPOINT", ".ppt"}, {"EXCEL", ".xls"}, {"ZIP", ".zip"}, {"TEXT", "text/", ".txt"}};
        for (String[] k : kinds) {
            for (int i = 1; i < k.length; i++) if (t.contains(k[i])) return k[0];
        }
        return "OTHER";
    }

    JsonObject module(Req r, JsonObject m) {
        JsonObject o = out(m);
        String id = str(m, "id");
        List<JsonObject> contents = where("contents", c -> id.equals(str(c, "moduleId")));
        contents.sort(newest("postDate"));
        o.add("contents", json(contents.stream().map(c -> content(r, c)).collect(Collectors.toList())));
        o.addProperty("contentCount", contents.size());
        o.addProperty("widgetCover", abs(r, str(m, "widgetCover")));
        if (m.has("quickPoll")) o.add("quickPoll", quickPoll(r, m));
        return o;
    }

    /** A quick poll with the counts of all answers once the member has answered it. */
    JsonObject quickPoll(Req r, JsonObject m) {
        JsonObject poll = m.getAsJsonObject("quickPoll").deepCopy();
        JsonObject responses = child(m, "responses");
        poll.addProperty("contentModuleId", num(m, "id"));
        if (responses.has(str(r.me, "id"))) {
            List<JsonObject> result = new ArrayList<>();
            for (JsonElement a : poll.getAsJsonObject("question").getAsJsonArray("answers")) {
                String answer = str(a.getAsJsonObject(), "id");
                long count = responses.entrySet().stream().filter(e -> e.getValue().getAsJsonArray().contains(new JsonPrimitive(answer))).count();
                result.add(obj("answerId", Integer.valueOf(answer), "answerMessage", str(a.getAsJsonObject(), "message"), "count", count));
            }
            poll.add("result", json(result));
        }
        return poll;
    }

    // ---- request plumbing

    void parse(Req r) throws IOException {
        String query = r.ex.getRequestURI().getRawQuery();
        if (query != null) form(query, r.params);
        byte[] body = r.ex.getRequestBody().readAllBytes();
        String type = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        } else if (type.startsWith("multipart/")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (b.find()) multipart(body, ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1), r);
        } else {
            r.body = new String(body, StandardCharsets.UTF_8);
        }
    }

    static void form(String s, Map<String, List<String>> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void multipart(byte[] body, byte[] delimiter, Req r) {
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 >= body.length || body[start] == '-') return;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) return;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = group(headers, "(?i)[; ]name=\"([^\"]*)\""), filename = group(headers, "(?i)filename=\"([^\"]*)\"");
            if (filename == null) {
                r.params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            } else {
                r.files.add(new Part(name, filename, group(headers, "(?i)content-type: *([^\r\n]+)"), data));
            }
            at = next;
        }
    }

    static String group(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void write(HttpExchange ex, int status, String type, byte[] body, String location, String cookie) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (location != null) ex.getResponseHeaders().set("Location", location);
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    /** A plain one-colour square PNG: the placeholder for images (covers, avatars, reward pictures). */
    static byte[] png(String hex) {
        try {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(hex, 16)));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
