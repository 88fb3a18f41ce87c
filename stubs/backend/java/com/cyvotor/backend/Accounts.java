// Stands in for the app's community server: logging in (password, magic link, security token),
// the member's account, profile questions, settings, notifications, messages to the moderators
// and rewards (QualeVioApiEndpoints.kt and the direct /api, /mobile and /sms URLs).
package com.cyvotor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

abstract class Accounts extends Store {
    /** The activity types that the app asks for by group (api/model/NotificationType.kt). */
    static final Map<String, List<String>> GROUPS = Map.of(
            "CONTENTS", List.of("CONTENT"), "SURVEYS", List.of("SURVEY_RESPONSE"), "UPLOADS", List.of("CONTENT_UPLOAD", "USER_AVATAR"),
            "COMMENT", List.of("CONTENT_COMMENT", "UPLOADED_FILE_COMMENT", "COMMENT_UPLOAD"),
            "VOTINGS", List.of("CONTENT_LIKE", "CONTENT_RATING", "UPLOADED_FILE_LIKE", "UPLOADED_FILE_RATING", "CONTENT_COMMENT_LIKE", "UPLOADED_FILE_COMMENT_LIKE"),
            "FOLLOWINGS", List.of(), "FLAGS", List.of("CONTENT_FLAG", "UPLOADED_FILE_FLAG", "CONTENT_COMMENT_FLAG", "UPLOADED_FILE_COMMENT_FLAG"));
    static final List<String> SUBSCRIPTION = List.of("campaignEnabled", "notificationEnabled", "smsCampaignEnabled", "emailCampaignEnabled");

