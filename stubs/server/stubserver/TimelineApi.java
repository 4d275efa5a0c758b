package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Backend stand-in: timelines, search, favourites and likes. A user's timeline holds their own posts
 * and their friends' posts they may see (status 3 everyone, 2 friends, 1 only the listed fids and
 * the members of the listed groups), newest first. The timeline itself lists the posts without
 * their content, which the app fetches with timeline/post. Favourites are the ones PUT favorite
 * gave (HomeApi), kept here with an id.
 */
public class TimelineApi {

    /** Favourites, oldest first: id, token, user_id and create_date. */
    public final List<Map<String, Object>> favorites = new ArrayList<>();
    private final ApiServer server;

    TimelineApi(ApiServer server) {
        this.server = server;
        server.route("GET", "/timeline", call -> {
            List<Map<String, Object>> index = new ArrayList<>();
            for (Map<String, Object> post : visiblePosts(call.user())) {
                Map<String, Object> entry = view(post, call.user());
                for (String field : new String[]{"title", "content", "file_audio", "file_media", "file_image"}) {
                    entry.remove(field);
                }
                index.add(entry);
            }
            return index;
        });
        server.route("POST", "/timeline/post", call -> {
            List<String> ids = call.list("ids");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> post : visiblePosts(call.user())) {
                if (ids.contains(post.get("id").toString())) found.add(view(post, call.user()));
            }
            return found;
        });
        server.route("GET", "/timeline/search", call -> {
            String[] words = call.need("q").trim().toLowerCase(Locale.ROOT).split("\\s+");
            int num = (int) call.longParam("num", 20);
            long skip = call.longParam("page", 0) * num;
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> post : visiblePosts(call.user())) {
                String text = (post.get("title") + "\n" + post.get("content")).toLowerCase(Locale.ROOT);
                boolean match = true;
                for (String word : words) match &= text.contains(word);
                if (match && skip-- <= 0 && found.size() < num) found.add(view(post, call.user()));
            }
            return found;
        });
        server.route("GET", "/favorite/list", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> favorite : favorites) {
                if (favorite.get("user_id").equals(call.user().get("id"))) list.add(0, entry(favorite));
            }
            return list;
        });
        server.route("DELETE", "/favorite/{id}", call -> {
            for (Map<String, Object> favorite : favorites) {
                if (favorite.get("id").toString().equals(call.var("id"))
                        && favorite.get("user_id").equals(call.user().get("id"))) {
                    favorites.remove(favorite);
                    server.home.favorites.get(favorite.get("token")).remove(favorite.get("user_id"));
                    return null;
                }
            }
            throw new ApiServer.ApiError(4, "收藏不存在");
        });
    }

    /** Keeps the user's favourite of the token (PUT favorite), once. */
    public void favorite(String token, Map<String, Object> user) {
        Set<Long> given = server.home.favorites.get(token);
        if (given != null && given.contains(((Number) user.get("id")).longValue())) return;
        Map<String, Object> favorite = new LinkedHashMap<>();
        favorite.put("id", server.store.newId());
        favorite.put("token", token);
        favorite.put("user_id", user.get("id"));
        favorite.put("create_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        favorites.add(favorite);
    }

    /** Whether the viewer may see the post: their own, or a friend's shared with everyone, friends, them or their group. */
    public boolean visible(Map<String, Object> post, long viewer) {
        long author = ((Number) post.get("author_id")).longValue();
        if (author == viewer) return true;
        if (!server.friends.areFriends(author, viewer)) return false;
        if (((Number) post.get("status")).intValue() >= 2 || ((List<?>) post.get("fids")).contains(viewer)) return true;
        for (Object gid : (List<?>) post.get("gid")) {
            Map<String, Object> group = server.groups.groups.get(gid);
            if (group != null && GroupApi.members(group).contains(viewer)) return true;
        }
        return false;
    }

    /** The posts the user may see, newest first. */
    private List<Map<String, Object>> visiblePosts(Map<String, Object> user) {
        List<Map<String, Object>> posts = new ArrayList<>();
        for (Map<String, Object> post : server.posts.posts) {
            if (visible(post, ((Number) user.get("id")).longValue())) posts.add(0, post);
        }
        posts.sort((a, b) -> Long.compare(((Number) b.get("date")).longValue(), ((Number) a.get("date")).longValue()));
        return posts;
    }

    /** A post in TimelineRaw's fields, "like" 1 when the viewer gave it a thumb up. */
    private Map<String, Object> view(Map<String, Object> post, Map<String, Object> viewer) {
        Map<String, Object> entry = new LinkedHashMap<>(post);
        Set<Long> likes = server.home.likes.get(post.get("social_token"));
        entry.put("like", likes != null && likes.contains(((Number) viewer.get("id")).longValue()) ? 1 : 0);
        return entry;
    }

    /** A favourite in FavoriteEntity's fields (type 2, a post), filled from the post or the look it names. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> entry(Map<String, Object> favorite) {
        Map<String, Object> entry = new LinkedHashMap<>();
        Map<String, Object> author = new LinkedHashMap<>();
        entry.put("id", favorite.get("id"));
        entry.put("type", 2);
        entry.put("relative_id", 0);
        entry.put("title", "");
        entry.put("content", "");
        entry.put("img", null);
        entry.put("token", favorite.get("token"));
        entry.put("create_date", favorite.get("create_date"));
        entry.put("user_id", favorite.get("user_id"));
        entry.put("user", author);
        for (Map<String, Object> look : server.home.looks) {
            if (look.get("social_token").equals(favorite.get("token"))) entry.put("img", look.get("image"));
        }
        for (Map<String, Object> post : server.posts.posts) {
            if (!post.get("social_token").equals(favorite.get("token"))) continue;
            List<Map<String, Object>> images = (List<Map<String, Object>>) post.get("file_image");
            entry.put("relative_id", post.get("id"));
            entry.put("title", post.get("title"));
            entry.put("content", post.get("content"));
            entry.put("img", images.isEmpty() ? null : images.get(0).get("src"));
            Map<String, Object> user = (Map<String, Object>) post.get("user");
            for (String field : new String[]{"id", "display_name", "avatar"}) author.put(field, user.get(field));
        }
        return entry;
    }
}
