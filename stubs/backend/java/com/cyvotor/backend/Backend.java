// Stands in for the app's community server, which can't be had: a plain HTTP server on 127.0.0.1 and 127.0.0.2
// (com.sun.net.httpserver) that answers the endpoints the app calls (api/QualeVioApiEndpoints.kt,
// the bucket upload of api/AWSEndpoints, the direct URLs) and serves the web pages the app opens.
// This file: the server, the feed, activities, comments, files, quick polls, video sessions,
// issue tracking and the web pages. Start: Backend.start(0) in tests, main(port) from the README.
package com.cyvotor.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Backend extends Accounts {
    static final String JSON = "application/json; charset=utf-8";
    static final List<String> FILE_CLASSES = List.of("Content", "Comment", "IssueAttachment", "IssueCommentAttachment");
    private final byte[] uploadKey = new byte[32];
    private HttpServer http, second;

    /** Starts the server on 127.0.0.1 and the given port (0: a free one), and on the second community's host and the same port. */
    public static Backend start(int port) throws IOException {
        Backend b = new Backend();
        b.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.port = b.http.getAddress().getPort();
        b.second = HttpServer.create(new InetSocketAddress(InetAddress.getByName(str(b.t("communities").get(1), "host")), b.port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "backend");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer s : List.of(b.http, b.second)) {
            s.setExecutor(pool);
            s.createContext("/", b::handle);
            s.start();
        }
        return b;
    }

    /** A fresh server (the seed data again) on this one's sockets, which stay bound: no other process can take the port in between. */
    public Backend restart() throws IOException {
        Backend b = new Backend();
        b.http = http;
        b.port = port;
        b.second = second;
        for (HttpServer s : List.of(http, second)) {
            s.removeContext("/");
            s.createContext("/", b::handle);
        }
        return b;
    }

    /** The first community's address (the app's API_URL); the second one is http://127.0.0.2 on the same port. */
    public String url() {
        return base(t("communities").get(0));
    }

    /** The e-mails and text messages sent so far (magic links, codes, password resets), oldest first. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** Drops every session, as the server does when they time out: calls with the old cookie answer 302 to /login. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8089")));
        System.out.println("Backend stand-in: " + b.url() + " and " + b.base(b.t("communities").get(1)));
        Thread.currentThread().join();
    }

    private Backend() throws IOException {
        random.nextBytes(uploadKey);
        feed();
        comments();
        files();
        sessionsAndPolls();
        issues();
        pages();
    }

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        Object answer;
        try {
            synchronized (this) {
                parse(r);
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                r.community = t("communities").stream().filter(c -> host.equals(str(c, "host"))).findFirst().orElse(t("communities").get(0));
                String id = group(String.valueOf(ex.getRequestHeaders().get("Cookie")), "JSESSIONID=([^;,\\s\\]]+)");
                r.session = id == null || sessions.get(id) == null || sessions.get(id).community != r.community ? null : sessions.get(id);
                r.me = r.session == null ? null : r.session.member;
                answer = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Reply(500, JSON, bytes(fail("SERVER_ERROR", String.valueOf(e)).toString()), null);
        }
        if (answer == null) answer = new Reply(404, JSON, bytes(fail("NOT_FOUND", "Nothing is at " + ex.getRequestURI().getPath()).toString()), null);
        if (answer instanceof Reply) {
            Reply reply = (Reply) answer;
            write(ex, reply.status, reply.type, reply.body, reply.location, r.cookie);
        } else {
            write(ex, 200, JSON, bytes(GSON.toJson((JsonElement) answer)), null, r.cookie);
        }
    }

    private Object route(Req r) throws Exception {
        String[] path = r.ex.getRequestURI().getPath().split("/");
        for (Route route : routes) {
            if (!route.method.equals(r.ex.getRequestMethod()) || route.path.length != path.length) continue;
            boolean match = true;
            for (int i = 0; i < path.length && match; i++) {
                if (route.path[i].startsWith("{")) {
                    r.params.put(route.path[i].substring(1, route.path[i].length() - 1), new ArrayList<>(List.of(path[i])));
                } else {
                    match = route.path[i].equals(path[i]);
                }
            }
            if (!match) continue;
            if (r.me == null && route.access == MEMBER) return new Reply(302, JSON, new byte[0], base(r.community) + "/login");
            if (r.me == null && route.access == PAGE) return page("Please log in", "<p>Log in to the app, then open this page again.</p>", false);
            return route.handler.handle(r);
        }
        return null;
    }

    // ---- lookups within the request's community

    JsonObject theContent(Req r, String id) {
        JsonObject c = find("contents", id);
        return c != null && inCommunity(c, r) ? c : null;
    }

    JsonObject theComment(Req r, String id) {
        JsonObject cm = find("comments", id);
        return cm != null && theContent(r, str(cm, "contentId")) != null && visible(cm, r) ? cm : null;
    }

    JsonObject theAttachment(Req r, String id) {
        JsonObject a = find("attachments", id);
        return a != null && theContent(r, str(a, "contentId")) != null ? a : null;
    }

    JsonObject module(Req r, String id, String type) {
        JsonObject m = find("modules", id);
        return m != null && inCommunity(m, r) && type.equals(str(m, "type")) ? m : null;
    }

    static JsonObject missing() {
        return fail("NOT_FOUND", "It is not there any more");
    }

    // ---- the feed: home, topics, categories, activities, member forums

    private void feed() {
        on("GET /api/home", MEMBER, r -> {
            List<JsonObject> modules = where("modules", m -> inCommunity(m, r));
            List<JsonObject> featured = where("contents", c -> inCommunity(c, r) && flag(c, "featured"));
            featured.sort(newest("postDate"));
            return ok(obj("featuredContents", featured.stream().limit(r.i("featuredLimit", 100)).map(c -> content(r, c)).collect(Collectors.toList()),
                    "contentModules", page(modules, r, 10).stream().map(m -> module(r, m)).collect(Collectors.toList()),
                    "moderatorMessage", r.community.get("moderatorMessage"), "totalContentModulesCount", modules.size(),
                    "isPrivateCommentsAllowed", flag(r.community, "isPrivateCommentsAllowed")));
        });
        on("GET /api/topics", MEMBER, r -> {
            List<JsonObject> all = where("topics", t -> inCommunity(t, r));
            return ok(obj("topics", page(all, r, 100).stream().map(this::topic).collect(Collectors.toList()), "totalTopicsCount", String.valueOf(all.size())));
        });
        on("GET /api/topic/{topicId}", MEMBER, r -> {
            JsonObject t = find("topics", r.s("topicId"));
            if (t == null || !inCommunity(t, r)) return missing();
            List<JsonObject> modules = where("modules", m -> strings(m, "topicIds").contains(str(t, "id")));
            return ok(obj("topic", topic(t), "contentModules", page(modules, r, 10).stream().map(m -> module(r, m)).collect(Collectors.toList()),
                    "totalContentModulesCount", modules.size()));
        });
        on("GET /api/contentCategories", MEMBER, r -> {
            List<JsonObject> all = where("categories", c -> inCommunity(c, r));
            return ok(obj("contentCategories", page(all, r, 100).stream().map(Store::out).collect(Collectors.toList()),
                    "totalContentCategoriesCount", String.valueOf(all.size())));
        });
        on("GET /api/contentCategory/{categoryId}", MEMBER, r -> {
            JsonObject cat = find("categories", r.s("categoryId"));
            if (cat == null || !inCommunity(cat, r)) return missing();
            List<JsonObject> contents = where("contents", c -> str(cat, "id").equals(str(c, "categoryId")));
            contents.sort(newest("postDate"));
            return ok(obj("contentCategory", out(cat), "contents", page(contents, r, 10).stream().map(c -> content(r, c)).collect(Collectors.toList()),
                    "totalContentsCount", contents.size(), "totalContentCategoriesCount", where("categories", c -> inCommunity(c, r)).size()));
        });
        on("GET /api/content/{contentId}", MEMBER, r -> {
            JsonObject c = theContent(r, r.s("contentId"));
            if (c == null) return missing();
            c.addProperty("viewCount", num(c, "viewCount") + 1);
            JsonObject required = where("surveys", s -> str(c, "id").equals(str(s, "contentId")) && "REQUIRED".equals(str(s, "type"))
                    && !has(r.me, "surveysTaken", num(s, "id"))).stream().findFirst().orElse(null);
            return ok(obj("content", content(r, c), "requiredSurvey", required == null ? null : survey(r, required),
                    "actionRequired", required == null ? "NONE" : "CONTENT_SURVEY", "geoLocationMap", c.get("geoLocationMap")));
        });
        on("GET /api/contentSurveys/{contentId}", MEMBER, r -> {
            JsonObject c = theContent(r, r.s("contentId"));
            return c == null ? missing() : ok(obj("surveys", where("surveys", s -> str(c, "id").equals(str(s, "contentId"))).stream()
                    .map(s -> survey(r, s)).collect(Collectors.toList())));
        });
        on("POST /api/content/like", MEMBER, r -> {
            JsonObject c = theContent(r, r.s("contentId"));
            if (c == null) return missing();
            if (toggle(c, "likedBy", num(r.me, "id"))) event(r, "CONTENT_LIKE", c, "contentId", num(c, "id"));
            return ok(content(r, c));
        });
        on("POST /api/content/rate", MEMBER, r -> {
            JsonObject c = theContent(r, r.s("contentId"));
            return c == null ? missing() : rate(r, c, "CONTENT_RATING", "contentId", num(c, "id"));
        });
        on("POST /api/content/flag", MEMBER, r -> {
            JsonObject c = theContent(r, r.s("contentId"));
            return c == null ? missing() : flagRow(r, c, "CONTENT_FLAG", "contentId", num(c, "id"));
        });
        on("GET /api/userContentModule/{contentId}", MEMBER, r -> {
            JsonObject m = module(r, r.s("contentId"), "USER");
            if (m == null) return missing();
            List<JsonObject> posts = where("contents", c -> str(m, "id").equals(str(c, "moduleId")));
            // the app's sort: "index" by title, "views" most viewed, "activity" latest comment or post; otherwise newest
            Comparator<JsonObject> latest = Comparator.comparingLong((JsonObject c) -> Math.max(c.get("postDate").getAsLong(),
                    where("comments", cm -> str(c, "id").equals(str(cm, "contentId"))).stream().mapToLong(cm -> cm.get("postDate").getAsLong()).max().orElse(Long.MIN_VALUE)));
            posts.sort(switch (r.s("sort", "date")) {
                case "index" -> Comparator.comparing((JsonObject c) -> str(c, "title"), String.CASE_INSENSITIVE_ORDER);
                case "views" -> Comparator.comparingInt((JsonObject c) -> num(c, "viewCount")).reversed().thenComparing(newest("postDate"));
                case "activity" -> latest.reversed();
                default -> newest("postDate");
            });
            JsonObject forum = out(m);
            forum.addProperty("widgetCover", abs(r, str(m, "widgetCover")));
            return ok(obj("userContentModule", forum, "contents", page(posts, r, 10).stream().map(c -> content(r, c)).collect(Collectors.toList()),
                    "featuredContents", posts.stream().filter(c -> flag(c, "featured")).map(c -> content(r, c)).collect(Collectors.toList()),
                    "totalContentsCount", posts.size()));
        });
        on("POST /api/userContent/post", MEMBER, r -> {
            JsonObject m = module(r, r.s("moduleId"), "USER");
            if (m == null) return missing();
            if (blank(r.s("title"))) return fail("INVALID_CONTENT", "Give your post a title");
            JsonObject c = insert("contents", obj("communityId", num(r.community, "id"), "moduleId", num(m, "id"), "type", "USER",
                    "authorId", num(r.me, "id"), "postDate", now(), "title", r.s("title").trim(), "description", r.s("description", ""),
                    "widgetBlurb", r.s("widgetBlurb"), "contentVotingType", str(m, "contentVotingType"), "commentingEnabled", true,
                    "showComments", true, "attachToCommentsEnabled", true));
            for (Part p : r.files) attachToContent(r, c, store(p, "COMPLETED"), p.filename, null);
            event(r, "CONTENT", null, "contentId", num(c, "id"));
            return ok(obj("userContent", content(r, c)));
        });
    }

    JsonObject rate(Req r, JsonObject row, String type, Object... fields) {
        int score = r.i("score", 0);
        if (score < 1 || score > 5) return fail("INVALID_SCORE", "Rate from 1 to 5 stars");
        child(row, "ratings").addProperty(str(r.me, "id"), score);
        List<Object> all = new ArrayList<>(List.of(fields));
        all.addAll(List.of("score", score));
        event(r, type, row, all.toArray());
        return ok(obj("ratingCount", child(row, "ratings").size()));
    }

    JsonObject flagRow(Req r, JsonObject row, String type, Object... fields) {
        add(list(row, "flaggedBy"), num(r.me, "id"));
        insert("flags", obj("memberId", num(r.me, "id"), "type", type, "rowId", num(row, "id"), "reason", r.s("reason"), "date", now()));
        event(r, type, null, fields);
        return ok(null);
    }

    // ---- comments on activities and on their files

    private void comments() {
        on("GET /api/contentComments/{contentId}", MEMBER, r -> {
            JsonObject c = theContent(r, r.s("contentId"));
            if (c == null) return missing();
            List<JsonObject> all = visibleComments(r, str(c, "id"), null);
            // the app's sort: "likes" most liked, "popularity" most replies; otherwise newest
            Comparator<JsonObject> order = switch (r.s("sort", "date")) {
                case "likes" -> Comparator.comparingInt((JsonObject cm) -> list(cm, "likedBy").size()).reversed();
                case "popularity" -> Comparator.comparingLong((JsonObject cm) -> all.stream().filter(reply -> str(cm, "id").equals(str(reply, "parentId"))).count()).reversed();
                default -> newest("postDate");
            };
            List<JsonObject> top = all.stream().filter(cm -> num(cm, "parentId") == 0).sorted(order.thenComparing(newest("postDate"))).collect(Collectors.toList());
            List<JsonObject> shown = new ArrayList<>(page(top, r, 10));
            List<String> ids = shown.stream().map(cm -> str(cm, "id")).collect(Collectors.toList());
            all.stream().filter(cm -> ids.contains(str(cm, "parentId"))).forEach(shown::add);
            return ok(obj("comments", shown.stream().map(cm -> comment(r, cm)).collect(Collectors.toList()), "totalCommentsCount", top.size()));
        });
        on("GET /api/contentAttachmentComments/{attachmentId}", MEMBER, r -> {
            JsonObject a = theAttachment(r, r.s("attachmentId"));
            if (a == null) return missing();
            List<JsonObject> all = visibleComments(r, str(a, "contentId"), str(a, "id"));
            all.sort(newest("postDate"));
            return ok(obj("comments", all.stream().map(cm -> comment(r, cm)).collect(Collectors.toList()), "totalCommentsCount", all.size()));
        });
        on("GET /api/contentComment/{commentId}", MEMBER, r -> {
            JsonObject cm = theComment(r, r.s("commentId"));
            return cm == null ? missing() : ok(obj("comment", comment(r, cm)));
        });
        on("POST /api/contentComment/post", MEMBER, r -> postComment(r, null, null));
        on("POST /api/contentComment/reply", MEMBER, r -> {
            JsonObject parent = theComment(r, r.s("parentCommentId"));
            return parent == null ? missing() : postComment(r, parent, null);
        });
        on("POST /api/contentAttachmentComment/post", MEMBER, r -> {
            JsonObject a = theAttachment(r, r.s("attachmentId"));
            return a == null ? missing() : postComment(r, null, a);
        });
        for (String kind : List.of("contentComment", "contentAttachmentComment")) {
            boolean onFile = kind.equals("contentAttachmentComment");
            on("POST /api/" + kind + "/like", MEMBER, r -> {
                JsonObject cm = theComment(r, r.s("commentId"));
                if (cm == null) return missing();
                if (own(cm, r)) return fail("NOT_ALLOWED", "You can't like your own comment");
                if (toggle(cm, "likedBy", num(r.me, "id"))) {
                    event(r, onFile ? "UPLOADED_FILE_COMMENT_LIKE" : "CONTENT_COMMENT_LIKE", cm, "contentId", num(cm, "contentId"),
                            "commentId", num(cm, "id"), "attachmentId", cm.get("attachmentId"));
                }
                return ok(comment(r, cm));
            });
            on("POST /api/" + kind + "/edit", MEMBER, r -> {
                JsonObject cm = theComment(r, r.s("commentId"));
                if (cm == null) return missing();
                if (!own(cm, r) || blank(r.s("message"))) return fail("NOT_ALLOWED", "Only your own comment can be changed, and not emptied");
                cm.addProperty("message", r.s("message").trim());
                return ok(obj("comment", comment(r, cm)));
            });
            on("POST /api/" + kind + "/delete", MEMBER, r -> {
                JsonObject cm = theComment(r, r.s("commentId"));
                if (cm == null) return missing();
                if (!own(cm, r)) return fail("NOT_ALLOWED", "Only your own comment can be deleted");
                t("comments").removeIf(x -> x == cm || str(cm, "id").equals(str(x, "parentId")));
                return ok(null);
            });
            on("POST /api/" + kind + "/flag", MEMBER, r -> {
                JsonObject cm = theComment(r, r.s("commentId"));
                return cm == null ? missing() : flagRow(r, cm, onFile ? "UPLOADED_FILE_COMMENT_FLAG" : "CONTENT_COMMENT_FLAG",
                        "contentId", num(cm, "contentId"), "commentId", num(cm, "id"), "attachmentId", cm.get("attachmentId"));
            });
        }
    }

    JsonObject postComment(Req r, JsonObject parent, JsonObject file) {
        JsonObject c = theContent(r, r.s("contentId"));
        if (c == null) return missing();
        if (!flag(c, "commentingEnabled")) return fail("COMMENTING_DISABLED", "Comments are closed here");
        if (blank(r.s("message")) && r.files.isEmpty()) return fail("INVALID_COMMENT", "Write something first");
        JsonObject root = parent != null && num(parent, "parentId") != 0 ? find("comments", str(parent, "parentId")) : parent;
        boolean hidden = flag(c, "isPrivateCommentsForced") || r.b("privateComment") && flag(c, "isPrivateCommentsAllowed") || flag(root, "privateComment");
        JsonObject cm = insert("comments", obj("contentId", num(c, "id"), "attachmentId", file == null ? null : num(file, "id"),
                "parentId", root == null ? 0 : num(root, "id"), "authorId", num(r.me, "id"), "postDate", now(),
                "message", r.s("message", "").trim(), "privateComment", hidden));
        for (Part p : r.files) {
            insert("attachments", obj("contentId", num(c, "id"), "commentId", num(cm, "id"), "authorId", num(r.me, "id"),
                    "fileId", num(store(p, "COMPLETED"), "id"), "title", p.filename));
        }
        event(r, file == null ? "CONTENT_COMMENT" : "UPLOADED_FILE_COMMENT", parent != null ? parent : file != null ? file : c, "contentId", num(c, "id"),
                "commentId", num(cm, "id"), "parentId", parent == null ? null : num(parent, "id"), "attachmentId", file == null ? null : num(file, "id"));
        return ok(obj("comment", comment(r, cm)));
    }

    // ---- files: an activity's files, uploads, the bucket upload of videos, downloads

    private void files() {
        on("GET /api/contentAttachments/{contentId}", MEMBER, r -> {
            JsonObject c = theContent(r, r.s("contentId"));
            return c == null ? missing() : ok(obj("attachments", where("attachments", a -> str(c, "id").equals(str(a, "contentId")) && !a.has("commentId"))
                    .stream().sorted(Comparator.comparingInt((JsonObject a) -> num(a, "id")).reversed()).limit(r.i("count", 1000))
                    .map(a -> attachment(r, a)).collect(Collectors.toList())));
        });
        on("GET /api/contentAttachment/{attachmentId}", MEMBER, r -> {
            JsonObject a = theAttachment(r, r.s("attachmentId"));
            return a == null ? missing() : ok(obj("contentAttachment", attachment(r, a)));
        });
        on("POST /api/contentAttachment/like", MEMBER, r -> {
            JsonObject a = theAttachment(r, r.s("attachmentId"));
            if (a == null) return missing();
            if (toggle(a, "likedBy", num(r.me, "id"))) event(r, "UPLOADED_FILE_LIKE", a, "contentId", num(a, "contentId"), "attachmentId", num(a, "id"));
            return ok(attachment(r, a));
        });
        on("POST /api/contentAttachment/rate", MEMBER, r -> {
            JsonObject a = theAttachment(r, r.s("attachmentId"));
            return a == null ? missing() : rate(r, a, "UPLOADED_FILE_RATING", "contentId", num(a, "contentId"), "attachmentId", num(a, "id"));
        });
        on("POST /api/contentAttachment/flag", MEMBER, r -> {
            JsonObject a = theAttachment(r, r.s("attachmentId"));
            return a == null ? missing() : flagRow(r, a, "UPLOADED_FILE_FLAG", "contentId", num(a, "contentId"), "attachmentId", num(a, "id"));
        });
        on("POST /api/content/postAttachments", MEMBER, r -> {
            JsonObject c = theContent(r, r.s("contentId"));
            if (c == null) return missing();
            if (r.files.isEmpty()) return fail("NO_FILE", "No file was sent");
            if (!flag(c, "attachToContentEnabled") && !own(c, r)) return fail("NOT_ALLOWED", "Files can't be added here");
            List<JsonObject> added = new ArrayList<>();
            for (Part p : r.files) added.add(attachment(r, attachToContent(r, c, store(p, "COMPLETED"), r.s("title1", p.filename), r.s("description1"))));
            return ok(obj("attachments", added));
        });
        on("POST /api/uploadFile", MEMBER, r -> {
            if (r.files.isEmpty()) return obj("error", true);
            JsonObject f = store(r.files.get(0), "COMPLETED");
            String error = attach(r, r.s("fileClass"), r.s("referenceId"), f);
            return error == null ? obj("error", false, "uploadedFile", obj("id", num(f, "id"))) : obj("error", true, "errorMessage", error);
        });
        on("POST /api/prepareVideoUpload", MEMBER, r -> {
            if (!FILE_CLASSES.contains(r.s("fileClass"))) return obj("error", true);
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            String key = "uploads/" + nextId + "/" + r.s("originalName", "video.mp4");
            String policy = Base64.getEncoder().encodeToString(bytes(obj("expiration", now.plusHours(1).toInstant().toString(), "conditions",
                    List.of(obj("bucket", "backend"), List.of("eq", "$key", key), obj("acl", "private"), obj("success_action_status", "201"))).toString()));
            JsonObject f = insert("files", obj("name", r.s("originalName"), "contentType", "video/mp4", "status", "PENDING", "key", key, "policy", policy,
                    "fileClass", r.s("fileClass"), "referenceId", r.s("referenceId"), "expires", now.plusHours(1).toInstant().toEpochMilli()));
            return obj("expiration", now.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")), "bucket", "backend", "s3AccessKey", "BACKENDSTANDIN",
                    "acl", "private", "successActionStatus", "201", "key", key, "algorithm", "AWS4-HMAC-SHA256", "policy", policy, "signature", sign(policy),
                    "credential", "BACKENDSTANDIN/" + now.format(DateTimeFormatter.BASIC_ISO_DATE).substring(0, 8) + "/us-east-1/s3/aws4_request",
                    "uploadedFile", obj("id", num(f, "id"), "status", "PENDING"), "s3BucketUrl", base(r.community) + "/", "error", false);
        });
        // The bucket: a signed multipart POST (AWSEndpoints.uploadVideoToAWS), the object in its "file" field, of a key that prepareVideoUpload handed out.
        on("POST /", OPEN, r -> {
            String key = r.s("key"), signature = r.s("X-Amz-Signature", r.s("signature"));
            JsonObject f = key == null ? null : where("files", x -> key.equals(str(x, "key"))).stream().findFirst().orElse(null);
            Part file = r.files.stream().filter(p -> "file".equals(p.name)).findFirst().orElse(null);
            // The upload is refused unless the key was handed out, is still pending and unexpired,
            // a "file" part is present, and the policy and its signature match the ones issued.
            // Unlike Amazon S3, the policy's conditions are never checked against the form: the
            // bucket, acl and success_action_status fields may differ from what the policy
            // requires.
            if (f == null || !"PENDING".equals(str(f, "status")) || file == null || !str(f, "policy").equals(r.s("policy"))
                    || !sign(str(f, "policy")).equals(signature) || now() > f.get("expires").getAsLong()) {
                return new Reply(403, "application/xml", bytes("<Error><Code>AccessDenied</Code></Error>"), null);
            }
            blobs.put(num(f, "id"), file.data);
            // Any integer success_action_status is answered as sent, and a value that is not a
            // number throws, which the dispatcher turns into a 500. Amazon S3 accepts only 200,
            // 201 and 204 and answers 204 for anything else. Its 201 body also carries Location,
            // Bucket and ETag, where this one gives only Key.
            return new Reply(Integer.parseInt(r.s("success_action_status", r.s("successActionStatus", "204"))), "application/xml",
                    bytes("<PostResponse><Key>" + key + "</Key></PostResponse>"), null);
        });
        on("POST /api/finalizeVideoUpload", MEMBER, r -> {
            JsonObject f = find("files", r.s("uploadedFileId"));
            if (f == null || !"PENDING".equals(str(f, "status"))) return fail("NOT_FOUND", "There is no such upload");
            if (!r.b("uploadSucceeded") || !blobs.containsKey(num(f, "id"))) {
                t("files").remove(f);
                return r.b("uploadSucceeded") ? fail("UPLOAD_MISSING", "The file never arrived") : ok(null);
            }
            String error = attach(r, str(f, "fileClass"), str(f, "referenceId"), f);
            if (error != null) return fail("NOT_ALLOWED", error);
            f.addProperty("status", "COMPLETED");
            return ok(null);
        });
        // A file's address sends the client on to the file's object in the bucket, which serves the bytes; the
        // bucket has a host of its own (here localhost, a loopback name no community has), as the gallery's video player needs.
        on("GET /files/{fileId}", OPEN, r -> {
            JsonObject f = find("files", r.s("fileId"));
            String bucket = "http://localhost:" + port;
            return f == null || !"COMPLETED".equals(str(f, "status")) && f.has("status") ? null : new Reply(302, str(f, "contentType"), new byte[0],
                    bucket + "/uploads/" + num(f, "id") + "/" + URLEncoder.encode(str(f, "name"), StandardCharsets.UTF_8).replace("+", "%20"));
        });
        // Each completed file is served to any client that knows its id and name. Amazon S3
        // refuses anonymous reads of an object uploaded with the private acl.
        on("GET /uploads/{fileId}/{name}", OPEN, r -> {
            JsonObject f = find("files", r.s("fileId"));
            return f == null || !r.s("name").equals(str(f, "name")) || !"COMPLETED".equals(str(f, "status")) && f.has("status") ? null
                    : new Reply(200, str(f, "contentType"), blobs.get(num(f, "id")), null);
        });
        on("GET /api/communityLogo/{communityId}", OPEN, r -> {
            JsonObject c = find("communities", r.s("communityId"));
            return c == null ? null : new Reply(200, "image/png", png(str(child(c, "loginSettings"), "linkColor").substring(1)), null);
        });
        on("GET /img/{name}", OPEN, r -> r.s("name").matches("[0-9a-fA-F]{6}\\.png") ? new Reply(200, "image/png", png(r.s("name").substring(0, 6)), null) : null);
    }

    /**
     * The signature is the hex HMAC-SHA256 of the Base64 policy under one random key made per
     * server, unlike Amazon S3, which derives the signing key with Signature Version 4 from the
     * secret key, the date, the region and the service named in the credential.
     */
    String sign(String policy) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(uploadKey, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(bytes(policy))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    JsonObject attachToContent(Req r, JsonObject c, JsonObject file, String title, String description) {
        JsonObject a = insert("attachments", obj("contentId", num(c, "id"), "authorId", num(r.me, "id"), "fileId", num(file, "id"),
                "title", title, "description", description));
        event(r, "CONTENT_UPLOAD", c, "contentId", num(c, "id"), "attachmentId", num(a, "id"));
        return a;
    }

    /** Adds an uploaded file to what it was uploaded for (fileClass and referenceId); answers why not, or null. */
    String attach(Req r, String fileClass, String referenceId, JsonObject file) {
        if ("Content".equals(fileClass)) {
            JsonObject c = theContent(r, referenceId);
            if (c == null || !flag(c, "attachToContentEnabled") && !own(c, r)) return "Files can't be added to this activity";
            attachToContent(r, c, file, str(file, "name"), null);
        } else if ("Comment".equals(fileClass)) {
            JsonObject cm = theComment(r, referenceId);
            if (cm == null || !own(cm, r)) return "Files can only be added to your own comment";
            insert("attachments", obj("contentId", num(cm, "contentId"), "commentId", num(cm, "id"), "authorId", num(r.me, "id"),
                    "fileId", num(file, "id"), "title", str(file, "name")));
        } else {
            JsonObject target = "IssueAttachment".equals(fileClass) ? issue(r, referenceId)
                    : "IssueCommentAttachment".equals(fileClass) ? find("issueComments", referenceId) : null;
            if (target == null || !own(target, r)) return "Files can only be added to your own ticket or ticket comment";
            add(list(target, "fileIds"), num(file, "id"));
        }
        return null;
    }

    // ---- quick polls and video interviews, focus groups and events

    private void sessionsAndPolls() {
        on("POST /api/submitQuickPollResponse", MEMBER, r -> {
            JsonObject answer = JsonParser.parseString(r.body).getAsJsonObject();
            JsonObject m = find("modules", str(answer, "contentModuleId"));
            if (m == null || !inCommunity(m, r) || !m.has("quickPoll")) return null;
            JsonObject question = m.getAsJsonObject("quickPoll").getAsJsonObject("question");
            List<String> ids = new ArrayList<>(), valid = new ArrayList<>(), needText = new ArrayList<>();
            for (String id : String.valueOf(str(answer, "answerIds")).split(",")) if (!id.isBlank()) ids.add(id.trim());
            list(question, "answers").forEach(a -> {
                valid.add(str(a.getAsJsonObject(), "id"));
                if (flag(a.getAsJsonObject(), "textRequired")) needText.add(str(a.getAsJsonObject(), "id"));
            });
            JsonObject texts = answer.has("answerData") ? answer.getAsJsonObject("answerData") : new JsonObject();
            String problem = ids.isEmpty() || !valid.containsAll(ids) || !str(question, "id").equals(str(answer, "questionId")) ? "Choose an answer"
                    : !"CHECK_BOX".equals(str(question, "questionType")) && ids.size() > 1 ? "Choose one answer"
                    : ids.stream().anyMatch(id -> needText.contains(id) && blank(str(texts, id))) ? "Tell us a little more about your answer" : null;
            if (problem == null) {
                child(m, "responses").add(str(r.me, "id"), json(ids));
                child(m, "texts").add(str(r.me, "id"), texts);
            }
            JsonObject o = module(r, m);
            if (problem != null) o.getAsJsonObject("quickPoll").addProperty("message", problem);
            return o;
        });
        for (String kind : List.of("videoSession", "eventSession")) {
            on("POST /api/" + kind + "/schedule", MEMBER, r -> {
                JsonObject slot = find("slots", r.s("id")), c = theContent(r, r.s("contentId"));
                if (slot == null || c == null || !str(c, "id").equals(str(slot, "contentId"))) return missing();
                if (has(slot, "members", num(r.me, "id"))) return ok(null);
                if (list(slot, "members").size() >= num(slot, "capacity")) return fail("SessionFull", "This session is full");
                for (JsonElement b : list(c, "blocks")) {
                    List<String> siblings = strings(b.getAsJsonObject(), "slotIds");
                    if (siblings.contains(str(slot, "id"))) siblings.forEach(s -> list(find("slots", s), "members").remove(json(num(r.me, "id"))));
                }
                list(slot, "members").add(num(r.me, "id"));
                return ok(null);
            });
            on("POST /api/" + kind + "/cancel", MEMBER, r -> {
                JsonObject slot = find("slots", r.s("id"));
                return slot != null && list(slot, "members").remove(json(num(r.me, "id"))) ? ok(null) : fail("NOT_SCHEDULED", "You had not booked this session");
            });
        }
        on("GET /api/videoSession/isReady", MEMBER, r -> {
            JsonObject slot = find("slots", r.s("id"));
            if (slot == null) return null;
            boolean booked = has(slot, "members", num(r.me, "id")), full = list(slot, "members").size() >= num(slot, "capacity");
            long start = slot.get("startTime").getAsLong();
            boolean ready = booked && now() >= start - 10 * 60000 && now() < start + slot.get("duration").getAsLong() * 60000;
            return obj("isReady", ready, "ready", ready, "errorType", !booked && full ? "SessionFull" : null);
        });
        on("POST /api/videoSession/connectMember", MEMBER, r -> {
            JsonObject slot = find("slots", r.s("interviewTimeSlotId"));
            if (slot == null || !has(slot, "members", num(r.me, "id"))) return fail("NOT_SCHEDULED", "You have not booked this session");
            add(list(slot, "connected"), obj("memberId", num(r.me, "id"), "room", r.s("sid"), "date", now()));
            return ok(null);
        });
    }

    // ---- issue tracking: projects, tickets, votes and ticket comments

    JsonObject issue(Req r, String id) {
        JsonObject i = find("issues", id);
        return i != null && module(r, str(i, "projectId"), "ISSUE_TRACKING") != null ? i : null;
    }

    JsonObject issueType(JsonObject project, String id) {
        for (JsonElement e : list(project, "issueTypes")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.add("id", t.get("issueTypeId"));
            t.add("name", t.get("type"));
            if (String.valueOf(id).equals(str(t, "issueTypeId"))) return t;
        }
        return null;
    }

    JsonObject issueJson(Req r, JsonObject i, boolean details) {
        JsonObject p = find("modules", str(i, "projectId")), type = issueType(p, str(i, "issueTypeId")), status = find("issueStatuses", str(i, "status"));
        JsonObject author = member(str(i, "authorId"));
        List<JsonObject> files = strings(i, "fileIds").stream().map(id -> {
            JsonObject f = obj();
            fileFields(r, find("files", id), f, "fileType");
            return f;
        }).collect(Collectors.toList());
        JsonObject o = obj("projectId", num(p, "id"), "moduleId", num(p, "id"), "projectName", str(p, "title"), "issueId", num(i, "id"),
                "title", str(i, "title"), "description", str(i, "description"), "url", str(i, "url"), "priorityScore", str(i, "priorityScore"),
                "issuePriorityScoreTypeId", i.get("issuePriorityScoreTypeId"), "createdDate", i.get("createdDate"), "alias", "#" + str(i, "id"),
                "totalUpVote", child(i, "votes").entrySet().stream().filter(v -> "UP".equals(v.getValue().getAsString())).count(),
                "totalDownVote", child(i, "votes").entrySet().stream().filter(v -> "DOWN".equals(v.getValue().getAsString())).count(),
                "totalComments", where("issueComments", c -> str(i, "id").equals(str(c, "issueId"))).size(), "displayUserName", str(author, "username"),
                "issueType", String.valueOf(str(type, "type")).toUpperCase(), "hideIssueType", false, "issueAttachmentsMapList", files);
        if (details) {
            o.add("status", out(status));
            o.add("type", type);
            o.add("author", author(r, author, false));
            o.addProperty("editable", own(i, r));
            o.addProperty("deletable", own(i, r));
        } else {
            o.addProperty("status", str(status, "messageReference"));
            o.add("issueTypeDTO", type);
        }
        return o;
    }

    JsonObject issueComment(Req r, JsonObject c) {
        List<JsonObject> files = strings(c, "fileIds").stream().map(id -> {
            JsonObject f = obj();
            fileFields(r, find("files", id), f, "fileType");
            return f;
        }).collect(Collectors.toList());
        return obj("id", num(c, "id"), "issueId", num(c, "issueId"), "message", str(c, "message"), "createdDate", c.get("createdDate"),
                "editable", own(c, r), "user", author(r, member(str(c, "authorId")), false), "attachedFilesMapList", files);
    }

    private void issues() {
        on("GET /api/issueProjects", MEMBER, r -> {
            List<JsonObject> projects = where("modules", m -> inCommunity(m, r) && "ISSUE_TRACKING".equals(str(m, "type")));
            return ok(obj("issueTrackingProjectInfos", projects.stream().limit(r.i("count", 100)).map(p -> project(r, p)).collect(Collectors.toList()),
                    "totalCount", projects.size()));
        });
        on("GET /api/issueProjects/project", MEMBER, r -> {
            JsonObject p = module(r, r.s("id"), "ISSUE_TRACKING");
            return p == null ? missing() : ok(obj("project", project(r, p)));
        });
        on("GET /api/issueTypes", MEMBER, r -> {
            JsonObject p = module(r, r.s("id"), "ISSUE_TRACKING");
            if (p == null) return missing();
            List<JsonObject> types = new ArrayList<>();
            list(p, "issueTypes").forEach(e -> types.add(issueType(p, str(e.getAsJsonObject(), "issueTypeId"))));
            return ok(obj("issueTypes", types));
        });
        on("GET /api/issuePriorityScoreTypes", MEMBER, r -> ok(obj("issuePriorityScoreTypes", t("priorityScoreTypes").stream().map(s -> {
            JsonObject o = out(s);
            o.add("name", s.get("messageReference"));
            return o;
        }).collect(Collectors.toList()))));
        on("GET /api/listIssues", MEMBER, r -> {
            JsonObject p = module(r, r.s("id"), "ISSUE_TRACKING");
            if (p == null) return missing();
            String search = r.s("searchStr", "").toLowerCase();
            List<JsonObject> all = where("issues", i -> str(p, "id").equals(str(i, "projectId")) && (r.s("type") == null || r.s("type").equals(str(i, "issueTypeId")))
                    && (!r.b("myTicketsEnabled") || own(i, r)) && (str(i, "title") + " " + str(i, "description")).toLowerCase().contains(search));
            all.sort("asc".equals(r.s("sortType")) ? newest("createdDate").reversed() : newest("createdDate"));
            return ok(obj("issues", page(all, r, 100).stream().map(i -> issueJson(r, i, false)).collect(Collectors.toList())));
        });
        on("GET /api/issue/edit", MEMBER, r -> {
            JsonObject i = issue(r, r.s("id"));
            return i == null ? missing() : ok(obj("issue", issueJson(r, i, true), "archived", flag(find("modules", str(i, "projectId")), "archived")));
        });
        on("POST /api/issue/save", MEMBER, r -> {
            JsonObject p = module(r, r.s("projectId"), "ISSUE_TRACKING"), i = r.s("issueId") == null ? null : issue(r, r.s("issueId"));
            if (p == null || r.s("issueId") != null && (i == null || !own(i, r))) return fail("NOT_ALLOWED", "This ticket can't be saved here");
            if (flag(p, "archived")) return fail("ARCHIVED", "This project is closed");
            if (blank(r.s("title"))) return fail("INVALID_ISSUE", "Give the ticket a title");
            for (JsonElement e : list(p, "issueFields")) {
                JsonObject field = e.getAsJsonObject();
                String value = str(field, "text").contains("URL") ? r.s("url") : r.s("priorityScore");
                if ("REQUIRED".equals(str(field, "requiredType")) && blank(value)) return fail("INVALID_ISSUE", str(field, "text") + " is required");
            }
            if (issueType(p, r.s("issueTypeId")) == null) return fail("INVALID_ISSUE", "Choose a ticket type");
            if (i == null) i = insert("issues", obj("projectId", num(p, "id"), "authorId", num(r.me, "id"), "status", "NEW", "createdDate", now()));
            for (String k : List.of("title", "description", "priorityScore", "url")) i.addProperty(k, r.s(k));
            i.addProperty("issueTypeId", r.i("issueTypeId", 0));
            i.addProperty("issuePriorityScoreTypeId", r.s("issuePriorityScoreTypeId") == null ? null : r.i("issuePriorityScoreTypeId", 0));
            return ok(obj("issue", issueJson(r, i, true), "archived", false));
        });
        on("POST /api/issue/delete", MEMBER, r -> {
            JsonObject i = issue(r, r.s("issueId"));
            if (i == null || !own(i, r)) return fail("NOT_ALLOWED", "Only your own ticket can be deleted");
            t("issues").remove(i);
            t("issueComments").removeIf(c -> str(i, "id").equals(str(c, "issueId")));
            return ok(null);
        });
        on("POST /api/issue/vote", MEMBER, r -> {
            JsonObject i = issue(r, r.s("issueId"));
            String vote = r.s("voteType", "");
            if (i == null || !List.of("UP", "DOWN").contains(vote)) return missing();
            JsonObject votes = child(i, "votes");
            if (vote.equals(str(votes, str(r.me, "id")))) votes.remove(str(r.me, "id"));
            else votes.addProperty(str(r.me, "id"), vote);
            return ok(obj("issue", issueJson(r, i, true), "archived", false));
        });
        on("GET /api/issue/comments", MEMBER, r -> {
            JsonObject i = issue(r, r.s("id"));
            if (i == null) return missing();
            List<JsonObject> all = where("issueComments", c -> str(i, "id").equals(str(c, "issueId")));
            all.sort("asc".equals(r.s("sortType")) ? newest("createdDate").reversed() : newest("createdDate"));
            return ok(obj("issueComments", page(all, r, 50).stream().map(c -> issueComment(r, c)).collect(Collectors.toList())));
        });
        on("POST /api/issue/comment", MEMBER, r -> {
            JsonObject i = issue(r, r.s("issueId")), c = r.s("id") == null ? null : find("issueComments", r.s("id"));
            if (i == null || r.s("id") != null && (c == null || !own(c, r))) return fail("NOT_ALLOWED", "This comment can't be saved");
            if (blank(r.s("message")) && !r.b("attachments")) return fail("INVALID_COMMENT", "Write something first");
            if (c == null) c = insert("issueComments", obj("issueId", num(i, "id"), "authorId", num(r.me, "id"), "createdDate", now()));
            c.addProperty("message", r.s("message", "").trim());
            return ok(obj("comment", issueComment(r, c)));
        });
        on("POST /api/issue/comment/delete", MEMBER, r -> {
            JsonObject c = find("issueComments", r.s("issueCommentId"));
            if (c == null || issue(r, str(c, "issueId")) == null || !own(c, r)) return fail("NOT_ALLOWED", "Only your own comment can be deleted");
            t("issueComments").remove(c);
            return ok(obj("comment", issueComment(r, c)));
        });
    }

    /** ProjectModel. */
    JsonObject project(Req r, JsonObject p) {
        return obj("projectId", num(p, "id"), "title", str(p, "title"), "description", str(p, "description"), "points", p.get("points"),
                "coverImage", obj("downloadUrl", abs(r, str(p, "widgetCover"))), "issueFields", p.get("issueFields"),
                "descriptionHyperMessage", obj("hyperItems", blocks(r, p)), "archived", flag(p, "archived"));
    }

    // ---- the web pages the app opens

    static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A minimal page. isSurveyComplete() is what the app's web views evaluate when a page has loaded: true once a survey is done. */
    static Reply page(String title, String body, boolean done) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title><script>function isSurveyComplete() { return " + done + "; }</script></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    private void pages() {
        on("GET /member/v2/survey/{surveyId}", PAGE, r -> survey(r, false));
        on("POST /member/v2/survey/{surveyId}", PAGE, r -> survey(r, true));
        on("GET /member/v2/content/{contentId}", PAGE, r -> {
            JsonObject c = theContent(r, r.s("contentId"));
            return c == null ? null : page(str(c, "title"), str(c, "description"), false);
        });
        for (String method : List.of("GET", "POST")) {
            on(method + " /member/v2/subscriptionSettings", PAGE, r -> {
                JsonObject s = subscription(r.me);
                if (method.equals("POST")) SUBSCRIPTION.forEach(k -> s.addProperty(k, "on".equals(r.s(k))));
                StringBuilder form = new StringBuilder("<form method=\"post\">");
                SUBSCRIPTION.forEach(k -> form.append("<p><label><input type=\"checkbox\" name=\"").append(k).append(flag(s, k) ? "\" checked>" : "\">")
                        .append(k.replace("Enabled", "")).append("</label></p>"));
                return page("Communication settings", form + "<button>Save</button></form>" + (method.equals("POST") ? "<p>Saved.</p>" : ""), false);
            });
            on(method + " /member/v2/support", PAGE, r -> {
                if (method.equals("POST") && !blank(r.s("message"))) {
                    insert("messages", obj("communityId", num(r.community, "id"), "memberId", num(r.me, "id"), "fromId", num(r.me, "id"),
                            "timestamp", now(), "subject", r.s("subject", "Question"), "message", r.s("message")));
                }
                StringBuilder body = new StringBuilder();
                where("messages", m -> inCommunity(m, r) && str(m, "memberId").equals(str(r.me, "id"))).forEach(m -> body.append("<p><b>")
                        .append(esc(str(member(str(m, "fromId")), "username"))).append(" (").append(esc(str(m, "subject"))).append(")</b>: ").append(esc(str(m, "message"))).append("</p>"));
                body.append("<form method=\"post\"><select name=\"subject\">");
                list(r.community, "supportSubjects").forEach(s -> body.append("<option>").append(esc(s.getAsString())).append("</option>"));
                return page("Help and support", body + "</select><p><textarea name=\"message\"></textarea></p><button>Send</button></form>", false);
            });
            on(method + " /member/v2/profile/rewards/tremendous", PAGE, r -> {
                JsonObject w = find("rewards", r.s("rewardId", r.s("trackingId")));
                if (w == null || !inCommunity(w, r)) return null;
                JsonObject error = method.equals("POST") ? redeem(r, w) : null;
                List<JsonObject> mine = redemptions(r, w);
                String status = mine.isEmpty() ? "<form method=\"post\"><input type=\"hidden\" name=\"rewardId\" value=\"" + str(w, "id")
                        + "\"><button>Redeem for " + num(w, "redemptionValue") + " points</button></form>"
                        : "<p>You redeemed this reward; its status is " + esc(str(mine.get(mine.size() - 1), "status")) + ".</p>";
                return page(str(w, "title"), "<p>" + esc(str(w, "description")) + "</p><p>You have " + points(r.me, r.community) + " points.</p>"
                        + (error == null ? "" : "<p>" + esc(str(error, "errorMessage")) + "</p>") + status, false);
            });
            on(method + " /member/v2/resetPassword", OPEN, r -> {
                JsonObject m = where("members", x -> r.s("token", "").equals(str(x, "resetToken"))).stream().findFirst().orElse(null);
                if (m == null) return page("Reset your password", "<p>This link is no longer valid.</p>", false);
                if (method.equals("POST") && r.s("password", "").length() >= 6) {
                    m.addProperty("password", r.s("password"));
                    m.addProperty("lockedOut", false);
                    m.addProperty("failedLogins", 0);
                    m.remove("resetToken");
                    return page("Reset your password", "<p>Your new password is set. Log in with it in the app.</p>", false);
                }
                return page("Reset your password", "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + esc(r.s("token"))
                        + "\"><p><input type=\"password\" name=\"password\" placeholder=\"New password (6 or more characters)\"></p><button>Save</button></form>", false);
            });
        }
        on("GET /member/v2/deltaTesting/tickets", PAGE, r -> {
            JsonObject p = module(r, r.s("id"), "ISSUE_TRACKING");
            if (p == null) return null;
            StringBuilder body = new StringBuilder("<p>" + esc(str(p, "description")) + "</p><ul>");
            where("issues", i -> str(p, "id").equals(str(i, "projectId"))).forEach(i -> body.append("<li id=\"ticketId=").append(str(i, "id")).append("\">")
                    .append(esc(str(i, "title"))).append(" (").append(esc(str(find("issueStatuses", str(i, "status")), "messageReference"))).append(")</li>"));
            return page(str(p, "title"), body + "</ul>", false);
        });
        on("GET /privacy", OPEN, r -> page("Privacy", String.valueOf(str(r.community, "gdprAgreement")), false));
        on("GET /about", OPEN, r -> page(str(r.community, "name"), "<p>" + esc(str(r.community, "description")) + "</p>", false));
        on("GET /login", OPEN, r -> page(str(r.community, "name"), "<p>Please log in through the app.</p>", false));
    }

    /** A survey page; submitting it stores the answers, marks the survey taken and earns the activity's points once. */
    Reply survey(Req r, boolean submitted) {
        JsonObject s = find("surveys", r.s("surveyId"));
        if (s == null) return null;
        boolean taken = has(r.me, "surveysTaken", num(s, "id"));
        if (taken && !flag(s, "allowRetake")) return page(str(s, "title"), "<p>You have already taken this survey. Thank you!</p>", true);
        if (submitted) {
            insert("surveyResponses", obj("surveyId", num(s, "id"), "memberId", num(r.me, "id"), "date", now(), "answers", GSON.toJsonTree(r.params)));
            if (!taken) {
                add(list(r.me, "surveysTaken"), num(s, "id"));
                JsonObject c = find("contents", str(s, "contentId"));
                if (c != null && num(c, "points") > 0) addPoints(r.me, r.community, num(c, "points"));
                event(r, "SURVEY_RESPONSE", null, "contentId", c == null ? null : num(c, "id"), "surveyName", str(s, "title"));
            }
            return page(str(s, "title"), "<p>Thank you, your answers are saved.</p>", true);
        }
        StringBuilder form = new StringBuilder("<form method=\"post\">");
        List<String> questions = strings(s, "questions");
        for (int i = 0; i < questions.size(); i++) {
            form.append("<p><label>").append(esc(questions.get(i))).append("<br><textarea name=\"q").append(i).append("\"></textarea></label></p>");
        }
        return page(str(s, "title"), form + "<button>Submit</button></form>", false);
    }
}