    Accounts() throws IOException {
        on("GET /api/appConfig", OPEN, r -> ok(seed.get("appConfig")));
        on("GET /api/preLoginSettings", OPEN, r -> ok(obj("loggedinUser", author(r, r.me, true), "loginSettings", r.community.get("loginSettings"),
                "community", community(r.community, r.me), "pushNotificationsEnabled", flag(r.community, "pushNotificationsEnabled"),
                "footerPages", footerPages(r))));
        on("GET /api/preLoginCommunities", OPEN, r -> {
            JsonObject m = memberByLogin(r.s("email"));
            return m == null ? fail("LOGIN_ERROR_INVALID_NAME", "INVALID_NAME") : ok(obj("communities", communities(m)));
        });
        on("POST /api/login", OPEN, this::login);
        on("POST /api/logout", OPEN, r -> {
            sessions.values().remove(r.session);
            return ok(null);
        });
        on("POST /api/passwordlessToken/generate", OPEN, this::magicLink);
        on("POST /api/secretToken/generate", OPEN, r -> {
            JsonObject link = where("magicLinks", l -> str(l, "token").equals(r.s("passwordlessToken"))).stream().findFirst().orElse(null);
            if (link == null || !Objects.equals(str(link, "deviceId"), r.s("deviceId"))) return fail("INVALID_TOKEN", "Invalid token");
            if (flag(link, "used")) return fail("INVALID_TOKEN", "Token already used");
            link.addProperty("used", true);
            String secret = token();
            insert("secretTokens", obj("secret", secret, "memberId", num(link, "memberId"), "communityId", num(link, "communityId")));
            return ok(obj("secretToken", obj("token", secret)));
        });
        on("POST /api/resetPassword", OPEN, r -> {
            JsonObject m = memberByLogin(r.s("name"));
            if (m == null) return fail("INVALID_EMAIL", "No member has that e-mail address");
            m.addProperty("resetToken", token());
            send(str(m, "email"), "Reset your password", "Choose a new password here: " + base(r.community) + "/member/v2/resetPassword?token=" + str(m, "resetToken"));
            return ok(null);
        });
        on("POST /sms/callback", OPEN, r -> {
            JsonObject s = find("smsCampaigns", r.s("id"));
            if (s == null || !str(s, "token").equals(r.s("token"))) return null;
            return obj("userId", str(s, "memberId"), "communityId", str(s, "communityId"), "redirectAction", str(s, "redirectAction"), "modContentId", str(s, "modContentId"));
        });

        on("GET /api/postLoginSettings", MEMBER, r -> {
            JsonObject survey = find("surveys", str(r.community, "loginSurveyId"));
            return ok(obj("loggedinUser", author(r, r.me, true), "labels", r.community.get("labels"), "footerPages", footerPages(r),
                    "topics", where("topics", t -> inCommunity(t, r)).stream().map(this::topic).collect(Collectors.toList()),
                    "contentCategories", where("categories", c -> inCommunity(c, r)).stream().map(c -> obj("contentCategory", out(c))).collect(Collectors.toList()),
                    "requiredSurvey", survey == null || has(r.me, "surveysTaken", num(survey, "id")) ? null : survey(r, survey),
                    "gdprAgreement", str(r.community, "gdprAgreement"), "actionRequired", actionRequired(r),
                    "announcementsCount", announcements(r).size(), "hidePeopleIcon", false, "hideTopicsIcon", false, "hidePoweredBy", false));
        });
        on("POST /api/acceptGDPR", MEMBER, r -> {
            add(list(r.me, "gdpr"), num(r.community, "id"));
            return ok(null);
        });
        on("GET /api/alert", MEMBER, r -> ok(obj("newNotificationsCount", unseen(r, "notifications", notes(r), "date"),
                "newAnnouncementsCount", unseen(r, "announcements", announcements(r), "postDate"),
                "newMessagesCount", unseen(r, "messages", where("messages", m -> inCommunity(m, r) && str(m, "memberId").equals(str(r.me, "id"))
                        && !str(m, "fromId").equals(str(r.me, "id"))), "timestamp"))));
        on("GET /api/notifications", MEMBER, r -> {
            List<JsonObject> notes = notes(r);
            long fresh = unseen(r, "notifications", notes, "date");
            seen(r, "notifications");
            return ok(obj("notifications", notes.stream().limit(r.i("count", 100)).map(e -> bean(r, e)).collect(Collectors.toList()), "notificationsCount", fresh));
        });
        on("GET /api/userActivities", MEMBER, this::activities);
        on("GET /api/announcements", MEMBER, r -> {
            seen(r, "announcements");
            return ok(obj("announcements", announcements(r).stream().map(c -> content(r, c)).collect(Collectors.toList())));
        });

        on("GET /api/getUserAccount", MEMBER, r -> ok(account(r)));
        on("POST /api/saveUserAccount", MEMBER, this::saveAccount);
        on("POST /api/uploadAvatar", MEMBER, r -> {
            if (r.files.isEmpty()) return fail("NO_FILE", "No picture was sent");
            r.me.addProperty("avatar", "/files/" + str(store(r.files.get(0), "COMPLETED"), "id"));
            event(r, "USER_AVATAR", null);
            return ok(author(r, r.me, true));
        });
        on("POST /mobile/sendVerificationCode", MEMBER, r -> {
            String digits = r.s("mobileDigits", "");
            if (!digits.matches("\\d{7,15}")) return withCode(fail("INVALID_NUMBER", "That is not a phone number"), 1);
            String code = code();
            r.me.add("pendingMobile", obj("countryCode", r.s("mobileCountryCode", "1"), "digits", digits, "code", code));
            send("+" + r.s("mobileCountryCode", "1") + " " + digits, "Verification code", "Your code is " + code);
            return withCode(ok(null), 0);
        });
        on("POST /api/phoneVerification", MEMBER, r -> {
            JsonObject error = takeMobile(r);
            return error != null ? error : ok(author(r, r.me, true));
        });
        on("POST /api/updateAccount", MEMBER, this::updateAccount);
        on("POST /api/generateUpdateCodeVerification", MEMBER, r -> {
            r.session.code = code();
            boolean sms = "MOBILE".equals(r.s("sendTo")) && r.me.has("mobileDigits");
            send(sms ? "+" + str(r.me, "mobileCountryCode") + " " + str(r.me, "mobileDigits") : str(r.me, "email"), "Verification code", "Your code is " + r.session.code);
            return ok(author(r, r.me, true));
        });
        on("POST /api/validateUpdateCodeVerification", MEMBER, r -> {
            if (r.session.code == null || !r.session.code.equals(r.s("code", "").trim())) return fail("INVALID_CODE", "That code is not valid");
            r.session.validated = true;
            r.session.code = null;
            return ok(account(r));
        });
        on("POST /api/updateTimeZone", MEMBER, r -> {
            r.me.addProperty("timeZone", r.s("timeZone"));
            return ok(null);
        });
        on("POST /api/registerPushNotificationToken", MEMBER, r -> {
            child(r.me, "pushTokens").add(r.s("token", ""), obj("type", r.s("type"), "timeZone", r.s("timeZone"), "enabled", r.b("deviceEnabled")));
            return ok(null);
        });
        on("GET /api/subscriptionSettings", MEMBER, r -> subscription(r.me));
        on("POST /api/subscriptionSettings", MEMBER, r -> {
            SUBSCRIPTION.forEach(k -> subscription(r.me).addProperty(k, r.b(k)));
            return ok(null);
        });
        on("POST /api/pushNotificationOpened", MEMBER, r -> pushLog(r, "opened"));
        on("POST /api/pushNotificationDelivered", MEMBER, r -> pushLog(r, "delivered"));

        on("GET /api/getProfileQuestions", MEMBER, r -> ok(obj("questions", where("profileQuestions", q -> inCommunity(q, r)).stream()
                .map(q -> question(q, child(r.me, "profileAnswers"))).collect(Collectors.toList()))));
        on("POST /api/saveProfileQuestions", MEMBER, r -> {
            JsonObject answers = child(r.me, "profileAnswers");
            r.params.forEach((k, v) -> {
                if (k.startsWith("question_") || k.startsWith("answer_value_")) answers.add(k, json(v));
            });
            List<String> missing = where("profileQuestions", q -> inCommunity(q, r)).stream().map(q -> question(q, answers))
                    .filter(q -> flag(q, "answerRequired") && !flag(q, "completed") || r.b("validateTextInput") && textMissing(q))
                    .map(q -> str(q, "message")).collect(Collectors.toList());
            return missing.isEmpty() ? ok(null) : fail("PROFILE_QUESTIONS_INCOMPLETE", "Please complete: " + String.join(" ", missing));
        });

        on("GET /api/messaging/support", MEMBER, r -> {
            seen(r, "messages");
            List<JsonObject> messages = where("messages", m -> inCommunity(m, r) && str(m, "memberId").equals(str(r.me, "id")));
            messages.sort(newest("timestamp").reversed());
            return ok(obj("subjects", r.community.get("supportSubjects"), "messages", messages.stream().map(m -> {
                JsonObject from = member(str(m, "fromId"));
                return obj("timestamp", m.get("timestamp"), "subject", str(m, "subject"), "message", str(m, "message"),
                        "user", obj("username", str(from, "username"), "avatar", str(from, "avatar")),
                        "attachments", strings(m, "fileIds").stream().map(id -> {
                            JsonObject f = obj();
                            fileFields(r, find("files", id), f, "type");
                            return f;
                        }).collect(Collectors.toList()));
            }).collect(Collectors.toList())));
        });
        on("POST /api/messaging/support", MEMBER, r -> {
            if (r.s("subject", "").isBlank() || r.s("message", "").isBlank()) return fail("INVALID_MESSAGE", "Write a subject and a message");
            insert("messages", obj("communityId", num(r.community, "id"), "memberId", num(r.me, "id"), "fromId", num(r.me, "id"),
                    "timestamp", now(), "subject", r.s("subject"), "message", r.s("message")));
            return ok(null);
        });

        on("GET /api/rewardsCatalog", MEMBER, r -> {
            boolean max = num(r.community, "maxPointsPerYear") > 0 && spentThisYear(r) >= num(r.community, "maxPointsPerYear");
            return ok(obj("availablePoints", points(r.me, r.community), "description", str(r.community, "rewardsDescription"), "isMaxPointsRedeemed", max,
                    "maxPointsRedeemedMessage", max ? "You have redeemed the most points allowed this year." : null,
                    "items", max ? List.of() : where("rewards", w -> inCommunity(w, r)).stream().map(w -> reward(r, w)).collect(Collectors.toList())));
        });
        on("GET /api/redeemReward/{rewardId}", MEMBER, r -> {
            JsonObject error = redeem(r, find("rewards", r.s("rewardId")));
            return error != null ? error : ok(history(r));
        });
        on("GET /api/userRewardsHistory", MEMBER, r -> ok(history(r)));
        on("GET /api/getRewardUserInfo", MEMBER, r -> ok(rewardUserInfo(r.me)));
        on("POST /api/saveRewardUserInfo", MEMBER, r -> {
            JsonObject info = obj();
            for (String k : List.of("email", "firstName", "lastName", "addressLine1", "addressLine2", "city", "state", "zip")) info.addProperty(k, r.s(k, "").trim());
            if (!addressSet(info) || str(info, "zip").isEmpty()) return fail("ADDRESS_INCOMPLETE", "Fill in your name, street, city and zip code");
            r.me.add("rewardUserInfo", info);
            return ok(info);
        });
    }

