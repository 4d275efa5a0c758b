package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backend stand-in: groups, the family tree and system messages. Every user has one main group
 * (type 1, their family tree), made when first asked for; other groups (type 2) are made by their
 * owner from friends. Members only see their groups; a label is one member's own name for a group.
 * System messages come from friend requests (FriendApi) and from the actions here, as "notice".
 */
public class GroupApi {

    private final ApiServer server;
    /** group id → id, display_name, color, owner, type, members (user ids), create_date */
    public final Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
    /** member id → (group id → label) */
    public final Map<Long, Map<Long, String>> labels = new HashMap<>();
    /** user id → system messages other than friend requests */
    private final Map<Long, List<Map<String, Object>>> messages = new HashMap<>();

    GroupApi(ApiServer server) {
        this.server = server;
        server.route("GET", "/group/list", call -> {
            long me = id(call.user());
            mainGroup(me);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> group : groups.values()) {
                if (members(group).contains(me)) list.add(view(me, group));
            }
            return list;
        });
        server.route("GET", "/group/{id}", call -> view(id(call.user()), joined(call, call.var("id"))));
        server.route("PUT", "/group", call -> {
            long me = id(call.user());
            List<Long> fids = friends(me, call.list("fid"));
            Map<String, Object> group = create(me, call.need("display_name"), call.param("color"), 2);
            addMembers(me, group, fids);
            return view(me, group);
        });
        server.route("PUT", "/group/user", call -> {
            long me = id(call.user());
            Map<String, Object> group = joined(call, call.need("group_id"));
            List<Long> fids = friends(me, call.list("fid"));
            for (long fid : fids) {
                if (members(group).contains(fid)) throw new ApiServer.ApiError(6, "已是分组成员");
            }
            addMembers(me, group, fids);
            return null;
        });
        server.route("DELETE", "/group/user", call -> {
            long me = id(call.user()), user = Long.parseLong(call.need("user_id"));
            Map<String, Object> group = joined(call, call.need("group_id"));
            if (user != me && !owner(group, me)) throw new ApiServer.ApiError(3, "没有权限");
            if (owner(group, user)) throw new ApiServer.ApiError(3, "分组的创建者不能退出");
            if (!members(group).remove(user)) throw new ApiServer.ApiError(4, "不是分组成员");
            return null;
        });
        server.route("DELETE", "/group/{id}", call -> {
            long me = id(call.user());
            Map<String, Object> group = joined(call, call.var("id"));
            if (owner(group, me) && (int) group.get("type") == 1) throw new ApiServer.ApiError(502, "主家族树不能删除");
            if (owner(group, me)) groups.remove(group.get("id"));
            else members(group).remove(me);
            return null;
        });
        // TreeLabelRequest: the member's own name for the group
        server.route("POST", "/tree/{id}", call -> {
            long me = id(call.user());
            Map<String, Object> group = joined(call, call.var("id"));
            labels.computeIfAbsent(me, k -> new HashMap<>()).put((Long) group.get("id"), call.need("label"));
            return null;
        });
        // SystemMessageListRequest: the user's messages after last_id, oldest first, of one type if given
        server.route("GET", "/Message/list", call -> {
            long me = id(call.user()), lastId = call.longParam("last_id", 0);
            List<Map<String, Object>> list = new ArrayList<>(server.friends.messagesOf(me));
            list.addAll(messages.getOrDefault(me, new ArrayList<>()));
            list.removeIf(m -> (long) m.get("id") <= lastId
                    || call.param("type") != null && !call.param("type").equals(m.get("type")));
            list.sort((a, b) -> Long.compare((long) a.get("id"), (long) b.get("id")));
            return list;
        });
    }

    /** A group made by owner, with the owner as its first member. */
    public Map<String, Object> create(long owner, String name, String color, int type) {
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", server.store.newId());
        group.put("display_name", name);
        group.put("color", color == null ? "" : color);
        group.put("owner", owner);
        group.put("type", type);
        group.put("members", new ArrayList<>(List.of(owner)));
        group.put("create_date", now());
        groups.put((Long) group.get("id"), group);
        return group;
    }

    /** The user's main group (family tree), made on first use. */
    public Map<String, Object> mainGroup(long userId) {
        for (Map<String, Object> group : groups.values()) {
            if ((int) group.get("type") == 1 && owner(group, userId)) return group;
        }
        return create(userId, server.store.userById(userId).get("display_name") + "的家族树", "", 1);
    }

    @SuppressWarnings("unchecked")
    public static List<Long> members(Map<String, Object> group) {
        return (List<Long>) group.get("members");
    }

    /**
     * Leaves a system message for user to: title and user are the sender's, type one that
     * SystemMessageCategory knows. Callers may add url or img to the returned message.
     */
    public Map<String, Object> notify(long to, long from, String type, String content) {
        Map<String, Object> sender = server.store.userById(from);
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("id", server.store.newId());
        note.put("title", sender.get("display_name"));
        note.put("content", content);
        note.put("create_date", now());
        note.put("type", type);
        note.put("relative_id", from);
        note.put("user_id", from);
        note.put("url", "");
        note.put("user", FriendApi.summary(sender));
        messages.computeIfAbsent(to, k -> new ArrayList<>()).add(note);
        return note;
    }

    private void addMembers(long me, Map<String, Object> group, List<Long> fids) {
        for (long fid : fids) {
            members(group).add(fid);
            notify(fid, me, "notice", "把你加入了分组「" + group.get("display_name") + "」");
        }
    }

    /** The ids as friends of user me; a stranger among them is error 3. */
    private List<Long> friends(long me, List<String> ids) {
        List<Long> fids = new ArrayList<>();
        for (String text : ids) {
            long fid = Long.parseLong(text);
            if (!server.friends.areFriends(me, fid)) throw new ApiServer.ApiError(3, "只能添加好友");
            fids.add(fid);
        }
        return fids;
    }

    /** The group of the id, of which the caller is a member; else error 302. */
    private Map<String, Object> joined(ApiServer.Call call, String id) {
        Map<String, Object> group = groups.get(Long.parseLong(id));
        if (group == null || !members(group).contains(id(call.user()))) {
            throw new ApiServer.ApiError(302, "分组不存在");
        }
        return group;
    }

    /** The group as one member sees it, in Group's fields. */
    private Map<String, Object> view(long viewer, Map<String, Object> group) {
        long id = (Long) group.get("id");
        List<Map<String, Object>> users = new ArrayList<>();
        List<String> avatars = new ArrayList<>();
        for (long member : members(group)) {
            Map<String, Object> user = server.store.userById(member);
            users.add(FriendApi.summary(user));
            if (!"".equals(user.get("avatar"))) avatars.add((String) user.get("avatar"));
        }
        int posts = 0;
        for (Map<String, Object> post : server.posts.posts) {
            if (((List<?>) post.get("gid")).contains(id)) posts++;
        }
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", id);
        view.put("display_name", group.get("display_name"));
        view.put("label", labels.getOrDefault(viewer, new HashMap<>()).get(id));
        view.put("color", group.get("color"));
        view.put("avatar", "");
        view.put("is_main", (int) group.get("type") == 1 && owner(group, viewer) ? 1 : 0);
        view.put("is_owner", owner(group, viewer) ? 1 : 0);
        view.put("num_member", users.size());
        view.put("num_post", posts);
        view.put("cover", "");
        view.put("type", group.get("type"));
        view.put("users", users);
        view.put("create_date", group.get("create_date"));
        view.put("code", "");
        view.put("avatars", String.join(",", avatars));
        view.put("order", 0);
        return view;
    }

    private static boolean owner(Map<String, Object> group, long userId) {
        return (long) group.get("owner") == userId;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static long id(Map<String, Object> user) {
        return ((Number) user.get("id")).longValue();
    }
}
