package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backend stand-in: friends and friend requests. A request is an edge from one user to another
 * with its message; two users are friends when the edges go both ways (a request answered by a
 * request is an accept). Seen by a viewer, another user has status 1 when that user asked the
 * viewer and status2 1 when the viewer asked back, as ContactsDao reads them (1/0 is a request
 * waiting for the viewer, 1/1 a friend).
 */
public class FriendApi {

    private final Store store;
    /** asker id → (asked id → message) */
    private final Map<Long, Map<Long, String>> requests = new HashMap<>();
    /** viewer id → (friend id → remark) */
    private final Map<Long, Map<Long, String>> labels = new HashMap<>();
    /** user id → system messages in SystemMessage's fields, oldest first */
    private final Map<Long, List<Map<String, Object>>> messages = new HashMap<>();

    FriendApi(ApiServer server) {
        store = server.store;
        server.route("GET", "/friend/list", call -> {
            long me = id(call.user());
            List<Map<String, Object>> friends = new ArrayList<>();
            for (Map<String, Object> user : store.users) {
                if (asked(me, id(user)) || asked(id(user), me)) friends.add(contact(me, user));
            }
            Map<String, Object> data = new HashMap<>();
            data.put("friend", friends);
            return data;
        });
        server.route("GET", "/friend/search", call -> {
            Map<String, Object> user = store.userByField("mobile", call.need("mobile"));
            return user == null ? null : contact(id(call.user()), user);
        });
        server.route("POST", "/friend/search", call -> {
            long me = id(call.user());
            List<Map<String, Object>> found = new ArrayList<>();
            for (String mobile : call.list("mobile")) {
                Map<String, Object> user = store.userByField("mobile", mobile);
                if (user != null && id(user) != me) found.add(contact(me, user));
            }
            return found;
        });
        server.route("POST", "/friend/memo", call -> {
            long me = id(call.user()), fid = Long.parseLong(call.need("fid"));
            if (!areFriends(me, fid)) throw new ApiServer.ApiError(4, "不是好友");
            labels.computeIfAbsent(me, k -> new HashMap<>()).put(fid, call.param("label"));
            return null;
        });
        server.route("GET", "/friend/{id}", call -> {
            String key = call.var("id");
            Map<String, Object> user = key.matches("\\d+") ? store.userById(Long.parseLong(key)) : null;
            if (user == null) user = store.userByField("mobile", key);
            if (user == null) throw new ApiServer.ApiError(4, "用户不存在");
            return contact(id(call.user()), user);
        });
        server.route("PUT", "/friend", call -> {
            long me = id(call.user());
            Map<String, Object> user = store.userById(call.longParam("fid", 0));
            if (user == null || id(user) == me) throw new ApiServer.ApiError(4, "用户不存在");
            if (areFriends(me, id(user))) throw new ApiServer.ApiError(6, "已经是好友");
            request(me, id(user), call.param("message"));
            return contact(me, user);
        });
        server.route("DELETE", "/friend/{id}", call -> {
            long me = id(call.user()), other = Long.parseLong(call.var("id"));
            for (long[] pair : new long[][]{{me, other}, {other, me}}) {
                requests.getOrDefault(pair[0], new HashMap<>()).remove(pair[1]);
                labels.getOrDefault(pair[0], new HashMap<>()).remove(pair[1]);
            }
            return null;
        });
    }

    /** Whether the two users are friends (each asked the other). */
    public boolean areFriends(long a, long b) {
        return asked(a, b) && asked(b, a);
    }

    /**
     * User from asks user to, or accepts to's request; a new request leaves a system message
     * (type "notice", which SystemMessageCategory shows with its content) for the asked user.
     */
    public void request(long from, long to, String message) {
        if (!asked(to, from)) {
            Map<String, Object> asker = store.userById(from);
            Map<String, Object> note = new LinkedHashMap<>();
            note.put("id", store.newId());
            note.put("title", asker.get("display_name"));
            note.put("content", message);
            note.put("create_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            note.put("type", "notice");
            note.put("relative_id", from);
            note.put("user_id", from);
            note.put("url", "");
            note.put("user", summary(asker));
            messages.computeIfAbsent(to, k -> new ArrayList<>()).add(note);
        }
        requests.computeIfAbsent(from, k -> new HashMap<>()).put(to, message == null ? "" : message);
    }

    /** The system messages left for a user for friend requests; GroupApi keeps the others. */
    public List<Map<String, Object>> messagesOf(long userId) {
        return messages.getOrDefault(userId, Collections.emptyList());
    }

    /** Whether user from has asked user to (a request, or its side of a friendship). */
    public boolean asked(long from, long to) {
        return requests.getOrDefault(from, Collections.emptyMap()).containsKey(to);
    }

    /** Another user as the viewer sees them, in ContactsEntity's fields. */
    private Map<String, Object> contact(long viewer, Map<String, Object> user) {
        long other = id(user);
        Map<String, Object> contact = summary(user);
        contact.put("mobile", user.get("mobile"));
        contact.put("label", labels.getOrDefault(viewer, Collections.emptyMap()).get(other));
        contact.put("status", asked(other, viewer) ? 1 : 0);
        contact.put("status2", asked(viewer, other) ? 1 : 0);
        contact.put("message", requests.getOrDefault(other, Collections.emptyMap()).get(viewer));
        return contact;
    }

    static Map<String, Object> summary(Map<String, Object> user) {
        Map<String, Object> summary = new LinkedHashMap<>();
        for (String field : new String[]{"id", "avatar", "display_name", "intro", "gender"}) {
            summary.put(field, user.get(field));
        }
        return summary;
    }

    private static long id(Map<String, Object> user) {
        return ((Number) user.get("id")).longValue();
    }
}