    // ---- logging in

    Object login(Req r) {
        JsonObject m;
        if (r.s("secretToken") != null) {
            JsonObject secret = where("secretTokens", t -> str(t, "secret").equals(r.s("secretToken")) && inCommunity(t, r)).stream().findFirst().orElse(null);
            if (secret == null) return fail("TOKEN_EXPIRED", "Token expired");
            m = member(str(secret, "memberId"));
        } else {
            m = memberByLogin(r.s("name"));
            if (m == null || membership(m, r.community) == null) return fail("LOGIN_ERROR_INVALID_NAME", "Unknown user name or e-mail address");
            if (!"active".equals(membership(m, r.community))) return fail("ACCOUNT_DELETED", "This membership is no longer active");
            if (flag(m, "lockedOut")) return fail("LOGIN_ERROR_LOCKED_OUT", "The account is locked after too many failed logins");
            if (!r.s("password", "").equals(str(m, "password"))) {
                m.addProperty("failedLogins", num(m, "failedLogins") + 1);
                if (num(m, "failedLogins") >= 5) m.addProperty("lockedOut", true);
                return fail("LOGIN_ERROR_INVALID_PASSWORD", "Wrong password");
            }
            m.addProperty("failedLogins", 0);
            if (r.s("timeZone") != null) m.addProperty("timeZone", r.s("timeZone"));
        }
        String id = token();
        sessions.put(id, new Session(m, r.community));
        r.cookie = "JSESSIONID=" + id + "; Path=/; HttpOnly";
        child(m, "logins").addProperty(str(r.community, "id"), num(child(m, "logins"), str(r.community, "id")) + 1);
        return ok(obj("user", author(r, m, true)));
    }

    Object magicLink(Req r) {
        JsonObject m = memberByLogin(r.s("email"));
        if (m == null) return fail("INVALID_EMAIL", "INVALID_EMAIL");
        List<JsonObject> all = where("communities", c -> membership(m, c) != null);
        if (r.s("communityId") == null && all.size() > 1) {
            JsonObject multiple = fail("PASSWORDLESS_LOGIN_MULTIPLE_COMMUNITIES", "PASSWORDLESS_LOGIN_MULTIPLE_COMMUNITIES");
            multiple.add("data", obj("communities", communities(m)));
            return multiple;
        }
        JsonObject c = r.s("communityId") == null ? all.stream().findFirst().orElse(null) : find("communities", r.s("communityId"));
        if (c == null || !"active".equals(membership(m, c))) return fail("INVALID_EMAIL", "INVALID_EMAIL");
        String token = token();
        insert("magicLinks", obj("token", token, "memberId", num(m, "id"), "communityId", num(c, "id"), "deviceId", r.s("deviceId")));
        send(str(m, "email"), "Your link to " + str(c, "name"), "Open this link on your phone to log in: "
                + base(c) + "/mobile/passwordless/" + str(c, "id") + "/" + token);
        return ok(obj("communities", List.of(community(c, m))));
    }

    List<JsonObject> communities(JsonObject m) {
        List<JsonObject> all = where("communities", c -> membership(m, c) != null);
        all.sort((a, b) -> Boolean.compare(!"active".equals(membership(m, a)), !"active".equals(membership(m, b))));
        return all.stream().map(c -> community(c, m)).collect(Collectors.toList());
    }

    // ---- the member's account

    String actionRequired(Req r) {
        JsonObject account = child(r.community, "account"), survey = find("surveys", str(r.community, "loginSurveyId"));
        if (r.community.has("gdprAgreement") && !has(r.me, "gdpr", num(r.community, "id"))) return "GDPR_AGREEMENT";
        if (flag(account, "isFirstNameRequired") && blank(str(r.me, "firstName"))
                || flag(account, "isLastNameRequired") && blank(str(r.me, "lastName"))) return "ACCOUNT_QUESTIONS";
        if (where("profileQuestions", q -> inCommunity(q, r) && flag(q, "answerRequired") && !flag(question(q, child(r.me, "profileAnswers")), "completed")).size() > 0) {
            return "PROFILE_QUESTIONS";
        }
        if (flag(account, "isPhoneNumberVisible") && !r.me.has("mobileDigits") && !flag(r.me, "skippedMobile")) return "MOBILE_NUMBER";
        return survey != null && !has(r.me, "surveysTaken", num(survey, "id")) ? "CONTENT_SURVEY" : "NONE";
    }

    JsonObject account(Req r) {
        JsonObject a = child(r.community, "account").deepCopy();
        a.addProperty("isSessionValidated", r.session.validated);
        a.add("user", author(r, r.me, true));
        return a;
    }

    Object saveAccount(Req r) throws ParseException {
        String username = r.s("username"), email = r.s("email");
        if (username != null && (username.isBlank() || taken("username", username, r.me))) return fail("USERNAME_TAKEN", "That user name can't be used");
        if (email != null && (!email.contains("@") || taken("email", email, r.me))) return fail("INVALID_EMAIL", "That e-mail address can't be used");
        if (r.s("birthDate") != null) {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            r.me.addProperty("birthDate", format.parse(r.s("birthDate")).getTime());
        }
        for (String k : List.of("firstName", "lastName", "username", "email", "gender")) {
            if (r.s(k) != null) r.me.addProperty(k, r.s(k).trim());
        }
        return ok(account(r));
    }

    boolean taken(String field, String value, JsonObject me) {
        return t("members").stream().anyMatch(m -> m != me && value.trim().equalsIgnoreCase(str(m, field)));
    }

    Object updateAccount(Req r) {
        String type = r.s("type", "");
        if ("MOBILE".equals(type) && r.b("skip")) {
            r.me.addProperty("skippedMobile", true);
            return ok(account(r));
        }
        if (!r.session.validated) return fail("SESSION_NOT_VALIDATED", "First confirm that it is you with a code");
        if ("PASSWORD".equals(type)) {
            if (!r.s("oldPassword", "").equals(str(r.me, "password"))) return fail("INVALID_OLD_PASSWORD", "The current password is wrong");
            if (r.s("password", "").length() < 6 || !r.s("password").equals(r.s("confirmPassword"))) {
                return fail("INVALID_NEW_PASSWORD", "The new password needs 6 characters or more, typed the same twice");
            }
            r.me.addProperty("password", r.s("password"));
        } else if ("EMAIL".equals(type)) {
            String email = r.s("email", "").trim();
            if (!email.contains("@") || !email.equalsIgnoreCase(r.s("confirmEmail", "").trim()) || taken("email", email, r.me)) {
                return fail("INVALID_EMAIL", "That e-mail address can't be used");
            }
            r.me.addProperty("email", email);
        } else if ("MOBILE".equals(type)) {
            JsonObject error = takeMobile(r);
            if (error != null) return error;
        } else {
            return fail("INVALID_TYPE", "Unknown update");
        }
        return ok(account(r));
    }

    /** Sets the phone number that /mobile/sendVerificationCode sent a code to, when the code matches. */
    JsonObject takeMobile(Req r) {
        JsonObject pending = child(r.me, "pendingMobile");
        if (!r.s("mobileVerificationCode", "").equals(str(pending, "code")) || !r.s("mobileDigits", "").equals(str(pending, "digits"))) {
            return withCode(fail("INVALID_CODE", "The code does not match"), 2);
        }
        r.me.addProperty("mobileCountryCode", str(pending, "countryCode"));
        r.me.addProperty("mobileDigits", str(pending, "digits"));
        r.me.remove("pendingMobile");
        return null;
    }

    static JsonObject withCode(JsonObject answer, int code) {
        answer.addProperty("errorCode", code);
        return answer;
    }

    String code() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    static JsonObject subscription(JsonObject m) {
        JsonObject s = child(m, "subscription");
        SUBSCRIPTION.forEach(k -> {
            if (!s.has(k)) s.addProperty(k, true);
        });
        return s;
    }

    JsonObject pushLog(Req r, String what) {
        insert("pushLog", obj("campaignId", r.s("campaignId"), "memberId", num(r.me, "id"), "what", what, "date", now()));
        return ok(null);
    }

    List<JsonObject> footerPages(Req r) {
        List<JsonObject> pages = new ArrayList<>();
        for (JsonElement p : list(r.community, "footerPages")) {
            JsonObject page = p.getAsJsonObject().deepCopy();
            page.addProperty("url", abs(r, str(page, "url")));
            pages.add(page);
        }
        return pages;
    }

    JsonObject topic(JsonObject t) {
        JsonObject o = out(t);
        o.addProperty("contentCount", String.valueOf(where("modules", m -> strings(m, "topicIds").contains(str(t, "id"))).size()));
        return o;
    }

    /** A profile question with the member's answers: completed, the checked answers (a grid's per choice) and the typed texts. */
    static JsonObject question(JsonObject q, JsonObject answers) {
        JsonObject o = out(q);
        String key = "question_" + str(q, "id");
        List<String> chosen = answers.entrySet().stream().filter(e -> e.getKey().equals(key) || e.getKey().startsWith(key + "_choice_"))
                .flatMap(e -> strings(answers, e.getKey()).stream()).filter(v -> !v.isBlank()).collect(Collectors.toList());
        o.addProperty("completed", !chosen.isEmpty());
        if ("TEXT_BOX".equals(str(q, "questionType")) && !chosen.isEmpty()) o.addProperty("answerValue", chosen.get(0));
        for (JsonElement e : list(o, "answers")) {
            JsonObject a = e.getAsJsonObject();
            JsonArray text = answers.getAsJsonArray("answer_value_" + str(a, "id"));
            a.addProperty("questionId", num(q, "id"));
            a.addProperty("checked", chosen.contains(str(a, "id")));
            a.addProperty("isChecked", chosen.contains(str(a, "id")));
            if (text != null && text.size() > 0 && !text.get(0).getAsString().isBlank()) a.addProperty("answerValue", text.get(0).getAsString());
        }
        for (JsonElement c : o.has("choices") ? list(o, "choices") : new JsonArray()) {
            JsonArray picked = answers.getAsJsonArray(key + "_choice_" + str(c.getAsJsonObject(), "id"));
            for (JsonElement a : list(c.getAsJsonObject(), "answers")) {
                a.getAsJsonObject().addProperty("checked", picked != null && picked.contains(json(str(a.getAsJsonObject(), "id"))));
            }
        }
        return o;
    }

    /** A checked answer that asks for a text has none. */
    static boolean textMissing(JsonObject q) {
        for (JsonElement e : list(q, "answers")) {
            JsonObject a = e.getAsJsonObject();
            if (flag(a, "checked") && flag(a, "textRequired") && blank(str(a, "answerValue"))) return true;
        }
        return false;
    }

    // ---- notifications and the member's own activity

    List<JsonObject> notes(Req r) {
        List<JsonObject> notes = where("events", e -> inCommunity(e, r) && str(r.me, "id").equals(str(e, "ownerId")) && !str(e, "ownerId").equals(str(e, "actorId")));
        notes.sort(newest("date"));
        return notes;
    }

    List<JsonObject> announcements(Req r) {
        List<JsonObject> all = where("contents", c -> inCommunity(c, r) && flag(c, "announcement"));
        all.sort(newest("postDate"));
        return all;
    }

    long unseen(Req r, String what, List<JsonObject> rows, String timeKey) {
        long seen = child(r.me, "seen").has(what + r.community.get("id")) ? child(r.me, "seen").get(what + r.community.get("id")).getAsLong() : 0;
        return rows.stream().filter(o -> o.get(timeKey).getAsLong() > seen).count();
    }

    void seen(Req r, String what) {
        child(r.me, "seen").addProperty(what + r.community.get("id"), now());
    }

    /** NotificationBean. */
    JsonObject bean(Req r, JsonObject e) {
        JsonObject c = find("contents", str(e, "contentId")), module = c == null ? null : find("modules", str(c, "moduleId"));
        JsonObject comment = find("comments", str(e, "commentId")), parent = find("comments", str(e, "parentId"));
        JsonObject attachment = find("attachments", str(e, "attachmentId"));
        return obj("type", str(e, "type"), "actionUser", author(r, member(str(e, "actorId")), false), "actionDate", e.get("date"),
                "contentId", c == null ? null : num(c, "id"), "contentModuleId", num(module, "id"), "contentTitle", str(c, "title"),
                "contentModuleTitle", "USER".equals(str(module, "type")) ? str(module, "title") : null, "contentComment", comment == null ? null : comment(r, comment),
                "parentComment", parent == null ? null : comment(r, parent), "attachment", attachment(r, attachment),
                "contentRatedScore", attachment == null ? num(e, "score") : 0, "attachmentRatedScore", attachment == null ? 0 : num(e, "score"),
                "surveyName", str(e, "surveyName"));
    }

    Object activities(Req r) {
        List<String> groups = new ArrayList<>();
        r.params.getOrDefault("type", List.of()).forEach(t -> {
            for (String g : t.split(",")) if (!g.isBlank()) groups.add(g.trim());
        });
        List<JsonObject> mine = where("events", e -> inCommunity(e, r) && str(r.me, "id").equals(str(e, "actorId")));
        mine.sort(newest("date"));
        List<JsonObject> chosen = mine.stream().filter(e -> (groups.isEmpty() ? GROUPS.keySet() : groups).stream()
                .anyMatch(g -> GROUPS.getOrDefault(g, List.of()).contains(str(e, "type")))).collect(Collectors.toList());
        JsonObject stats = obj("totalCount", mine.size(), "loginCount", num(child(r.me, "logins"), str(r.community, "id")));
        String[][] counts = {{"contentCount", "CONTENTS"}, {"surveyCount", "SURVEYS"}, {"uploadCount", "UPLOADS"}, {"commentsCount", "COMMENT"},
                {"votingCount", "VOTINGS"}, {"followingCount", "FOLLOWINGS"}};
        for (String[] k : counts) stats.addProperty(k[0], mine.stream().filter(e -> GROUPS.get(k[1]).contains(str(e, "type"))).count());
        return ok(obj("activities", page(chosen, r, 50).stream().map(e -> bean(r, e)).collect(Collectors.toList()),
                "stats", stats, "totalActivitiesCount", chosen.size()));
    }

    // ---- rewards

    JsonObject reward(Req r, JsonObject w) {
        JsonObject o = out(w);
        List<JsonObject> mine = redemptions(r, w);
        o.addProperty("id", str(w, "id"));
        o.addProperty("thumbUrl", abs(r, str(w, "thumbUrl")));
        o.addProperty("availability", flag(w, "locked") ? "locked" : points(r.me, r.community) >= num(w, "redemptionValue") ? "redeemable" : "available");
        if (!mine.isEmpty()) {
            JsonObject last = mine.get(mine.size() - 1);
            o.addProperty("redemptionStatus", str(last, "status"));
            o.addProperty("lastUpdateDate", str(last, "date"));
            o.add("redemptionDates", json(mine.stream().map(x -> str(x, "date")).collect(Collectors.toList())));
        }
        return o;
    }

    List<JsonObject> redemptions(Req r, JsonObject w) {
        List<JsonObject> mine = where("redemptions", x -> inCommunity(x, r) && str(r.me, "id").equals(str(x, "memberId"))
                && (w == null || str(w, "id").equals(str(x, "rewardId"))));
        mine.sort(newest("date").reversed());
        return mine;
    }

    int spentThisYear(Req r) {
        Calendar year = Calendar.getInstance();
        year.set(year.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        return redemptions(r, null).stream().filter(x -> x.get("date").getAsLong() >= year.getTimeInMillis()).mapToInt(x -> num(x, "points")).sum();
    }

    JsonObject history(Req r) {
        List<String> ids = redemptions(r, null).stream().map(x -> str(x, "rewardId")).distinct().collect(Collectors.toList());
        return obj("description", str(r.community, "rewardsDescription"), "availablePoints", points(r.me, r.community),
                "items", ids.stream().map(id -> reward(r, find("rewards", id))).collect(Collectors.toList()));
    }

    /** Spends the member's points on a reward; answers the error, or null once redeemed. */
    JsonObject redeem(Req r, JsonObject w) {
        if (w == null || !inCommunity(w, r)) return fail("REWARD_NOT_FOUND", "There is no such reward");
        int value = num(w, "redemptionValue"), max = num(r.community, "maxPointsPerYear");
        if (flag(w, "locked")) return fail("REWARD_LOCKED", str(w, "availabilityMessage"));
        if (points(r.me, r.community) < value) return fail("NOT_ENOUGH_POINTS", "You don't have enough points for this reward");
        if (max > 0 && spentThisYear(r) + value > max) return fail("MAX_POINTS_REDEEMED", "That would pass the most points allowed this year");
        if (flag(w, "needsAddress") && !addressSet(rewardUserInfo(r.me))) return fail("ADDRESS_NEEDED", "We need your postal address first");
        addPoints(r.me, r.community, -value);
        insert("redemptions", obj("memberId", num(r.me, "id"), "communityId", num(r.community, "id"), "rewardId", num(w, "id"),
                "date", now(), "status", "INITIATED", "points", value));
        send(str(r.me, "email"), "You redeemed " + str(w, "title"), value + " points were spent. We will let you know when it is on its way.");
        return null;
    }

    static JsonObject rewardUserInfo(JsonObject m) {
        return m.has("rewardUserInfo") ? m.getAsJsonObject("rewardUserInfo")
                : obj("email", str(m, "email"), "firstName", str(m, "firstName"), "lastName", str(m, "lastName"));
    }

    static boolean addressSet(JsonObject info) {
        return List.of("addressLine1", "city", "firstName", "lastName").stream().noneMatch(k -> blank(str(info, k)));
    }
}
